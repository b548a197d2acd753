// Stand-in for Minecraft's VillagerType (host): a villager's biome type.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    public static final VillagerType PLAINS = new VillagerType("plains");
    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
