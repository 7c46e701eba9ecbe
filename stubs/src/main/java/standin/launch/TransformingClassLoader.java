// Stand-in loader: loads the game and mod classes child-first, each through the real Mixin transformer, as the
// class loaders of FML and Fabric Loader do. What the loader and the mod share comes from the parent.
package standin.launch;

import java.io.IOException;

public final class TransformingClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "com.llamalad7.mixinextras.", "net.neoforged.bus.", "net.jodah.typetools.", "org.apache.logging.",
        "org.slf4j.", "org.lwjgl.", "com.google.gson.", "org.junit.", "standin.launch.",
    };

    public TransformingClassLoader(ClassLoader parent) {
        super("astoutline-game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = MixinServiceStandIn.classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                byte[] out = MixinServiceStandIn.transformer.transformClassBytes(name, name, bytes);
                if (out == null) throw new ClassNotFoundException(name);
                c = defineClass(name, out, 0, out.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
