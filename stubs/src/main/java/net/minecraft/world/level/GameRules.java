// Stand-in for Minecraft's GameRules (host): named boolean and integer rules with their vanilla defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

/**
 * Gives each instance its own mutable copy of a static default table, which the key fields fill as
 * the class initializes. Only seven rules exist, so getRule on any other key gives null.
 */
public class GameRules {
    private static final Map<GameRules.Key<?>, Object> DEFAULTS = new LinkedHashMap<>();

    public static final GameRules.Key<GameRules.BooleanValue> RULE_KEEPINVENTORY = registerBoolean("keepInventory", false);
    public static final GameRules.Key<GameRules.BooleanValue> RULE_MOBGRIEFING = registerBoolean("mobGriefing", true);
    public static final GameRules.Key<GameRules.BooleanValue> RULE_DAYLIGHT = registerBoolean("doDaylightCycle", true);
    public static final GameRules.Key<GameRules.BooleanValue> RULE_WEATHER_CYCLE = registerBoolean("doWeatherCycle", true);
    public static final GameRules.Key<GameRules.BooleanValue> RULE_DOMOBSPAWNING = registerBoolean("doMobSpawning", true);
    public static final GameRules.Key<GameRules.BooleanValue> RULE_SHOWDEATHMESSAGES = registerBoolean("showDeathMessages", true);
    public static final GameRules.Key<GameRules.IntegerValue> RULE_RANDOMTICKING = registerInteger("randomTickSpeed", 3);

    private final Map<GameRules.Key<?>, GameRules.Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Map.Entry<GameRules.Key<?>, Object> e : DEFAULTS.entrySet()) {
            Object d = e.getValue();
            rules.put(e.getKey(), d instanceof Boolean b ? new BooleanValue(b) : new IntegerValue((Integer) d));
        }
    }

    private static GameRules.Key<GameRules.BooleanValue> registerBoolean(String id, boolean def) {
        GameRules.Key<GameRules.BooleanValue> key = new GameRules.Key<>(id);
        DEFAULTS.put(key, def);
        return key;
    }

    private static GameRules.Key<GameRules.IntegerValue> registerInteger(String id, int def) {
        GameRules.Key<GameRules.IntegerValue> key = new GameRules.Key<>(id);
        DEFAULTS.put(key, def);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T getRule(GameRules.Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(GameRules.Key<GameRules.BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(GameRules.Key<GameRules.IntegerValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T extends GameRules.Value<T>> {
        private final String id;

        public Key(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
        public abstract String serialize();
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * Only stores the value and ignores the server, whereas Minecraft's set also runs the
         * rule's change callback with that server.
         */
        public void set(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends GameRules.Value<GameRules.IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * Like BooleanValue.set, this ignores the server argument and runs no change callback.
         */
        public void set(int value, @Nullable MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }
    }
}
