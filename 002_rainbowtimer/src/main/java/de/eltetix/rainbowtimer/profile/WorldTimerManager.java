/*
 * Keeps one timer profile open for whichever world or server the game client is connected to. It
 * loads the profile from storage when a connection appears, autosaves it periodically, and saves
 * and clears it when the connection ends or changes. On each tick, tick reflectively detects a
 * profile key from the singleplayer world folder, the server entry address, the remote socket
 * address or the server name, and compares session identity objects to notice switches. When the
 * Fabric connection-event classes load, proxy listeners run the same deactivate and tick logic at
 * once. Game objects are reached only through reflection over lists of candidate names, and the
 * shared state is guarded by the instance monitor.
 */
package de.eltetix.rainbowtimer.profile;

import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.SavedTimer;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Owns the life of one timer profile. A profile starts when a world or
 * server connection is detected and ends when that connection is gone.
 *
 * <p>Leaving the connection saves and closes the profile and clears the timer.</p>
 */
public final class WorldTimerManager {
    /**
     * A zero-time, stopped snapshot that is restored whenever a profile closes, or when a
     * connection event arrives with no profile open, so the visible timer does not carry over into
     * the next world.
     */
    private static final SavedTimer EMPTY_TIMER = new SavedTimer(0, TimerState.STOPPED);

    /** Ticks without any detected world before the active profile is closed. */
    private static final int DISCONNECT_GRACE_TICKS = 2;
    /**
     * 20 * 5 = 100 calls of autosaveIfDue between flushes, which is five seconds at twenty ticks
     * per second.
     */
    private static final int AUTOSAVE_INTERVAL_TICKS = 20 * 5;

    /**
     * Null means no profile is open; flush, autosave and the disconnect countdown all do nothing
     * while it is null.
     */
    private String activeProfileKey;
    /**
     * Compared by identity, not equals, so reconnecting to the same server yields a new connection
     * object and forces a save-and-reload even though the profile key is unchanged.
     */
    private Object activeSessionToken;
    /**
     * Consecutive ticks where neither a profile nor a live world was found; reset to 0 whenever
     * either is seen.
     */
    private int missingSessionTicks;
    /**
     * Counts autosaveIfDue calls since the last flush, load or deactivation.
     */
    private int autosaveTicks;
    /**
     * While positive, tick only counts it down and skips all detection.
     */
    private int joinDelayTicks;
    /**
     * Set by the disconnect event and cleared only by the join event; while true, tick returns
     * early, so lingering client fields cannot reopen the just-closed profile.
     */
    private boolean awaitingJoin;
    /**
     * Makes lifecycle installation one-shot, whether registration succeeded, partly failed or
     * Fabric was absent.
     */
    private boolean fabricLifecycleAttempted;
    /**
     * The event callbacks receive no timer or storage, so the most recent ones are kept here,
     * taken either from tick arguments or from the client class's static fields.
     */
    private LocalTimer boundTimer;
    private TimerStorage boundStorage;

    /**
     * Binding and installing here lets connection events that fire before the first tick still
     * find a timer and storage.
     */
    public WorldTimerManager() {
        bindFromFabricClient();
        installFabricLifecycle();
    }

