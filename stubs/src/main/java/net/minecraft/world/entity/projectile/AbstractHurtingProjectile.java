// Stand-in for Minecraft's AbstractHurtingProjectile (host): flies straight without gravity, speeding up each tick.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    private static final int MAX_LIFETIME = 1200;
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Vec3 movement, Level level) {
        this(type, level);
        this.moveTo(x, y, z, getYRot(), getXRot());
        this.assignDirectionalMovement(movement, accelerationPower);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        this.setOwner(owner);
        this.setYRot(owner.getYRot());
        this.setXRot(owner.getXRot());
    }

    private void assignDirectionalMovement(Vec3 movement, double power) {
        setDeltaMovement(movement.normalize().scale(power));
        this.hasImpulse = true;
    }

    protected float getInertia() {
        return 0.95F;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            if (tickCount > MAX_LIFETIME) {
                discard();
                return;
            }
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
                if (isRemoved()) return;
            }
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Inertia stays the same in water here; the real projectile uses a lower liquid inertia
        // there and leaves bubbles.
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(getInertia()));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power")) accelerationPower = tag.getDouble("acceleration_power");
    }
}
