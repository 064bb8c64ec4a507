package net.minecraft.launchwrapper;

/**
 * Stand-in for launchwrapper's transformer type, not the library: only the method the mod
 * implements.
 */
public interface IClassTransformer {

    /** Returns the bytes of the class that is being loaded, patched or as given. */
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
