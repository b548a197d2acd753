/*
 * A motionless, undamageable GeckoLib monster that waits five server ticks, then each tick finds
 * the nearest living non-spectator player in a box 128 blocks out from its bounding box and turns
 * its head toward them. On the first tick such a player is a ServerPlayer, fireJumpscare moves the
 * entity to a random spot beside them, snaps their view onto it and plays a sound at their block.
 * From then on tick only counts up to JUMPSCARE_DURATION and then discards the entity. FreezeGoal
 * and the travel override hold its velocity at zero the whole time.
 */
package com.jalviren.array.entity;

import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Hazel Jumpscare
 * <p>
 * Teleports next to the nearest player and forces their camera to look at it.
 * Discards itself 30 ticks after the jumpscare fires.
 * Sound plays at the player's position.
 */
public class HazelJumpscareEntity extends Monster implements GeoEntity {

    /**
     * GeckoLib per-instance animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.hazel.idle");

    // 30 ticks = ~1.5 seconds
    private static final int JUMPSCARE_DURATION = 30;
    private static final float JUMPSCARE_RANGE = 5.0f;

    /**
     * Set once in fireJumpscare and never cleared in this class, so the jumpscare runs at most
     * once per entity.
     */
    private boolean jumpscareFired = false;
    private boolean jumpscareActive = false;
    /**
     * Counts ticks since the jumpscare fired; it is compared against JUMPSCARE_DURATION in tick.
     */
    private int jumpscareTicks = 0;
    /**
     * The first five server ticks skip all logic, including the player search.
     */
    private int spawnDelayTicks = 5;

    /**
     * Reassigned every tick after the delay, including during the active phase, so it can change
     * to a different player.
     */
    @Nullable private Player trackedPlayer = null;

    /**
     * No XP on death, and persistence is required so natural despawning never removes it before it
     * fires.
     */
    public HazelJumpscareEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    @Override
    protected void registerGoals() {
        // FreezeGoal claims MOVE and JUMP and never ends, so no other goal using those flags can
        // run.
        this.goalSelector.addGoal(1, new FreezeGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects every damage source, so it can only leave the world through discard.
        return false;
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Replaces all movement with zero velocity, so neither AI nor knockback moves it; only
        // teleportTo relocates it.
        this.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) return;
    }

    @Override
    public void tick() {
        super.tick();
        // All jumpscare logic is server-side; clients only animate.
        if (level().isClientSide()) return;

        if (spawnDelayTicks > 0) { spawnDelayTicks--; return; }

        // Track nearest player
        trackedPlayer = findNearestPlayer();
        if (trackedPlayer != null) {
            this.getLookControl().setLookAt(trackedPlayer, 30f, 30f);
        }

        // The active check comes before the firing check and returns, so a running jumpscare can
        // never fire a second time.
        if (jumpscareActive) {
            jumpscareTicks++;
            // Example: it fires on tick T, and jumpscareTicks reaches 30 on tick T+30, which
            // discards the entity.
            if (jumpscareTicks >= JUMPSCARE_DURATION) {
                this.jumpscareActive = false;
                this.discard();
            }
            return;
        }

        // Fire jumpscare once a player is found
        if (!jumpscareFired && trackedPlayer != null && this.level() instanceof ServerLevel serverLevel) {
            fireJumpscare(serverLevel);
        }
    }

    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean removeWhenFarAway(double d) { return false; }

    // ── Jumpscare ─────────────────────────────────────────────────────────────

