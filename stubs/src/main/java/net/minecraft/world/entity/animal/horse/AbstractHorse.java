// Stand-in for Minecraft's AbstractHorse (host): a rideable animal that can be tamed and saddled.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    private boolean tamed;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        // Lacks the jump-strength attribute that Minecraft's horses carry.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 53.0)
                .add(Attributes.MOVEMENT_SPEED, 0.225)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public boolean isTamed() {
        return tamed;
    }

    public boolean isSaddleable() {
        return isAlive() && !isBaby() && isTamed();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves only the tame flag; Minecraft also stores temper, owner and saddle.
        tag.putBoolean("Tame", tamed);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
    }
}