    /**
     * Order matters: binding first lets later event callbacks use these objects; the awaitingJoin
     * and delay checks come before any detection; a session-object change closes the old profile
     * before the new one is looked up.
     */
    public synchronized void tick(
            Object client,
            LocalTimer timer,
            TimerStorage storage
    ) {
        bind(timer, storage);
        // Returns at once after the first attempt, because fabricLifecycleAttempted is already
        // set.
        installFabricLifecycle();
        if (awaitingJoin) return;
        if (joinDelayTicks > 0) {
            joinDelayTicks--;
            return;
        }

        // Null here does not close anything; only a non-null token that differs from the stored
        // one does.
        Object clientSession = sessionToken(client);
        if (activeSessionToken != null
                && clientSession != null
                && activeSessionToken != clientSession) {
            deactivate(timer, storage);
        }

        Profile profile = detectProfile(client);
        if (profile != null) {
            missingSessionTicks = 0;
            // Only a key change loads storage; the same key on later ticks just keeps autosaving.
            if (!profile.key().equals(activeProfileKey)) {
                String[] legacyKeys = profile.legacyKeys().toArray(String[]::new);
                // The current snapshot and the legacy keys are handed to storage, which returns
                // the timer to show for this profile; auxiliary timers are switched to the same
                // key before the main timer is restored.
                SavedTimer loaded = storage.activate(
                        profile.key(), profile.name(), timer.snapshot(), legacyKeys);
                AuxiliaryTimers.activateProfile(profile.key(), profile.name(), legacyKeys);
                timer.restore(loaded);
                activeProfileKey = profile.key();
                System.out.println(
                        "[RainbowTimer] Timer profile loaded / Timerprofil geladen: " + profile.key()
                );
                autosaveTicks = 0;
            }
            // A null token keeps the previous one, so one failed lookup does not count as a
            // session change.
            if (clientSession != null) activeSessionToken = clientSession;
            autosaveIfDue(timer, storage);
            return;
        }

        // A world can be live while detection fails, for example when no address string is
        // readable; the profile stays open rather than being closed and reloaded.
        if (liveWorldIsStillPresent(client)) {
            // A world is still present even though no profile was detected;
            // keep the active profile.
            missingSessionTicks = 0;
            autosaveIfDue(timer, storage);
            return;
        }

        // With no profile open there is nothing to close, so the counter does not grow.
        if (activeProfileKey == null) return;
        missingSessionTicks++;
        // DISCONNECT_GRACE_TICKS = 2: the first empty tick raises the counter to 1 and keeps the
        // profile, the second raises it to 2 and deactivates, so a single-tick gap is tolerated.
        if (missingSessionTicks >= DISCONNECT_GRACE_TICKS) deactivate(timer, storage);
    }

    /**
     * Hooks the Fabric play-connection JOIN and DISCONNECT events reflectively, so the class has
     * no compile-time dependency on Fabric.
     */
    private void installFabricLifecycle() {
        if (fabricLifecycleAttempted) return;
        fabricLifecycleAttempted = true;

        try {
            Class<?> events = Class.forName(
                    "net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents"
            );
            boolean join = registerFabricEvent(
                    events,
                    "JOIN",
                    "net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents$Join",
                    this::handleFabricJoin
            );
            boolean disconnect = registerFabricEvent(
                    events,
                    "DISCONNECT",
                    "net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents$Disconnect",
                    this::handleFabricDisconnect
            );
            if (!join || !disconnect) {
                System.err.println(
                        "[RainbowTimer] Fabric world-switch event unavailable; using tick fallback / "
                                + "Fabric-Weltwechsel-Event nicht verfügbar; Tick-Fallback aktiv"
                );
            }
        } catch (ClassNotFoundException notFabric) {
            return;
        } catch (Throwable error) {
            System.err.println(
                    "[RainbowTimer] Fabric world-switch event unavailable; using tick fallback / "
                            + "Fabric-Weltwechsel-Event nicht verfügbar; Tick-Fallback aktiv"
            );
        }
    }

    /**
     * Runs on the Fabric disconnect event; it saves and clears the profile immediately instead of
     * waiting out the tick grace period.
     */
    private synchronized void handleFabricDisconnect(Object[] callbackArgs) {
        bindFromFabricClient();
        LocalTimer timer = boundTimer;
        TimerStorage storage = boundStorage;
        if (timer == null || storage == null) {
            System.err.println(
                    "[RainbowTimer] Disconnect received before timer binding / "
                            + "Disconnect vor Timer-Bindung empfangen"
            );
            return;
        }

        // Without an open profile there is nothing to save, but the timer and auxiliary timers are
        // still reset.
        if (activeProfileKey != null) {
            deactivate(timer, storage);
        } else {
            timer.restore(EMPTY_TIMER);
            AuxiliaryTimers.deactivateProfile();
        }
        activeSessionToken = null;
        // Blocks tick-based detection until the matching join event, because client fields can
        // still point at the old world right after the event.
        awaitingJoin = true;
        joinDelayTicks = 0;
        System.out.println(
                "[RainbowTimer] World/server left; timer saved and cleared / "
                        + "Welt/Server verlassen; Timer gespeichert und geleert"
        );
    }

