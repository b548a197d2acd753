/*
 * Drives a hostile mob that stays where it is placed, builds anger from what the nearest sensed
 * player does, and then runs a fixed stare, scream and chase sequence that ends in a forced kill
 * or a despawn. Each server tick passes through tick(). It applies the spawn pause and the
 * peaceful and idle despawns, then hands off to one per-state handler chosen by currentState.
 * Those handlers move the phase forward through setState, which also writes the synced DATA_STATE
 * that the client-side animation controller and hitbox size read. Anger, follow, stare, scream and
 * chase counters are shared fields saved to NBT, and the tracked player UUID ties anger, stare,
 * chase and attack to one player.
 */
package com.jalviren.array.entity;

import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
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
 *
 * States:
 * IDLE / WANDER → quiet wander, anger builds from nearby player actions
 * STARE   → anger maxed, forced screen stare (2s / 40 ticks)
 * SCREAM  → scream, static fixed in place (5s / 100 ticks)
 * CHASE   → scream over, speed 0.4, full block climb, 1.8 attack range
 *
 */
public class StaticEntity extends Monster implements GeoEntity {

    // ── GeoAnim ───────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Each of the five loops is picked by animController from the synced state; the strings must
     * match animation names in the loaded GeckoLib animation resource, or that phase plays
     * nothing.
     */
    private static final RawAnimation ANIM_IDLE   =
            RawAnimation.begin().thenLoop("animation.static.idle");
    private static final RawAnimation ANIM_WANDER =
            RawAnimation.begin().thenLoop("animation.static.wander");
    private static final RawAnimation ANIM_SCREAM =
            RawAnimation.begin().thenLoop("animation.static.scream");
    private static final RawAnimation ANIM_CHASE  =
            RawAnimation.begin().thenLoop("animation.static.chase");
    private static final RawAnimation ANIM_STARE  =
            RawAnimation.begin().thenLoop("animation.static.stare");

    // ── State ─────────────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(StaticEntity.class, EntityDataSerializers.INT);

    /**
     * The state numbers are saved to NBT as plain ints under StaticState and synced to clients, so
     * changing a value changes how existing saves and the renderer read it; animController shows
     * any unknown number as idle.
     */
    public static final int STATE_IDLE   = 0;
    public static final int STATE_WANDER = 1;
    public static final int STATE_STARE  = 2;
    public static final int STATE_SCREAM = 3;
    public static final int STATE_CHASE  = 4;

    // ── Timing ────────────────────────────────────────────────────────────────
    private static final double SENSE_RANGE      = 16.0;
    /**
     * The sculk scan uses this radius on X and Z but only 4 blocks up and down, so each scan reads
     * 33 × 9 × 33 = 9801 block states.
     */
    private static final int    SCULK_SCAN_RADIUS = 16;
    /**
     * Horizontal step, in blocks per tick, that counts as noisy walking: 0.1 per tick is 2 blocks
     * per second at 20 ticks per second.
     */
    private static final double MOVEMENT_THRESHOLD = 0.1;
    /**
     * Together with MAX_HORIZONTAL_SENSE this limits sensing to an upright cylinder 16 blocks in
     * radius and 8 blocks up and down around the entity's feet.
     */
    private static final double MAX_VERTICAL_DIFF  = 8.0;
    private static final double MAX_HORIZONTAL_SENSE = 16.0;
    /**
     * With 25 anger per trigger, the first three triggers reach the warning, close and closest
     * thresholds in turn, and the fourth reaches ANGER_MAX.
     */
    private static final int ANGER_WARNING  = 25;
    private static final int ANGER_CLOSE    = 50;
    private static final int ANGER_CLOSEST  = 75;
    private static final int ANGER_MAX      = 100;
    private static final int ANGER_PER_TRIGGER = 25;
    /**
     * Every trigger resets this cooldown, and all three senses skip while it runs, so four
     * triggers take roughly 600 ticks (30 s) at the earliest.
     */
    private static final int ANGER_COOLDOWN_TICKS = 200;
    /**
     * Darkness lasts 60 ticks, 3 seconds, per trigger.
     */
    private static final int DARKNESS_TICKS = 60;
    private static final int STARE_TICKS    = 40;
    private static final int SCREAM_TICKS   = 100;
    /**
     * 420 ticks, 21 seconds of chase before the entity removes itself.
     */
    private static final int CHASE_DESPAWN_TICKS = 7 * 60;
    private static final int FOLLOW_TICKS = 200; // 10 seconds
    private static final double ATTACK_RANGE     = 1.8;
    private static final float  ATTACK_DAMAGE    = 16.0F;
    /**
     * These are written as the base movement speed, and navigation in this class is always asked
     * for speed modifier 1.0, so the base value alone sets the pace of each phase.
     */
    private static final double CHASE_SPEED      = 0.40;
    private static final double WANDER_SPEED     = 0.18;
    private static final double FOLLOW_SPEED     = 0.22;
    // Footstep interval: ~0.7s
    private static final int FOOTSTEP_INTERVAL         = 14;
    /**
     * 780 ticks, 39 seconds between repeats of the ambient track while idle or wandering.
     */
    private static final int AMBIENT_INTERVAL          = 780;
    private static final int SCULK_CHECK_INTERVAL      = 10;
    /**
     * 480 × 20 = 9600 ticks, 8 minutes of unbroken idle or wander time before removal.
     */
    private static final int IDLE_DESPAWN_TICKS        = 480 * 20;

