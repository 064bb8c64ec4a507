/*
 * Rewrites the minecart entity class as it is loaded and passes every other class through
 * untouched. transform parses the bytes into a tree, routes each getMaxSpeed return through
 * MinecartSpeedHooks.adjustMaximumSpeed, and adds a call to MinecartSpeedHooks.onMinecartUpdate at
 * the start of the no-argument update method. It then writes the tree back out. Each of the two
 * counts from that single pass over the methods must be exactly one, and getMaxSpeed must hold at
 * least one double return, or loading stops with an IllegalStateException.
 */
package com.norvirex.minecartspeedup.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches {@code EntityMinecart} during class loading.
 *
 * <p>Every return of {@code getMaxSpeed} is routed through the speed hook, and
 * the update method calls the dismount check on entry. Exactly one of each
 * method must be found, otherwise loading fails.</p>
 */
public final class MinecartSpeedTransformer implements IClassTransformer {

    private static final String TARGET = "net.minecraft.entity.item.EntityMinecart";
    private static final String TARGET_OBFUSCATED = "va";
    /**
     * Internal name with slashes, as required for the owner of an INVOKESTATIC instruction.
     */
    private static final String HOOKS =
            "com/norvirex/minecartspeedup/hooks/MinecartSpeedHooks";

    @Override
    public byte[] transform(final String name, final String transformedName,
            final byte[] basicClass) {
        // A null buffer, or a class that matches none of the three accepted names, is returned as
        // is.
        if (basicClass == null
                || (!TARGET.equals(transformedName)
                && !TARGET.equals(name)
                && !TARGET_OBFUSCATED.equals(name))) {
            return basicClass;
        }

        final ClassNode classNode = new ClassNode();
        // Flags of 0 keep the existing frames and debug info, so the tree writes back out as it
        // was read.
        new ClassReader(basicClass).accept(classNode, 0);

        int maximumSpeedMethods = 0;
        int updateMethods = 0;
        for (final MethodNode method : classNode.methods) {
            // The name and the no-argument double descriptor must both match, so an overload with
            // another signature is left alone.
            if ("getMaxSpeed".equals(method.name) && "()D".equals(method.desc)) {
                injectSpeedAdjustment(method);
                maximumSpeedMethods++;
            } else if (isUpdateMethod(method)) {
                injectDismountCheck(method);
                updateMethods++;
            }
        }

        // Zero or several matches stop the load. For example, a class with getMaxSpeed but no
        // update method reports "1 and 0".
        if (maximumSpeedMethods != 1 || updateMethods != 1) {
            throw new IllegalStateException("Minecart Speed Up expected one getMaxSpeed"
                    + " and one update method, found "
                    + maximumSpeedMethods + " and " + updateMethods);
        }

        // COMPUTE_MAXS recomputes the operand stack size, which grows because of the injected
        // pushes.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    private static boolean isUpdateMethod(final MethodNode method) {
        return "()V".equals(method.desc)
                && ("onUpdate".equals(method.name)
                || "func_70071_h_".equals(method.name)
                || "t_".equals(method.name));
    }

    private static void injectSpeedAdjustment(final MethodNode method) {
        int returns = 0;
        // toArray takes a snapshot, so inserting instructions does not disturb the loop.
        for (final AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() != Opcodes.DRETURN) {
                continue;
            }

            final InsnList hook = new InsnList();
            // The double result is already on the stack, and this pushes the cart after it to
            // match (DLjava/lang/Object;)D. The hook's result then feeds the original DRETURN.
            hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
            hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    "adjustMaximumSpeed", "(DLjava/lang/Object;)D", false));
            method.instructions.insertBefore(instruction, hook);
            returns++;
        }

        if (returns == 0) {
            throw new IllegalStateException("Minecart Speed Up found no getMaxSpeed return");
        }
    }

    private static void injectDismountCheck(final MethodNode method) {
        final InsnList hook = new InsnList();
        hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
        hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                "onMinecartUpdate", "(Ljava/lang/Object;)V", false));
        // insert with no anchor puts the hook at the head of the list, so it runs before any
        // vanilla update code.
        method.instructions.insert(hook);
    }
}
