/*
 * Carries the timer sync bytes over NeoForge custom payloads, reaching the loader API through
 * reflection so one class serves two registration styles. registerModern or registerLegacy must
 * run first. It discovers the payload codec, records the style in modern, and registers handlers
 * that route incoming bytes to ClientGlobalSync on the client or to the shared
 * ReflectiveServerSync on the server. Outgoing bytes go through sendToPlayer and sendToServer,
 * which choose distributor calls by the same flag. The client tick hooks drive ClientGlobalSync
 * around each world tick.
 */
package de.eltetix.rainbowtimer.neoforge;

import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.sync.ClientGlobalSync;
import de.eltetix.rainbowtimer.sync.ReflectivePayloadCodec;
import de.eltetix.rainbowtimer.sync.ReflectiveServerSync;
import de.eltetix.rainbowtimer.sync.SyncReflection;
import de.eltetix.rainbowtimer.sync.SyncWire;
import de.eltetix.rainbowtimer.timer.LocalTimer;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

public final class NeoForgeGlobalSync {
  /**
   * Created eagerly; its transport only sends to players whose connection reports the payload
   * channel.
   */
  private static final ReflectiveServerSync SERVER =
      new ReflectiveServerSync(
          new ReflectiveServerSync.Transport() {
            @Override
            public boolean canSend(Object player) {
              return NeoForgeGlobalSync.canSendToPlayer(player);
            }

            @Override
            public void send(Object player, byte[] data) {
              NeoForgeGlobalSync.sendToPlayer(player, data);
            }
          });
  /**
   * Set by the first register call; the sending methods return early while it is still null.
   */
  private static ReflectivePayloadCodec payloads;
  /**
   * True after registerModern, false after registerLegacy; it selects the channel check and the
   * distributor calls.
   */
  private static boolean modern;
  private static ClientGlobalSync clientSync;

  private NeoForgeGlobalSync() {}

  public static ReflectiveServerSync server() {
    return SERVER;
  }

  /**
   * Synchronized and idempotent, so only the first timer and storage pair is kept.
   */
  public static synchronized void setupClient(LocalTimer timer, TimerStorage storage) {
    if (clientSync == null) clientSync = new ClientGlobalSync(timer, storage);
  }

  /**
   * Reads the clientSync field once into a local so a concurrent setup cannot turn it null between
   * check and use.
   */
  public static void beforeClientTick(Object minecraft) {
    var state = clientSync;
    if (state == null) return;
    // Passes whether the client currently has a player object.
    state.beforeWorldTick(clientPlayer(minecraft) != null);
  }

  public static void afterClientTick(Object minecraft) {
    var state = clientSync;
    if (state == null) return;
    // Hands sendToServer in as the outgoing channel so ClientGlobalSync can push its state after
    // the tick.
    state.afterWorldTick(SyncReflection.playerId(clientPlayer(minecraft)), NeoForgeGlobalSync::sendToServer);
  }

  public static synchronized void registerModern(Object event) {
    // Once either register method has set payloads, any later register call returns here.
    if (payloads != null) return;
    modern = true;
    payloads = ReflectivePayloadCodec.discover(true);
    if (payloads == null) throw new IllegalStateException("NeoForge custom payload API unavailable");
    var registrar = SyncReflection.invoke(
        event,
        new String[] {"registrar"},
        "1");
    // The registrar is replaced by its optional() result only when that result is non-null.
    var optional = SyncReflection.invoke(registrar, new String[] {"optional"});
    if (optional != null) registrar = optional;
    registerModernBidirectional(registrar);
  }

  public static synchronized void registerLegacy(Object event) {
    if (payloads != null) return;
    modern = false;
    payloads = ReflectivePayloadCodec.discover(false);
    // Unlike the modern path, legacy registration also needs the payload interface.
    if (payloads == null || !payloads.hasPayloadInterface()) {
      throw new IllegalStateException("NeoForge 20.4 custom payload API unavailable");
    }
    var registrar = SyncReflection.invoke(
        event,
        new String[] {"registrar"},
        "1");
    // versioned and then optional are applied in that order, each only when it returns non-null.
    var versioned = SyncReflection.invoke(
        registrar,
        new String[] {"versioned"},
        "1");
    if (versioned != null) registrar = versioned;
    var optional = SyncReflection.invoke(registrar, new String[] {"optional"});
    if (optional != null) registrar = optional;
    if (!registerLegacyBidirectional(registrar)) {
      throw new IllegalStateException("NeoForge 20.4 payload registration failed");
    }
  }

