/*
 * A straight-flying projectile driven only on the server. Each tick it ages, traces from its
 * position along its motion, hands any block or entity hit to onHit, which ends in onHitEntity or
 * onHitBlock, and moves by its motion only when nothing was hit. Nothing here changes the motion,
 * so the speed stays constant: a motion of (0, 0, 2) covers 2 blocks a tick. The damage is saved
 * and loaded with the entity, but the age is not.
 */
package com.jalviren.array.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bullet of Axiom EX's finger guns and of the Axiom's Gauntlet. It flies straight along the
 * motion its shooter gives it, like the rocket's straight mode, hurts the first entity it meets
 * and is gone on any hit or after MAX_LIFE_TICKS.
 */
public class AxiomBulletEntity extends Projectile {

    /**
     * The check is ++lifeTicks > 60, so the bullet is discarded on its 61st server tick, at most
     * 60 moves. At 2 blocks a tick that is 120 blocks.
     */
    private static final int MAX_LIFE_TICKS = 60;

    /**
     * Shooters change this with setBaseDamage; 3 is used when they don't or when a save lacks the
     * key.
     */
    private float baseDamage = 3f;
    private int lifeTicks = 0;

    public AxiomBulletEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public void setBaseDamage(float damage) {
        this.baseDamage = damage;
    }

    @Override
    public void tick() {
        super.tick();
        // Hit tests and movement run only on the server; the client just follows the synced
        // position.
        if (level().isClientSide()) return;
        if (++lifeTicks > MAX_LIFE_TICKS) {
            discard();
            return;
        }
        // The trace covers the stretch from the current position to the next, so a target is hit
        // before the bullet moves through it. Entities are filtered by canHitEntity.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            // onHit has already discarded the bullet, so it must not move afterwards.
            return;
        }
        Vec3 movement = getDeltaMovement();
        // setPos moves it without collision physics; the trace above is its only collision check.
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Like the rocket, it passes through its owner and the other Axiom projectiles.
        return super.canHitEntity(entity)
                && entity != getOwner()
                && !(entity instanceof AxiomEXEntity)
                && !(entity instanceof AxiomRocketEntity)
                && !(entity instanceof AxiomBulletEntity)
                && entity.isAlive();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // A player owner gets a player-attack source, which names that player as the attacker.
        if (getOwner() instanceof Player p) {
            target.hurt(level().damageSources().playerAttack(p), baseDamage);
        } else {
            // Any other owner gives a mob-projectile source, with no attacker when the owner is
            // gone or is not living.
            target.hurt(level().damageSources().mobProjectile(this,
                    getOwner() instanceof LivingEntity le ? le : null), baseDamage);
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("BaseDamage", baseDamage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key the field keeps its current value, 3 for a freshly built bullet.
        if (tag.contains("BaseDamage")) baseDamage = tag.getFloat("BaseDamage");
    }
}
