/*
 * Connects the mod's global timer sync to Fabric networking entirely through reflection, so one
 * build adapts to whichever networking API is present. onInitialize first checks for the payload
 * type registry to choose between payload objects and identifier-plus-buffer packets, then
 * discovers the codec, registers payload types when needed, and registers the server receiver and,
 * if its class exists, the client receiver. After that it registers the command callback and the
 * join, disconnect and server-stopping events. Incoming packets are unwrapped to bytes,
 * size-checked, and routed to the client-side ClientGlobalSync or to the shared SERVER. The static
 * payloads and modernNetworking fields are set once during initialization and read by every send
 * path; clientSync stays null, and the tick hooks do nothing, until setupClient is called.
 */
package de.eltetix.rainbowtimer.fabric;

import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.sync.ClientGlobalSync;
import de.eltetix.rainbowtimer.sync.ReflectiveGlobalCommand;
import de.eltetix.rainbowtimer.sync.ReflectivePayloadCodec;
import de.eltetix.rainbowtimer.sync.ReflectiveServerSync;
import de.eltetix.rainbowtimer.sync.SyncReflection;
import de.eltetix.rainbowtimer.sync.SyncWire;
import de.eltetix.rainbowtimer.timer.LocalTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ModInitializer;

public final class FabricGlobalSync implements ModInitializer
{
    /**
     * SERVER's transport delegates to canSendToPlayer and sendToPlayer below, so it cannot send
     * anything until initializeNetworking has set payloads; before that, canSend reports false.
     */
    private static final ReflectiveServerSync SERVER = new ReflectiveServerSync(new ReflectiveServerSync.Transport()
    {
        @Override public boolean canSend(Object player) { return canSendToPlayer(player); }
        @Override public void send(Object player, byte[] packet) { sendToPlayer(player, packet); }
    });

    /**
     * Stays null if codec discovery fails, and every send path checks for that before using it.
     */
    private static ReflectivePayloadCodec payloads;
    /**
     * True when the payload type registry class exists. Senders then pass a payload object;
     * otherwise they pass an identifier and a packet buffer.
     */
    private static boolean modernNetworking;
    private static ClientGlobalSync clientSync;
    private static boolean initialized;

    @Override
    public synchronized void onInitialize()
    {
        // The flag is set before the try, so a second call is a no-op even when the first attempt
        // failed partway.
        if (initialized) return;
        initialized = true;
        try
        {
            // If networking setup throws, command and lifecycle registration are skipped too,
            // because they share this try block.
            initializeNetworking();
            registerCommands();
            registerLifecycle();
        }
        catch (Throwable throwable)
        {
            System.err.println("[RainbowTimer] Global Fabric sync unavailable: " + throwable.getMessage());
        }
    }

    public static synchronized void setupClient(LocalTimer timer, TimerStorage storage)
    {
        // Only the first call creates the sync object; later calls with another timer or storage
        // are ignored.
        if (clientSync == null) clientSync = new ClientGlobalSync(timer, storage);
    }

    public static void beforeClientTick(Object minecraft)
    {
        ClientGlobalSync sync = clientSync;
        // Tells the sync whether a client player currently exists.
        if (sync != null) sync.beforeWorldTick(clientPlayer(minecraft) != null);
    }

    public static void afterClientTick(Object minecraft)
    {
        ClientGlobalSync sync = clientSync;
        // Hands over the player's id together with sendToServer as the channel for any outgoing
        // packet.
        if (sync != null) sync.afterWorldTick(SyncReflection.playerId(clientPlayer(minecraft)), FabricGlobalSync::sendToServer);
    }

    private static void initializeNetworking() throws Exception
    {
        modernNetworking = SyncReflection.firstClass(
            "net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry") != null;
        payloads = ReflectivePayloadCodec.discover(modernNetworking);
        if (payloads == null) throw new IllegalStateException("custom payload classes are missing");
        // Only the modern API needs the payload type registered in both directions before
        // receivers can be attached.
        if (modernNetworking) registerPayloadTypes();
        registerServerReceiver();
        registerClientReceiverIfPresent();
    }

    private static void registerPayloadTypes() throws Exception
    {
        Class<?> type = Class.forName("net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry");
        Object c2s = SyncReflection.invokeStatic(type, new String[] { "playC2S" });
        Object s2c = SyncReflection.invokeStatic(type, new String[] { "playS2C" });
        if (!registerPayloadType(c2s) || !registerPayloadType(s2c))
            throw new IllegalStateException("Fabric payload registry rejected global_sync");
    }