    /**
     * Teleports the jumpscare entity next to the player, then makes the
     * player's camera forcefully slam to look at the entity's position.
     */
    private void fireJumpscare(ServerLevel serverLevel) {
        // Only a ServerPlayer has a connection to rotate; otherwise it returns without setting
        // jumpscareFired, so the next tick tries again.
        if (!(this.trackedPlayer instanceof ServerPlayer serverPlayer)) return;

        this.jumpscareFired  = true;  // prevent double-firing
        this.jumpscareActive = true;
        this.jumpscareTicks  = 0;

        // ── Teleport the jumpscare entity near the player ─────────────────────
        // Move it a random distance between 1.5–5 blocks in a random direction
        double angle = random.nextDouble() * Math.PI * 2;
        // Distance is uniform from 1.5 to 5.0 blocks; e.g. angle 0 and dist 2 give offsetX 2 and
        // offsetZ 0.
        double dist  = 1.5 + random.nextDouble() * 3.5;
        double offsetX = Math.cos(angle) * dist;
        double offsetZ = Math.sin(angle) * dist;
        // Slight random height offset so it feels less flat
        double offsetY = 0.5 + random.nextDouble() * 1.5;

        // Offsets are added to the player's feet position, so the entity lands 0.5 to 2.0 blocks
        // above their feet.
        double jumpX = serverPlayer.getX() + offsetX;
        double jumpY = serverPlayer.getY() + offsetY;
        double jumpZ = serverPlayer.getZ() + offsetZ;
        this.teleportTo(jumpX, jumpY, jumpZ);

        // ── Force the player's camera to look at the entity ───────────────────
        // Calculate yaw (horizontal) and pitch (vertical) from player to entity
        double dx = jumpX - serverPlayer.getX();
        // Measured from the eyes, so the pitch aims the camera itself and not the feet at the
        // entity.
        double dy = jumpY - serverPlayer.getEyeY(); // eye level, not feet
        double dz = jumpZ - serverPlayer.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);

        // atan2 measures from +X, while Minecraft yaw 0 faces +Z, hence the -90; e.g. dx 0 and dz
        // 2 give 90 - 90 = 0, facing +Z.
        float yaw   = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Negated because negative pitch looks up in Minecraft; e.g. dy 1 and distH 1 give atan2
        // 45°, so pitch is -45 and the player looks upward.
        float pitch = (float)-Math.toDegrees(Math.atan2(dy, distH));

        // Use player.connection.teleport to force-rotate the camera server-side
        // This overrides the client's look direction completely
        serverPlayer.connection.teleport(
                serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                yaw, pitch
        );

        // ── Sound ─────────────────────────────────────────────────────────────
        serverLevel.playSound(null, serverPlayer.blockPosition(),
                ModSounds.HAZEL_JUMPSCARE.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
    }

    // ── Player detection ──────────────────────────────────────────────────────

    @Nullable
    private Player findNearestPlayer() {
        // Search a large area — player could be far away approaching
        List<Player> players = level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(128.0),
                p -> p.isAlive() && !p.isSpectator()
        );
        // A linear scan by squared distance; ties keep the earlier player, and an empty list
        // returns null.
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    // ── Animation ─────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A 2-tick transition; the handler below always plays the idle loop.
        registrar.add(new AnimationController<>(this, "main_controller", 2, this::animController));
    }

    private PlayState animController(AnimationState<HazelJumpscareEntity> state) {
        state.getController().setAnimation(ANIM_IDLE);
        // CONTINUE keeps the idle loop running on every frame, whatever the entity is doing.
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Silent, unpushable and never shows a name tag.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                 { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                   { return null; }
    @Override public boolean isPushable()                                      { return false; }
    @Override public boolean shouldShowName()                                  { return false; }

    // ── Inner goal ────────────────────────────────────────────────────────────

    static class FreezeGoal extends Goal {
        private final HazelJumpscareEntity entity;
        FreezeGoal(HazelJumpscareEntity e) {
            this.entity = e;
            // Holding MOVE and JUMP blocks lower-priority goals that need them, even though this
            // is the only goal registered.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }
        @Override public boolean canUse() { return true; }
        /**
         * It never reports done, so the goal stays active for the entity's whole life.
         */
        @Override public boolean canContinueToUse() { return true; }
        @Override public void tick() {
            // Navigation is stopped and velocity cleared every AI tick as a second guard beside
            // the travel override.
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }
}
