// Stand-in of the valvadex agent: its premain. Merges each @Weaving class into the driver's class of the same name
// (found further down the class path), and reloads the configuration when its file changes.
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    public static void premain(String args, Instrumentation inst) throws Exception {
        Agent agent = new Agent();
        // a first look at a class loads ASM's reader, which the transformer cannot load while it runs
        agent.transform(Agent.class.getClassLoader(), "", null, null, readAll(Agent.class.getResource("Agent.class")));
        inst.addTransformer(agent);
        Thread watcher = new Thread(Agent::watchConfig, "valvadex-config-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watchConfig() {
        long last = Configure.getInstance().file.lastModified();
        while (true) {
            try {
                Thread.sleep(1000);
                long now = Configure.getInstance().file.lastModified();
                if (now != last) {
                    last = now;
                    Configure.getInstance().reload();
                }
            } catch (Throwable t) {
                Logger.println("config", t);
            }
        }
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null) {
            return null;
        }
        try {
            if (!isWeaving(bytes)) {
                return null;
            }
            Enumeration<URL> found = loader.getResources(name + ".class");
            while (found.hasMoreElements()) {
                byte[] target = readAll(found.nextElement());
                if (!isWeaving(target)) {
                    return weave(read(bytes), read(target));
                }
            }
            Logger.println("weaving", "no class to weave into: " + name);
        } catch (Throwable t) {
            Logger.println("weaving", t);
        }
        return null;
    }

    private static byte[] weave(ClassNode plugin, ClassNode target) {
        Map<String, String> lambdas = new HashMap<>();
        for (MethodNode m : plugin.methods) {
            if (m.name.startsWith("lambda$")) {
                lambdas.put(plugin.name + "." + m.name + m.desc, "weave$" + m.name);
            }
        }
        ClassNode renamed = new ClassNode();
        plugin.accept(new ClassRemapper(renamed, new SimpleRemapper(lambdas)));

        for (MethodNode m : renamed.methods) {
            if (m.name.equals("<init>")) {
                continue;
            }
            MethodNode origin = findMethod(target, m.name, m.desc);
            if (origin != null) {
                origin.name = m.name + "$origin";
                origin.access = (origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
                callOrigin(m, target.name, origin);
            }
            target.methods.add(m);
        }
        for (FieldNode f : renamed.fields) {
            if (!hasField(target, f.name)) {
                target.fields.add(f);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    // each OriginMethod.call() becomes: this, the method's own arguments, and the renamed original
    private static void callOrigin(MethodNode m, String owner, MethodNode origin) {
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                InsnList call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(m.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
                m.instructions.insert(insn, call);
                m.instructions.remove(insn);
            }
        }
    }

    private static MethodNode findMethod(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    private static boolean hasField(ClassNode c, String name) {
        for (FieldNode f : c.fields) {
            if (f.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // every class loaded passes here: only its annotations are visited
    private static boolean isWeaving(byte[] bytes) {
        final boolean[] found = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                found[0] |= desc.equals(WEAVING);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode c = new ClassNode();
        new ClassReader(bytes).accept(c, 0);
        return c;
    }

    private static byte[] readAll(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