    // ── GeckoLib ──────────────────────────────────────────────────────────────
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // DATA_STATE starts at idle, so a fresh client copy shows the idle animation before the
        // first update arrives.
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_IDLE);
    }

    /**
     * Reads the synced copy, which is correct on the client, where currentState is only refreshed
     * through onSyncedDataUpdated.
     */
    public int getStateForRenderer() { return entityData.get(DATA_STATE); }

    /**
     * Server-side phase changes go through here so the field used by the tick logic and the synced
     * value the client animates from stay equal.
     */
    private void setState(int s) {
        this.currentState = s;
        this.entityData.set(DATA_STATE, s);
    }

    // ── State fields ──────────────────────────────────────────────────────────
    int     currentState   = STATE_IDLE;
    /**
     * Kept between 0 and 100. Triggers raise it, hurt sets it to 100, and it falls back to 0 when
     * the stare or scream loses its target, when a non-aggro follow target leaves range, or when
     * the chase begins.
     */
    private int    angerLevel     = 0;
    private int    angerCooldown  = 0;
    /**
     * Each phase counter is zeroed when its phase starts and counted up once per server tick in
     * that phase's handler.
     */
    private int    stareTimer     = 0;
    private int    screamTicks    = 0;
    private int    chaseTicks     = 0;
    private int    footstepTimer  = 0;
    private int    ambientTimer   = 0;
    private boolean discPlaying   = false;
    /**
     * Once set, tick() returns before any further logic for this entity.
     */
    private boolean hasKilledPlayer = false;
    /**
     * Not saved, so every load starts another 60-tick (3 s) pause before the server logic runs.
     */
    private int    spawnImmunityTicks = 60;
    /**
     * Highest milestone sound already played, from 0 to 3, so each milestone plays once per anger
     * build-up; it resets to 0 whenever anger is cleared.
     */
    private int    lastMilestonePlayed = 0;
    /**
     * Counts ticks of the current follow. It is held at FOLLOW_TICKS after expiry, which blocks a
     * restart until triggerAngerEvent sets it back to 0.
     */
    private int    followTimer = 0;
    private boolean isFollowing = false;
    /**
     * When true, the tracked player is kept at any range and other players' triggers also count.
     * It is set by hurt and startStare and cleared when the stare or scream loses its target.
     */
    private boolean isAggro = false;
    /**
     * Saved, so the lore unlock runs once per entity even across reloads.
     */
    private boolean loreUnlocked = false;
    /**
     * Counts up to SCULK_CHECK_INTERVAL so the costly block scan runs only on every tenth idle or
     * wander tick.
     */
    private int sculkCheckTimer = 0;
    private int idleDespawnTimer = 0;

    /**
     * Per-player history for the movement, jump and block-break checks, keyed by UUID. Values are
     * read before being overwritten, so they always hold the previous tick's data.
     */
    private final Map<UUID, Double>   playerLastY       = new HashMap<>();
    private final Map<UUID, Vec3>     playerLastPos     = new HashMap<>();
    private final Map<UUID, Boolean>  playerWasBreaking = new HashMap<>();
    /**
     * The one player that the anger, stare, chase and attack steps act on. It is set by the first
     * trigger or by the latest attacker, and cleared when that player can no longer be resolved.
     */
    @Nullable private UUID            trackedPlayerUUID = null;

    // ── Constructor + attributes ──────────────────────────────────────────────
    public StaticEntity(EntityType<? extends Monster> type, Level level) {
        // An xpReward of 0 drops no experience. setPersistenceRequired, with the empty
        // checkDespawn below, keeps the normal mob despawn rules from removing it.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * 1000 health and a knockback resistance of 1.0, which cancels knockback entirely. The
     * movement speed given here is only the starting value, because each phase overwrites the base
     * speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,       1000.0)
                .add(Attributes.MOVEMENT_SPEED,   WANDER_SPEED)
                .add(Attributes.FOLLOW_RANGE,     32.0)
                .add(Attributes.ATTACK_DAMAGE,    ATTACK_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    // ── Navigation that can open and pass through doors ───────────────────────
    @Override
    protected PathNavigation
    createNavigation(Level level) {
        // Doors are both opened and passed, so a closed door is not an obstacle when paths are
        // planned to a player.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    // ── Pathing may drop down up to 10 blocks ─────────────────────────────────
    @Override
    public int getMaxFallDistance() { return 10; }

    // ── Goals ─────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // Lower numbers win. The chase goal claims MOVE and LOOK, so strolling and looking around
        // pause while it runs and resume once it stops.
        goalSelector.addGoal(1, new StaticChaseGoal(this));
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0, 20.0F));
        goalSelector.addGoal(3, new RandomLookAroundGoal(this));
    }

    // ── Aggro on any hit ──────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The base call decides whether damage applied, so anger only reacts to hits that landed,
        // and only on the server.
        boolean result = super.hurt(source, amount);
        if (result && !level().isClientSide()) {
            // Only respond if we're in a pre-chase state
            if (currentState == STATE_IDLE || currentState == STATE_WANDER
                    || currentState == STATE_STARE) {

                // The attacker is the player behind the hit: the damager itself for melee, or the
                // owner of a projectile, with the source entity as a last check.
                Player attacker = null;

                // Normal melee
                if (source.getEntity() instanceof Player p) {
                    attacker = p;
                }
                // Ranged projectile — bow/crossbow arrows
                else if (source.getDirectEntity() != null) {
                    Entity direct = source.getDirectEntity();
                    if (direct instanceof Projectile proj) {
                        if (proj.getOwner() instanceof Player owner) {
                            attacker = owner;
                        }
                    }
                    // Also check source entity for throwables
                    if (attacker == null && source.getEntity() instanceof Player sourcePlayer) {
                        attacker = sourcePlayer;
                    }
                }

                if (attacker != null) {
                    double dist = this.distanceTo(attacker);
                    // Hits from more than 100 blocks away leave anger unchanged.
                    if (dist <= 100.0) {
                        // The attacker replaces any earlier tracked player. Full anger makes the
                        // next idle or wander tick call startStare; during a stare the attacker
                        // simply becomes the new stare target.
                        trackedPlayerUUID = attacker.getUUID();
                        angerLevel = ANGER_MAX;
                        isAggro = true;
                        System.out.println("[Static] Hurt — anger maxed on "
                                + attacker.getName().getString()
                                + " (dist=" + String.format("%.1f", dist) + ")");
                    }
                }
            }
        }
        return result;
    }

    // ── Spawn ─────────────────────────────────────────────────────────────────
    @Override
    public void onAddedToLevel() {
        // Plays the ambient track right away at the entity's block and restarts the 780-tick
        // repeat count; on the client only the base call runs.
        super.onAddedToLevel();
        if (level().isClientSide()) return;
        level().playSound(null, blockPosition(),
                ModSounds.STATIC_AMBIENT.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
        discPlaying = true;
        ambientTimer = 0;
        System.out.println("[Static] Spawned — disc started.");
    }

    // ── Persistence ───────────────────────────────────────────────────────────
    @Override public void checkDespawn() { /* never */ }

    /**
     * Marks the entity as one the game must keep and save with its chunk rather than treat as a
     * despawnable mob.
     */
    @Override public boolean requiresCustomPersistence() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the logic fields are saved; the spawn pause, footstep, ambient and sculk timers and
        // the per-player history maps start fresh after a load.
        tag.putInt    ("StaticState",          currentState);
        tag.putInt    ("StaticAnger",          angerLevel);
        tag.putInt    ("StaticAngerCooldown",  angerCooldown);
        tag.putInt    ("StaticStareTimer",     stareTimer);
        tag.putInt    ("StaticScreamTicks",    screamTicks);
        tag.putInt    ("StaticChaseTicks",     chaseTicks);
        tag.putInt    ("StaticIdleTimer",idleDespawnTimer);
        tag.putBoolean("StaticKilled",         hasKilledPlayer);
        tag.putBoolean("StaticDisc",           discPlaying);
        tag.putInt    ("StaticMilestone",      lastMilestonePlayed);
        tag.putInt    ("StaticFollowTimer", followTimer);
        tag.putBoolean("StaticFollowing",   isFollowing);
        tag.putBoolean("StaticLoreUnlocked", loreUnlocked);
        tag.putBoolean("StaticAggro", isAggro);
        if (trackedPlayerUUID != null)
            tag.putUUID("StaticTarget", trackedPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is optional, so a tag without it keeps the field's default. The state is also
        // copied into DATA_STATE so clients and the animation match the restored phase.
        if (tag.contains("StaticState")) {
            this.currentState = tag.getInt("StaticState");
            this.entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("StaticAnger"))        this.angerLevel    = tag.getInt("StaticAnger");
        if (tag.contains("StaticIdleTimer"))   this.idleDespawnTimer = tag.getInt("StaticIdleTimer");
        if (tag.contains("StaticAngerCooldown"))this.angerCooldown = tag.getInt("StaticAngerCooldown");
        if (tag.contains("StaticStareTimer"))   this.stareTimer    = tag.getInt("StaticStareTimer");
        if (tag.contains("StaticLoreUnlocked"))this.loreUnlocked = tag.getBoolean("StaticLoreUnlocked");

        if (tag.contains("StaticScreamTicks"))  this.screamTicks   = tag.getInt("StaticScreamTicks");
        if (tag.contains("StaticChaseTicks"))   this.chaseTicks    = tag.getInt("StaticChaseTicks");
        if (tag.contains("StaticKilled"))       this.hasKilledPlayer = tag.getBoolean("StaticKilled");
        if (tag.contains("StaticDisc"))         this.discPlaying   = tag.getBoolean("StaticDisc");
        if (tag.contains("StaticMilestone")) this.lastMilestonePlayed = tag.getInt("StaticMilestone");
        if (tag.contains("StaticFollowTimer"))
            this.followTimer = tag.getInt("StaticFollowTimer");
        if (tag.contains("StaticFollowing"))
            this.isFollowing = tag.getBoolean("StaticFollowing");
        // hasUUID checks for a stored UUID value, so a tag without a target leaves
        // trackedPlayerUUID null.
        if (tag.hasUUID("StaticTarget"))        this.trackedPlayerUUID = tag.getUUID("StaticTarget");
        if (tag.contains("StaticAggro"))this.isAggro = tag.getBoolean("StaticAggro");
    }

    // ── Player validation helper ──────────────────────────────────────────────
    private boolean isPlayerInValidRange(Player player) {
        // Must be same dimension
        if (!player.level().dimension().equals(level().dimension())) return false;
        // Must be within 8 blocks vertically
        double verticalDiff = Math.abs(player.getY() - this.getY());
        if (verticalDiff > MAX_VERTICAL_DIFF) return false;
        // Must be within 16 blocks horizontally
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        // Horizontal distance ignores Y, which the 8-block check covers. For example, a player 12
        // blocks east and 12 south is √288 ≈ 16.97 blocks away and fails.
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        return horizontalDist <= MAX_HORIZONTAL_SENSE;
    }

    @Nullable
    private Player findNearestValidPlayer() {
        // If tracked player exists and is valid, return them
        if (trackedPlayerUUID != null) {
            // getServer is null on the client, so the tracked-player shortcut is skipped there.
            if (level().getServer() != null) {
                ServerPlayer tracked = level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
                if (tracked != null && tracked.isAlive()
                        && !tracked.isCreative() && !tracked.isSpectator()
                        && isPlayerInValidRange(tracked)) {
                    return tracked;
                }
                // Tracked player exists but is now out of range — only clear
                // trackedPlayerUUID when not aggro. Clearing during aggro would
                // cause the entity to stare/scream at the nearest bystander instead.
                if (!isAggro) {
                    trackedPlayerUUID = null;
                }
            }
        }

        // Find nearest valid player within sense range
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(SENSE_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                        && isPlayerInValidRange(p));

        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        // Compares squared distances, which keep the same order as real distances without square
        // roots.
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Rendering is culled against a box 8 blocks wider than the hitbox on every side, so the
        // model stays drawn while the hitbox itself is just out of view.
        return this.getBoundingBox().inflate(8.0);
    }

    // ── Main tick ─────────────────────────────────────────────────────────────
    @Override
    public void tick() {
        // The base tick runs on both sides; everything after this line is server-only.
        super.tick();
        if (level().isClientSide()) return;

        // Spawn immunity
        if (spawnImmunityTicks > 0) {
            spawnImmunityTicks--;
            return; // skip all other logic during immunity
        }

        // Peaceful despawn
        if (level() instanceof ServerLevel sl
                && sl.getDifficulty() == Difficulty.PEACEFUL) {
            // On peaceful difficulty the entity is removed outright rather than paused.
            discard(); return;
        }

        // Player killed — skip all further logic
        if (hasKilledPlayer) {
            return;
        }

        // Idle despawn timer — only accumulates when wandering quietly
        if (currentState == STATE_IDLE || currentState == STATE_WANDER) {
            // At 20 ticks per second, 9600 ticks is 8 minutes of unbroken quiet time; any stare,
            // scream or chase tick resets the count to 0.
            idleDespawnTimer++;
            if (idleDespawnTimer >= IDLE_DESPAWN_TICKS) {
                System.out.println("[Static] Idle despawn timer expired — removing.");
                stopAmbientForNearbyPlayers(); // silence the track
                discard();
                return;
            }
        } else {
            // Reset when not in a quiet wandering state
            idleDespawnTimer = 0;
        }

        // Anger cooldown countdown
        if (angerCooldown > 0) angerCooldown--;

        // Exactly one handler runs per tick. A handler that changes the phase leaves the new
        // phase's handler for the next tick, and any other state value runs no handler.
        switch (currentState) {
            case STATE_IDLE, STATE_WANDER -> tickIdleWander();
            case STATE_STARE              -> tickStare();
            case STATE_SCREAM             -> tickScream();
            case STATE_CHASE              -> tickChase();
        }
    }

    // ── Idle / Wander ─────────────────────────────────────────────────────────
    private void tickIdleWander() {
        // Movement is judged by horizontal velocity only, so falling or hopping in place does not
        // switch to the wander animation.
        Vec3 vel = getDeltaMovement();
        double moving = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        boolean isMoving = moving > 0.01;

        // Idle and wander differ only in which animation the client plays; both run this same
        // handler.
        if (isMoving && currentState != STATE_WANDER) setState(STATE_WANDER);
        else if (!isMoving && currentState != STATE_IDLE) setState(STATE_IDLE);

        // Footstep sounds while walking
        if (isMoving) {
            footstepTimer++;
            if (footstepTimer >= FOOTSTEP_INTERVAL) {
                footstepTimer = 0;
                level().playSound(null, blockPosition(),
                        ModSounds.STATIC_FOOTSTEP.get(),
                        SoundSource.HOSTILE, 1.5F, 1.0F);
            }
        } else {
            footstepTimer = 0;
        }

        // Loop ambient sound for nearby players
        ambientTimer++;
        // The repeat only happens in idle and wander; startStare stops the track for nearby
        // players.
        if (ambientTimer >= AMBIENT_INTERVAL) {
            ambientTimer = 0;
            level().playSound(null, blockPosition(),
                    ModSounds.STATIC_AMBIENT.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }

        // ── Follow and face the player while angered ──────────────────────────
        tickFollowWhenAngered();
        // The entity turns to the resolved player only while some anger exists, so a calm entity
        // is left to its look-around goal.
        Player nearest = resolveTrackedPlayer();
        if (nearest != null && angerLevel > 0) {
            facePlayer(nearest);
        }

        // ── Anger triggers ────────────────────────────────────────────────────
        tickVibrationSense();
        // The three senses share angerCooldown, so at most one of them raises anger per cooldown
        // window; only hurt bypasses it.
        tickPlayerActionSense();
        // Sculk sensor scan — every 10 ticks
        sculkCheckTimer++;
        if (sculkCheckTimer >= SCULK_CHECK_INTERVAL) {
            sculkCheckTimer = 0;
            tickSculkSensorSense();
        }

        // Reaching 100, whether by triggers or by hurt, starts the stare on this same tick.
        if (angerLevel >= ANGER_MAX) startStare();
    }

    private void tickWanderNearPlayer() {
        if (isFollowing) return; // don't interfere with follow

        Player nearest = findNearestValidPlayer();
        if (nearest == null) return;

        if (!getNavigation().isInProgress()) {
            // Pick a random spot within 4 blocks of the player
            double offsetX = (random.nextDouble() - 0.5) * 8;
            double offsetZ = (random.nextDouble() - 0.5) * 8;

            // Each offset is uniform in -4 to 4, so the goal is a random point in an 8 × 8 square
            // centred on the player, at the player's height. A new point is picked only when no
            // path is in progress.
            double targetX = nearest.getX() + offsetX;
            double targetZ = nearest.getZ() + offsetZ;
            double targetY = nearest.getY();

            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            getNavigation().moveTo(targetX, targetY, targetZ, 1.0);
        }
    }

    private void tickFollowWhenAngered() {
        // Following runs only between the first trigger and full anger. At 0 or 100 any follow in
        // progress stops and the base speed returns to the wander value.
        if (angerLevel <= 0 || angerLevel >= ANGER_MAX) {
            if (isFollowing) {
                isFollowing = false;
                followTimer = 0;
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
                getNavigation().stop();
            }
            return;
        }

        // Find player to follow
        Player target = resolveTrackedPlayer();

        if (target == null) {
            isFollowing = false;
            followTimer = 0;
            return;
        }
        // Non-aggro following — cancel if player went out of range
        if (!isAggro) {
            if (!isPlayerInValidRange(target)) {
                isFollowing = false;
                followTimer = 0;
                // A non-aggro target leaving range also wipes the anger, so the build-up starts
                // over.
                angerLevel = 0;
                return;
            }
        }

        // Start following
        if (!isFollowing) {
            // An expired follow stays off until a new trigger resets followTimer
            if (followTimer >= FOLLOW_TICKS) return;
            isFollowing = true;
            followTimer = 0;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(FOLLOW_SPEED);
            System.out.println("[Static] Starting to follow player (anger="
                    + angerLevel + ")");
        }

        // followTimer is 1 on the first follow tick, so a path to the player is first requested on
        // the fourth tick and on every fourth tick after that.
        followTimer++;

        // Re-target player every 4 ticks
        if (followTimer % 4 == 0) {
            getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        // Stop following after 10 seconds
        if (followTimer >= FOLLOW_TICKS) {
            isFollowing = false;
            followTimer = FOLLOW_TICKS;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            getNavigation().stop();
            System.out.println("[Static] Follow expired — back to wandering.");
        }
    }

    /**
     * Yaw 0 faces +Z. A player straight along +Z gives atan2(1, 0) = 90 degrees, minus 90, so yaw
     * 0. Body, previous-tick and head rotation are all set, so the turn shows at once without
     * blending from the old angle.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - getX();
        double dz = player.getZ() - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yRotO = yaw;
        setYHeadRot(yaw);
    }

    // ── Anger: vibration sense ────────────────────────────────────────────────
    private void tickVibrationSense() {
        Player player = findNearestValidPlayer();
        if (player == null) return;
        // The server does not keep a walking player's velocity, so the step is measured from the
        // position seen on the tick before. It is recorded during the cooldown too, so the first
        // check after it does not span the whole cooldown.
        Vec3 lastPos = playerLastPos.put(player.getUUID(), player.position());
        if (angerCooldown > 0 || lastPos == null) return;
        // Sneaking or airborne players never count as moving here.
        if (player.isCrouching()) return;
        if (!player.onGround()) return;

        double dx = player.getX() - lastPos.x;
        double dz = player.getZ() - lastPos.z;
        double spd = Math.sqrt(dx * dx + dz * dz);
        // Example: a move of 0.2 blocks east and 0.1 south is about 0.22 blocks, above 0.1, and
        // triggers; a step of 0.05 does not.
        if (spd > MOVEMENT_THRESHOLD)
            triggerAngerEvent(player, "movement");
    }

    // ── Anger: jump + block break ─────────────────────────────────────────────
    private void tickPlayerActionSense() {
        // Returns before reading or writing the jump and swing history while the cooldown runs.
        if (angerCooldown > 0) return;

        Player player = findNearestValidPlayer();
        if (player == null) return;

        UUID uid = player.getUUID();
        boolean triggered = false;
        String  reason    = "";

        // ── Jump detection: upward velocity, or rising Y while airborne ───────
        if (!player.isCrouching()) {
            // With no stored Y yet, the current Y is used, so the rising-Y test cannot pass on a
            // player's first check.
            double lastY = playerLastY.getOrDefault(uid, player.getY());
            // Two jump shapes are accepted: a strong upward velocity while still on the ground, or
            // a weaker one in the air while higher than last tick.
            boolean risingFromGround =
                    player.getDeltaMovement().y > 0.30 && player.onGround();
            boolean justJumped =
                    !player.onGround() && player.getDeltaMovement().y > 0.25
                            && player.getY() > lastY;
            // A jump sets triggered, which skips the block-break check below, so one tick raises
            // at most one reason.
            if (risingFromGround || justJumped) {
                triggered = true; reason = "jump";
            }
        }

        // ── Block break detection ─────────────────────────────────────────────
        if (!triggered && isPlayerBreakingBlock(player)) {
            boolean wasBreaking =
                    playerWasBreaking.getOrDefault(uid, false);
            if (!wasBreaking) {   // only trigger on START of swing
                triggered = true; reason = "block_break";
            }
            // The swing flag is stored every tick, so a held swing counts once and the next
            // trigger needs the swing to stop and start again.
            playerWasBreaking.put(uid, true);
        } else {
            playerWasBreaking.put(uid, false);
        }

        // Always update last Y after all triggers checked
        playerLastY.put(uid, player.getY());

        if (triggered) triggerAngerEvent(player, reason);
    }

    private boolean isPlayerBreakingBlock(Player player) {
        // Swing animation on a ServerPlayer as proxy
        if (player instanceof ServerPlayer sp) {
            // Any arm swing counts, whether it hits a block, an entity or air, since only the
            // swing state is read.
            return sp.swinging && sp.swingTime > 0;
        }
        return false;
    }
    private void tickSculkSensorSense() {
        // Runs every 10 idle or wander ticks. It does nothing while the cooldown runs, when no
        // player is sensed, or when that player crouches.
        if (angerCooldown > 0) return;
        Player nearestPlayer = findNearestValidPlayer();
        if (nearestPlayer == null) return;

        if (nearestPlayer.isCrouching()) return; // sculk doesn't detect crouched players

        BlockPos center = blockPosition();
        int r = SCULK_SCAN_RADIUS;

        // Scans 33 × 9 × 33 blocks around the entity's block and stops at the first sensor that
        // raises anger.
        for (int x = -r; x <= r; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level().getBlockState(pos);

                    ResourceLocation blockId =
                            BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (blockId == null) continue;

                    String blockName = blockId.getPath();
                    // Matches by a substring of the registry path, so any block whose path
                    // contains sculk_sensor is checked, whatever its namespace.
                    if (!blockName.contains("sculk_sensor")) continue;

                    // Check sensor is active
                    boolean isActive = false;
                    try {
                        // The phase property is found by its name, and its value's text is
                        // compared without regard to case, so either spelling of active counts.
                        for (Property<?> prop : state.getProperties()) {
                            if (prop.getName().equals("sculk_sensor_phase")) {
                                String phaseVal = state.getValue(prop).toString();
                                isActive = phaseVal.equalsIgnoreCase("active");
                                break;
                            }
                        }
                    } catch (Exception ignored) { continue; }

                    if (!isActive) continue;

                    // Player must be closer to the sensor than static
                    double sensorX = pos.getX() + 0.5;
                    double sensorY = pos.getY() + 0.5;
                    double sensorZ = pos.getZ() + 0.5;

                    double playerDistSq =
                            nearestPlayer.distanceToSqr(sensorX, sensorY, sensorZ);
                    double staticDistSq =
                            this.distanceToSqr(sensorX, sensorY, sensorZ);

                    // A sensor nearer the entity than the player, or at equal distance, does not
                    // count. Distances stay squared, and the 64.0 below is 8 blocks squared.
                    if (playerDistSq >= staticDistSq) continue;

                    // Player must be within 8 blocks of the sensor
                    if (playerDistSq <= 64.0) {
                        System.out.println("[Static] Sculk sensor triggered by "
                                + nearestPlayer.getName().getString()
                                + " at " + pos);
                        // At most one sensor raises anger per scan, because the method returns
                        // after the first trigger.
                        triggerAngerEvent(nearestPlayer, "sculk_sensor");
                        return;
                    }
                }
            }
        }
    }

    private void triggerAngerEvent(Player player, String source) {
        if (!isPlayerInValidRange(player)) return;
        // Before aggro, once a tracked player is set, only that player's actions count and other
        // players are ignored.
        if (trackedPlayerUUID != null && !player.getUUID().equals(trackedPlayerUUID) && !isAggro) return;
        // Capped at 100: 75 + 25 gives 100, and any later trigger leaves it there. Below the cap,
        // each trigger starts following or restarts the 200-tick follow window.
        angerLevel = Math.min(ANGER_MAX, angerLevel + ANGER_PER_TRIGGER);
        angerCooldown = ANGER_COOLDOWN_TICKS;

        // The first player to trigger becomes the tracked player.
        if (trackedPlayerUUID == null) trackedPlayerUUID = player.getUUID();

        // Darkness for 60 ticks at amplifier 0, with the ambient and particle flags both off.
        player.addEffect(new MobEffectInstance(
                MobEffects.DARKNESS, DARKNESS_TICKS, 0, false, false));

        // Plays at most one milestone sound, at the player's block rather than the entity's.
        playMilestoneSound(player);

        // Start following when anger active — reset follow timer on each hit
        if (angerLevel < ANGER_MAX) {
            if (!isFollowing) {
                isFollowing = true;
                followTimer = 0;
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(FOLLOW_SPEED);
            } else {
                // Reset timer — keeps following the player if they keep triggering
                followTimer = 0;
            }
        }

        System.out.println("[Static] Anger event [" + source + "]: "
                + angerLevel + " by " + player.getName().getString());
    }

    /**
     * The else-if chain plays only the lowest milestone not yet played, so each call plays at most
     * one sound. With 25-point steps that is warning at 25, close at 50 and closest at 75.
     */
    private void playMilestoneSound(Player player) {
        if (angerLevel >= ANGER_WARNING && lastMilestonePlayed < 1) {
            lastMilestonePlayed = 1;
            level().playSound(null, player.blockPosition(),
                    ModSounds.STATIC_WARNING.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
            System.out.println("[Static] Warning sound.");
        } else if (angerLevel >= ANGER_CLOSE && lastMilestonePlayed < 2) {
            lastMilestonePlayed = 2;
            level().playSound(null, player.blockPosition(),
                    ModSounds.STATIC_CLOSE.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
            System.out.println("[Static] Close sound.");
        } else if (angerLevel >= ANGER_CLOSEST && lastMilestonePlayed < 3) {
            lastMilestonePlayed = 3;
            level().playSound(null, player.blockPosition(),
                    ModSounds.STATIC_CLOSEST.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
            System.out.println("[Static] Closest sound.");
        }
    }

    // ── STARE ─────────────────────────────────────────────────────────────────
    private void startStare() {
        // The stare is refused only when not aggro and no player can be resolved. With aggro set
        // but no target, the stare still starts and tickStare cancels it on its first tick.
        Player target = resolveTrackedPlayer();
        // Don't stare if not actually aggro and no target found
        if (!isAggro && target == null) {
            angerLevel = 0;
            lastMilestonePlayed = 0;
            System.out.println("[Static] Anger maxed but no target found — resetting.");
            return;
        }

        // Aggro from here on keeps the stare, scream and chase on the tracked player at any range.
        isAggro = true;

        // The lore unlock goes to every player online on the server, not only the tracked one, and
        // only on this entity's first stare.
        if (!loreUnlocked) {
            loreUnlocked = true;
            unlockLoreForAllPlayers("static");
        }

        // stareTimer restarts here, so the 40-tick stare is measured from this call.
        setState(STATE_STARE);
        stareTimer = 0;

        // Stop disc
        discPlaying = false;
        ambientTimer = 0;

        // Stop any current follow/wander navigation
        isFollowing = false;
        followTimer = 0;
        // The ambient stop reaches only players in this level within 64 blocks.
        stopAmbientForNearbyPlayers();
        // A base speed of 0 holds the entity in place for the stare; the chase sets its own speed
        // later.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        getNavigation().stop();
        System.out.println("[Static] Stare begun!");
    }

    private void unlockLoreForAllPlayers(String loreId) {
        // Needs a server level with a server; otherwise nothing is unlocked.
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, loreId);
        }
    }

    private void tickStare() {
        // The timer counts before the target check, so the scream starts on the 40th stare tick
        // that still has a target.
        stareTimer++;
        Player target = resolveTrackedPlayer();

        // Losing the target drops everything back to a calm idle: anger, milestones and aggro
        // reset and the wander speed returns.
        if (target == null) {
            angerLevel = 0;
            lastMilestonePlayed = 0;
            isAggro = false;
            setState(STATE_IDLE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            System.out.println("[Static] Stare cancelled — no target found.");
            return;
        }

        if (target instanceof ServerPlayer sp) {
            // Both turns repeat every tick, so the player's camera is pulled back onto the entity
            // for the whole stare.
            forceLookAtStatic(sp);
            facePlayer(sp);
        }
        if (stareTimer >= STARE_TICKS) triggerScream();
    }

    /**
     * Force the player's camera to look at static by sending an absolute
     * teleport packet with the pitch/yaw rotated toward this entity.
     */
    private void forceLookAtStatic(ServerPlayer sp) {
        // Aim at the top of static's bounding box
        double targetY = this.getY() + this.getBbHeight();

        // Vector from the player's eye to the top of the entity; dy starts at the eye height, so
        // the pitch is measured from where the camera sits.
        double dx = this.getX() - sp.getX();
        double dy = targetY     - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();

        double distH = Math.sqrt(dx * dx + dz * dz);

        // Same yaw formula as facePlayer, pointed from the player to the entity. Pitch is negated
        // because negative pitch looks up: a target 3 blocks above the eye and 3 blocks away gives
        // atan2(3, 3) = 45 degrees, so pitch is -45.
        float yaw   = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) (-Math.toDegrees(Math.atan2(dy, distH)));

        // Absolute teleport to current position with new rotation
        sp.connection.teleport(
                sp.getX(), sp.getY(), sp.getZ(),
                yaw, pitch
        );
    }

    private void triggerScream() {
        // The scream holds the entity still, with base speed 0 and a stopped path, for
        // SCREAM_TICKS.
        setState(STATE_SCREAM);
        screamTicks = 0;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        getNavigation().stop();
        // Volume 4.0 carries farther than the 3.0 sounds, since a positioned sound's hearing range
        // grows with volume above 1.
        level().playSound(null, blockPosition(),
                ModSounds.STATIC_SCREAM.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
        System.out.println("[Static] SCREAM!");
    }

    // ── SCREAM ────────────────────────────────────────────────────────────────
    private void tickScream() {
        // As in the stare, losing the target during the scream returns to idle instead of starting
        // the chase.
        screamTicks++;
        Player target = resolveTrackedPlayer();
        if (target == null) {
            angerLevel = 0;
            lastMilestonePlayed = 0;
            isAggro = false;
            setState(STATE_IDLE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            System.out.println("[Static] Scream cancelled — no target found.");
            return;
        }

        // After 100 ticks (5 s) of scream with a target still resolved, the chase begins.
        if (screamTicks >= SCREAM_TICKS) beginChase();
    }

    // ── CHASE ─────────────────────────────────────────────────────────────────
    private void beginChase() {
        // setState comes before refreshDimensions because getDefaultDimensions reads currentState
        // to pick the 1 × 1 chase box.
        setState(STATE_CHASE);
        refreshDimensions();
        chaseTicks = 0;
        // Anger, milestones and follow state are cleared now that the chase does not use them;
        // isAggro is left as it was.
        angerLevel = 0;
        lastMilestonePlayed = 0;
        isFollowing = false;
        followTimer = 0;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);

        Player target = resolveTrackedPlayer();
        // setTarget feeds StaticChaseGoal, whose canUse needs the chase state and a live target.
        if (target != null) setTarget(target);

        // Loud chase sound for nearby players
        level().playSound(null, blockPosition(),
                ModSounds.STATIC_CHASE.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
        System.out.println("[Static] Chase begun targeting: "
                + (target != null ? target.getName().getString() : "null"));
    }

    /**
     * Step height lets the entity walk up ledges without jumping: 1.0 climbs full blocks during
     * the chase, while 0.6 only clears slab-high steps.
     */
    @Override
    public float maxUpStep() {
        // Full block step-up while chasing
        if (currentState == STATE_CHASE) return 1.0F;
        return 0.6F;
    }

    private void tickChase() {
        // chaseTicks is saved, so a reload continues toward the same 420-tick limit.
        chaseTicks++;
        // While aggro, resolveTrackedPlayer ignores range, so the out-of-range despawn below
        // applies only to a chase without aggro.
        Player currentTarget = resolveTrackedPlayer();

        // Chase target out of range — despawn
        if (currentTarget != null && !isAggro && !isPlayerInValidRange(currentTarget)) {
            System.out.println("[Static] Chase target out of valid range — despawning.");
            isAggro = false;
            discard();
            return;
        }

        // Despawn after 21 seconds
        if (chaseTicks >= CHASE_DESPAWN_TICKS) {
            System.out.println("[Static] Chase expired (21s) — despawning.");
            isAggro = false;
            discard();
            return;
        }

        // Re-acquire target
        if (getTarget() instanceof ServerPlayer sp
                && (sp.isCreative() || sp.isSpectator() || !sp.isAlive() || sp.level() != level()))
            setTarget(null);

        // A target dropped above is refilled from resolveTrackedPlayer, which may return a
        // different player when the tracked one cannot be resolved.
        if (getTarget() == null) {
            Player t = resolveTrackedPlayer();
            if (t != null && !t.isCreative() && !t.isSpectator()) setTarget(t);
        }

        // Footsteps while running
        Vec3 vel = getDeltaMovement();
        double moving = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        if (moving > 0.01) {
            footstepTimer++;
            if (footstepTimer >= FOOTSTEP_INTERVAL) {
                footstepTimer = 0;
                level().playSound(null, blockPosition(),
                        ModSounds.STATIC_FOOTSTEP.get(),
                        SoundSource.HOSTILE, 1.5F, 1.0F);
            }
        } else {
            footstepTimer = 0;
        }

        // The contact kill check runs once per chase tick, after the footstep sounds.
        tickAttack();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The chase uses a 1 × 1 block box with eye height 0.85; every other state uses the size
        // registered for the entity type.
        if (currentState == STATE_CHASE) {
            return EntityDimensions.scalable(1.0F, 1.0F).withEyeHeight(0.85F);
        }
        return super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Clients learn the state only through this callback. It copies the state into
        // currentState and resizes the box so the client matches the server's chase size.
        super.onSyncedDataUpdated(key);
        if (DATA_STATE.equals(key)) {
            this.currentState = this.entityData.get(DATA_STATE);
            this.refreshDimensions();
        }
    }

    // ── Attack ────────────────────────────────────────────────────────────────
    private void tickAttack() {
        // Only the tracked player can be killed; with no tracked UUID this check does nothing.
        if (trackedPlayerUUID == null) return;

        // The box is the hitbox grown by 1.8 blocks on each side, so contact counts up to 1.8
        // blocks from the box's edge, not from its centre.
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(ATTACK_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                        && p.getUUID().equals(trackedPlayerUUID));

        for (Player player : nearby) {
            if (player instanceof ServerPlayer sp) {
                // Kills at most one player and then returns.
                killPlayer(sp);
                return;
            }
        }
    }

    // ── Kill ──────────────────────────────────────────────────────────────────
    private void killPlayer(ServerPlayer sp) {
        // The flag is set before anything else, so a repeat call does nothing; it is also saved.
        if (hasKilledPlayer) return;
        hasKilledPlayer = true;

        // Stop chase sound for nearby players, then all sounds for everyone
        stopChaseSound();
        if (level().getServer() != null) {
            for (ServerPlayer player : level().getServer().getPlayerList().getPlayers()) {
                // A stop packet with a null sound id and a null source stops every sound on that
                // client.
                player.connection.send(new ClientboundStopSoundPacket(null, null));
            }
        }

        // Invulnerability frames, absorption and effects are cleared so the 1-damage hit below is
        // neither ignored nor absorbed.
        sp.invulnerableTime = 0;
        sp.setAbsorptionAmount(0.0F);
        sp.removeAllEffects();

        // The custom damage type is used on a server level; mobAttack covers the other case.
        DamageSource src = level() instanceof ServerLevel sl
                ? ModDamageTypes.staticKill(sl, this)
                : level().damageSources().mobAttack(this);

        // ── FORCE KILL ────────────────────────────────────────────────────────
        sp.setHealth(1.0F); // set to 1 so next hit definitely kills
        sp.hurt(src, 1.0F);

        // Fallback if the hit did not kill
        if (sp.isAlive()) {
            // Covers hits that were stopped or reduced, for example by armor or a totem, by
            // setting health to 0 and calling die directly.
            sp.setHealth(0.0F);
            sp.die(src);
        }

        // ── Kill sound — delayed slightly ─────────────────────────────────────
        if (level() instanceof ServerLevel sl) {
            // The position is copied to an immutable value before the lambda captures it, because
            // the sound plays after the player may have respawned elsewhere.
            BlockPos killPos = sp.blockPosition().immutable();
            // The task is queued on the server for the tick two ahead of the current count, so the
            // kill sound plays after the entity itself has been discarded.
            sl.getServer().tell(new TickTask(
                    sl.getServer().getTickCount() + 2, // 2 ticks delay
                    () -> {
                        sl.playSound(null, killPos,
                                ModSounds.STATIC_KILL.get(),
                                SoundSource.HOSTILE, 4.0F, 1.0F);
                    }));
        }

        System.out.println("[Static] Killed: " + sp.getName().getString()
                + " — despawning.");

        // Removing the entity after the kill means each entity kills at most one player.
        discard();
    }

    /**
     * Stops only this sound id in the hostile source, for players within 64 blocks, which is 4096
     * in squared distance.
     */
    private void stopChaseSound() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.distanceToSqr(this) <= 64 * 64) {
                sp.connection.send(new ClientboundStopSoundPacket(
                        ResourceLocation.fromNamespaceAndPath("brokenarray", "static_chase"),
                        SoundSource.HOSTILE
                ));
            }
        }
    }

    /**
     * Works like stopChaseSound but for the ambient track, and only over players in this level.
     */
    private void stopAmbientForNearbyPlayers() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.players()) {
            if (sp.distanceToSqr(this) <= 64 * 64) {
                sp.connection.send(new ClientboundStopSoundPacket(
                        ResourceLocation.fromNamespaceAndPath("brokenarray", "static_ambient"),
                        SoundSource.HOSTILE
                ));
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    @Nullable
    private Player resolveTrackedPlayer() {
        // Unlike findNearestValidPlayer, this clears the tracked UUID even while aggro when the
        // player is offline, dead, creative, spectator or in another dimension.
        if (trackedPlayerUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer()
                    .getPlayerList().getPlayer(trackedPlayerUUID);
            if (sp != null && sp.isAlive() && sp.level() == level() && !sp.isSpectator() && !sp.isCreative()) {
                // When aggro is active, always return the tracked player regardless
                // of range — the entity continues pursuing until death or despawn.
                if (isAggro) return sp;
                // Otherwise only return if still in valid range
                if (isPlayerInValidRange(sp)) return sp;
            }
            // Tracked player gone or unreachable — clear UUID so we don't loop
            trackedPlayerUUID = null;
        }

        // Search range is wider during aggro so the entity can still find
        // a player it was pursuing even if they moved out of sense range
        double searchRange = isAggro ? 128.0 : SENSE_RANGE;
        // Without aggro the filter keeps the 16-block sensing cylinder. With aggro, any living
        // player who is not in creative or spectator, inside a box 128 blocks past the hitbox,
        // qualifies.
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(searchRange),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                        && (isAggro || isPlayerInValidRange(p)));
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        // The fallback player is returned but not stored as trackedPlayerUUID.
        return nearest;
    }

    // ── GeckoLib ──────────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller blends between animations over 2 ticks, and its name identifies it within
        // this entity.
        registrar.add(new AnimationController<>(
                this, "static_controller", 2, this::animController));
    }

    private PlayState animController(AnimationState<StaticEntity> state) {
        // Reads the synced value, so the choice works on the client; idle and any unknown number
        // both fall to the idle loop.
        int s = entityData.get(DATA_STATE);
        switch (s) {
            case STATE_WANDER -> { state.getController().setAnimation(ANIM_WANDER); return PlayState.CONTINUE; }
            case STATE_STARE  -> { state.getController().setAnimation(ANIM_STARE);  return PlayState.CONTINUE; }
            case STATE_SCREAM -> { state.getController().setAnimation(ANIM_SCREAM); return PlayState.CONTINUE; }
            case STATE_CHASE  -> { state.getController().setAnimation(ANIM_CHASE);  return PlayState.CONTINUE; }
            default           -> { state.getController().setAnimation(ANIM_IDLE);   return PlayState.CONTINUE; }
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── Goals ─────────────────────────────────────────────────────────────────
    static class StaticChaseGoal extends Goal {

        private final StaticEntity entity;
        private int recalcTimer = 0;
        /**
         * Re-pathing every 4 ticks keeps the route current without computing a path on every tick.
         */
        private static final int RECALC_INTERVAL = 4;

        /**
         * The MOVE and LOOK flags keep the stroll and look-around goals from running while this
         * goal is active.
         */
        StaticChaseGoal(StaticEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = entity.getTarget();

            // Drop creative/spectator players as targets immediately
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                // Clearing the target here also ends the goal at its next continue check, since
                // canContinueToUse calls canUse.
                entity.setTarget(null);
                return false;
            }

            // Reads currentState directly, which the package-private field allows from this nested
            // class.
            return entity.currentState == STATE_CHASE
                    && target != null
                    && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse(); // stops automatically when canUse returns false
        }

        @Override
        public void start() {
            // The first path is requested on the fourth tick after start; until then the goal only
            // turns the entity's look toward the target.
            recalcTimer = 0;
        }

        @Override
        public void tick() {
            LivingEntity target = entity.getTarget();
            if (target == null) return;

            entity.getLookControl().setLookAt(target, 30.0F, 30.0F);
            recalcTimer++;
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                entity.getNavigation().moveTo(
                        target.getX(), target.getY(), target.getZ(), 1.0);
            }
        }

        @Override
        public void stop() {
            // Stopping the path on exit keeps the entity from finishing a chase route after the
            // target is dropped or the phase ends.
            entity.getNavigation().stop();
        }
    }

    // ── Sounds ────────────────────────────────────────────────────────────────
    // Static makes no vanilla sounds — only the custom ones
    @Nullable @Override protected SoundEvent getAmbientSound()                { return null; }
    /**
     * Returning null silences the built-in ambient, hurt and death sounds, so only the sounds
     * played in this class are heard.
     */
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)   { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                  { return null; }

    // ── Push / nametag ────────────────────────────────────────────────────────
    @Override public boolean isPushable()         { return false; }
    /**
     * Not pushable by other entities, and no name label is shown even when the entity has a custom
     * name.
     */
    @Override public boolean shouldShowName()     { return false; }
}