    /**
     * Scans public methods for a two-argument register whose first parameter accepts the payload
     * type, and builds a codec for the second parameter's type. The first invocation that does not
     * throw wins; the method returns false for a null registry or when no candidate succeeds.
     */
    private static boolean registerPayloadType(Object registry)
    {
        if (registry == null) return false;
        for (Method method : registry.getClass().getMethods())
        {
            if (!method.getName().equals("register") || method.getParameterCount() != 2
                || !method.getParameterTypes()[0].isInstance(payloads.payloadType())) continue;
            Object codec = payloads.codec(method.getParameterTypes()[1]);
            if (codec == null) continue;
            try
            {
                method.invoke(registry, payloads.payloadType(), codec);
                return true;
            }
            catch (Throwable ignored) {}
        }
        return false;
    }

    private static void registerServerReceiver() throws Exception
    {
        Class<?> networking = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking");
        if (!registerGlobalReceiver(networking, false))
            throw new IllegalStateException("Fabric server receiver registration failed");
    }

    /**
     * The client networking class is absent on dedicated servers, so its absence is silently
     * tolerated; a client whose receiver registration fails says so.
     */
    private static void registerClientReceiverIfPresent()
    {
        try
        {
            Class<?> networking = Class.forName("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking");
            if (!registerGlobalReceiver(networking, true))
                System.err.println("[RainbowTimer] Fabric client receiver registration failed");
        }
        catch (Throwable ignored) {}
    }

