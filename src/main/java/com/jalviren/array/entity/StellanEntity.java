/*
 * Implements a stationary, AI-less monster whose behaviour runs entirely in the server tick. Each
 * tick it turns its body and head toward the nearest eligible player within 70 blocks and syncs
 * those angles to clients by packet. It then runs either the watching phase or the countdown
 * phase, chosen by the triggered flag. In the watching phase it follows one player whose look ray
 * hits its box, raising anger while they stare and lowering it when they look away; full anger
 * calls triggerSequence. The countdown then drains that player's health and food, reapplies
 * debuffs, sends timed chat lines and forced-look packets, and at 400 ticks kills the player and
 * removes itself. A static immunity set and a static killing flag are shared with code outside the
 * class, and anger, countdown, trigger and target state persist through NBT.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.sound.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Stellan — a stationary entity that punishes players who stare at it.
 *
 *   - WATCHING phase: detects player looking at it, anger timer, stare packets
 *   - Hardmode: anger increases faster
 *   - STARE_CHASE phase: 20s countdown, health/food drain, messages, forced looking, debuffs
 *   - Immunity set and Stellan killing flag for other handlers
 */
public class StellanEntity extends Monster implements GeoEntity {

    /**
     * Used only in createAttributes; because hurt rejects every damage source except kill-type or
     * invulnerability-bypassing ones, ordinary attacks never lower this health.
     */
    private static final double MAX_HEALTH            = 100.0;

    /**
     * Per-instance GeckoLib animation cache, handed back by getAnimatableInstanceCache so each
     * entity keeps its own animation state.
     */
    private final AnimatableInstanceCache geoCache =
            GeckoLibUtil.createInstanceCache(this);
    /**
     * The single looping clip; the animation controller sets it on every evaluation and never
     * switches to anything else.
     */
    private static final RawAnimation ANIM_IDLE =
        RawAnimation.begin().thenLoop("animation.stellan.idle");

    /**
     * Synced boolean, registered as false in defineSynchedData and set to true in triggerSequence
     * so clients learn of the phase change; server logic reads the plain triggered field instead.
     */
    private static final EntityDataAccessor<Boolean> DATA_TRIGGERED =
            SynchedEntityData.defineId(StellanEntity.class,
                    EntityDataSerializers.BOOLEAN);

    // =========================================================================
    //  Constants
    // =========================================================================

    /** Range within which a player's stare is detected. */
    private static final double SENSE_RANGE          = 40.0;
    /**
     * 40 squared is 1600, compared against distanceToSqr so no square root is taken per player.
     */
    private static final double SENSE_RANGE_SQ       = SENSE_RANGE * SENSE_RANGE;
    /** Anger fills to 100 → triggerSequence */
    private static final int   ANGER_MAX_TICKS       = 100;

    /** STARE_CHASE: kill countdown lasts 400 ticks (20 seconds). */
    private static final int   KILL_DELAY_TICKS      = 400;

    /** Effect gap: re-apply every second. */
    private static final int   EFFECT_INTERVAL       = 20;

    // =========================================================================
    //  Lock-on facing (rotation-based, no teleports)
    // =========================================================================

    /** Max range for lock-on detection. */
    private static final double LOCK_ON_RANGE           = 70.0;
    /**
     * 70 squared is 4900; it is also the starting best distance in findNearestValidPlayer, so a
     * player farther than this is never picked.
     */
    private static final double LOCK_ON_RANGE_SQ        = LOCK_ON_RANGE * LOCK_ON_RANGE;
    /** Within this range, head tracks the player's eyes. Else: neutral/body-facing. */
    private static final double HEAD_TRACK_RANGE        = 35.0;
    /**
     * 35 squared is 1225; a target between 35 and 70 blocks away turns the body, but the head
     * drifts back to neutral.
     */
    private static final double HEAD_TRACK_RANGE_SQ     = HEAD_TRACK_RANGE * HEAD_TRACK_RANGE;
    /** Smooth rotation speed (degrees per tick). */
    private static final float  HEAD_PITCH_SPEED        = 3.0F;
    /**
     * At 3 degrees per tick, a 90-degree head turn takes 30 ticks, or 1.5 seconds, to finish.
     */
    private static final float  HEAD_YAW_SPEED          = 3.0F;
    /** STARE_CHASE: forced head-turn intervals (ticks). */
    private static final int   FORCE_LOOK_MIN_INTERVAL    = 40;
    /**
     * Used as MIN plus random.nextInt(MAX minus MIN), which gives a cooldown from 40 to 99 ticks
     * inclusive.
     */
    private static final int   FORCE_LOOK_MAX_INTERVAL    = 100;
    /** How often (ticks) to scan for nearest player (not every tick!). */
    private static final int   FACING_SCAN_INTERVAL      = 10;
    /** Drain: re-apply health/food every 4 ticks. */
    private static final int   DRAIN_INTERVAL            = 4;
    /** How often to send head rotation to client (ticks). Lower = smoother. */
    private static final int   LOOK_SYNC_INTERVAL         = 2;

