/*
 * gameDirectory tries its sources in order and returns the first non-null one: the Fabric loader,
 * named fields or getters on the client instance, a scan of that instance's fields, then the
 * working directory. Each probe catches its own reflection errors and yields null, so control
 * always falls through to the next source. Every Path or File found is made absolute and
 * normalized by asPath, and any other value counts as not found. Nothing is cached, so each call
 * repeats the whole lookup.
 */
package de.eltetix.rainbowtimer.storage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resolves the game directory via {@code FabricLoader.getGameDir()}, falling back to reflective
 * lookups on the Minecraft client instance and finally to the working directory.
 */
public final class GamePaths {
    private GamePaths() { }

    public static Path gameDirectory() {
        Path loaderDirectory = fabricLoaderGameDirectory();
        if (loaderDirectory != null) {
            return loaderDirectory;
        }

        Object minecraft = minecraftInstance();
        Path named = namedMinecraftDirectory(minecraft);
        if (named != null) {
            return named;
        }

        Path discovered = discoverMinecraftDirectory(minecraft);
        if (discovered != null) {
            return discovered;
        }

        // Last resort: the user.dir system property, or "." if unset, made absolute.
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    private static Path fabricLoaderGameDirectory() {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            return asPath(loaderClass.getMethod("getGameDir").invoke(loader));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tries each class name and, within it, each zero-argument static factory name; the first
     * non-null instance wins. A class that fails to load, or a factory that throws, skips the rest
     * of that class and moves on to the next class name.
     */
    private static Object minecraftInstance() {
        for (String className : new String[]{"net.minecraft.client.Minecraft", "net.minecraft.class_310"}) {
            try {
                Class<?> minecraftClass = Class.forName(className);
                for (String methodName : new String[]{"getInstance", "method_1551"}) {
                    Method method = findMethod(minecraftClass, methodName);
                    if (method != null && Modifier.isStatic(method.getModifiers())) {
                        method.trySetAccessible();
                        Object minecraft = method.invoke(null);
                        if (minecraft != null) {
                            return minecraft;
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Continue with the next class name.
            }
        }
        return null;
    }

    /**
     * Fields are tried before getter methods, and the first that holds a Path or File wins. A null
     * instance gives null at once, so the caller simply moves on.
     */
    private static Path namedMinecraftDirectory(Object minecraft) {
        if (minecraft == null) {
            return null;
        }

        for (String fieldName : new String[]{"gameDirectory", "runDirectory", "field_1697"}) {
            Path value = asPath(readField(minecraft, fieldName));
            if (value != null) {
                return value;
            }
        }

        for (String methodName : new String[]{"getGameDirectory", "gameDirectory", "getRunDirectory"}) {
            Method method = findMethod(minecraft.getClass(), methodName);
            if (method == null) {
                continue;
            }
            try {
                method.trySetAccessible();
                Path value = asPath(method.invoke(minecraft));
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next known method name.
            }
        }
        return null;
    }

    /**
     * Walks the non-static fields of the runtime class and each superclass. The first existing
     * directory that contains config, mods or saves is returned at once; otherwise the first
     * existing directory seen is returned, or null if there was none.
     */
    private static Path discoverMinecraftDirectory(Object minecraft) {
        if (minecraft == null) {
            return null;
        }

        Path firstDirectory = null;
        for (Class<?> owner = minecraft.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                try {
                    field.trySetAccessible();
                    Path path = asPath(field.get(minecraft));
                    if (path == null || !Files.isDirectory(path)) {
                        continue;
                    }

                    // A directory with config, mods or saves is taken as the game directory.
                    if (Files.isDirectory(path.resolve("config"))
                            || Files.isDirectory(path.resolve("mods"))
                            || Files.isDirectory(path.resolve("saves"))) {
                        return path;
                    }
                    if (firstDirectory == null) {
                        firstDirectory = path;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Skip fields that cannot be read.
                }
            }
        }
        return firstDirectory;
    }

    /**
     * Checks each class up the hierarchy, since getDeclaredField sees only one class; any failure,
     * including a field that stays inaccessible, moves the search to the superclass.
     */
    private static Object readField(Object target, String name) {
        Class<?> owner = target.getClass();
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.trySetAccessible();
                return field.get(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                owner = owner.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first zero-argument method with that name, checking the class before its
     * superclasses; getDeclaredMethods also finds private ones, which callers then make
     * accessible.
     */
    private static Method findMethod(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Path asPath(Object value) {
        if (value instanceof Path path) {
            return path.toAbsolutePath().normalize();
        }
        if (value instanceof File file) {
            return file.toPath().toAbsolutePath().normalize();
        }
        return null;
    }
}
