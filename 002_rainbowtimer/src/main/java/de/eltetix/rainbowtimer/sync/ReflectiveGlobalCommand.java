/*
 * Registers /timerglobal with a boolean "enabled" argument on a Brigadier dispatcher, reaching
 * every Brigadier class through reflection and strings. Operator permission is required both by
 * the node's requires predicate and again inside execute. execute reads the flag and hands it,
 * with the source's player, to ReflectiveServerSync.setGlobal. It then maps the result to a
 * translated feedback key and returns 1 only for ENABLED or DISABLED.
 */
package de.eltetix.rainbowtimer.sync;

import java.lang.reflect.Proxy;
import java.util.function.Predicate;

/** Brigadier registrar implemented via reflection. */
public final class ReflectiveGlobalCommand {
    private ReflectiveGlobalCommand() {}

    /** Returns false when the current loader's command classes are unavailable. */
    public static boolean register(Object dispatcher, ReflectiveServerSync sync) {
        // Returns false without loading any class when either argument is null.
        if (dispatcher == null || sync == null) return false;
        try {
            Class<?> literal = Class.forName("com.mojang.brigadier.builder.LiteralArgumentBuilder");
            Class<?> required = Class.forName("com.mojang.brigadier.builder.RequiredArgumentBuilder");
            Class<?> boolArg = Class.forName("com.mojang.brigadier.arguments.BoolArgumentType");
            Class<?> command = Class.forName("com.mojang.brigadier.Command");
            Object root = SyncReflection.invokeStatic(literal, new String[]{"literal"}, "timerglobal");
            // Brigadier checks the requires predicate before offering or running the literal for a
            // source.
            SyncReflection.invokePresent(root, new String[]{"requires"}, (Predicate<Object>) SyncReflection::hasOperatorPermission);
            Object argType = SyncReflection.invokeStatic(boolArg, new String[]{"bool"});
            Object argument = SyncReflection.invokeStatic(required, new String[]{"argument"}, "enabled", argType);
            // Command has a single abstract method, so a dynamic proxy implements it. Object
            // methods are answered locally, and every other call is treated as run(context).
            Object executes = Proxy.newProxyInstance(command.getClassLoader(), new Class<?>[]{command}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "toString" -> "RainbowTimerGlobalCommand";
                        case "hashCode" -> System.identityHashCode(proxy);
                        // Equality is identity: the proxy equals only itself.
                        case "equals" -> args != null && args.length == 1 && proxy == args[0];
                        default -> SyncReflection.defaultValue(method.getReturnType());
                    };
                }
                Object context = args == null || args.length == 0 ? null : args[0];
                return execute(context, boolArg, sync);
            });
            // The executor is set before the argument is attached under the root, because
            // Brigadier's then builds the child node at the moment it is attached.
            SyncReflection.invokePresent(argument, new String[]{"executes"}, executes);
            SyncReflection.invokePresent(root, new String[]{"then"}, argument);
            return SyncReflection.invokePresent(dispatcher, new String[]{"register"}, root);
        } catch (Throwable exception) {
            System.err.println("[RainbowTimer] /timerglobal registration failed: " + exception.getMessage());
            return false;
        }
    }

    private static int execute(Object context, Class<?> boolArg, ReflectiveServerSync sync) {
        Object source = SyncReflection.invoke(context, new String[]{"getSource"});
        // The permission check is repeated here, on top of the requires predicate, before the
        // command makes any change.
        if (!SyncReflection.hasOperatorPermission(source)) {
            SyncReflection.feedback(source, "command.rainbowtimer.global.no_permission", true); return 0; }
        Object value = SyncReflection.invokeStatic(boolArg, new String[]{"getBool"}, context, "enabled");
        // A null or non-Boolean value counts as false, so the call disables global sync.
        boolean enabled = Boolean.TRUE.equals(value);
        Object player = SyncReflection.sourcePlayer(source);
        ReflectiveServerSync.CommandResult result = sync.setGlobal(player, enabled);
        switch (result) {
            case ENABLED -> SyncReflection.feedback(source, "command.rainbowtimer.global.enabled", false, SyncReflection.playerName(player));
            case DISABLED -> SyncReflection.feedback(source, "command.rainbowtimer.global.disabled", false);
            case CLIENT_REQUIRED -> SyncReflection.feedback(source, "command.rainbowtimer.global.client_required", true);
            case PLAYER_REQUIRED -> SyncReflection.feedback(source, "command.rainbowtimer.global.players_only", true);
            default -> { }
        }
        // Brigadier treats the returned int as the command's result: 1 for success, 0 for denial
        // or any other outcome.
        return result == ReflectiveServerSync.CommandResult.ENABLED || result == ReflectiveServerSync.CommandResult.DISABLED ? 1 : 0;
    }
}
