/*
 * A short-lived, physics-free strike entity that plays an emerge animation, damages nearby living
 * entities once, then removes itself. On the server, tick() counts ticks: on the third tick a
 * single area hit deals magic damage and launches targets upward, and on the fortieth the entity
 * is discarded. The owner, other brokenarray entities, and creative or spectator players are
 * excluded from the hit. The owner UUID and both counters are saved, so a reloaded tendril neither
 * hits twice nor lives longer than its lifetime.
 */
package com.jalviren.array.entity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Entity directly, not a living type, so it has no health; its lifetime is governed only
 * by aliveTicks.
 */
public class ObsoleteTendrilEntity extends Entity implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_EMERGE =
            RawAnimation.begin().then("animation.obsolete_tendril.emerge", Animation.LoopType.PLAY_ONCE);

    private static final int LIFETIME_TICKS = 40; // 2 seconds

    /**
     * Checked against aliveTicks after the increment, so the hit lands on the third server tick of
     * the entity's life.
     */
    private static final int HIT_TICK = 3;

    /**
     * Radius of the square hit area around the tendril; with HIT_HEIGHT it gives a 16 by 16
     * footprint that reaches 8 blocks up from the tendril's feet.
     */
    private static final double HIT_RADIUS = 8.0;
    private static final double HIT_HEIGHT = 8.0;

    private static final float TENDRIL_DAMAGE = 15.0f;

    private int aliveTicks = 0;
    /**
     * Guards doHit so it runs once; saving it prevents a second hit after a reload.
     */
    private boolean hitDone = false;

    @Nullable
    private UUID ownerUUID = null;

    public ObsoleteTendrilEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Ignores block collision, so the tendril can sit inside terrain as it emerges.
        this.noPhysics = true;
    }

    /**
     * Only the owner's UUID is stored; isOwner compares against it to exempt the owner from the
     * hit.
     */
    public void setOwner(Player owner) { this.ownerUUID = owner.getUUID(); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // CompoundTag getters return 0 and false for missing keys, so an older tag starts the
        // tendril fresh.
        aliveTicks = tag.getInt("TendrilAliveTicks");
        hitDone    = tag.getBoolean("TendrilHitDone");
        if (tag.hasUUID("TendrilOwner")) ownerUUID = tag.getUUID("TendrilOwner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("TendrilAliveTicks", aliveTicks);
        tag.putBoolean("TendrilHitDone", hitDone);
        if (ownerUUID != null) tag.putUUID("TendrilOwner", ownerUUID);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        aliveTicks++;

        if (!hitDone && aliveTicks >= HIT_TICK) {
            hitDone = true;
            doHit();
        }

        // Ends the tendril on the 40th server tick, which is 2 seconds at 20 ticks per second.
        if (aliveTicks >= LIFETIME_TICKS) discard();
    }

    private void doHit() {
        double r = HIT_RADIUS;
        double h = HIT_HEIGHT;

        // Build a tall box above and around the tendril
        AABB hitBox = new AABB(
                getX() - r, getY(), getZ() - r,
                getX() + r, getY() + h, getZ() + r);

        // Includes entities merely overlapping the box, and skips the owner and any entity
        // registered under the brokenarray namespace.
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, hitBox,
                e -> e.isAlive()
                && !isOwner(e)
                && !isBrokenArrayEntity(e));

        DamageSource src = damageSources().magic();
        for (LivingEntity t : targets) {
            // Players on creative or spectator are immune
            if (t instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            // Each target takes 15 damage, then has its vertical velocity set to 1.2 while its
            // horizontal velocity is kept.
            t.hurt(src, TENDRIL_DAMAGE);
            // Launch the target upward
            t.setDeltaMovement(t.getDeltaMovement().x, 1.2, t.getDeltaMovement().z);
        }
    }

    private boolean isOwner(LivingEntity entity) {
        if (ownerUUID == null) return false;
        return entity.getUUID().equals(ownerUUID);
    }

    private boolean isBrokenArrayEntity(LivingEntity entity) {
        ResourceLocation id = EntityType.getKey(entity.getType());
        return id.getNamespace().equals("brokenarray");
    }

    @Override public boolean isPushable()       { return false; }
    @Override public boolean canBeCollidedWith(){ return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // 16384 is 128 squared, so the tendril renders within 128 blocks.
        return distanceSq < 16384.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Extends above entity to prevent culling of the emerging tendril
        return new AABB(
                getX() - 3, getY() - 1, getZ() - 3,
                getX() + 3, getY() + 10, getZ() + 3);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    /** Turn to face a player so the tendril aims at them. */
    public void faceTowardsTarget(Player target) {
        // Yaw from the horizontal offset: a target straight along +z gives atan2(1, 0) = 90
        // degrees and yaw 0, and one along +x gives atan2(0, 1) = 0 and yaw -90.
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        // Setting the previous yaw too stops the renderer from interpolating a turn from the old
        // rotation.
        yRotO = yaw;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A zero-tick transition starts the play-once emerge animation immediately.
        registrar.add(new AnimationController<>(this, "controller", 0, state ->
                state.setAndContinue(ANIM_EMERGE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