    /**
     * Runs on the Fabric join event; it closes any profile still open and opens the new one within
     * the same callback.
     */
    private synchronized void handleFabricJoin(Object[] callbackArgs) {
        bindFromFabricClient();
        LocalTimer timer = boundTimer;
        TimerStorage storage = boundStorage;
        if (timer == null || storage == null) {
            System.err.println(
                    "[RainbowTimer] Join received before timer binding / "
                            + "Join vor Timer-Bindung empfangen"
            );
            return;
        }

        // A join without a preceding disconnect still saves the old profile before the new one is
        // loaded.
        if (activeProfileKey != null) {
            deactivate(timer, storage);
        } else {
            timer.restore(EMPTY_TIMER);
        }
        activeSessionToken = null;
        missingSessionTicks = 0;
        awaitingJoin = false;
        joinDelayTicks = 0;

        // Resolve and load the joined world immediately instead of on the next tick.
        Object client = eventMinecraft(callbackArgs);
        // tick is synchronized on this same object; Java monitors are reentrant, so the call
        // proceeds while this handler holds the lock.
        if (client != null) tick(client, timer, storage);
    }

    /**
     * Builds a dynamic proxy for the listener interface and registers it on the event's static
     * field; returns false when the event object has no one-argument register method.
     */
    private static boolean registerFabricEvent(
            Class<?> eventClass,
            String fieldName,
            String interfaceName,
            EventCallback callback
    ) throws ReflectiveOperationException {
        Class<?> listenerInterface = Class.forName(interfaceName);
        Object event = eventClass.getField(fieldName).get(null);
        Object listener = Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class<?>[]{listenerInterface},
                (proxy, method, args) -> {
                    // Object methods are answered by the proxy itself, based on proxy identity, so
                    // the listener works in hash-based collections without invoking the callback.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "RainbowTimerWorldLifecycle";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> args != null
                                    && args.length == 1
                                    && proxy == args[0];
                            default -> defaultValue(method.getReturnType());
                        };
                    }
                    // Every interface method forwards its arguments; null arguments become an
                    // empty array, and the return is the zero value of the method's return type.
                    callback.accept(args == null ? new Object[0] : args);
                    return defaultValue(method.getReturnType());
                }
        );

        // The first public register method with one parameter is used, whatever its declared
        // parameter type.
        for (Method method : event.getClass().getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 1) {
                method.invoke(event, listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Null arguments leave the earlier binding in place, so a later null call does not unbind.
     */
    private synchronized void bind(LocalTimer timer, TimerStorage storage) {
        if (timer != null) boundTimer = timer;
        if (storage != null) boundStorage = storage;
    }

    /**
     * Skips the lookup once both are bound; otherwise it reads the static timer and storage fields
     * of the client entry class, accepting each only if it has the expected type.
     */
    private synchronized void bindFromFabricClient() {
        if (boundTimer != null && boundStorage != null) return;
        try {
            Class<?> client = Class.forName(
                    "de.eltetix.rainbowtimer.client.RainbowTimerClient"
            );
            Object timer = readStaticField(client, "timer");
            Object storage = readStaticField(client, "storage");
            if (timer instanceof LocalTimer t) boundTimer = t;
            if (storage instanceof TimerStorage s) boundStorage = s;
        } catch (Throwable ignored) {
            // Client class unavailable; stay unbound for now.
        }
    }

    /**
     * Any failure, including a missing field or denied access, yields null.
     */
    private static Object readStaticField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.trySetAccessible();
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Scans the callback arguments from last to first for a client object by exact class name or a
     * name ending in ".Minecraft"; if none match, the last argument is returned as is, and null
     * only for null or empty arguments.
     */
    private static Object eventMinecraft(Object[] args) {
        if (args == null) return null;
        for (int i = args.length - 1; i >= 0; i--) {
            Object arg = args[i];
            if (arg == null) continue;
            String name = arg.getClass().getName();
            if (name.equals("net.minecraft.client.Minecraft")
                    || name.equals("net.minecraft.client.MinecraftClient")
                    || name.equals("net.minecraft.class_310")
                    || name.endsWith(".Minecraft")) {
                return arg;
            }
        }
        return args.length == 0 ? null : args[args.length - 1];
    }

    /** Persists the active profile immediately, without changing it. */
    public synchronized void flush(LocalTimer timer, TimerStorage storage) {
        if (activeProfileKey == null) return;
        // Saves the main snapshot and the auxiliary timers, then restarts the autosave countdown,
        // so a manual flush delays the next autosave by a full interval.
        storage.save(timer.snapshot());
        AuxiliaryTimers.save();
        autosaveTicks = 0;
    }

    private void autosaveIfDue(LocalTimer timer, TimerStorage storage) {
        if (activeProfileKey == null) return;
        autosaveTicks++;
        // On the 100th call the flush also resets the counter to 0, so saves repeat every 100
        // calls.
        if (autosaveTicks >= AUTOSAVE_INTERVAL_TICKS) flush(timer, storage);
    }

    /**
     * The snapshot is taken before the timer is reset, so storage receives the running value and
     * not zeroes; afterwards all profile and session state is back to its initial values.
     */
    private void deactivate(LocalTimer timer, TimerStorage storage) {
        storage.deactivate(timer.snapshot());
        AuxiliaryTimers.deactivateProfile();
        timer.restore(EMPTY_TIMER);
        activeProfileKey = null;
        activeSessionToken = null;
        missingSessionTicks = 0;
        autosaveTicks = 0;
    }

    /**
     * Tries sources in fixed priority: integrated server (world folder or level name), server
     * entry address, remote socket address, then server name; returns null when none yields text.
     */
    static Profile detectProfile(Object client) {
        if (client == null) return null;

        Object singleplayerServer =
                invokeNoArgs(client, "getSingleplayerServer", "getServer", "method_1576");
        if (singleplayerServer == null) {
            singleplayerServer = findObjectByTypeHint(client, "IntegratedServer", "class_1132");
        }
        if (singleplayerServer != null) {
            String folder = singleplayerFolder(singleplayerServer);
            String level = singleplayerLevelName(singleplayerServer);
            // The folder takes priority for the key, and the level name is used only for display.
            // For example, folder "New World (1)" with level "New World" gives key "world:New
            // World (1)" and name "New World".
            String identity = hasText(folder) ? folder.trim() : level;
            if (hasText(identity)) {
                String display = hasText(level) ? level.trim() : identity.trim();
                return new Profile("world:" + identity.trim(), display, List.of());
            }
        }

        Object server = invokeNoArgs(client, "getCurrentServer", "getCurrentServerData", "method_1558");
        if (server == null) {
            server = findObjectByTypeHint(client, "ServerData", "ServerInfo", "class_642");
        }
        String address = readString(server, new String[]{"ip", "address", "field_3761"},
                new String[]{"ip", "address", "getIp", "getAddress", "method_2955"});
        // If no named field or getter gives a string, the first String field that contains a dot
        // or colon is used.
        if (!hasText(address)) address = likelyAddress(server);
        if (hasText(address)) return serverProfile(address, address.trim());

        Object remote = remoteSocketAddress(client);
        // For a resolved socket address, the key is built directly from host and port, while the
        // display shows them unnormalized.
        if (remote instanceof InetSocketAddress inet) {
            String canonical = canonicalHostAndPort(inet.getHostString(), inet.getPort());
            String displayAddress = inet.getHostString() + ":" + inet.getPort();
            return new Profile("server:" + canonical, displayAddress, List.of());
        }
        // Any other non-null remote object is keyed through its string form.
        if (remote instanceof SocketAddress || remote != null) {
            return serverProfile(String.valueOf(remote), String.valueOf(remote));
        }

        String name = readString(server, new String[]{"name"}, new String[]{"name", "getName"});
        if (!hasText(name)) return null;
        // Names are lower-cased for the key, so "Lobby" and "lobby" share one profile, while the
        // display keeps the original case.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return new Profile("server-name:" + normalized, name.trim(), List.of());
    }

    /** Identity of the current world or connection; null means none was found. */
    private static Object sessionToken(Object client) {
        if (client == null) return null;
        Object integratedServer =
                invokeNoArgs(client, "getSingleplayerServer", "getServer", "method_1576");
        if (integratedServer == null) {
            integratedServer = findObjectByTypeHint(client, "IntegratedServer", "class_1132");
        }
        // An integrated server identifies a singleplayer session before any network connection is
        // considered.
        if (integratedServer != null) return integratedServer;

        Object connection = invokeNoArgs(client, "getConnection", "getNetworkHandler", "method_1562");
        if (connection == null) {
            connection = findObjectByTypeHint(
                    client, "ClientPacketListener", "ClientPlayNetworkHandler", "class_634");
        }
        if (connection != null) return connection;

        return null;
    }

    /**
     * True if any of the player, integrated server, connection or level can still be read from the
     * client, even if none of them yields a profile key.
     */
    private static boolean liveWorldIsStillPresent(Object client) {
        if (client == null) return false;
        if (readField(client, "player", "field_1724") != null) return true;
        if (invokeNoArgs(client, "player", "getPlayer") != null) return true;
        if (invokeNoArgs(client, "getSingleplayerServer", "getServer", "method_1576") != null) return true;
        if (invokeNoArgs(client, "getConnection", "getNetworkHandler", "method_1562") != null) return true;
        return readField(client, "level", "world", "field_1687") != null;
    }

    /**
     * Returns null when the canonical form is blank. Example: "Play.Example.org" gives legacy
     * "play.example.org" and canonical "play.example.org:25565", which differ, so
     * "server:play.example.org" is passed along as a migration key.
     */
    private static Profile serverProfile(String legacyAddress, String displayName) {
        String canonical = canonicalServerAddress(legacyAddress);
        if (!hasText(canonical)) return null;
        String legacy = legacyNormalizedServerAddress(legacyAddress);
        List<String> legacyKeys = legacy.equals(canonical)
                ? List.of() : List.of("server:" + legacy);
        return new Profile("server:" + canonical, displayName, legacyKeys);
    }

    /**
     * The direct world path is trusted even when it is not below saves; the deep field search is
     * used only when that fails, and it needs world-root markers.
     */
    private static String singleplayerFolder(Object integratedServer) {
        String direct = folderFromWorldPath(directWorldPath(integratedServer), true);
        if (hasText(direct)) return direct;

        return folderFromWorldPath(findWorldPath(integratedServer, 0,
                Collections.newSetFromMap(new IdentityHashMap<>())), false);
    }

    /**
     * First calls a one-argument path getter with a root-resource constant from one of three
     * candidate classes; missing classes or fields move on to the next candidate.
     */
    private static Path directWorldPath(Object integratedServer) {
        String[][] candidates = {
                {"net.minecraft.world.level.storage.LevelResource", "ROOT"},
                {"net.minecraft.util.WorldSavePath", "ROOT"},
                {"net.minecraft.class_5218", "field_24188"},
        };
        for (String[] candidate : candidates) {
            try {
                Class<?> resourceClass = Class.forName(candidate[0]);
                Object root = resourceClass.getField(candidate[1]).get(null);
                Path path = asPath(invokeOneArgument(
                        integratedServer,
                        new String[]{"getWorldPath", "getSavePath", "method_27050"},
                        root
                ));
                if (path != null) return path;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next known world-path resource.
            }
        }

        // If no resource constant works, no-argument path getters are tried in this order.
        for (String method : new String[]{
                "getWorldPath", "getSavePath", "getServerDirectory",
                "getWorldDirectory", "getLevelPath"
        }) {
            Path path = asPath(invokeNoArgs(integratedServer, method));
            if (path != null) return path;
        }
        return null;
    }

    /**
     * Example: "/game/saves/MyWorld/level.dat" is a file, so its parent "/game/saves/MyWorld" is
     * used; "saves" is at index 1, so "MyWorld" is returned.
     */
    private static String folderFromWorldPath(Path path, boolean directCall) {
        if (path == null) return null;
        try {
            Path normalized = path.toAbsolutePath().normalize();
            if (Files.isRegularFile(normalized)) normalized = normalized.getParent();
            if (normalized == null) return null;

            // Prefer the folder name directly below a saves directory.
            for (int i = 0; i + 1 < normalized.getNameCount(); i++) {
                if (normalized.getName(i).toString().equalsIgnoreCase("saves")) {
                    return normalized.getName(i + 1).toString();
                }
            }
            // A path outside any saves directory is accepted only from the direct getter or when
            // it holds level.dat or a region folder; its last name element becomes the folder.
            if (directCall || looksLikeWorldRoot(normalized)) {
                Path fileName = normalized.getFileName();
                return fileName == null ? null : fileName.toString();
            }
        } catch (RuntimeException ignored) {
            // Unresolvable paths yield no folder.
        }
        return null;
    }

    private static String singleplayerLevelName(Object integratedServer) {
        // Reading from a null world data object yields null, and so does the string-field
        // fallback.
        Object worldData = invokeNoArgs(integratedServer, "getWorldData", "method_27728");
        // No field names; only the listed getters are tried.
        String directName = readString(worldData, new String[0],
                new String[]{"getLevelName", "levelName", "method_150", "method_28336"});
        if (hasText(directName)) return directName;
        // Falls back to the first non-static String field of at most 128 characters, searched from
        // subclass to superclass.
        return firstUsefulString(worldData);
    }

    /**
     * Walks client, then network handler, then connection, then remote address; a null at any step
     * makes every later step return null.
     */
    private static Object remoteSocketAddress(Object client) {
        Object network = invokeNoArgs(client, "getConnection", "getNetworkHandler", "method_1562");
        Object connection = invokeNoArgs(network, "getConnection", "method_2871");
        return invokeNoArgs(connection, "getRemoteAddress", "getAddress", "method_10755");
    }

    private static String canonicalServerAddress(String address) {
        String value = legacyNormalizedServerAddress(address);
        if (!hasText(value)) return value;

        if (value.startsWith("minecraft://")) {
            value = value.substring("minecraft://".length());
        }
        // SocketAddress.toString may report hostname/address.
        int slash = value.indexOf('/');
        if (slash >= 0) {
            String host = value.substring(0, slash);
            String port = value.substring(slash + 1);
            // With an empty host before the slash, only the part after it is kept.
            value = hasText(host) ? mergeResolvedPort(host, port) : port;
        }

        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close > 0) {
                String host = value.substring(1, close);
                String portText = value.substring(close + 1);
                return canonicalHostAndPort(host, parsePort(portText, 25565));
            }
        }

        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        if (firstColon >= 0 && firstColon == lastColon) {
            return canonicalHostAndPort(
                    value.substring(0, firstColon),
                    parsePort(value.substring(firstColon + 1), 25565)
            );
        }

        // IPv6 literals are normalized, but only explicit ":port" or "[host]:port"
        // can be interpreted as a port. A portless IPv6 gets the default port.
        if (firstColon >= 0) return canonicalHostAndPort(value, 25565);
        return canonicalHostAndPort(value, 25565);
    }

    /**
     * Keeps the hostname and takes the port after the last colon of the resolved part; a missing,
     * non-numeric or out-of-range port returns the hostname alone, so the default port applies
     * later.
     */
    private static String mergeResolvedPort(String host, String authority) {
        int colon = authority.lastIndexOf(':');
        if (colon < 0) return host;
        String text = authority.substring(colon + 1);
        try {
            int port = Integer.parseInt(text);
            if (port < 1 || port > 65_535) return host;
            return host + ":" + port;
        } catch (NumberFormatException ignored) {
            return host;
        }
    }

    /**
     * Lower-cases the host, strips leading slashes or brackets and trailing brackets or dots, and
     * converts non-IPv6 names to ASCII form. Example: ("Example.ORG.", 0) gives
     * "example.org:25565", because 0 is outside 1 to 65535.
     */
    private static String canonicalHostAndPort(String hostValue, int port) {
        String host = hostValue == null ? "" : hostValue.trim().toLowerCase(Locale.ROOT);
        while (host.startsWith("/") || host.startsWith("[")) {
            host = host.substring(1);
        }
        while (host.endsWith("]") || host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (!host.contains(":")) {
            try {
                host = IDN.toASCII(host);
            } catch (IllegalArgumentException invalidHost) {
                // Keep the name as given if it is not a valid IDN.
            }
        }
        int safePort = port >= 1 && port <= 65_535 ? port : 25565;
        // A host still containing a colon is taken as IPv6 and re-bracketed, so the port separator
        // stays unambiguous.
        return host.contains(":") ? "[" + host + "]:" + safePort : host + ":" + safePort;
    }

    /**
     * Leading colons are stripped, so ":25570" parses as 25570; blank, non-numeric or out-of-range
     * input returns the fallback.
     */
    private static int parsePort(String value, int fallback) {
        String normalized = value == null ? "" : value.trim();
        while (normalized.startsWith(":")) normalized = normalized.substring(1);
        try {
            int parsed = Integer.parseInt(normalized);
            return parsed >= 1 && parsed <= 65_535 ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only trims, lower-cases and drops leading slashes, with no port added; serverProfile offers
     * this form as a legacy key when it differs from the canonical one.
     */
    private static String legacyNormalizedServerAddress(String address) {
        String value = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        while (value.startsWith("/")) value = value.substring(1);
        return value;
    }

    /**
     * All field names are tried before any method, and the first non-blank character sequence
     * wins.
     */
    private static String readString(Object target, String[] fields, String[] methods) {
        if (target == null) return null;
        for (String fieldName : fields) {
            Object value = readField(target, fieldName);
            if (value instanceof CharSequence text && hasText(text.toString())) {
                return text.toString();
            }
        }
        for (String methodName : methods) {
            Object value = invokeNoArgs(target, methodName);
            if (value instanceof CharSequence text && hasText(text.toString())) {
                return text.toString();
            }
        }
        return null;
    }

    /**
     * For each name, the class chain is walked from the runtime class upward, so private fields of
     * superclasses are found as well.
     */
    private static Object readField(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.trySetAccessible();
                    return field.get(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Not readable here; try the superclass.
                }
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Uses the first zero-parameter method with that name found in the class chain; if invoking it
     * throws, the next name is tried.
     */
    private static Object invokeNoArgs(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            Method method = findMethod(target.getClass(), name, 0);
            if (method == null) continue;
            try {
                method.trySetAccessible();
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A getter that exists but cannot produce a value is not conclusive.
            }
        }
        return null;
    }

    private static Object invokeOneArgument(Object target, String name, Object argument) {
        return invokeOneArgument(target, new String[]{name}, argument);
    }

    /**
     * A method matches when its single parameter type accepts the argument; a null argument
     * matches any one-parameter method with that name.
     */
    private static Object invokeOneArgument(Object target, String[] names, Object argument) {
        if (target == null) return null;
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                    Class<?> parameter = method.getParameterTypes()[0];
                    if (argument != null && !parameter.isInstance(argument)) continue;
                    try {
                        method.trySetAccessible();
                        return method.invoke(target, argument);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Try other matching methods.
                    }
                }
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Proxy handlers must return a value that can be unboxed for primitive return types; void also
     * counts as primitive here and reaches the final null.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        return null;
    }

    /**
     * Searches declared methods, including private ones, from the given class up through its
     * superclasses, and returns the first name and arity match.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /** Finds a field value whose class name contains one of the given hints. */
    private static Object findObjectByTypeHint(Object target, String... typeNameParts) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped; matching is by substring of the value's runtime class
                // name, and subclass fields are checked before superclass fields.
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.trySetAccessible();
                    Object value = field.get(target);
                    if (value == null) continue;
                    String className = value.getClass().getName();
                    for (String hint : typeNameParts) {
                        if (className.contains(hint)) return value;
                    }
                } catch (Throwable ignored) {
                    // Skip fields that cannot be read.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static String likelyAddress(Object target) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.trySetAccessible();
                    String value = (String) field.get(target);
                    if (hasText(value) && (value.contains(".") || value.contains(":"))) {
                        return value;
                    }
                } catch (Throwable ignored) {
                    // Skip fields that cannot be read.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static String firstUsefulString(Object target) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.trySetAccessible();
                    String value = (String) field.get(target);
                    if (hasText(value) && value.length() <= 128) return value;
                } catch (Throwable ignored) {
                    // Continue with the other string fields of the level data.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Recursive field search for a world directory: at most six levels deep (depth 0 to 5), with
     * an identity set so reference cycles end.
     */
    private static Path findWorldPath(
            Object target,
            int depth,
            Set<Object> visited
    ) {
        if (target == null || depth > 5 || visited.contains(target)) return null;
        visited.add(target);

        Path direct = asPath(target);
        // A path is accepted only if it holds world markers or lies below a saves directory; other
        // paths still fall through to the package check.
        if (direct != null && (looksLikeWorldRoot(direct) || hasWorldBelowSaves(direct))) {
            return direct;
        }

        Package pack = target.getClass().getPackage();
        String packageName = pack == null ? "" : pack.getName();
        // Descends only into objects from game or java.nio packages, which keeps the search away
        // from unrelated library object graphs.
        if (!packageName.startsWith("net.minecraft")
                && !packageName.startsWith("java.nio")) {
            return null;
        }

        Class<?> type = target.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.trySetAccessible();
                    Path found = findWorldPath(field.get(target), depth + 1, visited);
                    if (found != null) return found;
                } catch (Throwable ignored) {
                    // Skip fields that cannot be read.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * A directory counts as a world root if it holds a level.dat file or a region directory; path
     * errors count as false.
     */
    private static boolean looksLikeWorldRoot(Path path) {
        try {
            Path normalized = path.toAbsolutePath().normalize();
            return Files.isRegularFile(normalized.resolve("level.dat"))
                    || Files.isDirectory(normalized.resolve("region"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True when some name element other than the last is "saves", ignoring case: "/x/saves/W" is
     * true, "/x/saves" is false.
     */
    private static boolean hasWorldBelowSaves(Path path) {
        try {
            Path normalized = path.toAbsolutePath().normalize();
            for (int i = 0; i + 1 < normalized.getNameCount(); i++) {
                if (normalized.getName(i).toString().equalsIgnoreCase("saves")) return true;
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Accepts Path and File values; anything else, including null, gives null.
     */
    private static Path asPath(Object value) {
        if (value instanceof Path path) return path;
        if (value instanceof File file) return file.toPath();
        return null;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Receives the proxy's method arguments, never null, for the Fabric join and disconnect
     * callbacks.
     */
    @FunctionalInterface
    private interface EventCallback {
        void accept(Object[] args);
    }

    /**
     * key selects the stored profile, name is for display, and legacyKeys are older keys that
     * storage may migrate from.
     */
    record Profile(String key, String name, List<String> legacyKeys) {
        /**
         * Drops blank legacy keys and any equal to the main key, trims the rest and removes
         * duplicates while keeping first-seen order.
         */
        Profile {
            LinkedHashSet<String> migrations = new LinkedHashSet<>();
            if (legacyKeys != null) {
                for (String legacyKey : legacyKeys) {
                    if (hasText(legacyKey) && !legacyKey.equals(key)) {
                        migrations.add(legacyKey.trim());
                    }
                }
            }
            // A copy wrapped as unmodifiable, so later changes to the caller's list do not affect
            // the profile.
            legacyKeys = Collections.unmodifiableList(new ArrayList<>(migrations));
        }
    }
}
