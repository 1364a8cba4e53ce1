// Stand-in for NeoForge's ModConfigSpec: typed values with defaults, read from a TOML file with NightConfig.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Keeps each defined value with its path, default and check. On load it sets each value from the
 * parsed TOML file or falls back to the default, and writes a commented file of defaults when none
 * exists.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /**
     * Stand-in: sets every value from the file; a missing, invalid or out-of-range entry gives its
     * default. A missing file is written with the defaults.
     */
    public void load(Path file) {
        CommentedConfig data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = TomlFormat.instance().createParser().parse(reader);
            } catch (IOException | RuntimeException exception) {
                System.err.println("[config] " + file + " unreadable, defaults used: " + exception.getMessage());
            }
        }
        for (ConfigValue<?> value : values) value.set(data == null ? null : data.get(value.path));
        if (!Files.exists(file)) writeDefaults(file);
    }

    private void writeDefaults(Path file) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object defaultValue = value.defaultValue;
            out.set(value.path, defaultValue instanceof Enum<?> constant ? constant.name() : defaultValue);
            if (value.comment != null) out.setComment(value.path, " " + value.comment);
        }
        sectionComments.forEach((path, comment) -> out.setComment(path, " " + comment));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                TomlFormat.instance().createWriter().write(out, writer);
            }
        } catch (IOException exception) {
            System.err.println("[config] could not write " + file + ": " + exception.getMessage());
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** The config screen here shows no generated value rows, so the key is not used. */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue, validator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** The value read from the file, or the default before loading and for a bad entry. */
        public T get() {
            // Unlike NeoForge, which throws when a value is read before the config is loaded, this
            // returns the default, because an entry that is absent or rejected leaves the value
            // null.
            return value == null ? defaultValue : value;
        }

        void set(Object raw) {
            value = raw != null && validator.test(raw) ? convert(raw) : null;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E defaultValue) {
            super(path, defaultValue, raw -> constant(defaultValue.getDeclaringClass(), raw) != null);
        }

        @Override
        E convert(Object raw) {
            return constant(defaultValue.getDeclaringClass(), raw);
        }

        private static <E extends Enum<E>> E constant(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            for (E constant : type.getEnumConstants()) {
                if (raw instanceof String name && constant.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return constant;
                }
            }
            return null;
        }
    }
}
