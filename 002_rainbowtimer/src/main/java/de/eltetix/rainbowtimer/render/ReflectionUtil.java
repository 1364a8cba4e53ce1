/*
 * Looks up and calls public methods and reads fields by name at run time, so callers can work with
 * objects whose classes are unknown at compile time. Each invoke helper scans the target's public
 * methods for one with a matching name and argument count. It then asks convert to adapt the
 * arguments to that overload's parameter types, and tries the overloads in turn until one call
 * succeeds. Reflective failures are swallowed, so callers get null, false or a fallback value
 * instead of an exception.
 */
package de.eltetix.rainbowtimer.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ReflectionUtil {
    private ReflectionUtil() {}

    /**
     * Returns the result of the first overload that accepts the converted arguments. A void method
     * yields null, the same as no match, so use invokePresent when success matters. Overloads are
     * tried in getMethods order, which has no defined order.
     */
    static Object invoke(Object target, String methodName, Object... args) {
        if (target == null) return null;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted == null) continue;
            try {
                // If the call throws (InvocationTargetException included), the loop moves on to
                // the next candidate overload instead of failing.
                return method.invoke(target, converted);
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /**
     * Same search as invoke, but over owner's public methods and with no receiver, so only static
     * methods are meant to match.
     */
    static Object invokeStatic(Class<?> owner, String methodName, Object... args) {
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted == null) continue;
            try {
                return method.invoke(null, converted);
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /**
     * Tells whether some matching overload ran without a reflective error, which separates a
     * successful void call from no call at all.
     */
    static boolean invokePresent(Object target, String methodName, Object... args) {
        if (target == null) return false;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted == null) continue;
            try {
                method.invoke(target, converted);
                return true;
            } catch (ReflectiveOperationException ignored) {}
        }
        return false;
    }

    /**
     * Tries a public field first (inherited ones included), then a field declared on the runtime
     * class itself, forcing access. A private field of a superclass is not found and yields null.
     * target must not be null.
     */
    static Object field(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field = target.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignoredToo) {
                return null;
            }
        }
    }

    /**
     * Any Number is truncated by intValue, e.g. 2.9 becomes 2; anything else, null included, gives
     * fallback.
     */
    static int intValue(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Returns the arguments adapted to parameterTypes, or null as soon as one cannot be adapted,
     * which tells the caller to skip this overload.
     */
    private static Object[] convert(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            Object value = args[index];
            Class<?> parameter = parameterTypes[index];
            if (value == null) {
                if (parameter.isPrimitive()) return null;
                converted[index] = null;
                continue;
            }
            // isInstance is false for primitive parameter types even with a matching boxed value,
            // so an Integer for an int parameter falls through to the Number branch below.
            if (parameter.isInstance(value)) {
                converted[index] = value;
                continue;
            }
            if (value instanceof Number number) {
                // Conversions may lose data: 3.7 for an int parameter becomes 3. Other numeric
                // targets such as short or byte reject the overload.
                if (parameter == int.class || parameter == Integer.class) converted[index] = number.intValue();
                else if (parameter == float.class || parameter == Float.class) converted[index] = number.floatValue();
                else if (parameter == double.class || parameter == Double.class) converted[index] = number.doubleValue();
                else if (parameter == long.class || parameter == Long.class) converted[index] = number.longValue();
                else return null;
                continue;
            }
            // Needed because boolean.class.isInstance(Boolean.TRUE) is false, just as with the
            // numbers above.
            if ((parameter == boolean.class || parameter == Boolean.class) && value instanceof Boolean) {
                converted[index] = value;
                continue;
            }
            // Numbers never get here because the Number branch already continued or returned. A
            // Boolean passed for a String parameter, for example, becomes its text.
            if (parameter == String.class) {
                converted[index] = String.valueOf(value);
                continue;
            }
            return null;
        }
        return converted;
    }
}
