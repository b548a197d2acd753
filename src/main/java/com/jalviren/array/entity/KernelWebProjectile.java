/*
 * Kernel's web shot, driven only on the server. Each tick it ages, traces along its motion and on
 * a hit calls onHit; otherwise it moves by its motion. An entity hit notifies the owning Kernel
 * when the target is a player, and every hit discards the shot. It has no gravity, and nothing
 * changes its motion after it is built.
 */
package com.jalviren.array.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kernel's web shot. It flies straight along the direction Kernel aims it; when it lands on a
 * player it tells its Kernel, which starts the web-hit combo (KernelEntity.onWebHitPlayer). It
 * does no damage itself and is gone on any hit or after MAX_LIFE_TICKS.
 */
public class KernelWebProjectile extends Projectile {

    /**
     * The direction is scaled but not normalized: a unit direction gives 1.5 blocks a tick, so
     * about 90 blocks over 60 ticks, and a longer vector flies faster.
     */
    private static final double SPEED = 1.5;
    private static final int MAX_LIFE_TICKS = 60;

    private int lifeTicks = 0;

    public KernelWebProjectile(EntityType<? extends KernelWebProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public KernelWebProjectile(Level level, KernelEntity owner, Vec3 direction) {
        // Uses the registered KERNEL_WEB type, so callers don't pass one.
        this(ModEntities.KERNEL_WEB.get(), level);
        this.setOwner(owner);
        this.setDeltaMovement(direction.scale(SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        // The client doesn't simulate the shot; position comes from the server.
        if (level().isClientSide()) return;
        if (++lifeTicks > MAX_LIFE_TICKS) {
            discard();
            return;
        }
        // The trace checks the path to the next position, with entities filtered by canHitEntity.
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
        // It passes through all Kernels and its owner, and ignores dead entities.
        return super.canHitEntity(entity) && entity != getOwner() && !(entity instanceof KernelEntity) && entity.isAlive();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Only a player hit with a KernelEntity owner starts the combo; hitting a mob, or losing
        // the owner, just removes the shot.
        if (result.getEntity() instanceof Player && getOwner() instanceof KernelEntity kernel) {
            kernel.onWebHitPlayer();
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