    /**
     * The super call registers the base entity entries; the trigger flag is added on top of them
     * with a default of false.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TRIGGERED, false);
    }

    // =========================================================================
    //  Sequence messages
    // =========================================================================
    private static final java.util.Map<Integer, String> STELLAN_MESSAGES_MAP =
            new java.util.HashMap<>();
    static {
        // Keys are killTimer values, looked up once per countdown tick; ticks without an entry get
        // null and send nothing. The 400 entry goes out on the same tick the player is killed,
        // because the message is sent before the lethal check in tickKillCountdown.
        STELLAN_MESSAGES_MAP.put(80,  "§f§kXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        STELLAN_MESSAGES_MAP.put(160, "§fIT IS TIME");
        STELLAN_MESSAGES_MAP.put(240, "§fY O U   S H O U L D   N O T   H A V E");
        STELLAN_MESSAGES_MAP.put(320, "§fDO NOT LOOK AWAY");
        STELLAN_MESSAGES_MAP.put(360, "§fETERNAL");
        STELLAN_MESSAGES_MAP.put(370, "§f§kXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        STELLAN_MESSAGES_MAP.put(380, "§fCONSUMPTION");
        STELLAN_MESSAGES_MAP.put(390, "§f§kXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        STELLAN_MESSAGES_MAP.put(395, "§fIT IS ALL A DREAM");
        STELLAN_MESSAGES_MAP.put(398, "§f§kXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        STELLAN_MESSAGES_MAP.put(399, "§fITS NOT REAL");
        STELLAN_MESSAGES_MAP.put(400, "§fILLUSIONS");
    }

    // =========================================================================
    //  Immunity set (thread-safe)
    // =========================================================================
    private static final java.util.Set<java.util.UUID> IMMUNE_PLAYERS =
            java.util.Collections.synchronizedSet(
                    new java.util.HashSet<>());

    /**
     * Static, so the set is shared by every instance; a player is in it from triggerSequence until
     * cleanupTrackedPlayer, killTrackedPlayer or onRemovedFromLevel removes them.
     */
    public static boolean isPlayerImmune(java.util.UUID uuid) {
        return IMMUNE_PLAYERS.contains(uuid);
    }

    /**
     * Volatile static flag that is true only inside the try block of killTrackedPlayer; outside
     * code reads it through isStellanKillingNow.
     */
    private static volatile boolean stellanIsKilling = false;

    public static boolean isStellanKillingNow() { return stellanIsKilling; }
    /**
     * Each add, remove and contains call is synchronized on its own by the wrapper set; no
     * compound check-then-act holds the lock.
     */
    public static void markPlayerImmune(java.util.UUID uuid) { IMMUNE_PLAYERS.add(uuid); }
    public static void removePlayerImmunity(java.util.UUID uuid) { IMMUNE_PLAYERS.remove(uuid); }

    // =========================================================================
    //  Instance state
    // =========================================================================
    private int     angerTimer = 0;
    /**
     * Stays at -1 until triggerSequence sets it to 0; tickKillCountdown increments it before any
     * check, so the first countdown tick sees 1.
     */
    private int     killTimer  = -1;
    private boolean triggered  = false;
    /**
     * For 40 ticks (2 seconds) tick runs only baseTick; the value is not saved, so a reloaded
     * entity waits the full 40 ticks again.
     */
    private int     spawnImmunity = 40;
    private int     forceLookCooldown = 0;
    /**
     * Saved in NBT, so unlockLoreForAllPlayers does its work at most once per entity, even across
     * reloads.
     */
    private boolean loreUnlocked = false;
    /**
     * -1 marks the drain values as unset; they are not saved, so after a reload tickDrain seeds
     * them again from the target's max health and 20.
     */
    private float   drainHealth = -1.0f;
    private int     drainFood   = -1;
    /**
     * Set to true by triggerSequence; tickDrain changes health and food only while it is true.
     */
    private boolean drainingDown = true;
    /**
     * Config snapshot taken at trigger time, so changing the config during a countdown does not
     * change how often the look is forced; it is not saved in NBT.
     */
    private boolean wasHardmode = false;

    /**
     * UUID of the player currently being tracked/chased.
     * Used across WATCHING → STARE_CHASE transitions so the kill timer
     * continues even if they look away. Cleared on kill or despawn.
     */
    @Nullable
    private java.util.UUID trackedPlayerUUID = null;

    /**
     * Cached result of findNearestValidPlayer(). Re-scanned every
     * FACING_SCAN_INTERVAL ticks instead of O(players) every tick.
     */
    @Nullable
    private Player cachedNearestPlayer = null;
    /**
     * Starts at 0, so the first processed tick scans at once instead of waiting 10 ticks.
     */
    private int facingScanTimer = 0;

    /** Server-tick timer for how often to broadcast look rotations to client. */
    private int lookSyncTimer = 0;

    /** Current rendered head rotation (degrees). Smoothly lerps per tick. */
    private float currentHeadPitch = 0.0F;
    /**
     * Head values trail their targets through smoothRotation, while the body yaw below is
     * overwritten outright from the target's position.
     */
    private float currentHeadYaw = 0.0F;
    private float currentBodyYaw = 0.0F;

    /**
     * Cached AABB for findNearestValidPlayer(). Recreated only when
     * the entity moves (distance check each scan).
     */
    @Nullable
    private net.minecraft.world.phys.AABB lockOnAABB = null;
    /**
     * Start at the origin, but the null lockOnAABB forces the first scan to build the box and
     * record real coordinates.
     */
    private double lastScanX, lastScanY, lastScanZ;

