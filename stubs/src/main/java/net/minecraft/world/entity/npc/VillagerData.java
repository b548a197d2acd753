// Stand-in for Minecraft's VillagerData (host): a villager's type, profession and level.
package net.minecraft.world.entity.npc;

/**
 * Unlike Minecraft's class, this stub has no getProfession, so the stored profession is never read
 * back.
 */
public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(type, profession, level);
    }
}
