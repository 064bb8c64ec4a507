package net.minecraft.launchwrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * Stand-in for the game's launcher with Forge, not the game: it loads a coremod jar as Forge
 * does, then plays one minecart, an update for each line of standard input.
 */
public final class Launch {

    private Launch() {
    }

    /** Loads the coremod jar at the path given first, then plays the cart on standard input. */
    public static void main(final String[] args) throws Exception {
        // Unlike launchwrapper, which starts the game through tweak classes, this stub reads the
        // coremod manifest itself and then plays one cart.
        final File jar = new File(args[0]);
        final LaunchClassLoader loader = new LaunchClassLoader(new URL[] {jar.toURI().toURL()});
        try (JarFile file = new JarFile(jar)) {
            final Attributes manifest = file.getManifest().getMainAttributes();
            final IFMLLoadingPlugin plugin = (IFMLLoadingPlugin)
                    loader.loadClass(manifest.getValue("FMLCorePlugin")).newInstance();
            // Unlike Forge, this never calls injectData or the container, setup or access
            // transformer getters.
            for (final String transformer : plugin.getASMTransformerClass()) {
                loader.registerTransformer(transformer);
            }
            if (Boolean.parseBoolean(manifest.getValue("FMLCorePluginContainsFMLMod"))) {
                for (final JarEntry entry : Collections.list(file.entries())) {
                    final String name = entry.getName();
                    if (name.endsWith(".class")) {
                        final Mod mod = loader.loadClass(name.substring(0, name.length() - 6)
                                .replace('/', '.')).getAnnotation(Mod.class);
                        if (mod != null) {
                            System.out.println(mod.name() + " " + mod.version() + " (" + mod.modid()
                                    + ", Minecraft " + mod.acceptedMinecraftVersions() + ")");
                        }
                    }
                }
            }
        }
        play(loader, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                System.out);
    }

    /**
     * Plays one minecart of the given loader. Each line {@code RIDER [MOTIONX MOTIONZ]}, with
     * RIDER {@code player}, {@code entity} or {@code none}, sets the cart's rider and motion and
     * updates it once, then prints its maximum speed and motion.
     */
    public static void play(final ClassLoader loader, final BufferedReader input,
            final PrintStream output) throws Exception {
        final Class<?> type = loader.loadClass("net.minecraft.entity.item.EntityMinecart");
        final Object cart = type.newInstance();
        final Field riddenBy = type.getField("riddenByEntity");
        final Field motionX = type.getField("motionX");
        final Field motionZ = type.getField("motionZ");
        final Method update = type.getMethod("onUpdate");
        final Method maximumSpeed = type.getMethod("getMaxSpeed");
        for (String line; (line = input.readLine()) != null;) {
            final String[] words = line.trim().split("\\s+");
            final Object rider;
            switch (words[0]) {
                case "player":
                    rider = loader.loadClass("net.minecraft.entity.player.EntityPlayer").newInstance();
                    break;
                case "entity":
                    rider = loader.loadClass("net.minecraft.entity.Entity").newInstance();
                    break;
                case "none":
                    rider = null;
                    break;
                default:
                    System.err.println("Unknown rider, line skipped: " + line);
                    continue;
            }
            riddenBy.set(cart, rider);
            if (words.length >= 3) {
                motionX.setDouble(cart, Double.parseDouble(words[1]));
                motionZ.setDouble(cart, Double.parseDouble(words[2]));
            }
            update.invoke(cart);
            output.println("max speed " + rounded(maximumSpeed.invoke(cart))
                    + " motion " + rounded(motionX.get(cart)) + " " + rounded(motionZ.get(cart)));
        }
    }

    private static double rounded(final Object value) {
        // Six places hide the last bit of rounding error that scaling leaves.
        return Math.round((Double) value * 1e6D) / 1e6D;
    }
}
