// Stand-in for Minecraft's SynchedEntityData (host): a map of accessor id to value, no network.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_IDS) {
            int id;
            if (LAST_IDS.containsKey(clazz)) {
                id = LAST_IDS.get(clazz) + 1;
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_IDS.containsKey(c)) { id = LAST_IDS.get(c) + 1; break; }
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_IDS.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data value id " + accessor.id() + " on " + entity.getClass().getName());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = get(accessor);
        if (force || !java.util.Objects.equals(old, value)) {
            values.put(accessor.id(), accessor.serializer().copy(value));
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /**
     * Nothing in this stub ever clears the flag, so it stays true after the first change; the
     * game's version resets it when dirty values are packed for clients.
     */
    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> values = new TreeMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        /**
         * Builds with whatever ids were defined; the game's builder throws if any id reserved
         * along the class chain was left undefined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
