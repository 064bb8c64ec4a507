package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for launchwrapper's class loader, not the library: it defines the game's and the mods'
 * classes itself, passing their bytes through each registered transformer, and leaves the JDK,
 * launchwrapper, Forge and ASM to its parent.
 */
public class LaunchClassLoader extends URLClassLoader {

    private static final String[] PARENT_PACKAGES = {
        "java.", "net.minecraft.launchwrapper.", "net.minecraftforge.", "org.objectweb.asm."
    };

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    /** Mods are read from the given jars first, then everything else from the parent's path. */
    public LaunchClassLoader(final URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    /** Loads the named transformer through this loader; classes defined after it pass through it. */
    public void registerTransformer(final String transformerClassName)
            throws ReflectiveOperationException {
        // A failure throws here, whereas launchwrapper logs it and goes on without the
        // transformer.
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve)
            throws ClassNotFoundException {
        for (final String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            final Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            final String path = name.replace('.', '/') + ".class";
            final URL own = findResource(path);
            final URL source = own != null ? own : getParent().getResource(path);
            if (source == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = read(source, name);
            for (final IClassTransformer transformer : transformers) {
                // Both names are the raw name here. Launchwrapper passes the loaded name and a
                // remapped transformed name.
                bytes = transformer.transform(name, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static byte[] read(final URL source, final String name) throws ClassNotFoundException {
        try (InputStream input = source.openStream()) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) > 0;) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } catch (final IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
