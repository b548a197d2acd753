// Stand-in for Minecraft's Creeper (host): goes for its target, swells while its swell direction is positive, then explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int oldSwell;
    private int swell;
    private int maxSwell = 30;
    private int explosionRadius = 3;
    private int swellDir = -1;
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        // The game also registers floating, fleeing cats and ocelots, wandering and looking goals,
        // and a hurt-by target goal.
        goalSelector.addGoal(2, new SwellGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public float getSwelling(float partialTick) {
        return Mth.lerp(partialTick, (float) oldSwell, (float) swell) / (float) (maxSwell - 2);
    }

    public boolean isPowered() {
        return powered;
    }

    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            swell = Math.max(0, swell + getSwellDir());
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        if (level().isClientSide) return;
        float scale = isPowered() ? 2.0F : 1.0F;
        level().explode(this, getX(), getY(), getZ(), explosionRadius * scale, false, Level.ExplosionInteraction.MOB);
        // The game also leaves a lingering cloud of the creeper's active effects.
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The game also saves an ignited flag.
        if (powered) tag.putBoolean("powered", true);
        tag.putInt("Fuse", maxSwell);
        tag.putInt("ExplosionRadius", explosionRadius);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        powered = tag.getBoolean("powered");
        if (tag.contains("Fuse")) maxSwell = tag.getInt("Fuse");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getInt("ExplosionRadius");
    }
}
