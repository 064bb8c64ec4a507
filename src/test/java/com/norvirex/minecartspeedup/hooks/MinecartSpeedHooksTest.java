/*
 * Calls the two hooks directly on a cart, with no transformer. The speed hook raises a 0.4 base to
 * 0.5 only for a player rider. The update hook keeps state between calls and scales horizontal
 * motion down to 0.4 once, on the update where a player has just left.
 */
package com.norvirex.minecartspeedup.hooks;

import static org.junit.Assert.assertEquals;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;

import org.junit.Test;

public class MinecartSpeedHooksTest {

    @Test
    public void onlyPlayerRidersAndTheirSubclassesRaiseTheSpeed() {
        final EntityMinecart cart = new EntityMinecart();
        // A delta of 0 demands that the base speed come back exactly when there is no rider.
        assertEquals(0.4D, MinecartSpeedHooks.adjustMaximumSpeed(0.4D, cart), 0D);
        cart.riddenByEntity = new Entity();
        assertEquals(0.4D, MinecartSpeedHooks.adjustMaximumSpeed(0.4D, cart), 0D);
        // An anonymous subclass shows that any player type counts, not only the exact class.
        cart.riddenByEntity = new EntityPlayer() { };
        assertEquals(0.5D, MinecartSpeedHooks.adjustMaximumSpeed(0.4D, cart), 1e-9D);
    }

    @Test
    public void clampsOnlyOnTheUpdateWhereThePlayerLeaves() {
        final EntityMinecart cart = new EntityMinecart();
        assertMotionAfterUpdate(cart, null, 0.6D, 0.8D, 0.6D, 0.8D);
        assertMotionAfterUpdate(cart, new EntityPlayer(), 0.6D, 0.8D, 0.6D, 0.8D);
        // The speed √(0.36+0.64) = 1.0 exceeds 0.4, so both axes scale by 0.4, giving 0.24 and
        // 0.32.
        assertMotionAfterUpdate(cart, null, 0.6D, 0.8D, 0.24D, 0.32D);
        // Same input again, but the leave is acted on only once, so the motion is kept.
        assertMotionAfterUpdate(cart, null, 0.6D, 0.8D, 0.6D, 0.8D);
    }

    @Test
    public void slowCartKeepsItsMotionWhenThePlayerLeaves() {
        final EntityMinecart cart = new EntityMinecart();
        assertMotionAfterUpdate(cart, new EntityPlayer(), 0.1D, 0.2D, 0.1D, 0.2D);
        // The speed √(0.01+0.04) ≈ 0.22 is under 0.4, so leaving changes nothing.
        assertMotionAfterUpdate(cart, null, 0.1D, 0.2D, 0.1D, 0.2D);
    }

    private static void assertMotionAfterUpdate(final EntityMinecart cart, final Entity rider,
            final double motionX, final double motionZ, final double expectedX,
            final double expectedZ) {
        cart.riddenByEntity = rider;
        cart.motionX = motionX;
        cart.motionZ = motionZ;
        MinecartSpeedHooks.onMinecartUpdate(cart);
        assertEquals(expectedX, cart.motionX, 1e-9D);
        assertEquals(expectedZ, cart.motionZ, 1e-9D);
    }
}
