// Stand-in for NeoForge's ModConfigSpec (host): values with defaults and ranges, read from and written to a flat TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Reads each {@code key = value} line of the file into its value; a missing, unreadable or out-of-range entry keeps the default. */
    public void load(Path file) throws IOException {
        // Lines are split at the first '=' with no TOML parsing, unlike NeoForge's spec: section
        // headers lack '=' and are skipped, and quotes or a trailing # comment stay in the value,
        // so a line "x = true # on" makes a boolean fall back to its default.
        for (String line : Files.readAllLines(file)) {
            int eq = line.indexOf('=');
            if (line.strip().startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).strip();
            String raw = line.substring(eq + 1).strip();
            for (ConfigValue<?> value : values) {
                if (value.path.equals(key)) value.parse(raw);
            }
        }
    }

    /**
     * Writes a flat file of dotted keys, where NeoForge writes through its TOML library and nests
     * dotted paths into sections.
     */
    public void save(Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            for (String c : value.comment) out.append("#").append(c).append('\n');
            if (value instanceof DoubleValue d) {
                out.append("#Range: ").append(d.min).append(" ~ ").append(d.max).append('\n');
            }
            out.append(value.path).append(" = ").append(value.get()).append("\n\n");
        }
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString());
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max, comment));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public abstract static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String[] comment;
        private T value;

        ConfigValue(String path, T defaultValue, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        abstract void parse(String raw);

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }

        @Override
        void parse(String raw) {
            if (raw.equals("true") || raw.equals("false")) set(Boolean.parseBoolean(raw));
            else reset();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max, String[] comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        void parse(String raw) {
            try {
                double d = Double.parseDouble(raw);
                if (d >= min && d <= max) set(d);
                else reset();
            } catch (NumberFormatException e) {
                reset();
            }
        }
    }
}
