/*
 * Feeds class bytes straight to the transformer, with no class loader, and reads the result with
 * ASM's tree API. It checks that only the minecart's names are patched, that every double return
 * gets the speed hook, and that a class lacking one speed and one update method stops loading with
 * an IllegalStateException.
 */
package com.norvirex.minecartspeedup.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class MinecartSpeedTransformerTest {

    private static final String MINECART = "net.minecraft.entity.item.EntityMinecart";

    private final MinecartSpeedTransformer transformer = new MinecartSpeedTransformer();

    /**
     * getMaxSpeed has two double returns, so the hook must land on each branch, not only the last.
     */
    static class TwoReturnCart {
        boolean fast;

        double getMaxSpeed() {
            if (fast) {
                return 0.5D;
            }
            return 0.4D;
        }

        void onUpdate() {
        }
    }

    static class NoUpdateCart {
        double getMaxSpeed() {
            return 0.4D;
        }
    }

    /**
     * Declares two update-style methods, onUpdate and t_.
     */
    static class TwoUpdateCart extends NoUpdateCart {
        void onUpdate() {
        }

        void t_() {
        }
    }

    @Test
    public void leavesOtherClassesAndMissingBytesUntouched() throws IOException {
        final byte[] cart = bytes(EntityMinecart.class);
        // Minecart bytes under another class's name come back as the same array, so the
        // transformer picks classes by name, not by content.
        assertSame(cart, transformer.transform(Entity.class.getName(), Entity.class.getName(), cart));
        assertNull(transformer.transform(MINECART, MINECART, null));
    }

    @Test
    public void hooksEveryReturnOfTheMinecartFoundByEitherName() throws IOException {
        // Under the name "va" the cart is still patched; its one double return, in getMaxSpeed,
        // gives one hook.
        assertEquals(1, hookedReturns(transformer.transform("va", "va", bytes(EntityMinecart.class))));
        assertEquals(2, hookedReturns(
                transformer.transform(MINECART, MINECART, bytes(TwoReturnCart.class))));
    }

    @Test
    public void stopsLoadingUnlessOneSpeedAndOneUpdateMethodAreFound() throws IOException {
        // Each class is offered under the minecart's name; Entity declares no getMaxSpeed and
        // NoUpdateCart no onUpdate.
        for (final Class<?> cart : new Class<?>[] {
            Entity.class, NoUpdateCart.class, TwoUpdateCart.class}) {
            try {
                transformer.transform(MINECART, MINECART, bytes(cart));
                // Reached only if transform returned; the message names the class that loaded when
                // it should not have.
                fail(cart.getName());
            } catch (final IllegalStateException expected) {
                // Loading stops.
            }
        }
    }

    /** Counts the double returns right after a call, which only the speed hook puts there. */
    private static int hookedReturns(final byte[] transformed) {
        final ClassNode classNode = new ClassNode();
        new ClassReader(transformed).accept(classNode, 0);
        int hooked = 0;
        for (final MethodNode method : classNode.methods) {
            for (final AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction.getOpcode() == Opcodes.DRETURN
                        && instruction.getPrevious() instanceof MethodInsnNode) {
                    hooked++;
                }
            }
        }
        return hooked;
    }

    private static byte[] bytes(final Class<?> type) throws IOException {
        // ClassReader finds the class file as a system resource, and b holds its raw bytes, which
        // no transformer has touched.
        return new ClassReader(type.getName()).b;
    }
}
