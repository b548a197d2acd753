package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ConvexEntity extends Monster implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Active chaser registry ────────────────────────────────────────────────
    // Every Convex currently in chase mode, exposed for external cleanup passes.
    private static final java.util.Set<ConvexEntity> ACTIVE_CHASERS =
            java.util.Collections.synchronizedSet(
                    new java.util.HashSet<ConvexEntity>());

    public static void registerChaser(ConvexEntity e)            { ACTIVE_CHASERS.add(e); }
    public static void unregisterChaser(ConvexEntity e)          { ACTIVE_CHASERS.remove(e); }
    /**
     * Returns the live set, not a copy. Changes made by the caller affect the registry directly.
     */
    public static java.util.Set<ConvexEntity> getActiveChasers() { return ACTIVE_CHASERS; }
    // ─────────────────────────────────────────────────────────────────────────

    // ── Synced entity data ────────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_IS_CHASING =
            SynchedEntityData.defineId(ConvexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_CRAWLING =
            SynchedEntityData.defineId(ConvexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_TRANSFORMING =
            SynchedEntityData.defineId(ConvexEntity.class, EntityDataSerializers.BOOLEAN);
    // Server decides when jitter needs to play, client applies the jitter
    private static final EntityDataAccessor<Boolean> DATA_IS_JITTERING =
            SynchedEntityData.defineId(ConvexEntity.class, EntityDataSerializers.BOOLEAN);

    // True when within CLOSE_CHASE_DISTANCE — server sets, client reads for the chase animation
    private static final EntityDataAccessor<Boolean> DATA_IS_CLOSE_CHASING =
            SynchedEntityData.defineId(ConvexEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_CHASING,        false);
        builder.define(DATA_IS_CRAWLING,       false);
        builder.define(DATA_IS_TRANSFORMING,   false);
        builder.define(DATA_IS_JITTERING,      false);
        builder.define(DATA_IS_CLOSE_CHASING,  false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients only receive the synced flag, so mirror it into the field that drives the hitbox.
        if (DATA_IS_CHASING.equals(key) && this.level().isClientSide()) {
            this.isChasing = this.entityData.get(DATA_IS_CHASING);
            this.refreshDimensions();
        }
    }

    // ── State setters ─────────────────────────────────────────────────────────
    private void setChasing(boolean value) {
        this.isChasing = value;
        // Field and synced flag are always written together. The field drives server logic and the
        // hitbox, and the synced flag drives client animation and rendering.
        this.entityData.set(DATA_IS_CHASING, value);
        // Grow or shrink the hitbox when chasing state changes
        this.refreshDimensions();
    }

    // Override dimensions when chasing
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The chasing hitbox is 0.8 wide and 1.2 tall, with eyes at 1.0. Every other state uses
        // the type's registered size.
        if (this.isChasing) {
            return EntityDimensions.scalable(0.8F, 1.2F).withEyeHeight(1.0F);
        }
        return super.getDefaultDimensions(pose);
    }

    // Pathfinding may plan drops of up to 20 blocks
    @Override
    public int getMaxFallDistance() {
        return 20;
    }

    private void setCrawling(boolean value) {
        this.isCrawling = value;
        this.entityData.set(DATA_IS_CRAWLING, value);
    }

    private void setTransforming(boolean value) {
        this.isTransforming = value;
        this.entityData.set(DATA_IS_TRANSFORMING, value);
    }

    private void setJittering(boolean value) {
        this.entityData.set(DATA_IS_JITTERING, value);
    }

    private void setCloseChasing(boolean value) {
        this.entityData.set(DATA_IS_CLOSE_CHASING, value);
    }

    // ── Renderer helpers — read synced data, safe to call server-side ─────────
    public boolean isCurrentlyChasingForRenderer()   { return entityData.get(DATA_IS_CHASING); }
    /**
     * These read synced data, which exists on both sides, so they give the same answer on client
     * and server.
     */
    public boolean isCurrentlyCrawlingForRenderer()  { return entityData.get(DATA_IS_CRAWLING); }
    public boolean isJitteringForRenderer()          { return entityData.get(DATA_IS_JITTERING); }
    public boolean isCloseChasingForRenderer()       { return entityData.get(DATA_IS_CLOSE_CHASING); }

    // ── Animations ────────────────────────────────────────────────────────────
    private static final RawAnimation ANIM_CRAWL_IDLE =
            RawAnimation.begin().thenLoop("animation.convex.crawl_idle");
    private static final RawAnimation ANIM_CRAWL =
            RawAnimation.begin().thenLoop("animation.convex.crawl");
    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.convex.idle");
    private static final RawAnimation ANIM_CHASE =
            RawAnimation.begin().thenLoop("animation.convex.chase");
    private static final RawAnimation ANIM_CHASECRAWL =
            RawAnimation.begin().thenLoop("animation.convex.chasecrawl");

    // ── Constants ─────────────────────────────────────────────────────────────

    private static final double  DETECT_RANGE           = 80.0;
    private static final double  MINESHAFT_DETECT_RANGE = 80.0;   // convex_mineshaft detection range
    private static final double  AGGRO_DETECT_RANGE     = 2048.0;
    private static final double  PROXIMITY_RANGE        = 3.0;
    private static final double  CHASE_RANGE            = 5.0;
    private static final double  STALK_SPEED            = 0.25;
    private static final double  CHASE_SPEED            = 0.45;
    private static final double  CHASE_SPEED_CLOSE      = 0.40; // slower when under CLOSE_CHASE_DISTANCE
    private static final double  WANDER_SPEED           = 0.18;

    // ── Navigator speed multipliers passed to moveTo() ───────────────────────
    private static final double  CHASE_MOVE_MULT        = 1.00;
    private static final double  STALK_MOVE_MULT        = 1.00;
    private static final double  WANDER_MOVE_MULT       = 1.00;

    // Straight-line distance in blocks at which the chase switches to the close animation
    private static final double  CLOSE_CHASE_DISTANCE    = 4.0;
    // Squared form, compared against distanceToSqr() (no Math.sqrt needed)
    private static final double  CLOSE_CHASE_DISTANCE_SQ = CLOSE_CHASE_DISTANCE * CLOSE_CHASE_DISTANCE;
    private static final double  DESPAWN_RADIUS          = 50.0;
    private static final int     TRANSFORM_TICKS         = 20;
    private static final float   MAX_BREAK_HARDNESS      = 49.9F;

    // Chase phase: delay before player can be killed by proximity
    private static final int     CHASE_KILL_DELAY = 40;

    // KICK_DELAY_TICKS: 40 ticks = 2s
    private static final int     KICK_DELAY_TICKS = 40;

    // Brief window before flipping to aggro mode (10 ticks = 0.5s)
    private static final int     AGGRO_SWAP_DELAY = 10;
    // Range to broadcast despawn packets to (256 blocks)
    private static final double  CLEANUP_BROADCAST_RANGE = 256.0;

    // Non-chasing Convex that has seen a player but has no valid target while
    // players (e.g. in creative) are still nearby despawns after this many ticks.
    private static final int     CREATIVE_DESPAWN_TICKS = 400;

    // ── Stalking proximity damage ─────────────────────────────────────────────
    // Damage dealt by a stalking convex_mineshaft when its roll doesn't transform.
    private static final float   PROXIMITY_DAMAGE          = 6.0F;
    private static final int     PROXIMITY_DAMAGE_COOLDOWN = 40;

    // convex_mineshaft stalking mode: chance per roll to trigger the jumpscare
    // vs just dealing proximity damage when the player is very close
    private static final double STALK_AGGRO_CHANCE = 0.65;
    private static final double STALK_AGGRO_RANGE  = 1.0;
    private static final int    STALK_ROLL_INTERVAL = 10;   // 10 ticks = 0.5 seconds

    // ── Aggro / despawn ──────────────────────────────────────────────────────
    // Chase duration before despawn; the hardmode value applies when the chase
    // started in hardmode (see wasHardmode).
    private static final int AGGRO_DESPAWN_TICKS_NORMAL = 400;  // 20 seconds
    private static final int AGGRO_DESPAWN_TICKS_HARD   = 900;  // 45 seconds

    private static final int TARGET_CACHE_TICKS = 5;  // re-resolve nearest player every 5 ticks

    private static final int DUPLICATE_CHECK_TICKS = 200; // 200 ticks = 10 seconds

    // Disconnect message for players kicked after being killed
    private static final Component KICK_MESSAGE = Component.literal("\u00a7f\u00a7lERROR.PLAYER.NOT_FOUND");

    boolean  isChasing         = false;
    boolean  isCrawling        = false;
    boolean  isTransforming    = false;
    private boolean  spawnedAsAggro    = false;
    private boolean  aggroIntroPlayed  = false;

    private boolean  chaseSoundPlaying  = false;
    private boolean  hasKilledPlayer    = false;
    private boolean  chasePacketSent    = false;
    boolean  isFirstSpawn       = true;

    private int   transformTicks    = -1;
    private boolean skipSpawnChaseSound = false;
    private int   timeSwapTick      = 0;  // counts toward next 2-5s time switch while chasing
    private int   spawnImmunityTicks = 100;
    private int   duplicateCheckTick = 0;

    private int   chaseKillDelay    = 0;
    private int   postKillTicks     = 0;

    private int     aggroSwapTicks   = 0;
    private boolean aggroSwapPending = false;
    private boolean loreUnlocked        = false;
    private int     creativeDespawnTicks = 0;
    private boolean hasEverSeenPlayer    = false;  // true once a non-creative player has ever been targeted
    private boolean wasHardmode          = false;  // set on chase entry — frozen for duration, never re-read live

    // ── Aggro duration tracking ───────────────────────────────────────────────
    // Counts how long THIS entity has been in chase mode.
    // Incremented in tick() while isChasing is true; at the despawn limit
    // (AGGRO_DESPAWN_TICKS_NORMAL/HARD), cleanupAndDespawn() fires.
    // Only counts the current chase stint — resets when entering a new one.
    private int aggroTicks = 0;

    // ── Proximity damage cooldown ────────────────────────────────────────────
    private int proximityDamageCooldown = 0;

    // ── convex_mineshaft stalking roll timer ─────────────────────────────────────────
    // Counts up every tick; triggered when it reaches STALK_ROLL_INTERVAL.
    // Reset to 0 whenever the player is out of range so the roll only fires
    // on consecutive time within range — not on accumulated time.
    private int stalkRollTimer = 0;

    // ── Stuck detection ──────────────────────────────────────────────────────
    // Tracks how many consecutive ticks the entity has barely moved while in
    // chase mode. After STUCK_THRESHOLD_TICKS it teleports or clears surrounding
    // blocks and resets, so the entity doesn't permanently lose the player.
    private int   stuckTicks          = 0;
    private Vec3  lastPosition        = null;
    // Entity is considered "stuck" if it moved less than this many blocks per tick
    private static final int    STUCK_THRESHOLD_TICKS  = 10;   // 10 ticks = 0.5 seconds
    private static final double STUCK_MOVE_THRESHOLD   = 0.05; // blocks/tick

    // ── Target cache ─────────────────────────────────────────────────────────
    private int targetCacheTimer = 0;
    @Nullable
    private LivingEntity cachedTarget = null;

    // All players who have been chased by this specific instance.
    // Used by tickChasePlayerDeathCheck() to detect that a non-primary target
    // has died — checking the current target alone would miss a second player.
    final java.util.Set<java.util.UUID> chasedPlayers = new java.util.HashSet<>();

    @Nullable private java.util.UUID pendingKickUUID = null;

    private final java.util.Map<java.util.UUID, Integer> kickQueue =
            new java.util.HashMap<>();

    // ── Constructor ───────────────────────────────────────────────────────────
    public ConvexEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // CONVEX instances always spawn persistent, aggro and upright. Every other type spawns
        // crawling as a stalker with a 100-tick immunity window.
        if (type == ModEntities.CONVEX.get()) {
            this.setPersistenceRequired();
            this.isCrawling        = false;
            this.spawnImmunityTicks = 20; // brief spawn buffer
            this.spawnedAsAggro    = true;  // spawns chasing
        } else {
            this.isCrawling        = true;
            this.spawnImmunityTicks = 100; // 5s immunity after spawning
            this.spawnedAsAggro    = false;
        }
    }

    @Override
    public float maxUpStep() {
        // Default entities walk up a max of 0.6 blocks (slab height).
        // Raise it to 1.0 so the entity can climb full blocks.
        return 1.0F;
    }

    // External callers set this to suppress the spawn sounds for this specific instance.
    public void setSkipSpawnChaseSound(boolean skip) {
        this.skipSpawnChaseSound = skip;
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Doors can be opened and passed, and the entity swims when in water instead of sinking.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    // ── Save / load ───────────────────────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // chasedPlayers, chaseKillDelay, spawnImmunityTicks and the cached target are not saved.
        // After a reload they start from their defaults.
        tag.putBoolean("ConvexFirstSpawn",         isFirstSpawn);
        tag.putBoolean("ConvexSpawnedAsAggro",      spawnedAsAggro);
        tag.putBoolean("ConvexAggroIntroPlayed",    aggroIntroPlayed);
        tag.putBoolean("ConvexIsChasing",           isChasing);
        tag.putBoolean("ConvexIsCrawling",          isCrawling);
        tag.putBoolean("ConvexLoreUnlocked",        loreUnlocked);
        tag.putBoolean("ConvexHasEverSeenPlayer",   hasEverSeenPlayer);
        tag.putBoolean("ConvexSkipSpawnSound",      skipSpawnChaseSound);
        tag.putBoolean("ConvexChasePacketSent",     chasePacketSent);
        tag.putBoolean("ConvexChaseSoundPlaying",   chaseSoundPlaying);
        // wasHardmode is frozen on chase entry — persisted so server restarts don't
        // re-read a potentially-changed Config value mid-chase.
        tag.putBoolean("ConvexWasHardmode",         wasHardmode);
        // aggroTicks: elapsed ticks in current chase stint — persisted so a
        // server restart mid-aggro picks up the despawn timer where it left off.
        tag.putInt("ConvexAggroTicks",              aggroTicks);
        tag.putInt("ConvexProximityDmgCd",          proximityDamageCooldown);
        tag.putInt("ConvexStalkRollTimer",          stalkRollTimer);
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Expand by 10 blocks per side so the entity is not frustum-culled
        // while standing at the edge of the player's field of view.
        return getBoundingBox().inflate(10.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // Always render regardless of distance
        return true;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so tags saved without a key keep the constructor and
        // field defaults.
        if (tag.contains("ConvexFirstSpawn"))             isFirstSpawn        = tag.getBoolean("ConvexFirstSpawn");
        if (tag.contains("ConvexSpawnedAsAggro"))          spawnedAsAggro      = tag.getBoolean("ConvexSpawnedAsAggro");
        if (tag.contains("ConvexAggroIntroPlayed"))        aggroIntroPlayed    = tag.getBoolean("ConvexAggroIntroPlayed");
        // The synced flags are written together with the fields, so clients see the loaded state
        // without waiting for a setter call.
        if (tag.contains("ConvexIsChasing"))               { isChasing         = tag.getBoolean("ConvexIsChasing");
                                                             entityData.set(DATA_IS_CHASING, isChasing); }
        if (tag.contains("ConvexLoreUnlocked"))            loreUnlocked        = tag.getBoolean("ConvexLoreUnlocked");
        if (tag.contains("ConvexIsCrawling"))              { isCrawling        = tag.getBoolean("ConvexIsCrawling");
                                                             entityData.set(DATA_IS_CRAWLING, isCrawling); }
        if (tag.contains("ConvexHasEverSeenPlayer"))       hasEverSeenPlayer   = tag.getBoolean("ConvexHasEverSeenPlayer");
        if (tag.contains("ConvexSkipSpawnSound"))          skipSpawnChaseSound = tag.getBoolean("ConvexSkipSpawnSound");
        if (tag.contains("ConvexChasePacketSent"))         chasePacketSent     = tag.getBoolean("ConvexChasePacketSent");
        if (tag.contains("ConvexChaseSoundPlaying"))       chaseSoundPlaying   = tag.getBoolean("ConvexChaseSoundPlaying");
        if (tag.contains("ConvexWasHardmode"))             wasHardmode         = tag.getBoolean("ConvexWasHardmode");
        if (tag.contains("ConvexAggroTicks"))              aggroTicks          = tag.getInt("ConvexAggroTicks");
        if (tag.contains("ConvexProximityDmgCd"))          proximityDamageCooldown = tag.getInt("ConvexProximityDmgCd");
        if (tag.contains("ConvexStalkRollTimer"))          stalkRollTimer      = tag.getInt("ConvexStalkRollTimer");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnReason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnReason, spawnData);
        // Only aggro types are forced into chase here. This runs before the entity is added to the
        // level, so onAddedToLevel already sees isChasing when it picks the starting speed.
        if (this.spawnedAsAggro) {
            this.isChasing          = true;
            this.isCrawling         = false;
            this.isTransforming     = false;
            this.aggroIntroPlayed   = true;
            this.aggroTicks         = 0;
            this.entityData.set(DATA_IS_CHASING,      true);
            this.entityData.set(DATA_IS_CRAWLING,     false);
            this.entityData.set(DATA_IS_TRANSFORMING, false);
        }
        return data;
    }

    // ── onAddedToLevel ────────────────────────────────────────────────────────
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            double startSpeed = this.isChasing ? CHASE_SPEED : this.isCrawling ? STALK_SPEED : WANDER_SPEED;
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(startSpeed);
            // Cleared at once and persisted. A reloaded entity therefore never replays the spawn
            // sounds, the lore unlock or the chase start.
            if (isFirstSpawn) {
                isFirstSpawn = false;
                if (spawnedAsAggro) {
                    registerChaser(this);
                    unlockLoreForAllPlayers();
                    // Interrupt any currently playing sound for the targeted player,
                    // then start the chase sequence immediately.
                    // Always sent regardless of skipSpawnChaseSound.
                    ServerPlayer nearest = findNearestServerPlayer(AGGRO_DETECT_RANGE);
                    if (nearest != null) {
                        nearest.connection.send(new ClientboundStopSoundPacket(null, null));
                        sendChaseStart(nearest);
                    }
                    if (!skipSpawnChaseSound) {
                        // Jumpscare and chase track are played together on the same tick.
                        level().playSound(null, this.blockPosition(),
                                ModSounds.CONVEX_JUMPSCARE.get(),
                                SoundSource.HOSTILE, 5.0F, 1.0F);
                        // Play hardmode chase (longer track) if hardmode is on.
                        // wasHardmode isn't set yet at this point, so read the config directly.
                        SoundEvent introChase = Config.ENABLE_HARDMODE.get()
                                ? ModSounds.CONVEX_CHASE_LONG.get()
                                : ModSounds.CONVEX_CHASE_SHORT.get();
                        level().playSound(null, this.blockPosition(),
                                introChase,
                                SoundSource.HOSTILE, 5.0F, 1.0F);
                    }
                    chaseSoundPlaying       = true;
                    chasePacketSent         = true;
                    this.aggroTicks         = 0;  // just arrived in aggro — start fresh despawn timer
                    // Frozen here so the despawn limit matches the track chosen just above.
                    this.wasHardmode        = Config.ENABLE_HARDMODE.get();
                } else {
                    level().playSound(null, this.blockPosition(),
                            ModSounds.CONVEX_SPAWN.get(),
                            SoundSource.HOSTILE, 3.0F, 1.0F);
                }
            } else if (spawnedAsAggro && isChasing) {
                registerChaser(this);
            }
        }
        // Runs on both sides after every add. It re-applies the loaded flags to synced data and
        // refreshes the hitbox for the chasing size.
        setCrawling(this.isCrawling);
        setChasing(this.isChasing);
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Every discard() path in this class ends here, because discard() calls remove(). Together
        // with setRemoved(), this guarantees this instance never stays in ACTIVE_CHASERS after
        // leaving the world, whichever path removed it.
        unregisterChaser(this);
        super.remove(reason);
    }

    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Chunk unloads and dimension changes reach here without going through remove().
        unregisterChaser(this);
        super.setRemoved(reason);
    }

    // ── Animation controller ──────────────────────────────────────────────────
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 makes state changes snap straight to the new animation with no
        // blending.
        controllers.add(
                new AnimationController<>(this, "movement_controller", 0, this::movementAnimController)
                        .triggerableAnim("crawl_idle",  ANIM_CRAWL_IDLE)
                        .triggerableAnim("crawl",       ANIM_CRAWL)
                        .triggerableAnim("idle",        ANIM_IDLE)
                        .triggerableAnim("chase",       ANIM_CHASE)
                        .triggerableAnim("chasecrawl",  ANIM_CHASECRAWL)
        );
    }

    private PlayState movementAnimController(AnimationState<ConvexEntity> state) {
        boolean chasing      = entityData.get(DATA_IS_CHASING);
        boolean crawling     = entityData.get(DATA_IS_CRAWLING);
        boolean transforming = entityData.get(DATA_IS_TRANSFORMING);
        boolean closeChasing = entityData.get(DATA_IS_CLOSE_CHASING);
        AnimationController<?> ctrl = state.getController();
        RawAnimation desired;
        String desiredName;

        if (chasing) {
            // Close to the target → chase; further away → chasecrawl
            if (closeChasing) { desired = ANIM_CHASE; desiredName = "animation.convex.chase"; }
            else              { desired = ANIM_CHASECRAWL; desiredName = "animation.convex.chasecrawl"; }
        } else if (transforming) {
            // Use plain idle during transformation
            desired = ANIM_IDLE;
            desiredName = "animation.convex.idle";
        } else if (crawling) {
            if (state.isMoving()) { desired = ANIM_CRAWL; desiredName = "animation.convex.crawl"; }
            else                  { desired = ANIM_CRAWL_IDLE; desiredName = "animation.convex.crawl_idle"; }
        } else {
            desired = ANIM_IDLE; desiredName = "animation.convex.idle";
        }

        // Reset only when the wanted animation differs from the one playing. Resetting on every
        // call would restart the loop every frame.
        if (!isCurrentAnimation(ctrl, desiredName)) { ctrl.forceAnimationReset(); ctrl.setAnimation(desired); }
        return PlayState.CONTINUE;
    }

    /**
     * Name comparison is exact. desiredName in movementAnimController must match the string passed
     * to thenLoop, or the animation restarts every frame.
     */
    private boolean isCurrentAnimation(AnimationController<?> controller, String name) {
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── Attributes ────────────────────────────────────────────────────────────
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,      200.0)
                // Default base — the live speed is set per state at runtime.
                .add(Attributes.MOVEMENT_SPEED,  WANDER_SPEED)
                .add(Attributes.FOLLOW_RANGE,    2048.0)
                .add(Attributes.ATTACK_DAMAGE,              10000.0)
                .add(Attributes.KNOCKBACK_RESISTANCE,       1.0);
    }

    // ── Goals ─────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // Priority 0: place cobblestone under and around the entity whenever it's
        // chasing in or near a fluid (water or lava), so it has a floor to stand on.
        this.goalSelector.addGoal(0, new ConvexCobbleBridgeGoal(this));

        // Priority 1: approach the target
        this.goalSelector.addGoal(1, new ConvexApproachGoal(this));
        this.goalSelector.addGoal(1, new ConvexMineshaftApproachGoal(this));

        // Priority 2: break blocks while chasing when a solid block is in the path.
        this.goalSelector.addGoal(2, new ConvexBlockBreakGoal(this));

        // Priority 4: convex_mineshaft wandering
        this.goalSelector.addGoal(4, new ConvexMineshaftWanderGoal(this));

        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1,
                new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
                        p -> { if (!(p instanceof Player pl)) return false;
                            if (pl.isCreative() || pl.isSpectator()) return false;
                            // Aggro spawns accept any survival or adventure player at any
                            // distance. Others only accept players within 80 blocks, measured as a
                            // real distance.
                            if (!spawnedAsAggro) {
                                double detRange = (this.getType() == ModEntities.CONVEX_MINESHAFT_STALK.get())
                                        ? MINESHAFT_DETECT_RANGE
                                        : DETECT_RANGE;
                                return this.distanceTo(pl) <= (float) detRange;
                            }
                            return true; }));
    }

    // ── Damage immunity ───────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage tagged as bypassing invulnerability or effects can hurt this entity.
        // Everything else is ignored.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) ||
                source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            return super.hurt(source, amount);
        }
        if (source.getDirectEntity() instanceof Projectile proj) {
            // Projectiles that hit are sent back along their own path with the same speed.
            proj.setDeltaMovement(proj.getDeltaMovement().scale(-1));
        }
        return false;
    }

    // ── Jitter — server decides, client applies ──────────────────────────────
    // Jitter only plays in two situations:
    //   1. Idle (not chasing, crawling or transforming)
    //   2. Close chase (isCloseChasing)
    // isCloseChasing is managed by tickCloseChaseDistance() so no distance
    // calculation is needed here — just read the result.
    private void tickJitter() {
        boolean chasing     = entityData.get(DATA_IS_CHASING);
        boolean crawling    = entityData.get(DATA_IS_CRAWLING);
        boolean transforming = entityData.get(DATA_IS_TRANSFORMING);
        boolean closeChasing = entityData.get(DATA_IS_CLOSE_CHASING);
        boolean isPlayingIdle = !chasing && !crawling && !transforming;
        boolean isPlayingChase = chasing && closeChasing;
        boolean shouldJitter = isPlayingIdle || isPlayingChase;

        // Written only on change, so the flag never needs to be re-sent while the state holds.
        if (entityData.get(DATA_IS_JITTERING) != shouldJitter) {
            setJittering(shouldJitter);
        }
    }

    // ── Close-chase distance tracker ─────────────────────────────────────────
    // Updated every tick on the server. When the distance to the target drops
    // to CLOSE_CHASE_DISTANCE or less, switch to the close chase state (and
    // slower speed); back above it and we revert to chasecrawl.
    private void tickCloseChaseDistance() {
        // Clearing the close flag when not chasing keeps tickJitter and the animation controller
        // from seeing a stale close state.
        if (!isChasing) {
            if (entityData.get(DATA_IS_CLOSE_CHASING)) setCloseChasing(false);
            return;
        }

        LivingEntity target = getTarget();
        if (target == null) {
            if (entityData.get(DATA_IS_CLOSE_CHASING)) setCloseChasing(false);
            return;
        }

        double distSq  = distanceToSqr(target);
        // CLOSE_CHASE_DISTANCE_SQ is 4 × 4 = 16. A target 3.9 blocks away (15.21) counts as close,
        // and one 4.1 blocks away (16.81) does not.
        boolean shouldBeClose = distSq <= (CLOSE_CHASE_DISTANCE_SQ);

        // Speed is written only when the close state flips. Chase entry sets CHASE_SPEED and the
        // synced flag starts false, so the two stay consistent.
        if (shouldBeClose != entityData.get(DATA_IS_CLOSE_CHASING)) {
            setCloseChasing(shouldBeClose);
            // Keep speed in sync with player distance
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(
                    shouldBeClose ? CHASE_SPEED_CLOSE : CHASE_SPEED);
        }
    }

    // ── Stuck detection ──────────────────────────────────────────────────────
    // Runs every tick during chase mode. If position barely changes for
    // STUCK_THRESHOLD_TICKS consecutive ticks, the entity is jammed in terrain,
    // so it teleports nearby or clears surrounding blocks, then re-paths.
    private void tickStuckDetection() {
        if (!isChasing) {
            stuckTicks   = 0;
            lastPosition = null;
            return;
        }

        Vec3 pos = this.position();
        if (lastPosition == null) {
            // The first chase tick only records a position. Movement is measured from the second
            // tick on.
            lastPosition = pos;
            return;
        }

        double moved = pos.distanceTo(lastPosition);
        lastPosition = pos;

        // Moving less than 0.05 blocks per tick for 10 ticks in a row (under 0.5 blocks in half a
        // second) counts as stuck.
        if (moved < STUCK_MOVE_THRESHOLD) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD_TICKS) {
                // Reset before the clearing pass, so another attempt needs 10 more stuck ticks
                // instead of firing every tick.
                stuckTicks = 0;
                emergencyClearSurroundingBlocks();
            }
        } else {
            stuckTicks = 0;
        }
    }

    // With block breaking disabled, tries random short-range teleports; otherwise
    // destroys the blocks around the hitbox. Either way, re-paths to the target.
    private void emergencyClearSurroundingBlocks() {
        if (!Config.ENABLE_BLOCK_BREAKING.get()) {
            // Up to 10 random teleport attempts within a small radius.
            for (int i = 0; i < 10; i++) {
                // Candidate offsets span ±4 blocks on X and Z, and -2 to +2 blocks on Y. A spot
                // needs two air blocks stacked, so the entity has room to stand.
                double x = this.getX() + (random.nextDouble() - 0.5) * 8;
                double y = this.getY() + (random.nextInt(5) - 2);
                double z = this.getZ() + (random.nextDouble() - 0.5) * 8;
                BlockPos tpPos = BlockPos.containing(x, y, z);
                if (level().getBlockState(tpPos).isAir() &&
                        level().getBlockState(tpPos.above()).isAir()) {
                    // The false argument suppresses teleport particles. The loop stops at the
                    // first successful teleport, so at most 10 tries are made per stuck event.
                    if (randomTeleport(x, y, z, false)) break;
                }
            }
        } else {
            // Block breaking enabled, so destroy the hitbox volume.
            net.minecraft.world.phys.AABB box = this.getBoundingBox();

            int minX = (int) Math.floor(box.minX - 1);
            int maxX = (int) Math.floor(box.maxX + 1);
            // Rows start one block above the feet, so the floor and the feet layer are never
            // broken here. Example: a 0.8-wide, 1.2-tall chasing box at x 10.1–10.9, y 64.0–65.2
            // gives x 9 to 11, y 65 to 65, which is a 3×3 layer at head height.
            int minY = (int) Math.floor(box.minY) + 1;
            int maxY = (int) Math.floor(box.maxY + 0.2);
            int minZ = (int) Math.floor(box.minZ - 1);
            int maxZ = (int) Math.floor(box.maxZ + 1);

            net.minecraft.core.BlockPos.MutableBlockPos bp =
                    new net.minecraft.core.BlockPos.MutableBlockPos();

            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        tryBreakBlock(bp.set(x, y, z));
                    }
                }
            }
        }

        // Asks for a new path right away, since the old one was planned through terrain that has
        // just changed.
        LivingEntity t = getTarget();
        if (t != null) {
            getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), CHASE_MOVE_MULT);
        }
    }

    // Single-block break helper for the stuck pass.
    private void tryBreakBlock(net.minecraft.core.BlockPos pos) {
        if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(pos);
        if (state.isAir() || state.liquid()) return;
        // Cobblestone, mossy cobblestone and cobbled deepslate are never broken. The floor that
        // ConvexCobbleBridgeGoal lays down would otherwise be dug away again.
        if (!state.is(Blocks.COBBLESTONE) && !state.is(Blocks.MOSSY_COBBLESTONE) && !state.is(Blocks.COBBLED_DEEPSLATE)) {
            float h = state.getDestroySpeed(level(), pos);
            // A negative hardness marks unbreakable blocks. Those, and anything at or above
            // MAX_BREAK_HARDNESS, are left in place. Blocks are destroyed without drops.
            if (h >= 0 && h < MAX_BREAK_HARDNESS) level().destroyBlock(pos, false);
        }
    }

    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type,
                                                 ServerLevelAccessor level,
                                                 MobSpawnType reason,
                                                 BlockPos pos,
                                                 RandomSource random) {
        // Any position above Y 40 is rejected before any structure lookup.
        if (pos.getY() > 40) return false;

        // Structure & Difficulty checks — only possible on a real server level
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {

            // Helper to check if 'pos' is inside a specific structure
            java.util.function.Function<ResourceKey<net.minecraft.world.level.levelgen.structure.Structure>, Boolean> isInsideStructure = (key) -> {
                try {
                    // 1. Get the structure registry
                    var registryAccess = serverLevel.registryAccess();
                    var registry = registryAccess.registryOrThrow(Registries.STRUCTURE);

                    // 2. Wrap the structure holder in a HolderSet
                    net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> holders =
                            HolderSet.direct(registry.getHolderOrThrow(key));

                    // 3. Check the specific position
                    return serverLevel.structureManager().getStructureWithPieceAt(pos, holders).isValid();
                } catch (Exception e) {
                    // A registry or lookup failure counts as "not inside", so the spawn falls
                    // through to the normal rules.
                    return false;
                }
            };

            // 1. Exclude Ancient Cities entirely
            if (isInsideStructure.apply(BuiltinStructures.ANCIENT_CITY)) return false;

            // 2. Exclude entirely in Peaceful
            Difficulty difficulty = serverLevel.getDifficulty();


            if (difficulty == Difficulty.PEACEFUL) return false;

            // 3. Mineshafts use the normal monster spawn rules
            boolean isMineshaft = isInsideStructure.apply(BuiltinStructures.MINESHAFT)
                    || isInsideStructure.apply(BuiltinStructures.MINESHAFT_MESA);

            if (isMineshaft) {
                return Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
            }
        }

        return Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
    }

    @Nullable
    private ServerPlayer findNearestServerPlayer(double range) {
        var box = this.getBoundingBox().inflate(range);
        var players = level().getEntitiesOfClass(
                Player.class, box,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        ServerPlayer nearest = null; double nearestDist = Double.MAX_VALUE;
        for (var p : players) {
            // Only ServerPlayer instances count, because the caller needs a connection to send
            // packets to.
            if (p instanceof ServerPlayer sp) {
                double d = this.distanceToSqr(p);
                if (d < nearestDist) { nearestDist = d; nearest = sp; }
            }
        }
        return nearest;
    }

    // ── convex_mineshaft proximity / stalking ───────────────────────────────────────
    // Only runs for crawling CONVEX_MINESHAFT_STALK instances that are not aggro.
    //   - Player within 2 blocks: roll every STALK_ROLL_INTERVAL (10 ticks).
    //     STALK_AGGRO_CHANCE (65%) → trigger the transformation into chase mode,
    //     otherwise → proximity damage hit (PROXIMITY_DAMAGE, with cooldown).
    //   - If the player moves out of range, the roll timer resets.
    private void tickProximityEffects() {
        // Aggro states don't stalk
        if ((spawnedAsAggro || isChasing || isTransforming)) {
            return;
        }

        // ── Crawl mode only: stalking / proximity attack ──────────────────────
        if (!isCrawling)              return;
        if (level().isClientSide())   return;
        if (getType() != ModEntities.CONVEX_MINESHAFT_STALK.get()) return;

        LivingEntity target = getTarget();
        if (!(target instanceof ServerPlayer sp)) { stalkRollTimer = 0; return; }

        double distSq = this.distanceToSqr(target);
        double range = 2.0;
        // Within 2 blocks means distSq ≤ 4.
        if (distSq > range * range) {
            // Player moved away — reset so the next approach is a fresh roll
            stalkRollTimer = 0;
            return;
        }

        stalkRollTimer++;
        // The roll fires only after STALK_ROLL_INTERVAL consecutive ticks in range. Leaving range
        // at any point resets the count.
        if (stalkRollTimer < STALK_ROLL_INTERVAL) return;
        stalkRollTimer = 0; // fires once per interval while in range

        // Example: with STALK_AGGRO_CHANCE 0.65, about 65 of 100 rolls start the transformation
        // and the rest try proximity damage.
        if (random.nextDouble() < STALK_AGGRO_CHANCE) {
            triggerTransformation();
        } else {
            attackProximityPlayer(sp);
        }
    }

    private void attackProximityPlayer(ServerPlayer sp) {
        // The cooldown only counts down when this method runs, which is once per stalking roll
        // (every STALK_ROLL_INTERVAL ticks in range). It is therefore measured in rolls, not
        // ticks. Example: a cooldown of 40 lasts 40 rolls.
        if (proximityDamageCooldown > 0) { proximityDamageCooldown--; return; }

        boolean wasAlive = sp.isAlive();

        // Clear invulnerableTime so the hit isn't swallowed by i-frames.
        sp.invulnerableTime = 0;

        boolean hit = sp.hurt(level().damageSources().mobAttack(this), PROXIMITY_DAMAGE);

        if (hit) {
            proximityDamageCooldown = PROXIMITY_DAMAGE_COOLDOWN;
            // Kill confirmed directly — play kill sound and queue kick.
            // The wasAlive check skips cleanup if the player was already dead.
            if (wasAlive && !sp.isAlive()) {
                // The kill sound is delayed two ticks and played at a copied position, because
                // this entity discards itself below.
                if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                    final net.minecraft.core.BlockPos killPos = sp.blockPosition().immutable();
                    sl.getServer().tell(new net.minecraft.server.TickTask(
                            sl.getServer().getTickCount() + 2, () ->
                            sl.playSound(null, killPos,
                                    ModSounds.CONVEX_KILL.get(),
                                    SoundSource.HOSTILE, 3.0F, 1.0F)));
                }
                // This path doesn't go through killPlayer(), so queue the kick here.
                if (Config.ENABLE_KICKING.get()) {
                    com.jalviren.array.events.ModEvents.queueKick(sp.getUUID(), KICK_DELAY_TICKS);
                }
                unregisterChaser(this);
                // The stalker is removed after a kill by proximity damage. It does not switch into
                // a chase.
                this.discard();
            }
        }
    }

    // ── tick() — server side state machine only ───────────────────────────────
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // After a kill, stop all logic.
        if (hasKilledPlayer) {
            return;
        }

        // Per-tick checks: close-chase distance (jitter responsiveness),
        // stuck detection (needs 1 tick resolution), and stalking proximity.
        tickCloseChaseDistance();
        tickJitter();
        tickStuckDetection();
        tickProximityEffects();

        // Send the chase start to the current target if it hasn't been sent yet.
        if (isChasing && !chasePacketSent) {
            chasePacketSent = true;
            LivingEntity currentTarget = getTarget();
            if (currentTarget instanceof ServerPlayer sp) {
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
                sendChaseStart(sp);
            }
        }

        // Periodic duplicate check — every 10 seconds.
        // Despawns any extra normal Convex entities lurking nearby.
        duplicateCheckTick++;
        if (duplicateCheckTick >= DUPLICATE_CHECK_TICKS) {
            duplicateCheckTick = 0;
            despawnDuplicates();
        }

        // ── Chase phase: periodic time swap ──
        if (isChasing) {
            // Swap time every 40 + 0..59 ticks
            timeSwapTick++;
            // The bound is re-rolled on every tick, not once per interval. A swap can never fire
            // before tick 40 and always fires by tick 99, but the delays are not spread evenly
            // over 40 to 99.
            if (timeSwapTick >= (40 + random.nextInt(60))) {
                timeSwapTick = 0;
                randomTimeSwitch();
            }

            // After CHASE_KILL_DELAY ticks the player can die by proximity
            if (chaseKillDelay < CHASE_KILL_DELAY) {
                chaseKillDelay++;
            }

            // Detect death of the current target or any other chased player.
            tickChasePlayerDeathCheck();

            // aggroTicks: count every tick we are in chase mode.
            // wasHardmode is frozen at chase entry — not re-read live so a mid-chase
            // config change can't extend or cut the duration retroactively.
            aggroTicks++;
            // Uses the hardmode flag frozen at chase entry. Example: a chase started in hardmode
            // despawns after 900 ticks (45s) even if the config is switched off midway.
            int despawnTicks = wasHardmode ? AGGRO_DESPAWN_TICKS_HARD : AGGRO_DESPAWN_TICKS_NORMAL;
            if (aggroTicks >= despawnTicks) {
                // Returns straight away, because the entity is discarded and nothing after this
                // point should run for it.
                cleanupAndDespawn();
                return;
            }
        }

        if (this.isTransforming) {
            // Counts TRANSFORM_TICKS down to 0 and returns each tick. During the transformation
            // there is no targeting, despawn logic or chase entry. finishTransformation runs on
            // the tick the count reaches 0.
            if (transformTicks > 0) { transformTicks--; if (transformTicks == 0) finishTransformation(); return; }
            // if transformTicks is already 0 for some reason, fall through
        }

        // Resolve target — the nearest player is only re-searched every TARGET_CACHE_TICKS.
        LivingEntity target = getCachedTarget();
        // tick() runs after super.tick(), where the target goal already ran. This call therefore
        // overwrites whatever that goal chose, and the cached nearest player is the effective
        // target.
        setTarget(target);

        if (target != null) {
            hasEverSeenPlayer = true;
            // Stalk entities lock persistence the moment a player enters detect
            // range — prevents vanilla despawning them mid-hunt.
            if (getType() == ModEntities.CONVEX_MINESHAFT_STALK.get() && !isPersistenceRequired()) {
                setPersistenceRequired();
            }
        }

        // Non-chasing CONVEX-type entities despawn after a while when only
        // untargetable (e.g. creative) players are nearby.
        if (!isChasing && getType() == ModEntities.CONVEX.get()) {
            // Creative players count here, spectators do not. This lets "only creative players
            // nearby" be told apart from "nobody nearby".
            boolean anyNonSpectatorInRange = target != null || !level().getEntitiesOfClass(
                    Player.class,
                    this.getBoundingBox().inflate(DETECT_RANGE),
                    p -> p.isAlive() && !p.isSpectator()
            ).isEmpty();

            // All three conditions must hold for 400 consecutive ticks (20s). Any tick with a
            // valid target, an empty area, or no player ever seen resets the count.
            if (target == null && anyNonSpectatorInRange && hasEverSeenPlayer) {
                // Only despawn if we've actually seen a valid player before
                creativeDespawnTicks++;
                if (creativeDespawnTicks >= CREATIVE_DESPAWN_TICKS) {
                    cleanupAndDespawn();
                    return;
                }
            } else {
                creativeDespawnTicks = 0;
            }
        }

        if (target == null) {
            // An aggro-spawned chaser with no target does not leave chase mode. It keeps chasing
            // until the aggro despawn timer ends it.
            if (isChasing && !spawnedAsAggro) exitChaseMode();
            return;
        }

        if (!isChasing) {
            if (isCrawling) {
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(STALK_SPEED);
                // Safety: cancel any pending aggro swap if we got back to crawling
                aggroSwapTicks   = 0;
                aggroSwapPending = false;
                // Stalk entities handle transformation through tickProximityEffects()'s roll,
                // so the close-range shortcut here is skipped for convex_mineshaft.
                if (getType() != ModEntities.CONVEX_MINESHAFT_STALK.get()) {
                    // Crawling non-stalkers transform once a player is within CHASE_RANGE.
                    // Example: 5 blocks compares distSq against 25.
                    if (distanceToSqr(target) <= (CHASE_RANGE * CHASE_RANGE)) { triggerTransformation(); }
                }
            } else {
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
                // Wandering: enter chase after AGGRO_SWAP_DELAY ticks with a player target
                if (target instanceof ServerPlayer sp) {
                    aggroSwapPending = true;
                    aggroSwapTicks++;
                    if (aggroSwapTicks >= AGGRO_SWAP_DELAY) {
                        aggroSwapTicks   = 0;
                        aggroSwapPending = false;
                        enterChaseMode(sp);
                    }
                }
            }
        }
    }

    // getCachedTarget() — returns cached target, re-resolving every TARGET_CACHE_TICKS (5 ticks)
    // or when the cached one is gone.
    @Nullable
    private LivingEntity getCachedTarget() {
        // Decremented before the check and starts at 0, so the first call always resolves
        // immediately. After that, a search runs every TARGET_CACHE_TICKS, or sooner if the cached
        // player died or was removed.
        targetCacheTimer--;
        if (targetCacheTimer <= 0 || cachedTarget == null || !cachedTarget.isAlive() || cachedTarget.isRemoved()) {
            cachedTarget      = findNearestPlayer();
            targetCacheTimer = TARGET_CACHE_TICKS;
        }
        return cachedTarget;
    }

    // ── Player death kick ─────────────────────────────────────────────────────
    public void handleExternalPlayerDeath(ServerPlayer player) {
        // Handles at most one death per instance. After it runs, hasKilledPlayer stops all tick
        // logic, but the entity is not discarded here.
        if (hasKilledPlayer) return;
        // Only act if this Convex was actually chasing this specific player
        boolean isTracked = chasedPlayers.contains(player.getUUID());
        boolean isTarget  = getTarget() != null && getTarget().getUUID().equals(player.getUUID());
        // Ignores deaths of players this instance never chased or targeted.
        if (!isTracked && !isTarget) return;

        // Clear chase effect immediately — player is already dead.
        ModNetwork.sendChasePacket(player, false);
        if (Config.ENABLE_KICKING.get()) {
            ModNetwork.sendDeathLockPacket(player, false);
            // The disconnect is left to the delayed kick queued after the inventory drop below.
        } else {
            ModNetwork.sendDeathLockPacket(player, false);
        }

        chasedPlayers.remove(player.getUUID());
        if (isTarget) setTarget(null);

        // Restore time and clean up chase state
        restoreTime();
        hasKilledPlayer = true;
        unregisterChaser(this);
        // Persist kill so any stale Convex after reconnect knows a death already happened
        ModEvents.writeKillFlag(player, this.getUUID());

        // Manually drop inventory unless keepInventory is on
        if (!player.level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            player.getInventory().dropAll();
        }

        // Kick is queued after the inventory drop
        if (Config.ENABLE_KICKING.get()) {
            ModEvents.queueExternalDeathKick(player.getUUID(), KICK_DELAY_TICKS);
        } else {
            ModNetwork.sendDeathLockPacket(player, false);
        }
    }

    // ── tickChasePlayerDeathCheck ──────────────────────────────────────────────
    // Called every tick during chase mode. Checks the current target first, then
    // cross-references chasedPlayers against online players and fires
    // handleExternalPlayerDeath for any that are now dead. Offline players are
    // dropped from the set.
    private void tickChasePlayerDeathCheck() {
        // Returns early on a client level, where getServer() is null, or after a kill has already
        // been handled.
        if (level().getServer() == null || hasKilledPlayer) return;

        // Always check if our actual target is dead first
        LivingEntity currentTarget = getTarget();
        if (currentTarget instanceof ServerPlayer targetSp && !targetSp.isAlive()) {
            handleExternalPlayerDeath(targetSp);
            return;
        }

        // Then check all chased players to catch secondary targets
        if (chasedPlayers.isEmpty()) return;

        // The death check runs every chase tick. A target that died is handled first. Then every
        // chased UUID is looked up in the player list, because a second player chased earlier may
        // die while not being the current target.
        java.util.Iterator<java.util.UUID> it = chasedPlayers.iterator();
        while (it.hasNext()) {
            java.util.UUID uuid = it.next();
            net.minecraft.server.level.ServerPlayer sp =
                    level().getServer().getPlayerList().getPlayer(uuid);
            if (sp == null) {
                // Offline players are dropped through the iterator's own remove(), which is the
                // only safe way to shrink the set while walking it.
                it.remove();
                continue;
            }
            if (!sp.isAlive()) {
                handleExternalPlayerDeath(sp);
                // Returns right after handling one death. handleExternalPlayerDeath removes that
                // UUID from chasedPlayers, and calling it.next() after that would throw
                // ConcurrentModificationException. After the call, hasKilledPlayer is set, so
                // finishing the loop would do nothing anyway.
                return;
            }
        }
    }

    // ── ConvexMineshaftApproachGoal ──────────────────────────────────────────
    // While a convex_mineshaft stalker is crawling, look at the target and
    // re-path toward it every 4 ticks.
    static class ConvexMineshaftApproachGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private final ConvexEntity convex;
        private int recalcTimer = 0;
        ConvexMineshaftApproachGoal(ConvexEntity e) {
            this.convex = e;
            setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Only applies while in crawl/stalk mode, not while chasing or transforming.
            if (convex.getType() != ModEntities.CONVEX_MINESHAFT_STALK.get()) return false;
            // Stops the moment a transformation or chase begins, so the approach goal never fights
            // those states for movement.
            if (convex.isChasing || convex.isTransforming) return false;
            if (!convex.isCrawling) return false;
            LivingEntity t = convex.getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() { recalcTimer = 0; }

        @Override
        public void tick() {
            LivingEntity t = convex.getTarget();
            if (t == null) return;

            convex.getLookControl().setLookAt(t, 30.0F, 30.0F);
            recalcTimer++;
            if (recalcTimer >= 4) {
                recalcTimer = 0;
                // Re-paths every 4 ticks with speed multiplier 1.5 on top of STALK_SPEED.
                convex.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.5);
            }
        }

        @Override
        public void stop() { convex.getNavigation().stop(); recalcTimer = 0; }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        // After a kill — no proximity kills
        if (hasKilledPlayer) return;
        // Runs every aiStep until it reaches 0. Until then, proximity kills are off: 20 ticks for
        // CONVEX, 100 for other types. The count is not saved, so it starts again after a reload.
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // Proximity kill — chase phase only, after CHASE_KILL_DELAY ticks
        if (isChasing && chaseKillDelay >= CHASE_KILL_DELAY) {
            // The hitbox is grown by 0.5 on each side, so a player counts as caught when within
            // half a block of the hitbox. Only the first eligible ServerPlayer found is killed.
            var nearbyPlayers = level().getEntitiesOfClass(Player.class,
                    this.getBoundingBox().inflate(0.5));
            for (var p : nearbyPlayers) {
                if (!p.isAlive() || p.isCreative() || p.isSpectator()) continue;
                if (p instanceof ServerPlayer sp) {
                    killPlayer(sp);
                    return;
                }
            }
        }
    }

    // ── killPlayer() ──────────────────────────────────────────────────────────
    private void killPlayer(ServerPlayer serverPlayer) {
        // Set before anything else. handleExternalPlayerDeath and tickChasePlayerDeathCheck return
        // early once this is true, so any call they get while the player dies below does nothing.
        // tick() and aiStep() also stop all logic from here on.
        hasKilledPlayer = true;
        postKillTicks   = 0;

        unregisterChaser(this);

        // Persist kill so any stale Convex on reconnect knows a death already happened
        ModEvents.writeKillFlag(serverPlayer, this.getUUID());

        // Stop sounds and the chase effect for the victim.
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
        com.jalviren.array.network.ModNetwork.sendChasePacket(serverPlayer, false);
        // Stop sounds for every other player too, so nobody keeps hearing the chase music
        if (level().getServer() != null) {
            for (ServerPlayer sp : level().getServer().getPlayerList().getPlayers()) {
                if (sp.connection == null) continue;
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
                // Also clear chase effect and death-lock for everyone this Convex was chasing
                if (chasedPlayers.contains(sp.getUUID())) {
                    com.jalviren.array.network.ModNetwork.sendChasePacket(sp, false);
                    com.jalviren.array.network.ModNetwork.sendDeathLockPacket(sp, false);
                }
            }
            // Clear the set now that all stop/clear packets are sent
            chasedPlayers.clear();
        }

        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            final net.minecraft.core.BlockPos killPos = serverPlayer.blockPosition().immutable();
            // The kill sound is scheduled two server ticks ahead and played at a copied position.
            // This entity is discarded at the end of this method, so the sound cannot depend on it
            // still existing.
            sl.getServer().tell(new net.minecraft.server.TickTask(
                    sl.getServer().getTickCount() + 2,
                    () -> sl.playSound(null, killPos,
                            ModSounds.CONVEX_KILL.get(),
                            SoundSource.HOSTILE, 3.0F, 1.0F)
            ));
        }

        DamageSource killSource;
        if (level() instanceof net.minecraft.server.level.ServerLevel sl2) {
            killSource = ModDamageTypes.convexKill(sl2, this);
        } else {
            killSource = level().damageSources().mobAttack(this);
        }
        // Clear i-frames, absorption and effects, drop to 1 HP, then hit
        serverPlayer.invulnerableTime = 0;
        serverPlayer.setAbsorptionAmount(0);
        serverPlayer.removeAllEffects();
        // Absorption, effects and i-frames were cleared above, so a 1-point hit at 1 HP is enough
        // to kill. Protection that still reduces or cancels it is covered by the forced death
        // below.
        serverPlayer.setHealth(1.0f);
        serverPlayer.hurt(killSource, 1.0f);
        // If still alive (the hit was mitigated), force the death
        if (serverPlayer.isAlive()) {
            serverPlayer.setHealth(0f);
            serverPlayer.die(killSource);
        }

        // Lock movement if kicking is enabled
        if (Config.ENABLE_KICKING.get()) {
            com.jalviren.array.network.ModNetwork.sendDeathLockPacket(serverPlayer, true);
        }

        // Broadcast ClientboundRemoveEntitiesPacket to all players in range so
        // the entity disappears client-side immediately
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket removePkt =
                    new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket((this.getId()));
            var broadcastBox = this.getBoundingBox().inflate(CLEANUP_BROADCAST_RANGE);
            // Range is a box inflated by 256 on every side, not a sphere. Players in the corners,
            // up to about 443 blocks away diagonally, also get the packet.
            for (var p : sl.getEntitiesOfClass(Player.class, broadcastBox, pl -> true)) {
                if (p instanceof ServerPlayer nearSp && nearSp.connection != null) {
                    nearSp.connection.send(removePkt);
                }
            }
        }
        if (Config.ENABLE_KICKING.get()) {
            com.jalviren.array.events.ModEvents.queueKick(serverPlayer.getUUID(), KICK_DELAY_TICKS);
        }

        // discard() goes through remove(), so the chaser registry is cleared here a second time.
        // That is harmless.
        this.discard();
    }

    // ── findNearestPlayer() ──────────────────────────────────────────────────────
    @Nullable
    private LivingEntity findNearestPlayer() {
        // The search box depends on how the entity started. Aggro spawns look across 2048 blocks,
        // stalkers and others across 80.
        double searchRadius;
        if (this.spawnedAsAggro) {
            searchRadius = AGGRO_DETECT_RANGE;
        } else if (getType() == ModEntities.CONVEX_MINESHAFT_STALK.get()) {
            searchRadius = MINESHAFT_DETECT_RANGE;
        } else {
            searchRadius = DETECT_RANGE;
        }
        // inflate() makes a cube, not a sphere. An 80-block search reaches players up to about 80
        // × √3 ≈ 138.6 blocks away at the corners. Creative and spectator players are never
        // returned.
        var players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(searchRadius),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest = null; double nd = Double.MAX_VALUE;
        // Compares squared distances, which gives the same ordering as real distances without a
        // square root.
        for (var p : players) { double d = this.distanceToSqr(p); if (d < nd) { nd = d; nearest = p; } }
        return nearest;
    }

    // ── despawnDuplicates() ─────────────────────────────────────────────────
    // A CONVEX-type entity discards every other living entity of the same type
    // within DESPAWN_RADIUS. Other types are never affected.
    private void despawnDuplicates() {
        if (getType() != ModEntities.CONVEX.get()) return;
        // DESPAWN_RADIUS inflates the hitbox into a cube, so duplicates up to about 50 × √3 ≈ 86.6
        // blocks away at the corners are removed.
        net.minecraft.world.phys.AABB box =
                this.getBoundingBox().inflate(DESPAWN_RADIUS);
        java.util.List<ConvexEntity> same = level().getEntitiesOfClass(
                ConvexEntity.class,
                box,
                e -> e != this
                        && e.getType() == this.getType()   // same entity type only
                        && e.isAlive()
        );
        // A chasing duplicate is cleaned up first, so its players get the stop packets and the
        // time is restored. Players this Convex still chases are left out, so their chase goes on.
        // Others are simply discarded; remove() unregisters them either way.
        for (var dup : same) {
            if (dup.isChasing) {
                if (isChasing) {
                    dup.chasedPlayers.removeAll(chasedPlayers);
                    if (getTarget() != null) dup.chasedPlayers.remove(getTarget().getUUID());
                    dup.setTarget(null);
                }
                dup.cleanupAndDespawn();
            } else {
                dup.discard();
            }
        }
    }

    // ── sendChaseStart ────────────────────────────────────────────────────────
    private void sendChaseStart(ServerPlayer sp) {
        if (Config.ENABLE_SCREEN_FLASHES.get()) {
            com.jalviren.array.network.ModNetwork.sendChasePacket(sp, true);
        }
        // The UUID is recorded even when screen flashes are off, so the later chase-off and
        // death-lock-off packets still reach this player.
        chasedPlayers.add(sp.getUUID());
    }

    // ── broadcastChaseStop ────────────────────────────────────────────────────
    private void broadcastChaseStop() {
        // Send to everyone we ever chased — not just the current target —
        // then clear the set.
        if (level().getServer() == null) return;

        // Send to all previously chased players
        for (java.util.UUID uuid : chasedPlayers) {
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(uuid);
            if (sp == null) continue; // player logged off, skip
            com.jalviren.array.network.ModNetwork.sendChasePacket(sp, false);
            com.jalviren.array.network.ModNetwork.sendDeathLockPacket(sp, false);
        }
        chasedPlayers.clear();

        // Also cover the current target in case chasedPlayers missed them
        LivingEntity currentTarget = getTarget();
        // The current target gets the stop packets even if it never went through sendChaseStart.
        if (currentTarget instanceof ServerPlayer sp) {
            com.jalviren.array.network.ModNetwork.sendChasePacket(sp, false);
            com.jalviren.array.network.ModNetwork.sendDeathLockPacket(sp, false);
        }
    }

    // ── randomTimeSwitch() ────────────────────────────────────────────────────
    // Swap time to either 1000 (morning) or 13000 (night) randomly every
    // 40+random(0..59) ticks (2-5 seconds) while chasing.
    private void randomTimeSwitch() {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Keeps the current day and only replaces the time within it. Example: dayTime 50500
            // gives day 2, so the new time is 48000 + 13000 = 61000 or 48000 + 1000 = 49000. The
            // clock can move backward within the same day.
            long day = sl.getDayTime() / 24000L;
            sl.setDayTime(day * 24000L + (random.nextBoolean() ? 13000L : 1000L));
        }
    }

    // ── restoreTime() ─────────────────────────────────────────────────────────
    private void restoreTime() {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Example: dayTime 61000 gives day 2, so the clock is set to 48000 + 6000 = 54000.
            long day = sl.getDayTime() / 24000L;
            sl.setDayTime(day * 24000L + 6000L);
        }
    }

    // ── cleanupAndDespawn() ───────────────────────────────────────────────────
    private void cleanupAndDespawn() {
        // chasedPlayers is read to send the stop packets before the set is cleared. The time is
        // restored before the entity leaves.
        broadcastChaseStop();
        restoreTime();
        unregisterChaser(this);
        // Broadcast ClientboundRemoveEntitiesPacket to all players within CLEANUP_BROADCAST_RANGE blocks so the entity's visual despawns immediately
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket pkt =
                    new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(
                            this.getId()
                    );
            var broadcastBox = this.getBoundingBox().inflate(CLEANUP_BROADCAST_RANGE);
            for (var p : sl.getEntitiesOfClass(Player.class, broadcastBox, pl -> true)) {
                if (p instanceof ServerPlayer sp && sp.connection != null) {
                    sp.connection.send(pkt); // force client-side entity removal
                }
            }
        }
        this.discard();
    }

    // ── Transform ─────────────────────────────────────────────────────────────
    private void triggerTransformation() {
        if (this.isTransforming) return;
        startAggroTransformation();
    }

    // ── unlockLoreForAllPlayers ───────────────────────────────────────────────
    private void unlockLoreForAllPlayers() {
        // Runs once per instance, and the flag is persisted. Only players online at that moment
        // are unlocked.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                LoreBookEvents.unlock(sp, "convex");
            }
        }
    }

    // ── startAggroTransformation ──────────────────────────────────────────────
    private void startAggroTransformation() {
        // The guard here and the one in triggerTransformation both stop a second call while the
        // 20-tick countdown runs. Without them, the jumpscare would play again and the countdown
        // would restart.
        if (this.isTransforming) return;
        this.setTransforming(true);
        this.setChasing(false); this.setCrawling(false);
        this.transformTicks = TRANSFORM_TICKS;
        // Speed is set to zero and the navigator stopped, so the entity stands still for the
        // TRANSFORM_TICKS (20 ticks = 1s) before finishTransformation swaps it out.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();

        // Stop all playing sounds for nearby players before the jumpscare.
        var box = this.getBoundingBox().inflate(80.0);
        for (var p : level().getEntitiesOfClass(Player.class,
                box, Player::isAlive)) {
            if (p instanceof ServerPlayer sp) {
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
            }
        }

        level().playSound(null, this.blockPosition(), ModSounds.CONVEX_JUMPSCARE.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
    }

    // ── finishTransformation ──────────────────────────────────────────────────
    private void finishTransformation() {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Find nearest player before removing self
            var box = this.getBoundingBox().inflate(AGGRO_DETECT_RANGE);
            // The nearest player is picked from this entity's position before it is removed.
            // Creative and spectator players are skipped.
            var nearestPlayers = sl.getEntitiesOfClass(Player.class, box,
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            Player nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (var p : nearestPlayers) {
                double d = this.distanceToSqr(p);
                if (d < nearestDist) { nearestDist = d; nearest = p; }
            }

            // Spawn the chasing ConvexEntity in place of this one
            ConvexEntity aggroConvex = ModEntities.CONVEX.get().create(sl);
            // If creation fails, this instance stays in the world with isTransforming still true.
            if (aggroConvex == null) return;
            aggroConvex.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
            aggroConvex.isChasing              = true;
            aggroConvex.isCrawling             = false;
            aggroConvex.isTransforming         = false;
            aggroConvex.spawnedAsAggro         = true;
            aggroConvex.aggroIntroPlayed       = true;
            aggroConvex.chaseKillDelay         = 0;
            aggroConvex.aggroTicks             = 0;  // fresh chase stint — despawn timer starts from here
            // Freeze hardmode flag from current config for this new aggro stint.
            aggroConvex.wasHardmode            = Config.ENABLE_HARDMODE.get();
            aggroConvex.entityData.set(DATA_IS_CHASING,      true);
            aggroConvex.entityData.set(DATA_IS_CRAWLING,     false);
            aggroConvex.entityData.set(DATA_IS_TRANSFORMING, false);
            // isFirstSpawn is left true so the replacement's onAddedToLevel runs its first-spawn
            // branch. That branch registers the chaser, sends the stop-sound and chase start to
            // the nearest player within AGGRO_DETECT_RANGE, and re-snapshots wasHardmode.
            // skipSpawnChaseSound keeps it from also playing the jumpscare and intro track.
            aggroConvex.isFirstSpawn           = true;
            aggroConvex.skipSpawnChaseSound    = true; // chase sound is played below instead
            aggroConvex.chasePacketSent        = true;
            aggroConvex.chaseSoundPlaying      = true;
            aggroConvex.setPersistenceRequired();
            aggroConvex.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            // Added before this instance is discarded, so the world never has a tick without a
            // Convex at this spot.
            sl.addFreshEntity(aggroConvex);

            // Unlock the lore entry for all players
            aggroConvex.unlockLoreForAllPlayers();
            if (nearest != null) {
                aggroConvex.setTarget(nearest);
                if (nearest instanceof net.minecraft.server.level.ServerPlayer sp) {
                    if (Config.ENABLE_SCREEN_FLASHES.get())
                        com.jalviren.array.network.ModNetwork.sendChasePacket(sp, true);
                    aggroConvex.chasedPlayers.add(sp.getUUID());
                }
            }

            SoundEvent chaseSound = Config.ENABLE_HARDMODE.get()
                    ? ModSounds.CONVEX_CHASE_LONG.get() : ModSounds.CONVEX_CHASE_SHORT.get();
            sl.playSound(null, aggroConvex.blockPosition(),
                    chaseSound,
                    SoundSource.HOSTILE, 3.0F, 1.0F);

            unregisterChaser(this);
            this.discard();
        }
    }

    // ── enterChaseMode ────────────────────────────────────────────────────────
    private void enterChaseMode(ServerPlayer player) {
        // Does nothing if already chasing, so the chase track and start packets are not sent
        // twice.
        if (isChasing) return;
        setChasing(true); setCrawling(false);
        chaseKillDelay = 0;
        aggroTicks     = 0;  // fresh chase stint — despawn timer starts here
        // Snapshot hardmode once for this chase stint so despawn always matches sound
        wasHardmode = Config.ENABLE_HARDMODE.get();
        unlockLoreForAllPlayers();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        sendChaseStart(player);
        // Play chase track immediately on entering aggro.
        // Hardmode worlds play CONVEX_CHASE_LONG (longer track); normal worlds
        // play CONVEX_CHASE_SHORT.
        SoundEvent chaseSound = Config.ENABLE_HARDMODE.get()
                ? ModSounds.CONVEX_CHASE_LONG.get()
                : ModSounds.CONVEX_CHASE_SHORT.get();
        level().playSound(null, this.blockPosition(),
                chaseSound,
                SoundSource.HOSTILE, 3.0F, 1.0F);
        chaseSoundPlaying  = true;
        chasePacketSent    = true;
        // Registered last, after all chase state is set, so registry readers never see a
        // half-entered chase.
        registerChaser(this);
    }

    // ── exitChaseMode ─────────────────────────────────────────────────────────
    private void exitChaseMode() {
        if (!isChasing) return;
        setChasing(false); setCloseChasing(false); chaseSoundPlaying = false;
        chasePacketSent = false; chaseKillDelay = 0; aggroTicks = 0;
        // Stalkers go back to crawling at STALK_SPEED. Every other type goes back to wandering at
        // WANDER_SPEED.
        boolean shouldCrawl = getType() == ModEntities.CONVEX_MINESHAFT_STALK.get();
        setCrawling(shouldCrawl);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(shouldCrawl ? STALK_SPEED : WANDER_SPEED);
        getNavigation().stop();
        restoreTime();
        broadcastChaseStop();
        unregisterChaser(this);
    }

    // ── Sounds ────────────────────────────────────────────────────────────────
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return ModSounds.CONVEX_DEATH.get(); }
    @Override protected boolean shouldDespawnInPeaceful() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }

    // ── ConvexApproachGoal ──────────────────────────────────────────────────────
    // Path-request every 3 ticks. Between, hold the last moveTo() destination —
    // do NOT recalc every tick (causes wall-strafing/jitter). Within 6 blocks
    // the path is refreshed every tick and a small push toward the target is added.
    static class ConvexApproachGoal extends Goal {
        private final ConvexEntity convex;
        private int recalcTimer = 0;
        private static final int RECALC_INTERVAL  = 3;  // recalc every 3 ticks normally
        private static final double CLOSE_DIST_SQ = 6 * 6; // < 6 blocks = very close

        public ConvexApproachGoal(ConvexEntity e) {
            convex = e;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Used in any chase, and outside one only when the chase started in hardmode
            // (wasHardmode=true).
            if (!convex.wasHardmode && !convex.isChasing) return false;
            LivingEntity t = convex.getTarget();
            return t != null && t.isAlive() && !convex.isTransforming;
        }

        @Override public boolean canContinueToUse() { return canUse(); }

        /**
         * Starting at RECALC_INTERVAL makes the first tick request a path at once.
         */
        @Override
        public void start() { recalcTimer = RECALC_INTERVAL; } // fire immediately on attach

        @Override
        public void tick() {
            LivingEntity t = convex.getTarget();
            if (t == null) return;

            convex.getLookControl().setLookAt(t, 30.0F, 30.0F);

            double distSq = convex.distanceToSqr(t);

            recalcTimer++;
            // Within 6 blocks (distSq < 36), a path is requested every tick instead of every third
            // tick.
            if (recalcTimer >= RECALC_INTERVAL || distSq < CLOSE_DIST_SQ) {
                recalcTimer = 0;
                double mult = convex.isChasing ? CHASE_MOVE_MULT : convex.isCrawling ? STALK_MOVE_MULT : WANDER_MOVE_MULT;
                convex.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), mult);
            }

            // Extra momentum push when very close so it actually closes the last
            // meter instead of drifting.
            if (convex.isChasing && distSq < CLOSE_DIST_SQ && distSq > 0.25) {
                Vec3 toTarget = t.position().subtract(convex.position()).normalize();
                double speed = convex.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                var vel = convex.getDeltaMovement();
                convex.setDeltaMovement(
                        vel.x + toTarget.x * speed * 0.30,
                        vel.y,
                        vel.z + toTarget.z * speed * 0.30
                );
            }
        }

        @Override
        public void stop() { convex.getNavigation().stop(); recalcTimer = 0; }
    }

    // ── ConvexCobbleBridgeGoal ──────────────────────────────────────────────────
    // Runs while chasing whenever a fluid (water or lava) tile is within the
    // entity's local 3x3x3 volume. Places cobblestone in a 4x4 patch under its
    // feet and ahead in the direction of the target, and fills any water/lava
    // tiles at feet level, so the entity gets somewhere dry to walk.
    static class ConvexCobbleBridgeGoal extends Goal {
        private final ConvexEntity convex;
        private int placeTimer = 0;
        private static final int PLACE_INTERVAL = 4;   // place every 4 ticks, not every tick
        private int fluidCheckTimer = 0;
        private boolean cachedInFluid = false;
        private static final int FLUID_CHECK_INTERVAL = 10; // re-check fluid presence every 10 ticks

        // Platform offsets: -1..2 gives a 4-wide patch.
        private static final int PLATFORM_MIN = -1;  // radius extends from here...
        private static final int PLATFORM_MAX = 2;   // ...out to here (4 wide total)

        ConvexCobbleBridgeGoal(ConvexEntity e) { convex = e; }

        @Override
        public boolean canUse() {
            if (!convex.isChasing) return false;
            // Only bother scanning for fluid when chasing — cheap near-check
            fluidCheckTimer--;
            if (fluidCheckTimer <= 0) {
                cachedInFluid = isInOrNearFluid();
                fluidCheckTimer = FLUID_CHECK_INTERVAL;
            }
            return cachedInFluid;
        }

        @Override
        public boolean canContinueToUse() {
            if (!convex.isChasing) return false;
            fluidCheckTimer--;
            if (fluidCheckTimer <= 0) {
                cachedInFluid = isInOrNearFluid();
                fluidCheckTimer = FLUID_CHECK_INTERVAL;
            }
            return cachedInFluid;
        }

        private boolean isInOrNearFluid() {
            BlockPos feet = convex.blockPosition();
            BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockState s = convex.level().getBlockState(mut.setWithOffset(feet, dx, dy, dz));
                if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) return true;
            }
            return false;
        }

        @Override
        public void tick() {
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            BlockPos feet = convex.blockPosition();

            // Step direction toward the target, if there is one
            int stepX = 0, stepZ = 0;
            LivingEntity target = convex.getTarget();
            if (target != null) {
                double dx = target.getX() - convex.getX();
                double dz = target.getZ() - convex.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.1) {
                    // Only the sign of each axis is kept. Example: a target 10 blocks east and 3
                    // south gives a step of (1, 1), a diagonal shift of the second patch.
                    stepX = (int) Math.signum(dx);
                    stepZ = (int) Math.signum(dz);
                }
            }

            // Always place a patch just under the feet.
            BlockPos platformY = feet.below();
            // Offsets -1 to 2 give a 4×4 patch that is not centred. It reaches two blocks toward
            // +X and +Z but only one toward -X and -Z.
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
            for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                placeCobble(platformY.offset(dx, 0, dz));
            }

            // Also lay a patch one step ahead toward the target.
            if (stepX != 0 || stepZ != 0) {
                BlockPos ahead = feet.offset(stepX, -1, stepZ);
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                    placeCobble(ahead.offset(dx, 0, dz));
                }
            }

            // Fill any fluid tile in its immediate 3x3 at feet level
            for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos atFeet = feet.offset(dx, 0, dz);
                BlockState s = convex.level().getBlockState(atFeet);
                if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) placeCobble(atFeet);
            }
        }

        private void placeCobble(BlockPos pos) {
            var current = convex.level().getBlockState(pos);
            // Only air, water or lava is replaced, so existing solid blocks are never overwritten.
            // Flag 3 triggers neighbour updates and sends the change to clients.
            if (current.is(Blocks.WATER) || current.is(Blocks.LAVA) || current.isAir()) {
                convex.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
    }

    // ── ConvexBlockBreakGoal ──────────────────────────────────────────────────────
    // Starts only if there's a breakable block in the forward direction toward
    // the player. While active, clears a forward channel and the blocks around
    // its own hitbox. The obstacle check is cached and only resampled every
    // 8 ticks instead of every tick.
    static class ConvexBlockBreakGoal extends Goal {
        private final ConvexEntity convex;
        private int breakTimer = 0;
        private static final int BREAK_INTERVAL = 2;
        // Cache result of hasObstacleTowardTarget — only resampled every OBSTACLE_CHECK_INTERVAL ticks
        private int obstacleCheckTimer = 0;
        private boolean cachedHasObstacle = false;
        private static final int OBSTACLE_CHECK_INTERVAL = 8;

        public ConvexBlockBreakGoal(ConvexEntity e) { convex = e; }

        @Override
        public boolean canUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            if (!convex.isChasing) return false;
            LivingEntity target = convex.getTarget();
            if (target == null) return false;

            // obstacleCheckTimer starts at 0, so the first canUse call scans. After that, a cached
            // answer is returned for 8 ticks.
            obstacleCheckTimer--;
            if (obstacleCheckTimer <= 0) {
                cachedHasObstacle = hasObstacleTowardTarget(target);
                obstacleCheckTimer = OBSTACLE_CHECK_INTERVAL;
            }
            return cachedHasObstacle;
        }

        @Override
        public boolean canContinueToUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            // The obstacle is not checked again while running. Once started, the goal keeps
            // digging every 2 ticks for as long as the chase and target last.
            return convex.isChasing && convex.getTarget() != null;
        }

        private boolean hasObstacleTowardTarget(LivingEntity target) {
            Vec3 from = convex.position();
            // The direction is normalised in 3D. For a target far above or below, the horizontal
            // step shrinks, and the samples stay close to the entity.
            Vec3 dir  = target.position().subtract(from).normalize();
            int feetY = convex.getBlockY();
            BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

            // Samples at 0.5, 1.5 and 2.5 blocks ahead, each at feet level, +1 and +2.
            for (double step = 0.5; step <= 3.0; step += 1.0) {
                double cx = from.x + dir.x * step;
                double cz = from.z + dir.z * step;

                // The forward column at feet height and +1/+2 up.
                for (int dy = 0; dy <= 2; dy++) {
                    mut.set((int) Math.floor(cx), feetY + dy, (int) Math.floor(cz));
                    if (isBreakable(convex.level(), mut)) return true;
                }
            }
            return false;
        }

        @Override public void start() { breakTimer = 0; }

        @Override
        public void tick() {
            LivingEntity target = convex.getTarget();
            if (target == null) return;

            breakTimer++;
            if (breakTimer < BREAK_INTERVAL) return;
            breakTimer = 0;

            Vec3 from = convex.position();
            Vec3 dir  = target.position().subtract(from).normalize();
            // Perpendicular horizontal vector — used for ±0.5 lateral offset below
            Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();
            int  feetY = convex.getBlockY();
            BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

            // Step along the forward vector in 1-block increments
            for (double step = 0.5; step <= 3.5; step += 1.0) {
                // Sample centre + left (-0.5) + right (+0.5) so corner wedges between
                // adjacent solid blocks are caught — a pure axial probe misses them
                for (double lat : new double[]{0.0, 0.5, -0.5}) {
                    double cx = from.x + dir.x * step + perp.x * lat;
                    double cz = from.z + dir.z * step + perp.z * lat;
                    for (int dy = 0; dy <= 2; dy++) {
                        mut.set((int) Math.floor(cx), feetY + dy, (int) Math.floor(cz));
                        tryBreak(mut);
                    }
                }
            }

            // After clearing forward, dig around our own hitbox, which the forward
            // sampler can miss at some angles.
            net.minecraft.world.phys.AABB selfBox = convex.getBoundingBox().inflate(0.3);
            // Iterate only the block positions inside the inflated hitbox
            for (int bx = (int) Math.floor(selfBox.minX); bx <= (int) Math.floor(selfBox.maxX); bx++)
            for (int bz = (int) Math.floor(selfBox.minZ); bz <= (int) Math.floor(selfBox.maxZ); bz++)
            for (int by = feetY; by <= (int) Math.floor(selfBox.maxY) + 1; by++) {
                mut.set(bx, by, bz);
                tryBreak(mut);
            }
        }

        private void tryBreak(BlockPos pos) {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            if (isBreakable(convex.level(), pos)) {
                // An immutable copy is passed, because the mutable position is reused for the next
                // sample.
                convex.level().destroyBlock(pos.immutable(), false);
            }
        }

        // Solid, non-cobblestone blocks below MAX_BREAK_HARDNESS can be broken
        private static boolean isBreakable(Level level, BlockPos pos) {
            var state = level.getBlockState(pos);
            if (state.isAir() || state.liquid()) return false;
            // Cobblestone variants are never broken, so the bridge goal's floor survives the
            // digging.
            if (state.is(net.minecraft.world.level.block.Blocks.COBBLESTONE) || state.is(net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE) || state.is(net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE)) return false;
            float h = state.getDestroySpeed(level, pos);
            return h >= 0 && h < MAX_BREAK_HARDNESS;
        }

        @Override public void stop() { breakTimer = 0; }
    }

    // ── ConvexMineshaftWanderGoal ──────────────────────────────────────────────────
    static class ConvexMineshaftWanderGoal extends Goal {
        private final ConvexEntity convex;
        private static final int REPICK_INTERVAL = 40;
        // Idle cooldown grows the longer it fails to find a path (see stop()).
        // Active wander duration stays random so the player can't lock onto a pattern.
        private static final int WANDER_COOLDOWN_MAX  = 60;   // base idle pause (3s), multiplied in stop()
        private static final int WANDER_DURATION_MIN  = 80;   // 4s  minimum walk time
        private static final int WANDER_DURATION_MAX  = 200;  // 10s maximum walk time
        private static final int IDLE_CHECK_INTERVAL  = 20;
        private static final int MAX_CONSECUTIVE_FAILS = 3;

        private int idleTimer        = 0;
        private int activeTicks      = 0;
        private int repickTimer      = 0;
        private int cooldownTicks    = 0;
        private int targetDuration   = 0;
        private int nextActivateAt   = 0;
        private int consecutiveFails = 0;   // how many times in a row they failed to find a path

        private int randomDuration() {
            // nextInt's bound is exclusive, so a session lasts 80 to 199 ticks.
            return WANDER_DURATION_MIN + convex.random.nextInt(WANDER_DURATION_MAX - WANDER_DURATION_MIN);
        }

        private int randomIdleThreshold() {
            // Example: 20 + nextInt(60) gives a pause of 20 to 79 ticks between activation
            // attempts.
            return 20 + convex.random.nextInt(60); // 1–4s between attempts
        }

        public ConvexMineshaftWanderGoal(ConvexEntity e) {
            convex = e;
            setFlags(java.util.EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Runs at priority 4, below ConvexMineshaftApproachGoal. Both take the MOVE flag, so
            // the approach goal takes over whenever the stalker has a live target.
            if (convex.getType() != ModEntities.CONVEX_MINESHAFT_STALK.get()) return false;
            if (convex.isChasing || convex.isTransforming) return false;

            // Cooldown between wander sessions — longer after repeated failures
            if (cooldownTicks > 0) { cooldownTicks--; return false; }

            idleTimer++;
            // 0 means "not picked yet". The first threshold is rolled on the first idle tick.
            if (nextActivateAt == 0) nextActivateAt = randomIdleThreshold();
            if (idleTimer >= nextActivateAt) {
                idleTimer = 0;
                nextActivateAt = randomIdleThreshold();
                return true;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Only bail if something more urgent took over
            if (convex.isChasing || convex.isTransforming) return false;
            return activeTicks < targetDuration;
        }

        @Override
        public void start() {
            activeTicks    = 0;
            repickTimer    = 0;
            targetDuration = randomDuration();
            convex.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(STALK_SPEED);
            pickAndMoveToWanderTarget();
        }

        @Override
        public void tick() {
            activeTicks++;
            repickTimer++;

            if (repickTimer >= REPICK_INTERVAL) {
                repickTimer = 0;
                // Only re-pick if the navigator actually finished or failed — not just on a timer.
                if (!convex.getNavigation().isInProgress()) {
                    pickAndMoveToWanderTarget();
                }
            }
        }

        @Override
        public void stop() {
            activeTicks   = 0;
            repickTimer   = 0;
            // Cooldown grows with consecutive failures: 3s, 6s, 9s, ... up to 15s
            int cooldownMult  = Math.min(consecutiveFails + 1, 5);
            cooldownTicks = WANDER_COOLDOWN_MAX * cooldownMult;
            convex.getNavigation().stop();
        }

        private void pickAndMoveToWanderTarget() {
            // Try up to 4 candidate spots 6–14 blocks away; for each, look for solid
            // ground with air above from the current Y down to 2 blocks below.
            for (int attempt = 0; attempt < 4; attempt++) {
                double angle = convex.random.nextDouble() * Math.PI * 2.0;
                double dist  = 6.0 + convex.random.nextDouble() * 8.0; // 6–14 blocks
                double targetX = convex.getX() + Math.cos(angle) * dist;
                double targetZ = convex.getZ() + Math.sin(angle) * dist;
                double targetY = convex.getY(); // default: same Y as current position

                // Scan downward from current Y to find the nearest solid ground
                int baseX = (int) targetX;
                int baseZ = (int) targetZ;
                int baseY = (int) targetY;
                boolean foundGround = false;
                BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
                // Checks the current Y and up to two blocks below it. The first solid block with
                // air above becomes the floor, and the target is one block above it.
                for (int dy = 0; dy >= -2; dy--) {
                    check.set(baseX, baseY + dy, baseZ);
                    BlockState floor = convex.level().getBlockState(check);
                    if (!floor.isAir() && !floor.liquid()) {
                        if (convex.level().getBlockState(check.above()).isAir()) {
                            targetY = check.getY() + 1.0;
                            foundGround = true;
                            break;
                        }
                    }
                }
                // No ground within 3 blocks of the current height means this candidate is dropped
                // without trying to path to it.
                if (!foundGround) continue;

                boolean moved = convex.getNavigation().moveTo(targetX, targetY, targetZ, 2.5);
                if (moved) { consecutiveFails = 0; return; } // path found — reset fail count
            }
            // All 4 attempts failed — no reachable ground nearby.
            consecutiveFails++;
            // Setting activeTicks to targetDuration makes canContinueToUse return false, which
            // ends the session through stop().
            activeTicks = targetDuration; // end this session now
        }
    }
}
