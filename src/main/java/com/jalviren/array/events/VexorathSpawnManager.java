package com.jalviren.array.events;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world saved data: milestone days already tried, whether the entity is alive, and whether it
 * has ever killed a player.
 */
public class VexorathSpawnManager extends SavedData {

    private static final String DATA_KEY = "VexorathSpawnData";
    private static final String TAG_DAYS = "SpawnedDays";
    private static final String TAG_ENTITY_ALIVE = "VexorathEntityAlive";
    private static final String TAG_KILLED = "VexorathKilledPlayer";

    // Per-session flag: true everywhere once entity spawns, false everywhere when removed
    private static boolean SESSION_ACTIVE = false;

    private final Set<Integer> attemptedDays = new HashSet<>();
    private boolean entityAlive = false;
    private boolean killedPlayer = false;

    public static SavedData.Factory<VexorathSpawnManager> factory() {
        return new SavedData.Factory<>(
                () -> {
                    // A world with no saved data starts with no entity alive
                    SESSION_ACTIVE = false;
                    return new VexorathSpawnManager();
                },
                (tag, provider) -> {
                    VexorathSpawnManager mgr = new VexorathSpawnManager();
                    // A missing key reads as an empty array and false, so a fresh world starts
                    // with no days and both flags off.
                    for (int d : tag.getIntArray(TAG_DAYS))
                        mgr.attemptedDays.add(d);
                    mgr.entityAlive = tag.getBoolean(TAG_ENTITY_ALIVE);
                    mgr.killedPlayer = tag.getBoolean(TAG_KILLED);
                    // Restore session flag from saved state on world load
                    SESSION_ACTIVE = mgr.entityAlive;
                    return mgr;
                },
                null);
    }

    public static VexorathSpawnManager get(ServerLevel overworld) {
        // Data lives in the level passed in. Callers pass the overworld so one copy covers every
        // dimension.
        return overworld.getDataStorage().computeIfAbsent(factory(), DATA_KEY);
    }

    // -------------------------------------------------------------------------
    // Static API
    // -------------------------------------------------------------------------

    /** Single flag — true everywhere while entity is alive in any dimension */
    public static boolean isActive() {
        // Static, so shared across the whole server. Only loading or creating the data, onSpawn,
        // onRemoved and onPlayerKilled change it.
        return SESSION_ACTIVE;
    }

    public static boolean hasEverKilled(ServerLevel overworld) {
        return get(overworld).killedPlayer;
    }

    public boolean hasAttempted(int day) {
        return attemptedDays.contains(day);
    }

    public void markAttempted(int day) {
        attemptedDays.add(day);
        setDirty();
    }

    public static void onSpawn(ServerLevel overworld, int milestone) {
        VexorathSpawnManager mgr = get(overworld);
        mgr.entityAlive = true;
        SESSION_ACTIVE = true;
        // Spawning also marks the day as attempted, so the same milestone cannot trigger twice.
        mgr.attemptedDays.add(milestone);
        mgr.setDirty();
        System.out.println("[VexorathSpawnManager] Spawned on day " + milestone);
    }

    public static void onRemoved(ServerLevel overworld) {
        VexorathSpawnManager mgr = get(overworld);
        mgr.entityAlive = false;
        SESSION_ACTIVE = false;
        mgr.setDirty();
        System.out.println("[VexorathSpawnManager] Entity removed.");
    }

    public static void onPlayerKilled(ServerLevel overworld) {
        VexorathSpawnManager mgr = get(overworld);
        // Nothing shown here resets killedPlayer, so it stays true once set.
        mgr.killedPlayer = true;
        mgr.entityAlive = false;
        SESSION_ACTIVE = false;
        mgr.setDirty();
        System.out.println("[VexorathSpawnManager] Player killed — permanent suppression enabled.");
    }

    /**
     * Returns the milestone day if now is a valid 8-day milestone
     * within the first 20 seconds of that day, otherwise 0.
     */
    public static int getCurrentMilestone(ServerLevel overworld) {
        long totalTicks = overworld.getDayTime();
        long gameDay = totalTicks / 24000L;
        // Day 0 is excluded. For example, 192300 ticks gives day 8, tick 300, so the method
        // returns 8. At 192500 ticks the tick is 500, which is past 400, so it returns 0.
        if (gameDay > 0 && gameDay % 8 == 0) {
            long tickOfDay = totalTicks % 24000L;
            if (tickOfDay > 400L)
                return 0; // 20 second window exceeded
            return (int) gameDay;
        }
        return 0;
    }

    // -------------------------------------------------------------------------
    // Save
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Days are stored as an int array in HashSet iteration order, not in the order they were
        // added.
        tag.putIntArray(TAG_DAYS, attemptedDays.stream().mapToInt(Integer::intValue).toArray());
        tag.putBoolean(TAG_ENTITY_ALIVE, entityAlive);
        tag.putBoolean(TAG_KILLED, killedPlayer);
        return tag;
    }

}
