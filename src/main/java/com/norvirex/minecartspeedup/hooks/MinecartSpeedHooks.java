/*
 * Holds the runtime code that the patched minecart class calls, treating the cart as a plain
 * Object and reading it through reflection. adjustMaximumSpeed scales the maximum speed while a
 * player rides. onMinecartUpdate remembers, per cart, whether a player rode on the previous
 * update, and when the player leaves it scales the cart's horizontal motion back to the vanilla
 * cap. Field handles are found on first use and cached in static volatile fields that all carts
 * share.
 */
package com.norvirex.minecartspeedup.hooks;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runtime hooks injected into {@code EntityMinecart}.
 *
 * <p>The rider and motion fields are read through reflection, and whether a
 * player was riding on the previous update is remembered per minecart.</p>
 */
public final class MinecartSpeedHooks {

    /**
     * Applied to whatever getMaxSpeed would return: 0.4 becomes 0.5 with a player aboard.
     */
    private static final double PLAYER_SPEED_MULTIPLIER = 1.25D;
    /**
     * Limit on horizontal speed, taken as the length of (motionX, motionZ) and not per axis.
     */
    private static final double VANILLA_MAX_SPEED = 0.4D;

    /**
     * Weak keys let a cart's entry disappear once nothing else refers to the cart. The
     * synchronized wrapper serialises calls to put.
     */
    private static final Map<Object, Boolean> PLAYER_WAS_RIDING =
            Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    /**
     * These are filled lazily. If two threads race, both just look up the field again.
     */
    private static volatile Field riderField;
    private static volatile Field motionXField;
    private static volatile Field motionZField;

    private MinecartSpeedHooks() {
    }

    public static double adjustMaximumSpeed(final double vanillaSpeed, final Object minecart) {
        return hasPlayerRider(minecart) ? vanillaSpeed * PLAYER_SPEED_MULTIPLIER : vanillaSpeed;
    }

    public static void onMinecartUpdate(final Object minecart) {
        final boolean playerRiding = hasPlayerRider(minecart);
        // put returns null on a cart's first update, so a new cart is never clamped. Only a change
        // from riding to not riding triggers the clamp.
        final Boolean previous = PLAYER_WAS_RIDING.put(minecart, playerRiding);
        if (Boolean.TRUE.equals(previous) && !playerRiding) {
            clampToVanillaSpeed(minecart);
        }
    }

    private static boolean hasPlayerRider(final Object minecart) {
        try {
            Field field = riderField;
            if (field == null) {
                // A null expected type limits the match to reference-typed fields, since the rider
                // is an object.
                field = findField(minecart.getClass(), null,
                        "riddenByEntity", "field_70153_n", "l");
                riderField = field;
            }
            // A null rider returns false through isPlayer.
            return isPlayer(field.get(minecart));
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot read the vanilla minecart rider", exception);
        }
    }

    private static void clampToVanillaSpeed(final Object minecart) {
        try {
            Field xField = motionXField;
            Field zField = motionZField;
            if (xField == null) {
                xField = findField(minecart.getClass(), double.class,
                        "motionX", "field_70159_w", "v");
                motionXField = xField;
            }
            if (zField == null) {
                zField = findField(minecart.getClass(), double.class,
                        "motionZ", "field_70179_y", "x");
                motionZField = zField;
            }

            final double motionX = xField.getDouble(minecart);
            final double motionZ = zField.getDouble(minecart);
            // Example: motionX 0.3 and motionZ 0.4 give a speed of 0.5, so scale is 0.8 and the
            // new motion is 0.24 and 0.32. Direction is kept, and speeds up to 0.4 are left alone.
            final double horizontalSpeed = Math.sqrt(motionX * motionX + motionZ * motionZ);
            if (horizontalSpeed > VANILLA_MAX_SPEED) {
                final double scale = VANILLA_MAX_SPEED / horizontalSpeed;
                xField.setDouble(minecart, motionX * scale);
                zField.setDouble(minecart, motionZ * scale);
            }
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot reset the vanilla minecart speed", exception);
        }
    }

    /**
     * Finds the first field with one of the given names, walking up the class
     * hierarchy. Without an expected type only non-primitive fields match.
     */
    private static Field findField(final Class<?> type, final Class<?> expectedType,
            final String... names) throws NoSuchFieldException {
        // Each class tries every name before the search moves up to its superclass, so a
        // declaration on a subclass wins.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (final String name : names) {
                try {
                    final Field field = current.getDeclaredField(name);
                    final boolean typeMatches = expectedType == null
                            ? !field.getType().isPrimitive()
                            : field.getType() == expectedType;
                    // If a field has the right name but the wrong type, it is skipped and the
                    // search goes on.
                    if (typeMatches) {
                        field.setAccessible(true);
                        return field;
                    }
                } catch (final NoSuchFieldException ignored) {
                    // Try the next name and let one clear failure surface below.
                }
            }
        }
        // The exception reports only the first name, after every class in the hierarchy has
        // failed.
        throw new NoSuchFieldException(names[0]);
    }

    private static boolean isPlayer(final Object rider) {
        // A null rider starts the loop with a null type, so the loop never runs and the method
        // returns false.
        for (Class<?> type = rider == null ? null : rider.getClass();
                type != null; type = type.getSuperclass()) {
            // Comparing names walks up from subclasses of the player class without needing a
            // reference to the class itself.
            final String name = type.getName();
            if ("net.minecraft.entity.player.EntityPlayer".equals(name)
                    || "wn".equals(name)) {
                return true;
            }
        }
        return false;
    }
}