    // =========================================================================
    //  Constructor & Attributes
    // =========================================================================
    public StellanEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // No experience drops, and setNoAi stops Mob AI; together with the empty travel, knockback
        // and customServerAiStep overrides and disabled gravity, the entity stays in place and
        // turns only through tickLockOnFacing.
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.setNoAi(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Follow range matches the lock-on range, while zero movement speed and full knockback
        // resistance back up the locked body.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, LOCK_ON_RANGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Body is locked in place (setNoAi(true)); no goals are registered.
    }

    /**
     * Together with setPersistenceRequired in the constructor, this keeps the entity from the
     * usual distance despawn; checkDespawn below supplies its own removal rule.
     */
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override protected void customServerAiStep() { /* body frozen, head tracks via tickLockOnFacing */ }
    @Override public void travel(net.minecraft.world.phys.Vec3 pTravelVector) { /* LOCKED */ }
    @Override public void knockback(double strength, double x, double z) { /* immune */ }

    /**
     * Only a generic kill (such as the kill command) or damage tagged as bypassing invulnerability
     * removes the entity, with fog and target cleanup. Every other source returns false without
     * calling super, so no health loss, hurt effects or death ever follow.
     */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL) ||
            source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            spawnBlackFogDespawn();
            cleanupTrackedPlayer();
            this.discard();
            return true;
        }
        return false;
    }

    /**
     * Replaces Mob's distance-based despawn check: the entity goes away only on Peaceful
     * difficulty, with the same fog and cleanup as the kill path in hurt.
     */
    public void checkDespawn() {
        if (this.level().getDifficulty() == Difficulty.PEACEFUL) {
            spawnBlackFogDespawn();
            cleanupTrackedPlayer();
            this.discard();
        }
    }

    /**
     * Does nothing on the client. On the server it sends 480 particles in five batches (200, 100,
     * 80, 40 and 60) around the mid-height point, then plays a low-pitched wither sound.
     */
    private void spawnBlackFogDespawn() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        double cx = this.getX();
        double cy = this.getY() + this.getBbHeight() * 0.5;
        double cz = this.getZ();

        net.minecraft.core.particles.DustParticleOptions smokeBlack =
                new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.05f, 0.05f, 0.05f), 3.0f);
        net.minecraft.core.particles.DustParticleOptions smokeDark =
                new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.15f, 0.15f, 0.15f), 2.5f);

        for (int i = 0; i < 200; i++) {
            // nextDouble minus 0.5 lies in -0.5 to 0.5, so times 4.0 gives a horizontal offset of
            // -2 to 2 blocks; later batches use narrower boxes.
            double ox = (this.random.nextDouble() - 0.5) * 4.0;
            double oy = (this.random.nextDouble() - 0.5) * 5.0;
            double oz = (this.random.nextDouble() - 0.5) * 4.0;
            double dx = (this.random.nextDouble() - 0.5) * 0.4;
            double dy = (this.random.nextDouble() - 0.5) * 0.4;
            double dz = (this.random.nextDouble() - 0.5) * 0.4;
            sl.sendParticles(smokeBlack, cx + ox, cy + oy, cz + oz, 1, dx, dy, dz, 0.05);
        }
        for (int i = 0; i < 100; i++) {
            double ox = (this.random.nextDouble() - 0.5) * 3.5;
            double oy = (this.random.nextDouble() - 0.5) * 4.5;
            double oz = (this.random.nextDouble() - 0.5) * 3.5;
            double dx = (this.random.nextDouble() - 0.5) * 0.3;
            double dy = (this.random.nextDouble() - 0.5) * 0.3;
            double dz = (this.random.nextDouble() - 0.5) * 0.3;
            sl.sendParticles(smokeDark, cx + ox, cy + oy, cz + oz, 1, dx, dy, dz, 0.03);
        }
        for (int i = 0; i < 80; i++) {
            double ox = (this.random.nextDouble() - 0.5) * 3.0;
            double oy = (this.random.nextDouble() - 0.5) * 4.0;
            double oz = (this.random.nextDouble() - 0.5) * 3.0;
            double dx = (this.random.nextDouble() - 0.5) * 0.2;
            double dz = (this.random.nextDouble() - 0.5) * 0.2;
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    cx + ox, cy + oy, cz + oz, 1, dx, 0.1, dz, 0.02);
        }
        for (int i = 0; i < 40; i++) {
            double ox = (this.random.nextDouble() - 0.5) * 2.5;
            double oy = (this.random.nextDouble() - 0.5) * 3.5;
            double oz = (this.random.nextDouble() - 0.5) * 2.5;
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                    cx + ox, cy + oy, cz + oz, 1, 0, 0.05, 0, 0.01);
        }
        for (int i = 0; i < 60; i++) {
            double ox = (this.random.nextDouble() - 0.5) * 3.0;
            double oy = (this.random.nextDouble() - 0.5) * 4.0;
            double oz = (this.random.nextDouble() - 0.5) * 3.0;
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                    cx + ox, cy + oy, cz + oz, 1, 0.1, 0.1, 0.1, 0.05);
        }
        // A null player argument means every nearby player hears the sound; pitch 0.3 plays it
        // slowed and deep.
        sl.playSound(null, this.blockPosition(),
                net.minecraft.sounds.SoundEvents.WITHER_AMBIENT,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.3f);
    }

    /**
     * Guarded by loreUnlocked. It unlocks the "stellan" entry for every player on the whole server
     * at trigger time; players who join later are not reached by this call.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (this.level() instanceof ServerLevel sl) {
            if (sl.getServer() == null) return;
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                com.jalviren.array.lorebook.LoreBookEvents.unlock(sp, "stellan");
            }
        }
    }

    /**
     * Does nothing without a target. Otherwise it drops the target's immunity, stops the stare
     * sound for every player on the server (not just the target) and forgets the target. It is
     * called from hurt, checkDespawn and the countdown when the target is gone.
     */
    private void cleanupTrackedPlayer() {
        if (trackedPlayerUUID != null) {
            removePlayerImmunity(trackedPlayerUUID);
            if (this.level() instanceof ServerLevel sl) {
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                    sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("brokenarray", "stellan_stare"),
                            net.minecraft.sounds.SoundSource.HOSTILE));
                }
            }
            trackedPlayerUUID = null;
        }
    }

    /**
     * Drops only the immunity and leaves trackedPlayerUUID in place; readAdditionalSaveData marks
     * the player immune again when a triggered entity with a saved target is loaded.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (trackedPlayerUUID != null) removePlayerImmunity(trackedPlayerUUID);
    }

    // =========================================================================
    //  NBT persistence
    // =========================================================================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Drain values, wasHardmode and spawnImmunity are not written, so they restart from their
        // field defaults after loading.
        super.addAdditionalSaveData(tag);
        tag.putInt("AngerTimer", angerTimer);
        tag.putInt("KillTimer", killTimer);
        tag.putBoolean("Triggered", triggered);
        tag.putInt("ForceLookCooldown", forceLookCooldown);
        tag.putBoolean("StellanLoreUnlocked", loreUnlocked);
        if (trackedPlayerUUID != null) tag.putUUID("TrackedPlayer", trackedPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each contains guard keeps the field default when a key is absent, for example on an
        // entity saved before that key existed.
        if (tag.contains("AngerTimer")) angerTimer = tag.getInt("AngerTimer");
        if (tag.contains("KillTimer")) killTimer = tag.getInt("KillTimer");
        if (tag.contains("Triggered")) triggered = tag.getBoolean("Triggered");
        if (tag.contains("StellanLoreUnlocked")) loreUnlocked = tag.getBoolean("StellanLoreUnlocked");
        if (tag.contains("ForceLookCooldown")) forceLookCooldown = tag.getInt("ForceLookCooldown");
        if (tag.hasUUID("TrackedPlayer")) trackedPlayerUUID = tag.getUUID("TrackedPlayer");
        // The static immunity set is not saved, so it is rebuilt here for a countdown that was
        // running when the entity was saved.
        if (triggered && trackedPlayerUUID != null) markPlayerImmune(trackedPlayerUUID);
    }

    // =========================================================================
    //  Tick
    // =========================================================================
    @Override
    public void tick() {
        // Calls baseTick directly, so LivingEntity's tick and its aiStep are not run from here;
        // position and rotation change only through the steps below.
        super.baseTick();
        // Everything after this point is server-only; clients get rotations through
        // StellanLookPacket and the phase through DATA_TRIGGERED.
        if (this.level().isClientSide()) return;

        // During spawn immunity, facing and both phases are skipped entirely, not just damage.
        if (spawnImmunity > 0) { spawnImmunity--; return; }
        // Velocity is cleared every tick so nothing carries the body away.
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);

        // Lock-on: rotate to face nearest player
        tickLockOnFacing();

        // The triggered flag picks the phase; because it is saved, a reloaded entity resumes its
        // countdown instead of watching again.
        if (!triggered) {
            tickWatching();
        } else {
            tickKillCountdown();
        }
    }

    // =========================================================================
    //  Lock-on facing — rotation-based, no teleports
    //  Body yaw tracks ANY player within LOCK_ON_RANGE.
    //  Head pitch/yaw track player eyes within HEAD_TRACK_RANGE.
    // =========================================================================

    private void tickLockOnFacing() {
        // Runs only on a server level, since the finished angles are broadcast from here.
        if (!(this.level() instanceof ServerLevel sl)) return;

        // Scan for nearest player (throttled)
        if (--facingScanTimer <= 0) {
            // The timer is pre-decremented, so it reaches 0 and rescans every 10 ticks, at
            // processed ticks 1, 11, 21 and so on.
            facingScanTimer = FACING_SCAN_INTERVAL;
            cachedNearestPlayer = findNearestValidPlayer();
        }

        // Invalidate stale target (died, disconnected, moved out of range)
        if (cachedNearestPlayer != null) {
            // Drops the cached target between scans if it died, turned spectator, was removed or
            // moved past 70 blocks; creative mode is checked only at scan time, so a player who
            // switches to creative stays the target until the next scan.
            if (!cachedNearestPlayer.isAlive() || cachedNearestPlayer.isSpectator() || cachedNearestPlayer.isRemoved()
                    || this.distanceToSqr(cachedNearestPlayer) > LOCK_ON_RANGE_SQ) {
                cachedNearestPlayer = null;
            }
        }

        // Update rotation targets (server-side sim; also sent to client via packet)
        if (cachedNearestPlayer != null) {
            double dx = cachedNearestPlayer.getX() - this.getX();
            double dz = cachedNearestPlayer.getZ() - this.getZ();
            // Converts the planar direction to Minecraft yaw: a player due south (dx 0, dz 1)
            // gives atan2 90 degrees minus 90, which is yaw 0, and a player due east (dx 1, dz 0)
            // gives -90.
            currentBodyYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

            // Compares against 1225 (35 blocks squared); a player 50 blocks away turns the body
            // while the head eases back to neutral.
            if (this.distanceToSqr(cachedNearestPlayer) <= HEAD_TRACK_RANGE_SQ) {
                // Close: head tracks player's eyes with smooth lerp
                computeHeadAngles(cachedNearestPlayer, currentBodyYaw);
            } else {
                // Far: head returns to neutral (body-facing)
                returnHeadToNeutral();
            }
        } else {
            // Without a target the body keeps its last yaw and only the head relaxes toward it.
            returnHeadToNeutral();
        }

        // Apply rotations on the server entity
        applyRotations(currentBodyYaw, currentHeadYaw, currentHeadPitch);

        // Sync rotations to client via packet (throttled)
        if (--lookSyncTimer <= 0) {
            // Every 2 ticks the entity id and three angles go to all players tracking this entity,
            // which is how the client sees rotation that the server-only tick never sends by
            // itself.
            lookSyncTimer = LOOK_SYNC_INTERVAL;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(this,
                    new com.jalviren.array.network.StellanLookPacket(
                            this.getId(), currentBodyYaw, currentHeadPitch, currentHeadYaw));
        }
    }

    /** Compute target head angles from entity to player's eyes. */
    private void computeHeadAngles(Player player, float bodyYaw) {
        // Aims from this entity's eye height to the player's eye height, so pitch follows the
        // player's face rather than their feet.
        double dx = player.getX() - this.getX();
        double dy = player.getEyeY() - this.getEyeY();
        double dz = player.getZ() - this.getZ();

        // Example: the player is 10 blocks away horizontally with eyes 10 blocks higher, so
        // atan2(10, 10) is 45 degrees and the negated target pitch is -45, which looks up.
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // Target pitch: negative = looking up, positive = looking down
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, horizDist));

        // Target head yaw relative to body (clamped to neck range)
        float fullYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Since tickLockOnFacing computes bodyYaw from the same dx and dz, this delta is 0 there
        // and the head yaw target equals the body yaw; the 50-degree clamp only matters for a
        // different bodyYaw argument.
        float yawDelta = clamp(wrapDegrees(fullYaw - bodyYaw), -50.0f, 50.0f);
        float targetHeadYaw = bodyYaw + yawDelta;

        // Smooth lerp toward targets
        currentHeadPitch = smoothRotation(currentHeadPitch, targetPitch, HEAD_PITCH_SPEED);
        // Each call moves head pitch and yaw at most 3 degrees toward the targets.
        currentHeadYaw = smoothRotation(currentHeadYaw, targetHeadYaw, HEAD_YAW_SPEED);
    }

    /** Lerp head back to neutral (straight ahead, aligned with body). */
    private void returnHeadToNeutral() {
        // Pitch eases toward level (0) and yaw toward the current body yaw, at 3 degrees per tick
        // each.
        currentHeadPitch = smoothRotation(currentHeadPitch, 0.0f, HEAD_PITCH_SPEED);
        currentHeadYaw = smoothRotation(currentHeadYaw, currentBodyYaw, HEAD_YAW_SPEED);
    }

    /** Write rotation values directly to server-side entity fields. */
    private void applyRotations(float bodyYaw, float headYaw, float pitch) {
        // Setting both the current and previous (O) rotation fields leaves no difference to
        // interpolate, so the body snaps to the new yaw instead of blending from the last tick.
        this.setYRot(bodyYaw);
        this.yRotO = bodyYaw;
        this.yBodyRot = bodyYaw;
        this.yBodyRotO = bodyYaw;
        this.setYHeadRot(headYaw);
        this.setXRot(pitch);
        this.xRotO = pitch;
    }

    /**
     * Returns the closest alive, non-spectator, non-creative player within 70 blocks, or null if
     * there is none.
     */
    @Nullable
    private Player findNearestValidPlayer() {
        // Recreate AABB only when entity has moved (distance² > 1.0)
        double dx = this.getX() - lastScanX;
        double dy = this.getY() - lastScanY;
        double dz = this.getZ() - lastScanZ;
        // The box is rebuilt only when the entity has moved more than 1 block since the last build
        // (squared distance above 1.0); a stationary entity reuses it on every scan.
        if (lockOnAABB == null || (dx*dx + dy*dy + dz*dz) > 1.0) {
            lockOnAABB = this.getBoundingBox().inflate(LOCK_ON_RANGE);
            lastScanX = this.getX();
            lastScanY = this.getY();
            lastScanZ = this.getZ();
        }

        Player nearest = null;
        double nearestDsq = LOCK_ON_RANGE_SQ;

        // The inflated box is a cube reaching 70 blocks out from each face; the squared-distance
        // check then trims it to a sphere of radius 70. The test is strict, so on a tie the first
        // player in the list stays the pick.
        for (Player p : this.level().getEntitiesOfClass(Player.class, lockOnAABB)) {
            // Creative players are excluded here, unlike the stale-target check in
            // tickLockOnFacing.
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double dsq = this.distanceToSqr(p);
            if (dsq < nearestDsq) {
                nearestDsq = dsq;
                nearest = p;
            }
        }
        return nearest;
    }

    // =========================================================================
    //  Rotation interpolation helpers
    // =========================================================================

    private static float smoothRotation(float current, float target, float maxStep) {
        // Example: current 170 and target -170 give a raw delta of -340, which wraps to 20, so the
        // step is +3 and the result is 173, turning the short way. The result is not wrapped, so
        // stored angles can go past 180.
        float delta = wrapDegrees(target - current);
        float step = clamp(delta, -maxStep, maxStep);
        return current + step;
    }

    /**
     * Java's remainder keeps the sign of the input, so two corrections bring the result into -180
     * (inclusive) to 180 (exclusive): 370 becomes 10, -190 becomes 170, and 180 becomes -180.
     */
    private static float wrapDegrees(float angle) {
        angle = angle % 360.0f;
        if (angle >= 180.0f) angle -= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    /**
     * Bounds v to min through max; smoothRotation and the neck limit use it.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    // =========================================================================
    //  WATCHING PHASE
    //  Server loop: check EVERY tick whether ANY player is looking.
    //  Anger accumulates (+1/tick or +5/tick hardmode).
    //  If anger reaches 100 → triggerSequence.
    //  If the tracked player looks away → anger decays (-1/tick), eventually cleared.
    // =========================================================================
    private void tickWatching() {
        // The tracked-player branch handles continuing stares and ends in a return; only when
        // nobody is tracked does the method scan every player for a new stare.
        if (!(this.level() instanceof ServerLevel sl)) return;

        // Read every tick, so a config change applies to anger gain immediately.
        boolean hardmode = Config.ENABLE_HARDMODE.get();

        // If we're currently tracking a specific player, only check them
        if (trackedPlayerUUID != null && angerTimer > 0) {
            // The lookup spans the whole server; a tracked player in another dimension is found
            // here, but isSpecificPlayerLookingAtMe returns false for them, so their anger decays.
            ServerPlayer tracked = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (tracked != null && tracked.isAlive() && !tracked.isCreative() && !tracked.isSpectator()) {
                boolean stillLooking = isSpecificPlayerLookingAtMe(tracked);

                if (stillLooking) {
                    // Anger increases
                    if (hardmode) {
                        // Normal mode: anger starts at 1 and takes 99 more staring ticks to reach
                        // 100, about 5 seconds. Hardmode: 1, 6, 11 up to 96, then 101 is capped to
                        // 100, which takes 20 more ticks.
                        angerTimer = Math.min(ANGER_MAX_TICKS, angerTimer + 5);
                    } else {
                        angerTimer = Math.min(ANGER_MAX_TICKS, angerTimer + 1);
                    }

                    // Progress in 0 to 1 for the client overlay; for example, anger 50 sends 0.5.
                    float progress = angerTimer / (float) ANGER_MAX_TICKS;
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(tracked,
                            new com.jalviren.array.network.StellanStarePacket(progress, false));

                    // Full anger → 20s countdown starts
                    if (angerTimer >= ANGER_MAX_TICKS) {
                        // After this, triggered is true, so the next tick runs tickKillCountdown
                        // instead of this method.
                        triggerSequence(tracked, sl);
                    }
                } else {
                    // Anger decreases
                    angerTimer = Math.max(0, angerTimer - 1);

                    // Decay is 1 per tick whichever mode is set: looking away at anger 60 takes 60
                    // ticks to clear, with each value sent to the player.
                    float progress = angerTimer / (float) ANGER_MAX_TICKS;
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(tracked,
                            new com.jalviren.array.network.StellanStarePacket(progress, false));

                    // If fully cleared, release tracked player
                    if (angerTimer == 0) {
                        // Releasing the target lets the next tick scan all players again, so
                        // someone else may become the target.
                        trackedPlayerUUID = null;
                    }
                }
                return;
            } else {
                // Tracked player gone or died — reset
                angerTimer = 0;
                // An invalid target (offline, dead, creative or spectator) resets anger at once
                // instead of decaying it.
                trackedPlayerUUID = null;
                // A zeroing packet goes only to a player still online; a disconnected player has
                // no connection to receive it.
                if (tracked != null) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(tracked,
                            new com.jalviren.array.network.StellanStarePacket(0.0f, false));
                }
                return;
            }
        }

        // No tracked player — check ALL players in this level to find one looking at us
        ServerPlayer starer = findPlayerLookingAtMe(sl);

        // The first tick of a stare only records the target with anger 1; growth happens in the
        // tracked branch from the next tick on.
        if (starer != null) {
            // New player started looking — begin tracking them
            trackedPlayerUUID = starer.getUUID();
            angerTimer = 1;

            float progress = angerTimer / (float) ANGER_MAX_TICKS;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(starer,
                    new com.jalviren.array.network.StellanStarePacket(progress, false));
        }
    }

    // =========================================================================
    //  TRIGGER SEQUENCE (starts the 20s countdown)
    // =========================================================================
    private void triggerSequence(ServerPlayer target, ServerLevel sl) {
        // Double-check target is still valid
        if (target.isCreative() || target.isSpectator()) { angerTimer = 0; trackedPlayerUUID = null; return; }

        // Re-checks creative and spectator because the caller could have reached full anger before
        // a mode change was noticed; the hardmode setting is then frozen for the whole countdown.
        wasHardmode = Config.ENABLE_HARDMODE.get();
        triggered = true;
        killTimer = 0;
        // Drain starts from the target's full health and a full food bar of 20.
        drainHealth = target.getMaxHealth();
        drainFood = 20;
        drainingDown = true;
        // 40 plus nextInt(60) gives a first forced look 40 to 99 ticks after the trigger.
        forceLookCooldown = FORCE_LOOK_MIN_INTERVAL + random.nextInt(60);

        // Sets the synced copy of the flag so clients learn of the trigger; the server reads the
        // triggered field set above.
        this.entityData.set(DATA_TRIGGERED, true);

        // Immunity now — cleared at sequence end
        markPlayerImmune(target.getUUID());

        // Unlock Stellan lore for everyone
        unlockLoreForAllPlayers();

        // Full staring overlay
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                new com.jalviren.array.network.StellanStarePacket(1.0f, true));

        // Play chase sound at player's location
        sl.playSound(null, target.blockPosition(), ModSounds.STELLAN_CHASE.get(), net.minecraft.sounds.SoundSource.HOSTILE, 5.0F, 1.0F);

        // Applies the debuffs right away, since the countdown's 20-tick interval would otherwise
        // leave the first second without them.
        applyEffects(target);
    }

    // =========================================================================
    //  KILL COUNTDOWN
    //  Runs for 400 ticks (20 seconds).
    //  Effects applied every 1 second.
    //  Forced looking at intervals.
    //  Hardmode: looks at you constantly.
    //  At tick 400: lethal damage.
    // =========================================================================
    private void tickKillCountdown() {
        // killTimer is incremented before any check, so effects land on ticks 20, 40 and so on,
        // and drain on ticks 4, 8 and so on, through tick 400.
        if (!(this.level() instanceof ServerLevel sl)) return;
        killTimer++;

        if (trackedPlayerUUID != null) {
            ServerPlayer target = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            // A dead or disconnected target ends the entity at once, with no fog and no kill.
            if (target == null || !target.isAlive()) {
                // Target died/disconnected — clean up
                cleanupTrackedPlayer();
                this.discard();
                return;
            }

            // Apply effects using the tracked target
            if (killTimer % EFFECT_INTERVAL == 0) applyEffects(target);

            // Drain health/food every DRAIN_INTERVAL ticks
            if (killTimer % DRAIN_INTERVAL == 0) tickDrain(target);

            // The message is looked up and sent before the lethal check, so the tick-400 line
            // still reaches the player.
            String message = STELLAN_MESSAGES_MAP.get(killTimer);
            if (message != null) sendMessageToTracked(sl, message);

            // Head rotation forcing
            if (wasHardmode) {
                // Hardmode sends a forced-look packet every countdown tick.
                sendForceLookToTarget(sl);
            } else {
                // Normal mode counts the cooldown down one per tick and forces a look when it
                // reaches 0.
                if (forceLookCooldown > 0) forceLookCooldown--;
                else {
                    sendForceLookToTarget(sl);
                    // The new cooldown is 40 to 99 ticks, the same range triggerSequence uses.
                    forceLookCooldown = FORCE_LOOK_MIN_INTERVAL
                            + random.nextInt(FORCE_LOOK_MAX_INTERVAL - FORCE_LOOK_MIN_INTERVAL);
                }
            }
        }

        // Countdown done → lethal damage
        if (killTimer >= KILL_DELAY_TICKS) {
            // Also runs when no target is tracked; killTrackedPlayer then only clears overlays,
            // shows the fog and discards the entity.
            killTrackedPlayer(sl);
        }
    }

    /**
     * Does nothing if the target is offline, dead, in creative or spectator, or in another level.
     */
    private void sendForceLookToTarget(ServerLevel sl) {
        if (trackedPlayerUUID == null) return;
        ServerPlayer target = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
        // A target in another dimension has no Stellan to be turned toward.
        if (target == null || !target.isAlive() || target.isCreative() || target.isSpectator()
                || target.level() != this.level()) return;

        // Sends this entity's position at eye height for the client to turn the player toward.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                new com.jalviren.array.network.StellanForceLookPacket(this.getX(),
                        this.getEyeY(), this.getZ()));
    }

    /**
     * Applies the same tests as findPlayerLookingAtMe to one player, and also requires the same
     * level because the caller may pass a player from another dimension.
     */
    private boolean isSpecificPlayerLookingAtMe(ServerPlayer sp) {
        if (sp.isSpectator() || sp.isCreative() || !sp.isAlive()) return false;
        if (sp.level() != this.level() || this.distanceToSqr(sp) > SENSE_RANGE_SQ) return false;
        net.minecraft.world.phys.Vec3 eyePos = sp.getEyePosition();
        net.minecraft.world.phys.Vec3 lookDir = sp.getLookAngle();
        net.minecraft.world.phys.Vec3 end = eyePos.add(lookDir.scale(SENSE_RANGE));
        // The 40-block look ray is tested only against this entity's box, so blocks between the
        // player and the entity do not interrupt the stare.
        return this.getBoundingBox().clip(eyePos, end).isPresent();
    }

    /**
     * Every 4 ticks health drops by 2 and food by 4. With 20 max health, food hits 0 after 5
     * drains and health hits its floor of 1 after 10 (tick 40).
     */
    private void tickDrain(ServerPlayer target) {
        if (drainHealth < 0) drainHealth = target.getMaxHealth();
        if (drainFood < 0) drainFood = 20;
        if (drainingDown) {
            drainHealth -= 2.0f;
            drainFood -= 4;
            if (drainHealth <= 1.0f) drainHealth = 1.0f;
            if (drainFood <= 0) drainFood = 0;
            target.setHealth(drainHealth);
            target.getFoodData().setFoodLevel(drainFood);
            // Once both floors are reached, the values reset to 10 and 5, so the next drain sets 8
            // and 1; they bottom out again 5 drains (20 ticks) later, and the cycle repeats until
            // the kill.
            if (drainHealth <= 1.0f && drainFood <= 0) {
                drainHealth = 10.0f;
                drainFood = 5;
            }
        }
    }

    /**
     * Kills the tracked player with Stellan damage, forcing death if the
     * hit does not kill them, then despawns this entity.
     */
    private void killTrackedPlayer(ServerLevel sl) {
        // Immunity is removed first, before any damage is dealt; the target UUID is cleared even
        // if the player is offline or already dead.
        if (trackedPlayerUUID != null) {
            removePlayerImmunity(trackedPlayerUUID);
            ServerPlayer target = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (target != null && target.isAlive()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                        new com.jalviren.array.network.StellanStarePacket(0.0f, false));
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                    sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("brokenarray", "stellan_stare"),
                            net.minecraft.sounds.SoundSource.HOSTILE));
                }
                // Clearing the invulnerability frames, absorption and all effects means nothing
                // soaks up or skips the single hit below.
                target.invulnerableTime = 0;
                target.setAbsorptionAmount(0.0f);
                target.removeAllEffects();
                net.minecraft.world.damagesource.DamageSource src =
                        com.jalviren.array.damage.ModDamageTypes.stellanKill(sl, this);
                // The finally block resets the flag even if hurt or die throws, so outside code
                // never sees it stuck on true.
                stellanIsKilling = true;
                try {
                    target.setHealth(1.0f);
                    // Health is set to 1 first, so this 1-point hit brings it to 0 if it is
                    // applied in full.
                    target.hurt(src, 1.0f);
                    // If the hit was cancelled or reduced, health is forced to 0 and die is called
                    // directly with the same damage source.
                    if (target.isAlive()) {
                        target.setHealth(0.0f);
                        target.die(src);
                    }
                } finally {
                    stellanIsKilling = false;
                }
            }
            trackedPlayerUUID = null;
        }
        // Clear staring overlay for all players
        if (this.level() instanceof ServerLevel serverLevel) {
            // Zero progress goes to every player on the server, clearing any overlay left over
            // from the watching phase.
            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                        new com.jalviren.array.network.StellanStarePacket(0.0f, false));
            }
        }
        // Spawn black fog VFX, then self-despawn
        spawnBlackFogDespawn();
        // The entity always removes itself after the kill attempt, whether or not a target was
        // reached.
        this.discard();
    }

    /**
     * Both effects last 40 ticks and are reapplied every 20, so they never lapse during the
     * countdown; the three false flags mark them as not ambient, with no particles and no icon.
     */
    private void applyEffects(ServerPlayer target) {
        // Mining Fatigue X (amplifier 9)
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.DIG_SLOWDOWN, 40, 9, false, false, false));
        // DARKNESS = blindness without blocking vision
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.DARKNESS, 40, 0, false, false, false));
    }

    /**
     * The target is looked up server-wide, so messages reach them even in another dimension; an
     * offline target is skipped.
     */
    private void sendMessageToTracked(ServerLevel sl, String text) {
        if (trackedPlayerUUID == null) return;
        ServerPlayer target = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
        if (target == null) return;
        target.sendSystemMessage(net.minecraft.network.chat.Component.literal(text));
    }

    /**
     * Iterates the players in this level to find one looking at this entity.
     * Only used during WATCHING phase for initial detection.
     * Returns null if no one is looking.
     */
    @Nullable
    private ServerPlayer findPlayerLookingAtMe(ServerLevel sl) {
        // Returns the first looking player in the level's list order, not the nearest.
        for (ServerPlayer sp : sl.players()) {
            // Only players in this level are scanned, skipping spectators, creative players, dead
            // players and anyone farther than 40 blocks.
            if (sp.isSpectator() || sp.isCreative() || !sp.isAlive()) continue;
            if (this.distanceToSqr(sp) > SENSE_RANGE_SQ) continue;

            net.minecraft.world.phys.Vec3 eyePos = sp.getEyePosition();
            net.minecraft.world.phys.Vec3 lookDir = sp.getLookAngle();
            net.minecraft.world.phys.Vec3 end = eyePos.add(lookDir.scale(SENSE_RANGE));
            // As in isSpecificPlayerLookingAtMe, only the entity's own box is tested against the
            // ray.
            if (this.getBoundingBox().clip(eyePos, end).isPresent()) {
                return sp;
            }
        }
        return null;
    }

    // =========================================================================
    //  GeckoLib
    // =========================================================================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller with a 2-tick transition that always plays the idle loop.
        registrar.add(new AnimationController<>(this,
                "stellan_controller", 2, state -> {
            state.getController().setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Ambient, hurt and death sounds are all silent.
     */
    @Nullable @Override protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource src) { return null; }
    @Nullable @Override protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }
    /**
     * The entity cannot be pushed or collided with, hides its name, is immune to fire, and pushes
     * nothing, which keeps it fixed in place and out of other entities' way.
     */
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public boolean fireImmune() { return true; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override protected void pushEntities() { /* no push */ }
}
