// Stand-in for Minecraft's AgeableMob (host): a mob with an age (negative while a baby).
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Keeps age in a plain unsynced field, and getBreedOffspring returns null here where Minecraft
 * leaves it abstract; only Age is saved, not ForcedAge.
 */
public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return getAge() < 0; }

    @Override
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }

    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive()) {
            if (age < 0) age++;
            else if (age > 0) age--;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", getAge());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
    }
}
