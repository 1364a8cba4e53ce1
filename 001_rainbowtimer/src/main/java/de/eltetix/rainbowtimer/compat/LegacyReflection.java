/*
 * Reaches game and Fabric API classes only through reflection, with no compile-time references to
 * them. Each lookup tries a list of candidate names in order, usually a readable name and then an
 * alternate runtime name. Every failure is swallowed, so callers get null, false or a fallback
 * value instead of an exception. The call, read and construct helpers all select members through
 * findMethod and matches. The register helpers wrap a listener in a dynamic proxy and hand it to a
 * Fabric event.
 */
package de.eltetix.rainbowtimer.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds no state; every member is static, and the private constructor stops instances being made.
 */
public final class LegacyReflection {
    private LegacyReflection() {}

    /**
     * Tries each class name with each accessor name and returns the first non-null instance; a
     * class that fails to load is skipped, and null comes back when nothing answers.
     */
    public static Object minecraft() {
        for (String name : new String[] {"net.minecraft.client.Minecraft", "net.minecraft.class_310"}) {
            try {
                Object value = invokeStatic(Class.forName(name), new String[] {"getInstance", "method_1551"});
                if (value != null) return value;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * For each name, searches from the target's class up through its superclasses and reads the
     * first field found. A found field that holds null ends the search with null, which looks the
     * same as finding nothing.
     */
    public static Object field(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.trySetAccessible();
                    return field.get(target);
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Looks only at fields declared on the given class itself, not at inherited ones.
     */
    public static Object staticField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.trySetAccessible();
                return field.get(null);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * A candidate that throws falls through to the next name. A void method also yields null, so
     * use invokePresent when only success matters.
     */
    public static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) return null;
        for (String name : names) {
            Method method = findMethod(target.getClass(), name, args, false);
            if (method != null) {
                try {
                    method.trySetAccessible();
                    return method.invoke(target, args);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any candidate runs without throwing, whatever that call returns.
     */
    public static boolean invokePresent(Object target, String[] names, Object... args) {
        if (target == null) return false;
        for (String name : names) {
            Method method = findMethod(target.getClass(), name, args, false);
            if (method != null) {
                try {
                    method.trySetAccessible();
                    method.invoke(target, args);
                    return true;
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    public static Object invokeStatic(Class<?> type, String[] names, Object... args) {
        for (String name : names) {
            Method method = findMethod(type, name, args, true);
            if (method != null) {
                try {
                    method.trySetAccessible();
                    return method.invoke(null, args);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Uses the first declared constructor whose parameters accept args; getDeclaredConstructors
     * has no fixed order, so a null argument that fits several overloads may reach any of them.
     */
    public static Object construct(Class<?> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!matches(constructor.getParameterTypes(), args)) continue;
            try {
                constructor.trySetAccessible();
                return constructor.newInstance(args);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    public static void registerClientTick(Consumer<Object> listener) {
        // Fabric's end-of-tick callback receives the client, and that is passed on as the
        // listener's only argument.
        registerProxy("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents",
                "END_CLIENT_TICK",
                "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents$EndTick",
                (name, args) -> {
                    if (args != null && args.length > 0) listener.accept(args[0]);
                });
    }

    public static void registerHud(BiConsumer<Object, Object> listener) {
        registerProxy("net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback",
                "EVENT",
                "net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback",
                (name, args) -> {
                    if (args != null && args.length > 0) {
                        // The second argument is forwarded untyped, or as null when the callback
                        // passes only one.
                        listener.accept(args[0], args.length > 1 ? args[1] : null);
                    }
                });
    }

    public static void registerGameMessage(BiConsumer<Object, Boolean> listener) {
        registerProxy("net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents",
                "GAME",
                "net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents$Game",
                (name, args) -> {
                    if (args != null && args.length > 0) {
                        // Anything other than Boolean.TRUE, including a missing second argument,
                        // counts as not an overlay message.
                        boolean overlay = args.length > 1 && Boolean.TRUE.equals(args[1]);
                        listener.accept(args[0], overlay);
                    }
                });
    }

    /**
     * Loads the holder and the callback interface by name, reads the static event field and
     * registers a proxy that forwards each call's method name and arguments. Registration uses the
     * first public one-argument method named register; if there is none, it returns without any
     * message.
     */
    private static void registerProxy(String holderName, String eventName, String callbackName,
                                      BiConsumer<String, Object[]> listener) {
        try {
            Class<?> holder = Class.forName(holderName);
            Class<?> callback = Class.forName(callbackName);
            Object event = holder.getField(eventName).get(null);
            Object proxy = Proxy.newProxyInstance(
                    callback.getClassLoader(),
                    new Class<?>[] {callback},
                    (value, method, args) -> {
                        listener.accept(method.getName(), args);
                        // A proxy returning null for a primitive return type throws
                        // NullPointerException on unboxing, so a type default is returned instead.
                        return defaultValue(method.getReturnType());
                    });
            for (Method method : event.getClass().getMethods()) {
                if (method.getName().equals("register") && method.getParameterCount() == 1) {
                    method.trySetAccessible();
                    method.invoke(event, proxy);
                    return;
                }
            }
        } catch (Throwable error) {
            // A missing class, field or failed register call is reported here, and the listener is
            // then never called.
            System.err.println("[RainbowTimer] Compatibility event unavailable: " + holderName);
        }
    }

    /**
     * Tries Component.literal first, then the alternate class and method names, and falls back to
     * the plain String, so callers may get either a component or a String.
     */
    public static Object component(String text) {
        try {
            Object value = invokeStatic(Class.forName("net.minecraft.network.chat.Component"),
                    new String[] {"literal"}, text);
            if (value != null) return value;
        } catch (Throwable ignored) {}
        try {
            Object value = invokeStatic(Class.forName("net.minecraft.class_2561"),
                    new String[] {"method_43470"}, text);
            return value != null ? value : text;
        } catch (Throwable ignored) {
            return text;
        }
    }

    /**
     * A null component gives an empty string and strings pass through; otherwise getString or its
     * alternate name is used, with toString as the last resort.
     */
    public static String plainText(Object component) {
        if (component == null) return "";
        if (component instanceof CharSequence chars) return chars.toString();
        Object value = invoke(component, new String[] {"getString", "method_10851"});
        return value instanceof CharSequence chars ? chars.toString() : component.toString();
    }

    /**
     * Tries each public one-argument overload named sendError or sendFeedback until one accepts
     * the component; failures are silent, and a null context does nothing.
     */
    public static void sendCommandMessage(Object contextOrSource, String text, boolean error) {
        if (contextOrSource == null) return;
        Object component = component(text);
        String methodName = error ? "sendError" : "sendFeedback";
        for (Method method : contextOrSource.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != 1) continue;
            try {
                method.invoke(contextOrSource, component);
                return;
            } catch (Throwable ignored) {}
        }
    }

    public static void openScreen(Object screen) {
        Object client = minecraft();
        // Tries the names in order; when no client instance is found, invokePresent gets null and
        // nothing happens.
        invokePresent(client, new String[] {"setScreenAndShow", "setScreen", "method_1507"}, screen);
    }

    /**
     * Truncates fractional numbers, so 3.9 becomes 3; non-numbers and null give the fallback.
     */
    public static int intValue(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * First walks declared methods from the class up to Object, which finds non-public ones, then
     * checks public methods, which also covers those inherited from interfaces. Among overloads,
     * the first fitting one in reflection order wins.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean staticMethod) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == args.length
                        && staticMethod == Modifier.isStatic(method.getModifiers())
                        && matches(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == args.length
                    && staticMethod == Modifier.isStatic(method.getModifiers())
                    && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Primitives are boxed before the check and no widening is allowed: an Integer fits an int
     * parameter but not a long one. A null fits any reference parameter but never a primitive.
     */
    private static boolean matches(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] == null) {
                if (parameters[i].isPrimitive()) return false;
                continue;
            }
            Class<?> wrapped = wrap(parameters[i]);
            if (!wrapped.isInstance(args[i])) return false;
        }
        return true;
    }

    /**
     * Maps primitive types to their boxed classes; void is the only primitive left for the last
     * line.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /**
     * Gives null for objects, false for boolean, the null character for char, and a boxed Integer
     * 0 for every other primitive.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        return 0;
    }
}
