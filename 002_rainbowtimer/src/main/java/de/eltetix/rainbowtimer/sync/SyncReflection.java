/*
 * Reaches game-server objects through reflection only, so the same code can call whichever of
 * several alternative class, method and field names is present at runtime. Each lookup takes
 * candidate names in order and uses the first that resolves and runs without throwing; every
 * failure is swallowed and reported as null, false or an empty default. The generic helpers
 * (class, field, method, constructor and proxy lookup) back the domain helpers that find players,
 * read their id and name, check permissions, build chat messages, send command feedback and move
 * work onto the server thread.
 */
package de.eltetix.rainbowtimer.sync;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SyncReflection {
    private SyncReflection() {}

    /**
     * Returns the first name that loads, or null if none do; catching Throwable also skips names
     * whose loading fails with a linkage error.
     */
    public static Class<?> firstClass(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * For each name in turn, the search starts again at the runtime class and climbs the
     * superclasses. A field that is found but cannot be read also moves the search upward. A field
     * whose value is null cannot be told apart from a missing one.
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
     * Only fields declared directly on the given class are searched; unlike field, superclasses
     * are not visited.
     */
    public static Object staticField(Class<?> type, String... names) {
        if (type == null) return null;
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.trySetAccessible();
                return field.get(null);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null both on failure and when the method itself returns null or is void; use
     * invokePresent when success matters. An exception thrown by the invoked method is swallowed
     * and the next name is tried.
     */
    public static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) return null;
        for (String name : names) {
            Method method = findMethod(target.getClass(), name, args, false);
            if (method == null) continue;
            try {
                method.trySetAccessible();
                return method.invoke(target, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Same lookup as invoke, but reports true as soon as one call completes without throwing,
     * whatever it returned.
     */
    public static boolean invokePresent(Object target, String[] names, Object... args) {
        if (target == null) return false;
        for (String name : names) {
            Method method = findMethod(target.getClass(), name, args, false);
            if (method == null) continue;
            try {
                method.trySetAccessible();
                method.invoke(target, args);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static Object invokeStatic(Class<?> type, String[] names, Object... args) {
        if (type == null) return null;
        for (String name : names) {
            Method method = findMethod(type, name, args, true);
            if (method == null) continue;
            try {
                method.trySetAccessible();
                return method.invoke(null, args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries every declared constructor whose parameters accept the arguments, in reflection order,
     * and returns the first instance that builds.
     */
    public static Object construct(Class<?> type, Object... args) {
        if (type == null) return null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!matches(constructor.getParameterTypes(), args)) continue;
            try {
                constructor.trySetAccessible();
                return constructor.newInstance(args);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Two passes: first, each preferred name in order with the required shape; then any method of
     * that shape whatever its name. The return type is compared after boxing, so a caller must
     * pass a wrapper class: Boolean.class matches a boolean method, but boolean.class never
     * matches one. A void method compares as Void.class.
     */
    public static Method methodByShape(Class<?> type, boolean isStatic, int parameterCount, Class<?> returnType, String... preferredNames) {
        if (type == null) return null;
        for (String preferredName : preferredNames) {
            for (Method method : allMethods(type)) {
                if (!method.getName().equals(preferredName)
                    || method.getParameterCount() != parameterCount
                    || Modifier.isStatic(method.getModifiers()) != isStatic
                    || returnType != null && !returnType.isAssignableFrom(wrap(method.getReturnType()))) {
                    continue;
                }
                method.trySetAccessible();
                return method;
            }
        }
        for (Method method : allMethods(type)) {
            if (method.getParameterCount() != parameterCount
                || Modifier.isStatic(method.getModifiers()) != isStatic
                || returnType != null && !returnType.isAssignableFrom(wrap(method.getReturnType()))) {
                continue;
            }
            method.trySetAccessible();
            return method;
        }
        return null;
    }

    /**
     * Returns null for a null or non-interface type, because dynamic proxies can only implement
     * interfaces.
     */
    public static Object proxy(Class<?> type, InvocationHandler handler) {
        return type == null || !type.isInterface()
            ? null
            : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Tries each public single-argument method named register and gives it a proxy of that
     * parameter's type. A non-interface parameter yields no proxy and is skipped. Returns true
     * after the first register call that succeeds.
     */
    public static boolean registerEvent(Object target, Consumer<Object[]> listener) {
        if (target == null) return false;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals("register") || method.getParameterCount() != 1) continue;
            Class<?> listenerType = method.getParameterTypes()[0];
            Object listenerProxy = proxy(listenerType, (self, invokedMethod, eventArgs) -> {
                // Object methods are answered locally with identity semantics, so the proxy
                // behaves correctly as a key in hash-based listener collections and never reaches
                // the listener.
                if (invokedMethod.getDeclaringClass() == Object.class) {
                    return switch (invokedMethod.getName()) {
                        case "equals" -> eventArgs != null && eventArgs.length == 1 && self == eventArgs[0];
                        case "hashCode" -> System.identityHashCode(self);
                        case "toString" -> listenerType.getSimpleName();
                        default -> defaultValue(invokedMethod.getReturnType());
                    };
                }
                listener.accept(eventArgs == null ? new Object[0] : eventArgs);
                // The proxy must return a value of the method's return type; returning null for a
                // primitive return would throw on unboxing, so zero or false is returned instead.
                return defaultValue(invokedMethod.getReturnType());
            });
            if (listenerProxy == null) continue;
            try {
                method.invoke(target, listenerProxy);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The first pass returns a candidate that already is a player, before any reflective digging.
     * The second pass asks each candidate for a player through accessors, unwrapping an Optional,
     * and then through fields.
     */
    public static Object playerFrom(Object... candidates) {
        if (candidates == null) return null;
        for (Object candidate : candidates) {
            if (isServerPlayer(candidate)) return candidate;
        }
        for (Object candidate : candidates) {
            if (candidate == null) continue;
            Object player = invoke(candidate, new String[] {"player", "getPlayer", "getEntity", "method_29123"});
            if (player instanceof Optional<?> optional) player = optional.orElse(null);
            if (isServerPlayer(player)) return player;
            Object fieldPlayer = field(candidate, "player", "field_14140");
            if (isServerPlayer(fieldPlayer)) return fieldPlayer;
        }
        return null;
    }

    /**
     * Prefers the entity's own id accessor; a non-UUID result is still turned into text. Otherwise
     * it reads the id from the profile. Returns an empty string when nothing is found.
     */
    public static String playerId(Object player) {
        if (player == null) return "";
        Object id = invoke(player, new String[] {"getUUID", "getUuid", "method_5667"});
        if (id instanceof UUID uuid) return uuid.toString();
        if (id != null) return id.toString();
        Object profile = invoke(player, new String[] {"getGameProfile", "method_7334"});
        id = invoke(profile, new String[] {"getId", "id"});
        return id == null ? "" : id.toString();
    }

    /**
     * The profile name is used only when it is non-blank text; otherwise the entity name or
     * display name is turned into plain text. Falls back to "Host" for a null player or a blank
     * result.
     */
    public static String playerName(Object player) {
        if (player == null) return "Host";
        Object profile = invoke(player, new String[] {"getGameProfile", "method_7334"});
        Object name = invoke(profile, new String[] {"getName", "name"});
        if (name instanceof CharSequence value && !value.toString().isBlank()) return value.toString();
        name = invoke(player, new String[] {"getName", "getDisplayName", "method_5477"});
        String text = plainText(name);
        return text.isBlank() ? "Host" : text;
    }

    /**
     * Plain text is returned unchanged; a component is rendered through its string accessor, and
     * anything else falls back to toString.
     */
    public static String plainText(Object component) {
        if (component == null) return "";
        if (component instanceof CharSequence value) return value.toString();
        Object text = invoke(component, new String[] {"getString", "method_10851"});
        return text instanceof CharSequence value ? value.toString() : component.toString();
    }

    /**
     * The level 2 argument is boxed to Integer, which matches an int parameter through wrap. Only
     * a Boolean result counts; when the level-based method is absent, the check moves to the
     * permission-set API with the static permission constant.
     */
    public static boolean hasOperatorPermission(Object source) {
        if (source == null) return false;
        Object result = invoke(source, new String[] {"hasPermission", "hasPermissionLevel", "method_9259"}, 2);
        if (result instanceof Boolean value) return value;
        Object permissions = invoke(source, new String[] {"permissions", "getPermissions"});
        Object gamemaster = staticField(
            firstClass("net.minecraft.server.permissions.Permissions"),
            "COMMANDS_GAMEMASTER"
        );
        result = invoke(permissions, new String[] {"hasPermission", "allows"}, gamemaster);
        // A missing permission set or a non-Boolean answer denies permission.
        return result instanceof Boolean value && value;
    }

    /**
     * Accessors that throw when there is no player are swallowed by invoke, which moves on to the
     * next name. A result that is not a player is discarded.
     */
    public static Object sourcePlayer(Object source) {
        Object player = invoke(
            source,
            new String[] {
                "getPlayer",
                "getPlayerOrException",
                "getPlayerOrThrow",
                "method_44023",
                "method_9211"
            }
        );
        return isServerPlayer(player) ? player : null;
    }

    /**
     * Returns a translatable component if possible, then a literal component of the key (the
     * arguments are dropped), and otherwise the raw key string.
     */
    public static Object translatable(String key, Object... args) {
        String[] componentClasses = {
            "net.minecraft.network.chat.Component",
            "net.minecraft.class_2561"
        };
        for (String componentClassName : componentClasses) {
            Class<?> componentClass = firstClass(componentClassName);
            if (componentClass == null) continue;
            // Because key and args are passed as two values, invokeStatic receives {key, args} and
            // looks for a two-parameter method taking a string and an Object array, the varargs
            // shape of a translatable factory.
            Object component = invokeStatic(componentClass, new String[] {"translatable", "method_43471"}, key, args);
            if (component != null) return component;
            component = invokeStatic(componentClass, new String[] {"literal", "method_43470"}, key);
            if (component != null) return component;
        }
        return key;
    }

    /**
     * For an error, the failure senders are tried first. If none accepts the message, or for any
     * non-error, the message goes to a success sender as a supplier with a false flag. The last
     * resort is a plain system message.
     */
    public static void feedback(Object source, String key, boolean error, Object... args) {
        if (source == null) return;
        Object message = translatable(key, args);
        if (error && invokePresent(source, new String[] {"sendFailure", "sendError", "method_9213"}, message)) return;
        Supplier<Object> supplied = () -> message;
        if (invokePresent(source, new String[] {"sendSuccess", "sendFeedback", "method_9226"}, supplied, false)) return;
        invokePresent(source, new String[] {"sendSystemMessage", "sendMessage"}, message);
    }

    /**
     * For each object in order: queue the task through enqueueWork; submit it to a work handler;
     * or find a server (directly, through the player, or the object itself if it is a server) and
     * execute it there. Without any taker, the task runs at once on the calling thread.
     */
    public static void runOnServer(Object[] objects, Runnable task) {
        if (task == null) return;
        if (objects != null) {
            for (Object object : objects) {
                if (object == null) continue;
                if (invokePresent(object, new String[] {"enqueueWork"}, task)) return;
                // When the object has no work handler, invoke returns null and invokePresent on
                // null returns false, so the loop falls through to the server lookup.
                if (invokePresent(invoke(object, new String[] {"workHandler"}), new String[] {"submitAsync", "execute"}, task)) return;
                Object server = invoke(object, new String[] {"server", "getServer"});
                if (server == null) {
                    Object player = invoke(object, new String[] {"player", "getPlayer"});
                    if (player instanceof Optional<?> optional) player = optional.orElse(null);
                    server = invoke(player, new String[] {"getServer", "server"});
                }
                if (server == null && isServer(object)) server = object;
                if (server != null && invokePresent(server, new String[] {"execute", "submit"}, task)) return;
            }
        }
        task.run();
    }

    /**
     * Gives the zero value of a primitive type and null for references; void, the only primitive
     * not listed, also yields null. The type must not be null.
     */
    public static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return (char) 0;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0.0F;
        if (type == double.class) return 0.0D;
        return null;
    }

    /**
     * Matches on the suffix of the runtime class name only, so a subclass with a different name is
     * not recognised.
     */
    private static boolean isServerPlayer(Object value) {
        if (value == null) return false;
        String name = value.getClass().getName();
        return name.endsWith("ServerPlayer")
            || name.endsWith("class_3222")
            || name.endsWith("ServerPlayerEntity");
    }

    /**
     * The caller must pass a non-null value; runOnServer skips null objects before calling this.
     */
    private static boolean isServer(Object value) {
        String name = value.getClass().getName();
        return name.endsWith("MinecraftServer") || name.endsWith("class_1132") || name.endsWith("class_3176");
    }

    /**
     * Returns the first method in allMethods order whose name, arity, static flag and argument
     * types fit. With overloads, the first compatible one wins, and a null argument fits any
     * reference parameter.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean isStatic) {
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name)
                && method.getParameterCount() == args.length
                && Modifier.isStatic(method.getModifiers()) == isStatic
                && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Public methods, including inherited ones, come first, then every method declared on the
     * class itself, private ones included. A public method declared here appears twice, which is
     * harmless because lookups stop at the first match.
     */
    private static Method[] allMethods(Class<?> type) {
        Method[] publicMethods = type.getMethods();
        Method[] declaredMethods = type.getDeclaredMethods();
        Method[] combined = Arrays.copyOf(publicMethods, publicMethods.length + declaredMethods.length);
        System.arraycopy(declaredMethods, 0, combined, publicMethods.length, declaredMethods.length);
        return combined;
    }

    /**
     * Parameters are boxed before the instance check, so Integer 2 fits an int parameter. There is
     * no widening: an Integer never fits a long. A null argument fails only for a primitive
     * parameter.
     */
    private static boolean matches(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) return false;
        for (int index = 0; index < parameterTypes.length; index++) {
            Object arg = args[index];
            if (arg == null) {
                if (parameterTypes[index].isPrimitive()) return false;
                continue;
            }
            if (!wrap(parameterTypes[index]).isInstance(arg)) return false;
        }
        return true;
    }

    /**
     * Void.class, the remaining case, is what void becomes, which lets methodByShape compare void
     * methods.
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
}
