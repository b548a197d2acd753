// Stand-in for Minecraft's MobCategory (host): spawn caps and despawn distances per category.
package net.minecraft.world.entity;

/**
 * Holds Minecraft's caps and distances but offers no getter for the cap or persistence, which
 * Minecraft exposes as getMaxInstancesPerChunk and isPersistent.
 */
public enum MobCategory {
    MONSTER("monster", 70, false, false, 128),
    CREATURE("creature", 10, true, true, 128),
    AMBIENT("ambient", 15, true, false, 128),
    AXOLOTLS("axolotls", 5, true, false, 128),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128),
    WATER_CREATURE("water_creature", 5, true, false, 128),
    WATER_AMBIENT("water_ambient", 20, true, false, 64),
    MISC("misc", -1, true, true, 128);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;
    private final int despawnDistance;

    MobCategory(String name, int max, boolean isFriendly, boolean isPersistent, int despawnDistance) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
        this.despawnDistance = despawnDistance;
    }

    public String getName() { return name; }

    public boolean isFriendly() { return isFriendly; }

    public int getDespawnDistance() { return despawnDistance; }

    public int getNoDespawnDistance() { return 32; }
}