  private static void registerModernBidirectional(Object registrar) {
    if (registrar == null) throw new IllegalStateException("NeoForge payload registrar is unavailable");
    // Looks for a three-argument playBidirectional whose first parameter accepts the payload type,
    // then builds a codec and a proxy handler for the declared parameter types. Overloads that
    // yield neither are skipped.
    for (var method : registrar.getClass().getMethods()) {
      if (!method.getName().equals("playBidirectional")
          || method.getParameterCount() != 3
          || !method.getParameterTypes()[0].isInstance(payloads.payloadType())) continue;
      var codec = payloads.codec(method.getParameterTypes()[1]);
      var handler = bidirectionalPayloadHandler(method.getParameterTypes()[2]);
      if (codec == null || handler == null) continue;

      try {
        method.invoke(registrar, payloads.payloadType(), codec, handler);
        return;
      } catch (Throwable error) {
        // Reflection wraps the loader's exception, so its cause is unwrapped for the error.
        var cause = error.getCause() == null ? error : error.getCause();
        throw new IllegalStateException("NeoForge rejected the bidirectional RainbowTimer payload", cause);
      }
    }
    // Reached only when no overload fit, which makes registration fail loudly.
    throw new IllegalStateException("NeoForge playBidirectional payload API is unavailable");
  }

  private static boolean registerLegacyBidirectional(Object registrar) {
    if (registrar == null) return false;
    for (var method : registrar.getClass().getMethods()) {
      if (!method.getName().equals("play")
          || method.getParameterCount() != 3
          || !method.getParameterTypes()[0].isInstance(payloads.identifier())
          || !Consumer.class.isAssignableFrom(method.getParameterTypes()[2])) continue;
      var reader = payloads.reader(method.getParameterTypes()[1]);
      if (reader == null) continue;
      // The builder consumer registers separate client and server handlers, so the direction comes
      // from which handler fires.
      Consumer<Object> consumer =
          builder -> {
            registerLegacyHandler(builder, "client", true);
            registerLegacyHandler(builder, "server", false);
          };
      try {
        method.invoke(registrar, payloads.identifier(), reader, consumer);
        return true;
      } catch (Throwable ignored) {
      }
    }
    return false;
  }

  private static void registerLegacyHandler(Object builder, String name, boolean client) {
    if (builder == null) return;
    // Takes the first one-argument method with this name that accepts an interface handler; if
    // none does, nothing is registered and no error is raised.
    for (var method : builder.getClass().getMethods()) {
      if (!method.getName().equals(name)
          || method.getParameterCount() != 1) continue;
      var handler = payloadHandler(method.getParameterTypes()[0], client);
      if (handler == null) continue;
      try {
        method.invoke(builder, handler);
        return;
      } catch (Throwable ignored) {
      }
    }
  }

  private static Object payloadHandler(Class<?> handlerType, boolean client) {
    return payloadHandler(handlerType, args -> receive(client, args));
  }

  private static Object bidirectionalPayloadHandler(Class<?> handlerType) {
    return payloadHandler(
        handlerType,
        args -> receiveBidirectional(args));
  }

