// The console's stand-in for the Mixin runtime, written from this project's callers. The console applies
// each mixin class listed in the mod's mixin config: every @Inject handler at @At("HEAD") becomes a head
// hook of its target method, and a stand-in target method calls head(...) first, with its arguments.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps target class and method name to static handlers that apply fills; head runs them in order
 * and stops at the first that cancels.
 */
public final class Mixins {
    private static final Map<String, List<Method>> HEADS = new HashMap<>();

    private Mixins() {
    }

    public static void head(Class<?> target, String method, CallbackInfo ci, Object... args) {
        run(target, method, ci, args);
    }

    public static <R> void head(Class<?> target, String method, CallbackInfoReturnable<R> cir, Object... args) {
        run(target, method, cir, args);
    }

    private static void run(Class<?> target, String method, CallbackInfo ci, Object[] args) {
        Object[] withCallback = new Object[args.length + 1];
        System.arraycopy(args, 0, withCallback, 0, args.length);
        withCallback[args.length] = ci;
        for (Method handler : HEADS.getOrDefault(target.getName() + "." + method, List.of())) {
            try {
                handler.invoke(null, withCallback);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) return;
        }
    }

    /** Reads the class-retained @Mixin targets of the class and registers its @Inject handlers as head hooks. */
    static void apply(Class<?> mixin) {
        List<String> targets = targets(mixin);
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null) continue;
            for (At at : inject.at()) {
                // Real Mixin also accepts instance handlers and other points such as RETURN; here
                // they throw.
                if (!at.value().equals("HEAD") || !Modifier.isStatic(handler.getModifiers())) {
                    throw new UnsupportedOperationException("The console applies only static @Inject handlers at HEAD: " + handler);
                }
            }
            handler.setAccessible(true);
            for (String target : targets) {
                for (String method : inject.method()) {
                    int descriptor = method.indexOf('(');
                    // The descriptor is dropped, so every overload with this name gets the hook,
                    // whereas Mixin injects only into the overload the descriptor names.
                    String name = descriptor < 0 ? method : method.substring(0, descriptor);
                    HEADS.computeIfAbsent(target + "." + name, k -> new ArrayList<>()).add(handler);
                }
            }
        }
    }

    private static List<String> targets(Class<?> mixin) {
        List<String> targets = new ArrayList<>();
        String resource = mixin.getName().replace('.', '/') + ".class";
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(resource)) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String unused, Object value) {
                                    // Only the Class array value is read; @Mixin's string targets
                                    // element, which Mixin honours, is ignored here.
                                    if (name.equals("value")) targets.add(((Type) value).getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read mixin " + mixin.getName(), e);
        }
        return targets;
    }
}