    /**
     * Finds a two-argument static registerGlobalReceiver whose first parameter accepts the channel
     * key and whose second is an interface, then implements that interface with a dynamic proxy.
     * The first overload that accepts the proxy wins.
     */
    private static boolean registerGlobalReceiver(Class<?> networking, boolean client)
    {
        Object key = payloads.channelKey();
        for (Method method : networking.getMethods())
        {
            if (!method.getName().equals("registerGlobalReceiver") || method.getParameterCount() != 2
                || !method.getParameterTypes()[0].isInstance(key)) continue;
            Class<?> listenerType = method.getParameterTypes()[1];
            if (!listenerType.isInterface()) continue;
            // Object methods are answered locally; any other call is the packet callback
            InvocationHandler handler = (proxy, invoked, args) -> {
                if (invoked.getDeclaringClass() == Object.class)
                {
                    return switch (invoked.getName())
                    {
                        case "toString" -> "RainbowTimerFabricReceiver";
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> args != null && args.length == 1 && proxy == args[0];
                        default -> SyncReflection.defaultValue(invoked.getReturnType());
                    };
                }
                // Any non-Object call is taken as the packet callback, and all of its arguments
                // are passed on because their positions differ between API shapes; the callback
                // then gets the default value for its return type.
                receive(client, args == null ? new Object[0] : args);
                return SyncReflection.defaultValue(invoked.getReturnType());
            };
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType }, handler);
            try
            {
                method.invoke(null, key, listener);
                return true;
            }
            catch (Throwable ignored) {}
        }
        return false;
    }

    private static void receive(boolean client, Object[] fabricArguments)
    {
        byte[] data = packetData(fabricArguments);
        // Empty, unreadable or oversized packets are dropped before reaching any sync logic.
        if (data == null || data.length == 0 || data.length > SyncWire.MAX_PACKET_BYTES) return;
        if (client)
        {
            ClientGlobalSync sync = clientSync;
            if (sync != null) sync.receive(data);
            return;
        }
        Object player = SyncReflection.playerFrom(fabricArguments);
        if (player == null) return;
        // Server packets need the sending player; the hand-off to SERVER is scheduled through
        // runOnServer using the callback's own arguments.
        SyncReflection.runOnServer(fabricArguments, () -> SERVER.clientPacket(player, data));
    }

    /**
     * First tries each argument as a payload object. Only if none yields bytes does it fall back
     * to arguments whose class names match the buffer patterns and read raw bytes from them. Null
     * means nothing matched, and receive then drops the packet.
     */
    private static byte[] packetData(Object[] values)
    {
        for (Object value : values)
        {
            byte[] data = payloads.payloadData(value);
            if (data != null) return data;
        }
        for (Object value : values)
        {
            if (value == null) continue;
            String name = value.getClass().getName();
            if (name.contains("ByteBuf") || name.endsWith("class_2540"))
            {
                byte[] data = ReflectivePayloadCodec.readBytes(value);
                if (data != null) return data;
            }
        }
        return null;
    }

    private static void registerCommands()
    {
        try
        {
            Class<?> event = Class.forName("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback");
            Object instance = event.getField("EVENT").get(null);
            SyncReflection.registerEvent(instance, arguments -> {
                // The command is registered against the callback's first argument; a callback with
                // no arguments registers nothing.
                if (arguments.length > 0) ReflectiveGlobalCommand.register(arguments[0], SERVER);
            });
        }
        catch (Throwable ignored)
        {
            System.err.println("[RainbowTimer] /timerglobal callback unavailable");
        }
    }

    private static void registerLifecycle()
    {
        // Each event group has its own try, so a missing connection-events class does not stop the
        // server-stopping hook from being registered.
        try
        {
            Class<?> events = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents");
            Object join = events.getField("JOIN").get(null);
            Object disconnect = events.getField("DISCONNECT").get(null);
            SyncReflection.registerEvent(join, arguments -> {
                Object player = SyncReflection.playerFrom(arguments);
                if (player != null) SERVER.playerJoined(player);
            });
            SyncReflection.registerEvent(disconnect, arguments -> {
                Object player = SyncReflection.playerFrom(arguments);
                if (player != null) SERVER.playerLeft(player);
            });
        }
        catch (Throwable ignored)
        {
            System.err.println("[RainbowTimer] Fabric connection events unavailable");
        }
        try
        {
            Class<?> events = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents");
            Object stopping = events.getField("SERVER_STOPPING").get(null);
            // The stopping event, rather than a stopped event, is what triggers SERVER's shutdown
            // handling.
            SyncReflection.registerEvent(stopping, arguments -> SERVER.serverStopped());
        }
        catch (Throwable ignored)
        {
            System.err.println("[RainbowTimer] Fabric server-stop event unavailable");
        }
    }

    private static boolean canSendToPlayer(Object player)
    {
        if (player == null || payloads == null) return false;
        try
        {
            Class<?> networking = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking");
            Object result = SyncReflection.invokeStatic(networking, new String[] { "canSend" }, player, payloads.channelKey());
            // Comparing with Boolean.TRUE makes a null or non-boolean result count as not
            // sendable.
            return Boolean.TRUE.equals(result);
        }
        catch (Throwable exception)
        {
            return false;
        }
    }

    private static void sendToPlayer(Object player, byte[] data)
    {
        // The send path repeats the capability check on every send, so players without the channel
        // are skipped silently.
        if (!canSendToPlayer(player)) return;
        try
        {
            Class<?> networking = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking");
            if (modernNetworking)
            {
                SyncReflection.invokeStatic(networking, new String[] { "send" }, player, payloads.payload(data));
                return;
            }
            // The legacy path builds a fresh buffer per send and pairs it with the channel
            // identifier.
            Object buffer = newPacketBuffer(data);
            SyncReflection.invokeStatic(networking, new String[] { "send" }, player, payloads.identifier(), buffer);
        }
        catch (Throwable throwable)
        {
            System.err.println("[RainbowTimer] Could not send global timer state to a client");
        }
    }

    private static void sendToServer(byte[] data)
    {
        if (payloads == null) return;
        try
        {
            Class<?> networking = Class.forName("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking");
            Object can = SyncReflection.invokeStatic(networking, new String[] { "canSend" }, payloads.channelKey());
            // Only an explicit false blocks the send; a null or non-Boolean result lets it
            // proceed, unlike the server-side check.
            if (can instanceof Boolean allowed && !allowed) return;
            if (modernNetworking)
                SyncReflection.invokeStatic(networking, new String[] { "send" }, payloads.payload(data));
            else
                SyncReflection.invokeStatic(networking, new String[] {
                    "send"
                }, payloads.identifier(), newPacketBuffer(data));
        }
        catch (Throwable ignored) {}
    }

    private static Object newPacketBuffer(byte[] data) throws Exception
    {
        Class<?> helper = Class.forName("net.fabricmc.fabric.api.networking.v1.PacketByteBufs");
        Object buffer = SyncReflection.invokeStatic(helper, new String[] { "create" });
        if (buffer == null) throw new IllegalStateException("PacketByteBufs.create failed");
        ReflectivePayloadCodec.writeBytes(buffer, data);
        return buffer;
    }

    private static Object clientPlayer(Object minecraft)
    {
        if (minecraft == null) return null;
        // Tries the field under both listed names first, then accessor methods, and returns null
        // if all of them fail.
        Object player = SyncReflection.field(minecraft, "player", "field_1724");
        if (player != null) return player;
        return SyncReflection.invoke(minecraft, new String[] { "player", "getPlayer" });
    }
}