  // Implements the given handler interface with a proxy that forwards every call's arguments
  private static Object payloadHandler(Class<?> handlerType, Consumer<Object[]> receive) {
    if (handlerType == null || !handlerType.isInterface()) return null;
    return Proxy.newProxyInstance(
        handlerType.getClassLoader(),
        new Class<?>[] {handlerType},
        (proxy, method, args) -> {
          // Object methods are answered inside the proxy, so the loader can store, hash and
          // compare it without triggering receive; equality is identity.
          if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
              case "toString" -> "RainbowTimerNeoForgePayloadHandler";
              case "hashCode" -> System.identityHashCode(proxy);
              case "equals" ->
                  args != null
                      && args.length == 1
                      && proxy == args[0];
              default -> SyncReflection.defaultValue(method.getReturnType());
            };
          }
          // Any interface method counts as a delivery, and null args become an empty array so
          // receive can loop over them.
          receive.accept(args == null ? new Object[0] : args);
          return SyncReflection.defaultValue(method.getReturnType());
        });
  }

  private static void receiveBidirectional(Object[] args) {
    // Without a player among the arguments the packet is treated as arriving on the client; with
    // one, as sent by a client to the server.
    receive(SyncReflection.playerFrom(args) == null, args);
  }

  private static void receive(boolean client, Object[] args) {
    byte[] data = null;
    // Uses the first argument the codec can extract bytes from. Empty or oversized data is then
    // dropped.
    for (var argument : args) {
      data = payloads.payloadData(argument);
      if (data != null) break;
    }
    if (data == null || data.length == 0 || data.length > SyncWire.MAX_PACKET_BYTES) return;
    if (client) {
      var state = clientSync;
      if (state != null) state.receive(data);
      return;
    }
    var player = SyncReflection.playerFrom(args);
    if (player == null) return;
    var packet = data;
    // The player and bytes are captured and handed to runOnServer together with the original
    // arguments.
    SyncReflection.runOnServer(args, () -> SERVER.clientPacket(player, packet));
  }

  private static boolean canSendToPlayer(Object player) {
    if (player == null || payloads == null) return false;
    // Tries the connection field under either name, then a getter.
    var connection = SyncReflection.field(player, "connection", "field_13987");
    if (connection == null) connection = SyncReflection.invoke(player, new String[] {"connection", "getConnection"});
    try {
      var registry = Class.forName("net.neoforged.neoforge.network.registration.NetworkRegistry");
      Object registered;
      // Modern asks the static hasChannel, and legacy asks the registry instance's isConnected.
      // Anything but Boolean.TRUE, including a reflection failure, means the player cannot be sent
      // to.
      if (modern) {
        registered = SyncReflection.invokeStatic(registry, new String[] {"hasChannel"}, connection, payloads.identifier());
      } else {
        var instance = SyncReflection.invokeStatic(registry, new String[] {"getInstance"});
        registered = SyncReflection.invoke(instance, new String[] {"isConnected"}, connection, payloads.identifier());
      }
      return Boolean.TRUE.equals(registered);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static void sendToPlayer(Object player, byte[] data) {
    // Rechecks the channel, because send can be reached without a prior canSend.
    if (!canSendToPlayer(player)) return;
    var payload = payloads.payload(data);
    if (payload == null) return;
    try {
      var distributor = Class.forName("net.neoforged.neoforge.network.PacketDistributor");
      if (modern) {
        // The modern sendToPlayer takes extra payloads as varargs, passed here as an empty array
        // typed like the payload.
        var empty = emptyPayloadArray(payload);
        SyncReflection.invokeStatic(distributor, new String[] {"sendToPlayer"}, player, payload, empty);
      } else {
        // The legacy path builds a target from PLAYER.with(player) and sends a one-element payload
        // array.
        var target = SyncReflection.invoke(SyncReflection.staticField(distributor, "PLAYER"), new String[] {"with"}, player);
        SyncReflection.invokePresent(target, new String[] {"send"}, payloadArray(payload));
      }
    } catch (Throwable ignored) {
      System.err.println("[RainbowTimer] Could not send global NeoForge timer state");
    }
  }

  private static void sendToServer(byte[] data) {
    if (payloads == null) return;
    var payload = payloads.payload(data);
    if (payload == null) return;
    try {
      if (modern) {
        // Prefers the client-only distributor class and falls back to the common one.
        var distributor = SyncReflection.firstClass(
            "net.neoforged.neoforge.client.network.ClientPacketDistributor",
            "net.neoforged.neoforge.network.PacketDistributor");
        SyncReflection.invokeStatic(distributor, new String[] {"sendToServer"}, payload, emptyPayloadArray(payload));
      } else {
        var distributor = Class.forName("net.neoforged.neoforge.network.PacketDistributor");
        var target = SyncReflection.invoke(SyncReflection.staticField(distributor, "SERVER"), new String[] {"noArg"});
        SyncReflection.invokePresent(target, new String[] {"send"}, payloadArray(payload));
      }
    } catch (Throwable ignored) {
    }
  }

  private static Object payloadArray(Object payload) {
    // The array component type is the payload class's first declared interface, so the payload
    // class must list the payload interface first.
    var array = Array.newInstance(payload.getClass().getInterfaces()[0], 1);
    Array.set(array, 0, payload);
    return array;
  }

  private static Object emptyPayloadArray(Object payload) {
    return Array.newInstance(payload.getClass().getInterfaces()[0], 0);
  }

  private static Object clientPlayer(Object minecraft) {
    if (minecraft == null) return null;
    // Reads the player field under either name, then falls back to a getter.
    var player = SyncReflection.field(minecraft, "player", "field_1724");
    return player != null ? player : SyncReflection.invoke(minecraft, new String[] {"player", "getPlayer"});
  }
}
