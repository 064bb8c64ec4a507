/*
 * Registers the loading plugin's transformers on a class loader with no jars, then plays one
 * minecart over three updates. It checks that a player rider raises the maximum speed from 0.4 to
 * 0.5, and that the player's leaving clamps the motion.
 */
package com.norvirex.minecartspeedup.core;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Test;

public class MinecartSpeedLoadingPluginTest {

    @Test
    public void pluginTransformersRaiseThePlayersSpeedAndResetItWhenThePlayerLeaves()
            throws Exception {
        final LaunchClassLoader loader = new LaunchClassLoader(new URL[0]);
        for (final String transformer : new MinecartSpeedLoadingPlugin().getASMTransformerClass()) {
            loader.registerTransformer(transformer);
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The last "none" line gives no motion, so the cart keeps 0.3, 0.4, whose length 0.5 is
        // scaled by 0.4/0.5 to 0.24, 0.32.
        Launch.play(loader, new BufferedReader(new StringReader("none\nplayer 0.3 0.4\nnone\n")),
                new PrintStream(output, true, "UTF-8"));

        assertArrayEquals(new String[] {
            "max speed 0.4 motion 0.0 0.0",
            "max speed 0.5 motion 0.3 0.4",
            "max speed 0.4 motion 0.24 0.32"
        }, output.toString("UTF-8").split("\\R"));
    }
}
