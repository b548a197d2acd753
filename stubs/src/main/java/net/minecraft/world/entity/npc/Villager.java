// Stand-in for Minecraft's Villager (host): a villager holding its villager data; no brain or trades.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    private VillagerData villagerData;

    public Villager(EntityType<? extends Villager> type, Level level) {
        this(type, level, VillagerType.PLAINS);
    }

    public Villager(EntityType<? extends Villager> type, Level level, VillagerType villagerType) {
        super(type, level);
        this.villagerData = new VillagerData(villagerType, VillagerProfession.NONE, 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The game also sets a follow range of 48.
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    @Nullable
    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Keeps the plains type; the game takes the type from the biome or from either parent.
        return (Villager) getType().create(level);
    }
}
