// Stand-in for Minecraft's EvokerFangs (host): after a warmup, bites what stands on it once, then vanishes.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private int lifeTicks = 22;
    @Nullable
    private LivingEntity owner;
    @Nullable
    private UUID ownerUUID;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.setOwner(owner);
        this.setYRot(yRot * (180F / (float) Math.PI));
        this.setPos(x, y, z);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public LivingEntity getOwner() {
        if (owner == null && ownerUUID != null && level() instanceof ServerLevel sl && sl.getEntity(ownerUUID) instanceof LivingEntity living) {
            owner = living;
        }
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        // The client does nothing in this stub; the real fangs broadcast an entity event so that
        // clients play the bite animation and sound.
        if (level().isClientSide) return;
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8) {
                for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2))) {
                    dealDamageTo(target);
                }
            }
            if (--lifeTicks < 0) discard();
        }
    }

    private void dealDamageTo(LivingEntity target) {
        LivingEntity caster = getOwner();
        if (!target.isAlive() || target.isInvulnerable() || target == caster) return;
        if (caster == null) {
            target.hurt(damageSources().magic(), 6.0F);
        } else if (!caster.isAlliedTo(target)) {
            target.hurt(damageSources().indirectMagic(this, caster), 6.0F);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        warmupDelayTicks = tag.getInt("Warmup");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Warmup", warmupDelayTicks);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }
}
