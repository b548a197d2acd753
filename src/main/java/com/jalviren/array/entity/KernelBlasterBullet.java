/*
 * Kernel's blaster bullet, moved only on the server. Each tick it ages, traces along its motion
 * for a block or a hittable entity, passes a hit to onHit and otherwise moves by its motion. An
 * entity hit hurts the target with a mob-projectile source and then discards the bullet; a block
 * hit only discards it. The damage is not saved, so a bullet loaded from disk has the default
 * damage of 2.
 */
package com.jalviren.array.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kernel's blaster shot. KernelEntity gives it its motion and turns gravity off; it flies
 * straight, hurts the first entity it meets other than a Kernel, and is gone on any hit or after
 * MAX_LIFE_TICKS.
 */
public class KernelBlasterBullet extends Projectile {

    private static final int MAX_LIFE_TICKS = 60;

    /**
     * The 2.0 default applies to the one-argument constructor and to bullets loaded from a save.
     */
    private float damage = 2.0f;
    private int lifeTicks = 0;

    public KernelBlasterBullet(EntityType<? extends KernelBlasterBullet> type, Level level) {
        super(type, level);
    }

    /**
     * Used by shooters: the owner is stored for damage attribution and hit filtering, and the
     * damage replaces the default.
     */
    public KernelBlasterBullet(EntityType<? extends KernelBlasterBullet> type, Level level,
                               LivingEntity owner, float damage) {
        this(type, level);
        this.setOwner(owner);
        this.damage = damage;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        // With the pre-increment check the bullet is gone on its 61st tick, after at most 60
        // moves.
        if (++lifeTicks > MAX_LIFE_TICKS) {
            discard();
            return;
        }
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            return;
        }
        Vec3 movement = getDeltaMovement();
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // It skips its owner and every KernelEntity, not only the shooter, as well as dead
        // entities.
        return super.canHitEntity(entity) && entity != getOwner() && !(entity instanceof KernelEntity) && entity.isAlive();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // The source is always mob-projectile; the attacker is the living owner, or null when
        // there is none.
        result.getEntity().hurt(level().damageSources().mobProjectile(this,
                getOwner() instanceof LivingEntity le ? le : null), damage);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
