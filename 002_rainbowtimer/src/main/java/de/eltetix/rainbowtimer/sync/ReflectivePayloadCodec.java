/*
 * Builds network payload objects for the Minecraft platform at runtime through reflection and
 * dynamic proxies, so that one channel with the identifier rainbowtimer:global_sync can carry raw
 * byte arrays. discover resolves the identifier, the payload interface and, if asked, a payload
 * type object, and returns null if any required step fails. payload wraps a bounded copy of the
 * bytes in a proxy that implements the payload interface, and payloadData gets them back from such
 * a proxy. codec and reader return proxies of a buffer-facing interface that move bytes between
 * payloads and buffers through readBytes and writeBytes, which look up the buffer's public methods
 * by name and signature.
 */
package de.eltetix.rainbowtimer.sync;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public final class ReflectivePayloadCodec {
    public static final String NAMESPACE = "rainbowtimer";
    public static final String PATH = "global_sync";

    /**
     * Never null in a built instance, because discover returns null when no identifier can be
     * created.
     */
    private final Object identifier;
    /**
     * Null only when discover ran without requiring a payload type and none of the candidate
     * classes exists; payload, codec and reader then return null.
     */
    private final Class<?> payloadInterface;
    /**
     * Stays null unless discover was called with requirePayloadType set.
     */
    private final Object payloadType;

    private ReflectivePayloadCodec(
            Object identifier,
            Class<?> payloadInterface,
            Object payloadType
    ) {
        this.identifier = identifier;
        this.payloadInterface = payloadInterface;
        this.payloadType = payloadType;
    }

    public static ReflectivePayloadCodec discover(boolean requirePayloadType) {
        Object identifier = createIdentifier();
        if (identifier == null) {
            return null;
        }
        Class<?> payloadInterface = SyncReflection.firstClass(
                "net.minecraft.network.protocol.common.custom.CustomPacketPayload",
                "net.minecraft.network.packet.CustomPayload",
                "net.minecraft.class_8710"
        );
        // When a payload type is required, the interface must exist and really be an interface,
        // because the nested type that builds the payload type is searched inside it and proxies
        // can only implement interfaces.
        if (requirePayloadType && (payloadInterface == null || !payloadInterface.isInterface())) {
            return null;
        }
        Object payloadType = null;
        if (requirePayloadType) {
            payloadType = createPayloadType(payloadInterface, identifier);
            if (payloadType == null) {
                return null;
            }
        }
        // Without a payload type, a missing interface is allowed, but a class that is found and is
        // not an interface is rejected, since Proxy could not implement it.
        if (!requirePayloadType
                && payloadInterface != null
                && !payloadInterface.isInterface()) {
            return null;
        }
        return new ReflectivePayloadCodec(identifier, payloadInterface, payloadType);
    }

    public Object identifier() {
        return identifier;
    }

    public Object payloadType() {
        return payloadType;
    }

    /**
     * The payload type takes precedence and the identifier is the fallback; PayloadHandler hands
     * this value to the payload's no-argument accessors.
     */
    public Object channelKey() {
        return payloadType == null ? identifier : payloadType;
    }

    public boolean hasPayloadInterface() {
        return payloadInterface != null;
    }

    /**
     * boundedCopy throws IllegalArgumentException for null, empty or oversized data before any
     * proxy is made, and the proxy is defined in the payload interface's own class loader.
     */
    public Object payload(byte[] data) {
        if (payloadInterface == null) {
            return null;
        }
        byte[] copy = boundedCopy(data);
        PayloadHandler handler = new PayloadHandler(copy);
        return Proxy.newProxyInstance(
                payloadInterface.getClassLoader(),
                new Class<?>[] { payloadInterface },
                handler
        );
    }

    /**
     * Recognizes only proxies whose handler is a PayloadHandler, and returns a fresh copy on each
     * call so that callers cannot change the stored bytes.
     */
    public byte[] payloadData(Object payload) {
        if (payload == null || !Proxy.isProxyClass(payload.getClass())) {
            return null;
        }
        try {
            InvocationHandler handler = Proxy.getInvocationHandler(payload);
            if (handler instanceof PayloadHandler payloadHandler) {
                return payloadHandler.copy();
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * The proxy picks a direction by argument count: one argument is a buffer to decode a payload
     * from, and two arguments are a payload and a buffer to encode into, in either order.
     */
    public Object codec(Class<?> bufferType) {
        if (payloadInterface == null
                || bufferType == null
                || !bufferType.isInterface()) {
            return null;
        }
        return Proxy.newProxyInstance(
                bufferType.getClassLoader(),
                new Class<?>[] { bufferType },
                (proxy, method, arguments) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, arguments, "RainbowTimerSyncCodec");
                    }
                    // If readBytes finds no usable reader, the decode returns null instead of
                    // throwing.
                    if (arguments != null && arguments.length == 1) {
                        byte[] data = readBytes(arguments[0]);
                        if (data == null) {
                            return null;
                        }
                        return payload(data);
                    }
                    if (arguments != null && arguments.length == 2) {
                        // The argument that payloadData recognizes is the payload and the other
                        // one is the buffer; for example, a call with (buffer, payload) fails the
                        // check on arguments[0], so the payload is arguments[1] and the buffer is
                        // arguments[0]. If neither argument is recognized, nothing is written.
                        Object payload = payloadData(arguments[0]) != null
                                ? arguments[0]
                                : arguments[1];
                        Object buffer = payload == arguments[0]
                                ? arguments[1]
                                : arguments[0];
                        byte[] data = payloadData(payload);
                        if (data != null) {
                            writeBytes(buffer, data);
                        }
                        // Encoding yields no value, so the caller gets SyncReflection's default
                        // for the declared return type.
                        return SyncReflection.defaultValue(method.getReturnType());
                    }
                    return SyncReflection.defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * Works like the decode path of codec only; any call with a different number of arguments just
     * gets the default return value.
     */
    public Object reader(Class<?> bufferType) {
        if (payloadInterface == null
                || bufferType == null
                || !bufferType.isInterface()) {
            return null;
        }
        return Proxy.newProxyInstance(
                bufferType.getClassLoader(),
                new Class<?>[] { bufferType },
                (proxy, method, arguments) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, arguments, "RainbowTimerSyncReader");
                    }
                    if (arguments != null && arguments.length == 1) {
                        byte[] data = readBytes(arguments[0]);
                        if (data == null) {
                            return null;
                        }
                        return payload(data);
                    }
                    return SyncReflection.defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * boundedCopy runs before any lookup, so a bad size fails before the buffer is touched. Exact
     * names are tried first and in order, and a failure inside a matched named writer is rethrown
     * as IllegalStateException instead of falling through to other candidates.
     */
    public static void writeBytes(Object buffer, byte[] data) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }
        byte[] copy = boundedCopy(data);
        for (String name : new String[] { "writeByteArray", "method_10813" }) {
            for (Method method : buffer.getClass().getMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != byte[].class) {
                    continue;
                }
                try {
                    method.invoke(buffer, (Object) copy);
                    return;
                } catch (Throwable e) {
                    throw new IllegalStateException(
                            "Could not write RainbowTimer payload",
                            e
                    );
                }
            }
        }
        // Fallback: any public method whose name starts with method_ and that takes a single
        // byte[] is tried. Failures are swallowed, and because getMethods order is not specified,
        // the candidate tried first can vary.
        for (Method method : buffer.getClass().getMethods()) {
            if (method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != byte[].class
                    || !method.getName().startsWith("method_")) {
                continue;
            }
            try {
                method.invoke(buffer, (Object) copy);
                return;
            } catch (Throwable ignored) {
                // Try the next obfuscated byte-array write entry point.
            }
        }
        throw new IllegalStateException("RainbowTimer byte-array writer is unavailable");
    }

    /**
     * Named readers are tried in the listed order before the prefix-based search, and a null
     * result means no reader produced an array.
     */
    public static byte[] readBytes(Object buffer) {
        if (buffer == null) {
            return null;
        }
        for (String name : new String[] { "readByteArray", "method_10803", "method_10795" }) {
            byte[] direct = invokeByteReader(buffer, name);
            if (direct != null) {
                // This boundedCopy is outside any catch, so an empty or oversized array from a
                // named reader reaches the caller as IllegalArgumentException.
                return boundedCopy(direct);
            }
        }
        for (Method method : buffer.getClass().getMethods()) {
            if (method.getReturnType() != byte[].class
                    || !method.getName().startsWith("method_")) {
                continue;
            }
            try {
                Object value;
                if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == int.class) {
                    // Readers that take an int receive MAX_PACKET_BYTES as their length limit.
                    value = method.invoke(buffer, SyncWire.MAX_PACKET_BYTES);
                } else if (method.getParameterCount() == 0) {
                    value = method.invoke(buffer);
                } else {
                    continue;
                }
                if (!(value instanceof byte[] direct)) {
                    continue;
                }
                // Here boundedCopy is inside the try, so an array of bad size is dropped and the
                // next candidate is tried.
                return boundedCopy(direct);
            } catch (Throwable ignored) {
                // Try the next obfuscated byte-array read entry point.
            }
        }
        return null;
    }

    /**
     * Considers only methods with exactly this name that return byte[], and supports zero-argument
     * and single-int overloads.
     */
    private static byte[] invokeByteReader(Object buffer, String name) {
        for (Method method : buffer.getClass().getMethods()) {
            if (!method.getName().equals(name)
                    || method.getReturnType() != byte[].class) {
                continue;
            }
            try {
                Object value;
                if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == int.class) {
                    value = method.invoke(buffer, SyncWire.MAX_PACKET_BYTES);
                } else if (method.getParameterCount() == 0) {
                    value = method.invoke(buffer);
                } else {
                    continue;
                }
                if (value instanceof byte[] direct) {
                    return direct;
                }
                // The first overload that runs without throwing ends the search, even when it
                // returns null.
                return null;
            } catch (Throwable ignored) {
                // Try the next matching reader.
            }
        }
        return null;
    }

    /**
     * Tries the candidate identifier classes, then four ways of building the value in order:
     * two-argument static factories, a two-argument constructor, static parsers of the combined
     * rainbowtimer:global_sync string, and a one-argument constructor. Returns null if all of them
     * fail.
     */
    private static Object createIdentifier() {
        Class<?> identifierType = SyncReflection.firstClass(
                "net.minecraft.resources.Identifier",
                "net.minecraft.resources.ResourceLocation",
                "net.minecraft.util.Identifier",
                "net.minecraft.class_2960"
        );
        if (identifierType == null) {
            return null;
        }
        Object id = SyncReflection.invokeStatic(
                identifierType,
                new String[] { "fromNamespaceAndPath", "tryBuild", "of", "method_60655" },
                NAMESPACE,
                PATH
        );
        if (id != null) {
            return id;
        }
        id = SyncReflection.construct(identifierType, NAMESPACE, PATH);
        if (id != null) {
            return id;
        }
        id = SyncReflection.invokeStatic(
                identifierType,
                new String[] { "parse", "tryParse", "method_60654" },
                NAMESPACE + ":" + PATH
        );
        if (id != null) {
            return id;
        }
        return SyncReflection.construct(identifierType, NAMESPACE + ":" + PATH);
    }

    /**
     * Scans the nested types of the payload interface for a constructor with one parameter that
     * accepts the identifier. trySetAccessible lets non-public constructors be used, and the first
     * one that succeeds wins.
     */
    private static Object createPayloadType(Class<?> payloadInterface, Object identifier) {
        for (Class<?> nested : payloadInterface.getDeclaredClasses()) {
            for (Constructor<?> constructor : nested.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length != 1 || !parameters[0].isInstance(identifier)) {
                    continue;
                }
                try {
                    constructor.trySetAccessible();
                    return constructor.newInstance(identifier);
                } catch (Throwable ignored) {
                    // Try the next constructor.
                }
            }
        }
        return null;
    }

    /**
     * Accepts lengths from 1 to MAX_PACKET_BYTES inclusive, so a zero-length array throws, and so
     * does one of MAX_PACKET_BYTES + 1.
     */
    private static byte[] boundedCopy(byte[] data) {
        if (data == null
                || data.length == 0
                || data.length > SyncWire.MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Invalid RainbowTimer payload size");
        }
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Object methods get identity semantics and a fixed label, so proxies behave predictably in
     * maps and logs without reaching the payload or buffer logic.
     */
    private static Object objectMethod(
            Object proxy,
            Method method,
            Object[] arguments,
            String name
    ) {
        return switch (method.getName()) {
            case "equals" -> arguments != null && arguments.length == 1 && proxy == arguments[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> name;
            default -> SyncReflection.defaultValue(method.getReturnType());
        };
    }

    /**
     * A non-static inner class, so invoke can read channelKey from the codec that created the
     * proxy.
     */
    private final class PayloadHandler implements InvocationHandler {
        /**
         * Already a bounded copy made by payload; it is only handed out through copy.
         */
        private final byte[] data;

        private PayloadHandler(byte[] data) {
            this.data = data;
        }

        private byte[] copy() {
            return Arrays.copyOf(data, data.length);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, arguments, "RainbowTimerSyncPayload");
            }
            // Any no-argument method whose return type accepts the channel key returns it, which
            // covers the payload's type or id accessor.
            if ((arguments == null || arguments.length == 0)
                    && method.getReturnType().isInstance(channelKey())) {
                return channelKey();
            }
            // A one-argument call is treated as a request to write the bytes into that buffer;
            // writeBytes throws if the buffer is null or no writer works.
            if (arguments != null && arguments.length == 1) {
                writeBytes(arguments[0], data);
                return SyncReflection.defaultValue(method.getReturnType());
            }
            return SyncReflection.defaultValue(method.getReturnType());
        }
    }
}
