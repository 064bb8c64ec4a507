package com.norvirex.minecartspeedup;

import net.minecraftforge.fml.common.Mod;

/**
 * Loader metadata and identity for Minecart Speed Up.
 */
@Mod(
        modid = MinecartSpeedUp.MOD_ID,
        name = MinecartSpeedUp.NAME,
        version = MinecartSpeedUp.VERSION,
        acceptedMinecraftVersions = "[1.8.9]"
)
public final class MinecartSpeedUp {

    /** Unique Forge mod id used in metadata. */
    public static final String MOD_ID = "minecartspeedup";

    /** Human-readable mod name shown in Forge metadata. */
    public static final String NAME = "Minecart Speed Up";

    /** Mod version used in loader metadata. */
    public static final String VERSION = "1.0.0";
}
