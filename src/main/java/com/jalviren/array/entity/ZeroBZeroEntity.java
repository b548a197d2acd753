package com.jalviren.array.entity;

import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 0B0 wanders until a player is detected.
 * Behavior progresses: WANDER → APPROACH → PAUSE → AGGRO.
 *
 * Specifications:
 *  - Detection range: 20 blocks (player detected → APPROACH)
 *  - APPROACH: walks toward player at slow speed until within 2 blocks
 *  - PAUSE: stands still for 5 seconds (100 ticks), then enters AGGRO
 *  - AGGRO: chases player at full speed; step-up enabled
 *  - During AGGRO, a player touching 0B0 is killed instantly
 *  - zerobzero_anger sound played once when AGGRO starts
 *  - zerobzero_idle sound when player nearby
 *  - Creative/spectator players are ignored
 *  - Despawns on peaceful difficulty, after 3600 ticks outside AGGRO,
 *    and at nightfall in the Overworld
 */
public class ZeroBZeroEntity extends Monster implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // -------------------------------------------------------------------------
    // Animations
    // -------------------------------------------------------------------------
    private static final RawAnimation ANIM_IDLE     = RawAnimation.begin().thenLoop("animation.0b0.idle");
    private static final RawAnimation ANIM_WALK     = RawAnimation.begin().thenLoop("animation.0b0.walk");
    private static final RawAnimation ANIM_APPROACH = RawAnimation.begin().thenLoop("animation.0b0.approach");
    private static final RawAnimation ANIM_PAUSE    = RawAnimation.begin().thenLoop("animation.0b0.pause");
    private static final RawAnimation ANIM_CHASE    = RawAnimation.begin().thenLoop("animation.0b0.chase");

    // -------------------------------------------------------------------------
    // Synced data — sent to renderer each tick so it knows which anim to play.
    // -------------------------------------------------------------------------
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(ZeroBZeroEntity.class, EntityDataSerializers.INT);

    /** 0=wander 1=approach 2=pause 3=aggro — read by client renderer for animation */
    public static final int STATE_WANDER   = 0;
    public static final int STATE_APPROACH = 1;
    public static final int STATE_PAUSE    = 2;
    public static final int STATE_AGGRO    = 3;

    // -------------------------------------------------------------------------
    // Tuning constants
    // -------------------------------------------------------------------------
    private static final double DETECT_RANGE     = 20.0;  // blocks to detect a player
    private static final double SOUND_RANGE      = 17.0;  // range for idle sound
    private static final double SOUND_STOP_RANGE = 3.0;   // stop idle if player closer than this
    private static final int    IDLE_SOUND_TICKS = 580;   // 29.0s loop interval

    private static final double TRIGGER_RANGE    = 2.0;   // transition to PAUSE when within this
    private static final int    PAUSE_TICKS      = 100;   // 5 seconds in PAUSE
    private static final int    CHASE_TICKS      = 500;   // 25 seconds of chase before self-discard

    // Movement speeds (blocks/tick)
    private static final double WANDER_SPEED_IDLE = 0.30;
    private static final double WANDER_SPEED      = 0.20;
    private static final double APPROACH_SPEED     = 0.28;
    private static final double CHASE_SPEED        = 0.55;
    /**
     * This is the fraction of the remaining gap closed each tick, not a fixed step.
     */
    private static final double SPEED_LERP_RATE    = 0.02; // ±smooth ramp toward target speed per tick

    // How often (in ticks) to emit a binary particle burst (0 and 1)
    private static final int    PARTICLE_INTERVAL = 5;
    // How often (in ticks) to recalculate chase path
    private static final int    CHASE_RECALC      = 4;
    // Attack range (slightly beyond entity width for hitbox reliability)
    private static final double ATTACK_RANGE      = 1.1;

    // Despawn: time of day at which the Overworld day ends, and non-aggro tick limit
    private static final long   DAY_END               = 13000L;
    private static final int    AMBIENT_DESPAWN_TICKS = 3600;

    // -------------------------------------------------------------------------
    // Internal fields
    // -------------------------------------------------------------------------
    /** Local copy of current state kept in sync with entity data. */
    int currentState = STATE_WANDER;
    private double currentSpeed = WANDER_SPEED_IDLE;
    private double targetSpeed  = WANDER_SPEED_IDLE;
    private int idleSoundTimer  = 0;
    private boolean idleSoundPlaying = false;
    /** Tick counter for the 5 s pause before aggro. */
    private int pauseTicks = 0;

    /** Tick counter for the AGGRO phase — reset on aggro start, used to end the chase. */
    private int chaseTicks = 0;

    /** Tick counter for re-pathing to chase target. */
    private int chaseRecalcTimer = 0;
    /** Particle tick counter for periodic binary burst. */
    private int particleTimer = 0;
    /** Ambient timer — counts non-aggro ticks; despawn at 3600 (3 min). */
    private int ambientDespawnTicks = 0;
    /** Whether the anger sound is currently playing. */
    private boolean angerSoundPlaying = false;
    /** Cached reference to the player we are approaching / aggroed. */
    @Nullable
    private UUID trackedPlayerUUID = null;
    /** Spawn cooldown — all behaviour is skipped for the first 2 s after spawn. */
    private int spawnImmunityTicks = 40;

    /** Set after killing a player or when the chase ends — self-destruction on the next server tick. */
    private boolean pendingDiscard = false;

    /** When true, tick() rolls a DISC_23 drop (80% chance) before discarding — set when the chase times out. */
    private boolean pendingDropDisc = false;

    /** When true, tick() rolls a BINARY_DISC drop for the chase survivor before discarding. */
    private boolean pendingDropBinary = false;

    /** The player who survived the chase and may receive the BINARY_DISC. */
    @Nullable
    private UUID pendingDropPlayerUUID = null;

    // =========================================================================
    // SynchedEntityData
    // =========================================================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default 0 matches STATE_WANDER.
        builder.define(DATA_STATE, STATE_WANDER);
    }

    /** Returns current entity state for client-side renderer. */
    public int getStateForRenderer() {
        return this.entityData.get(DATA_STATE);
    }

    /** Sets state both in the field (server truth) and in synced data (client sync). */
    private void setState(int state) {
        this.currentState = state;
        // Both copies must always change together: the server logic reads currentState and the
        // client renderer reads DATA_STATE.
        this.entityData.set(DATA_STATE, state);
    }

    // =========================================================================
    // Constructor & Attributes
    // =========================================================================

    public ZeroBZeroEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0; // no xp
        // Persistent: Minecraft should never naturally despawn this mob by distance/density.
        // Our own nightfall / ambient-timer code handles intentional removal.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)   // high HP
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED_IDLE) // start at idle-wander speed
                .add(Attributes.FOLLOW_RANGE, 32.0)     // navigation range
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);     // immune to knockback
    }

    // =========================================================================
    // Navigation — ground movement with step-up and climb
    // =========================================================================

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);          // can open & go through doors
        return nav;
    }

    @Override
    public float maxUpStep() {
        // Lets the default move control walk up 2-block ledges without jumping.
        return 2.0f; // step up 2 blocks — approximates jump/climb of 2 blocks
    }

    @Override
    public int getMaxFallDistance() {
        return 10; // pathfinding may drop down up to 10 blocks
    }

    // =========================================================================
    // AI goal registration
    // =========================================================================

    @Override
    protected void registerGoals() {
        // A lower number means higher priority. Chase and approach both claim MOVE and LOOK, and
        // each is gated to its own state.
        this.goalSelector.addGoal(1, new ZeroBZeroChaseGoal(this));       // A* chase in AGGRO
        this.goalSelector.addGoal(2, new ZeroBZeroApproachGoal(this));    // Walk toward player in APPROACH
        this.goalSelector.addGoal(3, new ZeroBZeroWanderGoal(this));      // Wander when no player near
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));     // Cosmetic head movement
    }

    // =========================================================================
    // Damage & despawn
    // =========================================================================

    /** Only damage that bypasses invulnerability can hurt him. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any other damage is rejected outright and reports no hit.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        return false;
    }

    /** Vanishes once the Overworld day has ended. */
    @Override
    public void checkDespawn() {
        // There is no super call, so vanilla distance and peaceful despawning never run for this
        // mob. Only nightfall in the Overworld removes it here; in other dimensions this method
        // does nothing.
        if (this.level() instanceof ServerLevel sl && sl.dimension().equals(Level.OVERWORLD)) {
            // Day time keeps counting across days, so the modulo folds it into the current day.
            // For example, 61500 % 24000 = 13500, which is at or past DAY_END and so triggers
            // removal.
            long timeOfDay = sl.getDayTime() % 24000L;
            if (timeOfDay >= DAY_END) {
                stopSound("zerobzero_idle");
                dropDisc23OnDespawn();
                spawnDeathParticles();
                this.discard();
            }
        }
    }

    @Override
    public boolean requiresCustomPersistence() {
        return false;
    }

    // =========================================================================
    // NBT persistence
    // =========================================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A missing key on load leaves the field at its default, so older saves still load.
        tag.putInt("ZBZState", currentState);
        tag.putInt("ZBZPause", pauseTicks);
        tag.putInt("ZBZChase", chaseTicks);
        tag.putInt("ZBZIdleTimer", idleSoundTimer);
        tag.putInt("ZBZAmbientDespawn", ambientDespawnTicks);
        tag.putDouble("ZBZSpeed", currentSpeed);
        if (trackedPlayerUUID != null) {
            tag.putUUID("ZBZTarget", trackedPlayerUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ZBZState")) {
            this.currentState = tag.getInt("ZBZState");
            // The synced value is restored together with the field so clients show the loaded
            // state's animation.
            this.entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("ZBZPause")) {
            this.pauseTicks = tag.getInt("ZBZPause");
        }
        if (tag.contains("ZBZChase")) {
            this.chaseTicks = tag.getInt("ZBZChase");
        }
        if (tag.contains("ZBZIdleTimer")) {
            this.idleSoundTimer = tag.getInt("ZBZIdleTimer");
        }
        if (tag.contains("ZBZAmbientDespawn")) {
            this.ambientDespawnTicks = tag.getInt("ZBZAmbientDespawn");
        }
        if (tag.contains("ZBZSpeed")) {
            this.currentSpeed = tag.getDouble("ZBZSpeed");
            this.targetSpeed = this.currentSpeed;
        }
        if (tag.hasUUID("ZBZTarget")) {
            this.trackedPlayerUUID = tag.getUUID("ZBZTarget");
        }
    }

    // =========================================================================
    // Server tick — state machine driver
    // =========================================================================

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return; // client side — rendering only

        // ── Pending discard — leave now ──────────────────────────────────────
        if (pendingDiscard) {
            // Pending removal is checked before spawn immunity and the peaceful check, so a
            // removal scheduled last tick always completes with its drops and particles.
            if (pendingDropDisc) dropDisc23OnDespawn();
            if (pendingDropBinary && pendingDropPlayerUUID != null && level().getServer() != null) {
                // The survivor is looked up again by UUID. If they have left the server, no
                // BINARY_DISC is rolled, but DISC_23 still is.
                ServerPlayer survivor = level().getServer().getPlayerList().getPlayer(pendingDropPlayerUUID);
                if (survivor != null) {
                    dropBinaryDisc(survivor);
                }
            }
            spawnDeathParticles();
            this.discard();
            return;
        }

        // ── Spawn protection — skip all behaviour in the first 2 seconds ───
        if (spawnImmunityTicks > 0) {
            // 40 ticks is 2 s. No timer advances during this window, including the ambient despawn
            // timer. The counter is not saved, so every load restarts the 2 s.
            spawnImmunityTicks--;
            return;
        }

        // ── Difficulty peaceful — vanish ────────────────────────────────────
        if (level() instanceof ServerLevel sl) {
            if (sl.getDifficulty() == Difficulty.PEACEFUL) {
                stopSound("zerobzero_idle");
                // Peaceful removal is silent: no disc roll and no particles.
                this.discard();
                return;
            }
        }

        // ── Ambient 3-minute despawn — only outside AGGRO ──────────────────
        if (currentState != STATE_AGGRO) {
            // This counter is never reset, so time spent in WANDER, APPROACH and PAUSE adds up.
            // 3600 ticks is 3 min, and the value survives reloads through NBT.
            ambientDespawnTicks++;
            if (ambientDespawnTicks >= AMBIENT_DESPAWN_TICKS) {
                stopSound("zerobzero_idle");
                dropDisc23OnDespawn();
                spawnDeathParticles();
                this.discard();
                return;
            }
        }

        // ── Periodic binary particle burst (0 and 1 digits) ──────────────────
        particleTimer++;
        if (particleTimer >= PARTICLE_INTERVAL) {
            particleTimer = 0;
            spawnBinaryParticles();
        }

        // ── Smooth speed lerp toward target ──────────────────────────────────
        tickSpeedLerp();

        // ── Idle sound when player nearby ────────────────────────────────────
        tickIdleSound();

        // ── Drive behaviour state ─────────────────────────────────────────────
        switch (currentState) {
            case STATE_WANDER    -> tickWander();
            case STATE_APPROACH  -> tickApproach();
            case STATE_PAUSE     -> tickPause();
            case STATE_AGGRO     -> tickAggro();
        }
    }

    // =========================================================================
    // Speed smoothing
    // =========================================================================

    /** Ramp currentSpeed toward targetSpeed by SPEED_LERP_RATE per tick. */
    private void tickSpeedLerp() {
        // Exponential approach: each tick closes 2% of the remaining gap, not a fixed step. Going
        // from 0.30 to 0.20 moves 0.002 on the first tick, and the gap shrinks by a factor of 0.98
        // per tick. It falls below the 0.001 snap threshold after about 228 ticks (about 11 s).
        if (Math.abs(currentSpeed - targetSpeed) < 0.001) {
            currentSpeed = targetSpeed;
        } else {
            currentSpeed += (targetSpeed - currentSpeed) * SPEED_LERP_RATE;
        }
        // Only update navigation speed when NOT frozen (PAUSE sets it to 0 deliberately)
        if (currentState != STATE_PAUSE) {
            // In PAUSE the attribute stays at the 0 written by beginPause(), even though
            // currentSpeed keeps lerping toward targetSpeed.
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(currentSpeed);
        }
    }

    // =========================================================================
    // Culling
    // =========================================================================

    /**
     * Keep the entity rendered while it's moving toward or stationed near a player.
     * Return an inflated box so the body never pops out of view when the player turns.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The box grows by 10 blocks on every side, making it 20 blocks wider and taller in total.
        return this.getBoundingBox().inflate(10.0); // 10-block halo around the hitbox
    }

    // =========================================================================
    // Idle loop sound (server-side tick)
    // =========================================================================

    private void tickIdleSound() {
        // Only play idle sound during WANDER and APPROACH states
        if (currentState == STATE_AGGRO || currentState == STATE_PAUSE) {
            if (idleSoundPlaying) {
                stopSound("zerobzero_idle");
                idleSoundPlaying = false;
                idleSoundTimer   = 0;
            }
            return;
        }

        // Unlike detection, these lookups only require the player to be alive, so creative and
        // spectator players also start and stop the idle sound.
        Player nearestInSoundRange = findAnyPlayer(SOUND_RANGE);
        Player nearestTooClose     = findAnyPlayer(SOUND_STOP_RANGE);

        if (nearestTooClose != null) {
            // Player is within talking range — stop immediately, start again when they leave
            if (idleSoundPlaying) {
                stopSound("zerobzero_idle");
                idleSoundPlaying = false;
                idleSoundTimer   = 0;
            }
        } else if (nearestInSoundRange != null) {
            // The timer resets to 0 when the loop starts and counts up by 1 each tick, so the
            // sound replays every 580 ticks (29 s) while a player stays between 3 and 17 blocks
            // away.
            idleSoundTimer++;
            if (!idleSoundPlaying) {
                idleSoundPlaying = true;
                idleSoundTimer   = 0;
                playIdleSound();
            }
            if (idleSoundTimer >= IDLE_SOUND_TICKS) {
                idleSoundTimer = 0;
                playIdleSound();
            }
        } else {
            // Player left the wide range — stop the loop
            if (idleSoundPlaying) {
                stopSound("zerobzero_idle");
                idleSoundPlaying = false;
                idleSoundTimer   = 0;
            }
        }
    }

    /** Plays zerobzero_idle at volume 3.0 via server broadcast. */
    private void playIdleSound() {
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ZERO_B_ZERO_IDLE.get(),
                SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    // =========================================================================
    // Spatial binary particles — 0 and 1 floating in a volume around the entity
    // =========================================================================

    private void spawnBinaryParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Emit 3 binary particles per burst, spread across the height of the model (~6.5 blocks)
        for (int i = 0; i < 3; i++) {
            double offsetX = (random.nextDouble() - 0.5) * 2.0; // ±1 block horizontal
            double offsetY = random.nextDouble() * 6.5;           // 0 to ~6.5 blocks tall
            double offsetZ = (random.nextDouble() - 0.5) * 2.0; // ±1 block horizontal
            double vx = (random.nextDouble() - 0.5) * 0.02;
            double vz = (random.nextDouble() - 0.5) * 0.02;

            // Each particle is equally likely to be a 0 or a 1.
            if (random.nextBoolean()) {
                // '0' digit
                sl.sendParticles(ModParticles.BINARY_ZERO.get(),
                        getX() + offsetX, getY() + offsetY, getZ() + offsetZ,
                        1, vx, 0.0, vz, 0.0);
            } else {
                // '1' digit
                sl.sendParticles(ModParticles.BINARY_ONE.get(),
                        getX() + offsetX, getY() + offsetY, getZ() + offsetZ,
                        1, vx, 0.0, vz, 0.0);
            }
        }
    }

    // =========================================================================
    // WANDER state
    // =========================================================================

    private void tickWander() {
        // The inflated bounding box is axis-aligned, so the search also checks the straight-line
        // distance, keeping detection within a spherical 20-block range.
        Player nearest = findNearestValidPlayer(DETECT_RANGE);
        if (nearest != null) {
            targetSpeed = WANDER_SPEED;
            trackedPlayerUUID = nearest.getUUID();
            beginApproach();
        } else {
            targetSpeed = WANDER_SPEED_IDLE;
        }
    }

    private void beginApproach() {
        setState(STATE_APPROACH);
        targetSpeed = APPROACH_SPEED;
    }

    // =========================================================================
    // APPROACH state
    // =========================================================================

    private void tickApproach() {
        Player target = resolveTrackedPlayer();
        if (target == null) {
            resetToWander();
            return;
        }
        double dist = this.distanceTo(target);
        // Hysteresis: giving up needs more than 24 blocks (20 × 1.2), so a player at the edge of
        // detection does not make the state flicker.
        if (dist > DETECT_RANGE * 1.2) {
            resetToWander();
            return;
        }
        // distanceTo measures between entity positions, not hitbox edges.
        if (dist <= TRIGGER_RANGE) {
            beginPause();
            return;
        }
        // Set target speed — tickSpeedLerp() will ramp currentSpeed gradually
        targetSpeed = APPROACH_SPEED;
        // Face the player manually
        faceEntity(target);
    }

    // =========================================================================
    // PAUSE state — stand still, 100 ticks, then AGGRO
    // =========================================================================

    private void beginPause() {
        setState(STATE_PAUSE);
        pauseTicks = 0;
        // Set targetSpeed=0 so tickSpeedLerp won't restore navigation speed
        // Then manually force currentSpeed=0 to freeze him immediately
        targetSpeed  = 0.0;
        currentSpeed = 0.0;
        // Stop idle sound
        if (idleSoundPlaying) {
            stopSound("zerobzero_idle");
            idleSoundPlaying = false;
            idleSoundTimer   = 0;
        }
        // Navigation stops first, then the attribute is zeroed directly, because tickSpeedLerp()
        // no longer writes the attribute once the state is PAUSE.
        this.getNavigation().stop();
        // Zero out navigation speed so the A* path can't drive him either
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickPause() {
        pauseTicks++;
        // Keep facing the player but don't move
        Player target = resolveTrackedPlayer();
        // A missing target does not cancel the pause, and AGGRO starts after 100 ticks regardless.
        if (target != null) {
            faceEntity(target);
        }
        if (pauseTicks >= PAUSE_TICKS) {
            beginAggro();
        }
    }

    // =========================================================================
    // AGGRO state — chase + auto-attack; anger sound; 25 s countdown
    // =========================================================================

    private void beginAggro() {
        // Unlock 0B0 lore entry
        Player t = resolveTrackedPlayer();
        // The lore entry unlocks only for a tracked player who is still valid on the server.
        if (t instanceof ServerPlayer sp) {
            LoreBookEvents.unlock(sp, "zerobzero");
        }
        setState(STATE_AGGRO);
        chaseTicks       = 0;
        chaseRecalcTimer = 0;
        angerSoundPlaying = true;
        // Stop idle loop (different sound now)
        stopSound("zerobzero_idle");
        idleSoundPlaying = false;
        idleSoundTimer   = 0;
        currentSpeed     = CHASE_SPEED;
        targetSpeed      = CHASE_SPEED;
        // The attribute is written directly so that the chase starts at full speed instead of
        // ramping through the lerp.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        Player target = resolveTrackedPlayer();
        if (target != null) {
            this.setTarget(target);
        }
        // Broadcast anger sound once
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ZERO_B_ZERO_ANGER.get(),
                SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    private void tickAggro() {
        chaseTicks++;

        // ── 25-second chase elapsed — stop sound instantly, then self-discard next tick ──
        if (chaseTicks >= CHASE_TICKS) {
            stopSound("zerobzero_idle");   // ensure no sound bleeds past death
            // Remember the survivor for the binary disc drop
            Player survivor = resolveTrackedPlayer();
            pendingDiscard   = true;
            pendingDropDisc  = true;  // 80% chance to drop DISC_23
            pendingDropBinary = survivor != null;
            pendingDropPlayerUUID = survivor != null ? survivor.getUUID() : null;
            return;
        }

        // Re-validate target (may have switched to creative / died / left this dimension)
        if (this.getTarget() instanceof Player p
                && (p.isCreative() || p.isSpectator() || !p.isAlive() || p.level() != level())) {
            this.setTarget(null);
        }
        if (this.getTarget() == null) {
            Player target = resolveTrackedPlayer();
            // No valid tracked player is left. Only pendingDiscard is set, so the drop flags keep
            // their false defaults and nothing drops.
            if (target == null) {
                // Player gone mid-chase — discard cleanly, no death message
                stopSound("zerobzero_idle");
                pendingDiscard = true;
                return;
            }
            this.setTarget(target);
        }

        // Recalculate path every few ticks
        chaseRecalcTimer++;
        // A re-path every 4 ticks is 5 path updates per second. The 1.0 modifier means the
        // MOVEMENT_SPEED attribute is used unscaled.
        if (chaseRecalcTimer >= CHASE_RECALC) {
            chaseRecalcTimer = 0;
            LivingEntity target = this.getTarget();
            if (target != null) {
                this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                faceEntity(target);
            }
        }

        // Manual melee detection
        tickAttack();
    }

    /**
     * Manual melee hit detection.
     * When 0B0 is AGGRO, check for valid players within ATTACK_RANGE of the hitbox.
     * Kill instantly.
     */
    private void tickAttack() {
        // This check applies to any valid player inside the inflated box, not only the tracked
        // one. The first ServerPlayer found is killed and the scan ends.
        if (pendingDiscard) return; // already targeted — stop all detection immediately
        List<Player> nearby = this.level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(ATTACK_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
        );
        for (Player player : nearby) {
            if (!(player instanceof ServerPlayer sp)) continue;
            // Found target — kill them instantly
            killPlayer(sp);
            return; // one kill, then self-discard
        }
    }

    /**
     * Applies immediate death to a player with the 0B0 kill damage source,
     * schedules the kill sound, stops the anger sound, and self-discards.
     */
    private void killPlayer(ServerPlayer sp) {
        // Guard — if already finished, do nothing (prevents double kill)
        if (pendingDiscard) return;
        // Stop all sounds immediately
        stopSound("zerobzero_idle");
        stopSound("zerobzero_anger");
        angerSoundPlaying = false;
        // Stop every sound for every player on the server
        if (level().getServer() != null) {
            for (ServerPlayer sp2 : level().getServer().getPlayerList().getPlayers()) {
                // A stop packet with no sound id and no source stops every sound on that client.
                // It goes to every connected player, whatever the distance.
                sp2.connection.send(new ClientboundStopSoundPacket(null, null));
            }
        }

        // Strip hidden damage mechanics so kill is guaranteed one-hit
        sp.invulnerableTime = 0;         // reset invincibility window
        sp.setAbsorptionAmount(0.0F);       // clear any absorption hearts
        sp.removeAllEffects();           // remove all potion effects

        // Apply lethal damage — 0B0 kill
        DamageSource src;
        if (level() instanceof ServerLevel serverLevel) {
            src = ModDamageTypes.zeroBKill(serverLevel, this);
        } else {
            src = level().damageSources().mobAttack(this);
        }
        // Guarantee death — set health to 1 first so a single point of damage is lethal
        sp.setHealth(1.0F);
        sp.hurt(src, 1.0F);
        // If hurt() didn't finalize death, force it
        if (sp.isAlive()) {
            sp.setHealth(0.0F);
            sp.die(src);
        }

        // Kill sound: scheduled on the server 2 ticks later at the kill position
        if (level() instanceof ServerLevel sl) {
            // The position is captured now because the player may respawn or move before the sound
            // plays 2 ticks later.
            BlockPos killPos = sp.blockPosition().immutable();
            sl.getServer().tell(new TickTask(
                sl.getServer().getTickCount() + 2,
                () -> sl.playSound(null, killPos,
                        ModSounds.ZERO_B_ZERO_KILL.get(),
                        SoundSource.HOSTILE, 4.0f, 1.0f)));
        }

        // Schedule self-destruction — no disc drops after a kill
        pendingDiscard  = true;
        pendingDropDisc = false;
        pendingDropBinary = false;
    }

    /**
     * Drops BINARY_DISC at the given survivor player's position with a 20% chance.
     * Called when 0B0 expires after the chase timeout, for the player who survived it.
     * 0B0 drops the regular DISC_23 on top of this independently.
     */
    private void dropBinaryDisc(ServerPlayer survivor) {
        // nextFloat() is in [0, 1), so only values below 0.20 continue, giving a 20% chance.
        if (random.nextFloat() >= 0.20f) return;
        dropDiscAt(survivor.getX(), survivor.getY() + 0.5, survivor.getZ(),
                new ItemStack(ModItems.BINARY_DISC.get()));
    }

    /**
     * Drops DISC_23 at 0B0's own position with an 80% chance.
     * Called when 0B0 despawns (ambient timeout, nightfall, or chase timeout).
     */
    private void dropDisc23OnDespawn() {
        // Only values below 0.80 continue, giving an 80% chance.
        if (random.nextFloat() >= 0.80f) return;
        dropDiscAt(this.getX(), this.getY() + 0.5, this.getZ(),
                new ItemStack(ModItems.DISC_23.get()));
    }

    /** Spawns an item at the given coordinates with a small upward bounce. */
    private void dropDiscAt(double x, double y, double z, ItemStack stack) {
        ItemEntity itemEntity =
            new ItemEntity(
                level(), x, y, z, stack);
        // A small horizontal scatter of up to ±0.1 and an upward 0.3 make the disc hop out.
        itemEntity.setDeltaMovement(
            (random.nextDouble() - 0.5) * 0.2,
            0.3,
            (random.nextDouble() - 0.5) * 0.2);
        // 10 ticks is 0.5 s before anyone can pick it up.
        itemEntity.setPickUpDelay(10);
        level().addFreshEntity(itemEntity);
    }

    /** Stops a specific sound for all nearby players (64-block radius). */
    void stopSound(String soundName) {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.players()) {
            // Compares squared distances: 64 × 64 = 4096, which avoids a square root.
            if (sp.distanceToSqr(this) <= 64 * 64) {
                sp.connection.send(
                        new ClientboundStopSoundPacket(
                                ResourceLocation.fromNamespaceAndPath(
                                        "brokenarray", soundName),
                                SoundSource.HOSTILE));
            }
        }
    }

    /** Spawns an enchant-style particle burst when 0B0 self-destructs. */
    private void spawnDeathParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (int i = 0; i < 40; i++) {
            // Forty particles spread ±2 blocks horizontally and 0 to 3 blocks up, each with a
            // speed of 0.05.
            double ox = (random.nextDouble() - 0.5) * 4.0;
            double oy = random.nextDouble() * 3.0;
            double oz = (random.nextDouble() - 0.5) * 4.0;
            sl.sendParticles(ParticleTypes.ENCHANT,
                    this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                    1, 0.0, 0.0, 0.0, 0.05);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void resetToWander() {
        setState(STATE_WANDER);
        pauseTicks       = 0;
        trackedPlayerUUID = null;
        targetSpeed      = WANDER_SPEED_IDLE;
        stopSound("zerobzero_idle");
        idleSoundPlaying = false;
        this.getNavigation().stop();
    }

    /**
     * Rotates 0B0's body (yRot) and head (yHeadRot) to face the target entity
     * horizontally — no move control involvement.
     */
    private void faceEntity(Entity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Minecraft head formula: yaw = atan2(dz, dx) in degrees, then subtract 90 to fix N-facing zero
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        // Setting the previous-tick yaw as well makes the turn snap instead of being interpolated
        // from the old facing.
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
    }

    @Nullable
    private Player findNearestValidPlayer(double range) {
        List<Player> players = level().getEntitiesOfClass(
                Player.class, getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Comparing squared distances keeps the same ordering without a square root.
            double d = distanceToSqr(p);
            if (d <= range * range && d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    private Player findAnyPlayer(double range) {
        List<Player> players = level().getEntitiesOfClass(
                Player.class, getBoundingBox().inflate(range),
                p -> p.isAlive()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    Player resolveTrackedPlayer() {
        if (trackedPlayerUUID == null) return null;
        if (level().getServer() == null) return null;
        ServerPlayer sp =
                level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
        // This has a side effect: an invalid player clears trackedPlayerUUID, so every later call
        // returns null until a new player is tracked.
        if (sp == null || !sp.isAlive() || sp.level() != level() || sp.isCreative() || sp.isSpectator()) {
            trackedPlayerUUID = null;
            return null;
        }
        return sp;
    }

    // =========================================================================
    // GeoAnimatable
    // =========================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // All animations are anim.loop — triggered by state, no death handler needed
        controllers.add(new AnimationController<>(this, "0b0_controller", 2, this::animController));
    }

    private PlayState animController(AnimationState<?> event) {
        // This reads the synced value because it runs on the client, where currentState is never
        // advanced.
        int state = this.entityData.get(DATA_STATE);

        switch (state) {
            case STATE_WANDER -> {
                if (event.isMoving()) {
                    event.getController()
                            .setAnimation(ANIM_WALK);
                } else {
                    event.getController()
                            .setAnimation(ANIM_IDLE);
                }
            }
            case STATE_APPROACH -> event.getController()
                    .setAnimation(ANIM_APPROACH);
            case STATE_PAUSE -> event.getController()
                    .setAnimation(ANIM_PAUSE);
            case STATE_AGGRO -> event.getController()
                    .setAnimation(ANIM_CHASE);
            // Any value outside 0–3 falls back to the idle loop.
            default -> event.getController()
                    .setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // =========================================================================
    // Mob overrides — silence vanilla sounds, no pushing, no name tag
    // =========================================================================

    @Override @Nullable protected SoundEvent getAmbientSound()               { return null; }
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource src)  { return null; }
    @Override @Nullable protected SoundEvent getDeathSound()                 { return null; }
    @Override public boolean isPushable()   { return false; }  // cannot be pushed
    @Override public boolean shouldShowName()  { return false; }  // no name tag

    // =========================================================================
    // Inner AI Goals
    // =========================================================================

    /**
     * WANDER: random stroll when no player is near.
     * Only active when currentState == STATE_WANDER.
     */
    static class ZeroBZeroWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final ZeroBZeroEntity zeroBZero;
        ZeroBZeroWanderGoal(ZeroBZeroEntity entity) {
            // A modifier of 1.0 makes the stroll use the current MOVEMENT_SPEED attribute as is,
            // so the lerped speed applies.
            super(entity, 1.0);
            this.zeroBZero = entity;
        }
        @Override
        public boolean canUse() {
            // The stroll may only start or continue in WANDER, which stops it from fighting the
            // approach and chase pathing.
            return zeroBZero.currentState == STATE_WANDER && super.canUse();
        }
        @Override
        public boolean canContinueToUse() {
            return zeroBZero.currentState == STATE_WANDER && super.canContinueToUse();
        }
    }

    /**
     * APPROACH: move toward the tracked player while looking at them.
     * Re-calculates path every 20 ticks.
     */
    static class ZeroBZeroApproachGoal extends Goal {
        private final ZeroBZeroEntity entity;
        private int recalcTimer = 0;
        private static final int RECALC_INTERVAL = 20; // re-path every 20 ticks

        ZeroBZeroApproachGoal(ZeroBZeroEntity entity) {
            this.entity = entity;
            // The MOVE flag keeps this goal and the lower-priority stroll goal from steering at
            // the same time.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return entity.currentState == STATE_APPROACH;
        }

        @Override
        public boolean canContinueToUse() {
            return entity.currentState == STATE_APPROACH;
        }

        @Override
        public void start() {
            // The timer increments before its check, so the first moveTo is issued on the 20th
            // tick after the goal starts.
            recalcTimer = 0;
        }

        @Override
        public void tick() {
            Player target = entity.resolveTrackedPlayer();
            if (target == null) return;

            // Manual lookAt at the player
            entity.getLookControl().setLookAt(target, 30f, 30f);

            double dist = entity.distanceTo(target);
            if (dist <= TRIGGER_RANGE) {
                // Stop — parent will transition state to PAUSE via its own state machine
                entity.getNavigation().stop();
                return;
            }

            // Recalculate navigation path occasionally
            recalcTimer++;
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            }
        }

        @Override
        public void stop() {
            entity.getNavigation().stop();
        }
    }

    /**
     * CHASE (AGGRO): keeps looking at the target while the entity chases it.
     * MoveControl left default so step-up works.
     * The path itself is recalculated every 4 ticks by tickAggro().
     */
    static class ZeroBZeroChaseGoal extends Goal {
        private final ZeroBZeroEntity entity;

        ZeroBZeroChaseGoal(ZeroBZeroEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Besides answering, this check clears a creative or spectator target as a side
            // effect.
            if (entity.currentState != STATE_AGGRO) return false;
            LivingEntity target = entity.getTarget();
            // Drop creative/spectator target
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                entity.setTarget(null);
                return false;
            }
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Continuation uses the same checks as start, so the goal drops as soon as the state
            // leaves AGGRO or the target becomes invalid.
            return canUse();
        }

        @Override
        public void start() {
            // No initial path computation here — pathing is handled by tickAggro().
        }

        @Override
        public void tick() {
            LivingEntity target = entity.getTarget();
            if (target == null) return;
            // lookAt only
            entity.getLookControl().setLookAt(target, 30f, 30f);
        }

        @Override
        public void stop() {
            // Movement halts when the chase ends so that no stale path keeps driving the entity.
            entity.getNavigation().stop();
        }
    }

}
