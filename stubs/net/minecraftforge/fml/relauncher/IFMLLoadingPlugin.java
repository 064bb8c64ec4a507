package net.minecraftforge.fml.relauncher;

import java.util.Map;

/**
 * Stand-in for Forge's coremod loading plugin type, not Forge: the methods that Forge calls on
 * the plugin named by a jar's {@code FMLCorePlugin} manifest entry.
 */
public interface IFMLLoadingPlugin {

    /** Class names of the transformers to register with the class loader. */
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
