package com.norvirex.minecartspeedup.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * Coremod entry point that Forge finds through the jar manifest's {@code FMLCorePlugin}.
 *
 * <p>It only registers {@link MinecartSpeedTransformer}; the mod needs no container, setup
 * class, launch data or access transformer.</p>
 */
public final class MinecartSpeedLoadingPlugin implements IFMLLoadingPlugin {

    /**
     * Forge asks the plugin only for class names. The launch class loader loads and creates each
     * transformer itself, as registerTransformer shows.
     */
    @Override
    public String[] getASMTransformerClass() {
        return new String[] {MinecartSpeedTransformer.class.getName()};
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    /**
     * No launch data is needed, so whatever Forge passes is ignored.
     */
    @Override
    public void injectData(final Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
