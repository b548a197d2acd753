/*
 * Runs a server-side stalking monster that waits near players, chooses a spawn context and pose
 * once, and reacts when the nearest survival-mode player comes close or looks at it. Each server
 * tick first counts down spawn immunity, then sets up the context, faces the nearest player,
 * applies any forced look, and dispatches on the state. The logic state and the animation id are
 * kept in synced entity data, so the GeckoLib controller and the hitbox on the client follow the
 * server. A triggered stalker either vanishes in particles or twitches and then replaces itself
 * with an AtlasEntity. Two nested goals walk it toward the player in looming poses and break stone
 * in front of it in the mineshaft context.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.StructurePlacementScheduler;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Ignores ordinary damage, never despawns through vanilla rules, and moves through the states
 * STALKING, TWITCH and DONE, with DONE always followed by discard.
 */
public class AtlasStalkerEntity extends Monster implements GeoEntity {
    // stores animations
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Every animation name here must match the string returned by animNameFor, because the
     * controller compares names to decide whether to restart a clip.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.atlas.idle");
    private static final RawAnimation ANIM_STAND = RawAnimation.begin().thenLoop("animation.atlas.stand");
    private static final RawAnimation ANIM_SIT = RawAnimation.begin().thenLoop("animation.atlas.sit");
    private static final RawAnimation ANIM_STALK = RawAnimation.begin().thenLoop("animation.atlas.stalk");
    private static final RawAnimation ANIM_LOOM = RawAnimation.begin().thenLoop("animation.atlas.loom");
    private static final RawAnimation ANIM_LOOMWALK = RawAnimation.begin().thenLoop("animation.atlas.loomwalk");
    /**
     * Twitch plays once and holds its last frame; all other clips loop.
     */
    private static final RawAnimation ANIM_TWITCH = RawAnimation.begin().thenPlayAndHold("animation.atlas.twitch");
    private static final RawAnimation ANIM_CHASE = RawAnimation.begin().thenLoop("animation.atlas.chase");

    // synced state and animation data
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.defineId(AtlasStalkerEntity.class, EntityDataSerializers.INT);
    /**
     * DATA_ANIM picks the client animation and, for the sit pose, the hitbox; DATA_STATE mirrors
     * currentState for the renderer.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM = SynchedEntityData.defineId(AtlasStalkerEntity.class, EntityDataSerializers.INT);
    /**
     * tick only dispatches on STALKING and TWITCH, so DONE does nothing in the short time before
     * discard.
     */
    public static final int STATE_STALKING = 0;
    public static final int STATE_TWITCH   = 1;
    public static final int STATE_DONE     = 2;
    /**
     * Ids with no case in animFor or animNameFor fall back to the idle clip.
     */
    public static final int ANIM_ID_IDLE     = 0;
    public static final int ANIM_ID_STAND    = 1;
    public static final int ANIM_ID_SIT      = 2;
    public static final int ANIM_ID_STALK    = 3;
    public static final int ANIM_ID_LOOM     = 4;
    public static final int ANIM_ID_LOOMWALK = 5;
    public static final int ANIM_ID_TWITCH   = 6;
    public static final int ANIM_ID_CHASE    = 7;

    // various constants
    private static final int DESPAWN_TICKS = 6000;
    /**
     * The twitch lasts 66 ticks before the real Atlas appears; the 6000-tick lifetime is counted
     * only after spawn immunity ends, which is five minutes at 20 ticks per second.
     */
    private static final int TWITCH_TICKS = 66;
    /**
     * Base movement speed used whenever the stalker is meant to walk; the attribute default is 0.
     */
    private static final double APPROACH_SPEED = 0.18;
    /**
     * Only blocks with hardness from 0 up to this bound are broken, so unbreakable blocks, which
     * report negative hardness, are skipped.
     */
    private static final float MAX_BREAK_HARDNESS = 49.9f;
    /**
     * In the mineshaft the player is noticed within 30 blocks but only triggers the outcome at 5
     * blocks, without needing to look.
     */
    private static final double MINESHAFT_DETECT = 30.0;
    private static final double MINESHAFT_TRIGGER = 5.0;
    /**
     * Detection ranges per context, read through getDetectRange; a player beyond the range is
     * ignored by tickStalking and isPlayerLookingAtMe.
     */
    private static final double VILLAGE_DETECT = 40.0;
    private static final double BED_DETECT = 40.0;
    private static final double DOOR_DETECT = 30.0;
    private static final double WINDOW_DETECT = 30.0;
    /**
     * Door and window contexts need this many consecutive ticks of being looked at; village and
     * bed trigger on the first such tick.
     */
    private static final int DOOR_LOOK_TICKS = 10;
    private static final int WINDOW_LOOK_TICKS = 10;
    /**
     * Blindness lengths in ticks: 60 is three seconds and 120 is six.
     */
    private static final int MINESHAFT_BLIND_TICKS = 60;
    private static final int VILLAGE_BLIND_TICKS = 60;
    private static final int DOOR_BLIND_TICKS = 120;
    private static final int WINDOW_BLIND_TICKS = 120;
    /**
     * Chance of twitching instead of vanishing, compared against random.nextFloat();
     * getChaseChance raises every context but the mineshaft to 0.40 while the sit pose is shown.
     */
    private static final float MINESHAFT_CHASE = 0.10f;
    private static final float VILLAGE_CHASE = 0.05f;
    private static final float BED_CHASE = 0.30f;
    private static final float DOOR_CHASE = 0.01f;
    private static final float WINDOW_CHASE = 0.01f;

    /**
     * Defaults make a fresh stalker start STALKING with the idle animation until its context is
     * set up.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_STALKING);
        builder.define(DATA_ANIM, ANIM_ID_IDLE);
    }
    /**
     * Both getters read synced data, so they return the server's values on the client too.
     */
    public int getStateForRenderer()     { return entityData.get(DATA_STATE); }
    public int getAnimForRenderer()      { return entityData.get(DATA_ANIM);  }
    /**
     * Writes the plain field used by the logic and the synced copy together, so they cannot drift
     * apart.
     */
    private void setState(int state)     { this.currentState = state; entityData.set(DATA_STATE, state); }
    /**
     * Only the sit pose changes size, so dimensions are refreshed only when entering or leaving
     * it; for example LOOM to LOOMWALK skips the refresh, STAND to SIT does not.
     */
    private void setAnimId(int anim) {
        int old = entityData.get(DATA_ANIM);
        entityData.set(DATA_ANIM, anim);
        if (old != anim && (old == ANIM_ID_SIT || anim == ANIM_ID_SIT)) {
            this.refreshDimensions();
        }
    }

    /**
     * On the client the animation id arrives through sync, so dimensions are recomputed here to
     * give the sit pose its 4-block height there as well.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ANIM.equals(key)) {
            this.refreshDimensions();
        }
    }

    // context
    public enum StalkerContext { MINESHAFT, VILLAGE, BED_SPAWN, DOOR, WINDOW }
    /**
     * Set on the first tick after immunity and saved, so a reloaded stalker keeps its context
     * instead of detecting again.
     */
    private boolean contextSetup = false;
    private static final float LOOM_WALK_CHANCE = 0.5F;
    /**
     * Gate for StalkerApproachGoal; only the context branches that choose the loom pose set it.
     */
    private boolean loomShouldWalk = false;

    // logic
    int currentState = STATE_STALKING;
    /**
     * MINESHAFT is only a placeholder until setupContext or setupForcedPose runs.
     */
    private StalkerContext context = StalkerContext.MINESHAFT;
    /**
     * Saved, so the lifetime keeps counting across reloads.
     */
    private int aliveTicks = 0;
    private int twitchTicks = 0;
    /**
     * Once set, tickStalking does nothing more; a stalker saved in this state removes itself on
     * load.
     */
    private boolean hasTriggered = false;
    private boolean loreUnlocked = false;
    /**
     * Not saved, so every load restarts the 60-tick pause in which tick does nothing beyond the
     * superclass.
     */
    private int spawnImmunity = 60;
    /**
     * Counts consecutive looking ticks and is reset to 0 whenever the player looks away.
     */
    private int lookTicks = 0;
    private int navRecalc = 0;
    /**
     * Counts ticks so that the yaw packet goes out every fourth tick rather than every tick.
     */
    private int lookSyncTimer = 0;
    /**
     * Captured from the config at trigger time, so the twitch sound and the Atlas setup follow the
     * setting as it was then.
     */
    private boolean wasHardmode = false;
    /**
     * When present it replaces auto-detection with setupForcedPose; it is saved so a reload keeps
     * it.
     */
    @Nullable private Integer forcedPose = null;
    /**
     * For 20 ticks after a trigger the nearest player's camera is turned toward the stalker each
     * tick.
     */
    private boolean forceLookActive = false;
    private int forceLookTicks = 0;
    private static final int FORCE_LOOK_DURATION = 20;
    /**
     * Window-only outcome: a nearby door opens at tick 20, closes at tick 50, and the stalker
     * vanishes at tick 60.
     */
    private boolean windowDoorSequence = false;
    private int windowDoorTimer = 0;
    @Nullable private BlockPos windowDoorPos = null;
    /**
     * A UUID rather than a player reference, so the target is found again through the player list
     * after a reload or relog.
     */
    @Nullable private UUID trackedPlayerUUID = null;
    /**
     * A decoy mob is spawned with 10 percent chance about 40 blocks away, give or take 5.
     */
    private static final float FAKE_SPAWN_CHANCE = 0.10f;
    private static final double FAKE_SPAWN_DIST = 40.0;

    // context based spawning
    public AtlasStalkerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Together with the no-op checkDespawn and requiresCustomPersistence, persistence keeps
        // the stalker until its own timer or outcome removes it.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Returns this for chaining; it has effect only if called before the first tick after
     * immunity, because setup runs once.
     */
    public AtlasStalkerEntity withInitialPose(int animId) {
        this.forcedPose = animId;
        return this;
    }

    /**
     * Picks the starting pose and base speed for a context, using time of day and random rolls;
     * only the loom branches walk at APPROACH_SPEED.
     */
    public void setupContext(StalkerContext ctx) {
        this.context = ctx;
        boolean isDaytime = this.level().isDay();
        switch (ctx) {
            case MINESHAFT -> {
                this.loomShouldWalk = true;
                setAnimId(ANIM_ID_LOOM);
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
            }
            case VILLAGE -> {
                // Villages: sitting by day; at night a coin flip between standing still and a
                // walking loom.
                if (isDaytime) {
                    setAnimId(ANIM_ID_SIT);
                    this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                } else {
                    if (this.random.nextBoolean()) {
                        setAnimId(ANIM_ID_STAND);
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                    } else {
                        this.loomShouldWalk = true;
                        setAnimId(ANIM_ID_LOOM);
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
                    }
                }
            }
            case BED_SPAWN -> {
                if (isDaytime) {
                    setAnimId(ANIM_ID_SIT);
                } else {
                    // Beds at night stand with 70 percent chance and sit otherwise; this context
                    // never walks.
                    if (this.random.nextFloat() < 0.7f) {
                        setAnimId(ANIM_ID_STAND);
                    } else {
                        setAnimId(ANIM_ID_SIT);
                    }
                }
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            }
            case DOOR -> {
                if (isDaytime) {
                    setAnimId(ANIM_ID_SIT);
                    this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                } else if (this.random.nextBoolean()) {
                    setAnimId(ANIM_ID_STAND);
                } else {
                    this.loomShouldWalk = true;
                    setAnimId(ANIM_ID_LOOM);
                    this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(this.loomShouldWalk ? APPROACH_SPEED : 0);
                }
            }
            case WINDOW -> {
                if (isDaytime) {
                    setAnimId(ANIM_ID_STALK);
                } else {
                    // Windows at night show the standing pose with one chance in five, otherwise
                    // the stalk pose.
                    if (this.random.nextInt(5) == 0) {
                        setAnimId(ANIM_ID_STAND);
                    } else {
                        setAnimId(ANIM_ID_STALK);
                    }
                }
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            }
        }
        // Window and door stalkers keep their position near the opening; other contexts are pushed
        // away from nearby doors, glass and beds.
        if (ctx != StalkerContext.WINDOW && ctx != StalkerContext.DOOR) nudgeSpawnPosition();
    }

    /**
     * Maps a forced pose to a matching context: stand to VILLAGE, sit to BED_SPAWN, stalk to
     * WINDOW, both loom poses to a walking MINESHAFT, and anything else to VILLAGE. No nudge is
     * done here.
     */
    private void setupForcedPose(int pose) {
        setAnimId(pose);
        switch (pose) {
            case ANIM_ID_STAND -> { this.context = StalkerContext.VILLAGE; this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0); }
            case ANIM_ID_SIT -> { this.context = StalkerContext.BED_SPAWN; this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0); }
            case ANIM_ID_STALK -> { this.context = StalkerContext.WINDOW; this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0); }
            case ANIM_ID_LOOM, ANIM_ID_LOOMWALK -> { this.context = StalkerContext.MINESHAFT; this.loomShouldWalk = true; this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED); }
            default -> { this.context = StalkerContext.VILLAGE; this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0); }
        }
    }

    /**
     * The culling box is widened by 8 blocks so the model is not culled while its small hitbox is
     * just off screen.
     */
    public AABB getBoundingBoxForCulling() { return this.getBoundingBox().inflate(8.0); }

    /**
     * Scans a 21 by 7 by 21 box for the nearest door, glass, glass pane or bed and, if one is
     * closer than 4 blocks, moves the stalker horizontally away from it to 5 to 7 blocks from it.
     */
    private void nudgeSpawnPosition() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        final double MIN_NUDGE_DIST = 4.0;
        BlockPos pos = this.blockPosition();
        BlockPos nearestStructure = null;
        double nearestDist = Double.MAX_VALUE;
        final int SEARCH_R = 10;
        for (int x = -SEARCH_R; x <= SEARCH_R; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -SEARCH_R; z <= SEARCH_R; z++) {
                    BlockPos check = pos.offset(x, y, z);
                    BlockState st = this.level().getBlockState(check);
                    boolean isStructureBlock = st.getBlock() instanceof DoorBlock || st.is(net.minecraft.world.level.block.Blocks.GLASS_PANE) || st.is(net.minecraft.world.level.block.Blocks.GLASS) || st.getBlock() instanceof BedBlock;
                    if (isStructureBlock) {
                        double dist = pos.distSqr(check);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestStructure = check;
                        }
                    }
                }
            }
        }
        // With nothing found, or the nearest match 4 or more blocks away, the stalker stays put.
        if (nearestStructure == null) return;
        double actualDist = Math.sqrt(nearestDist);
        if (actualDist >= MIN_NUDGE_DIST) return;
        // Direction points from the structure to the stalker; for a door at x 8 and a stalker at x
        // 10, dx is 2, dz is 0 and the distance 2 is under 4, so it is pushed.
        double dx = pos.getX() - nearestStructure.getX();
        double dz = pos.getZ() - nearestStructure.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The length is under 0.1 only when the structure is in the same column, such as a bed
        // directly below, so a random horizontal direction is used instead.
        if (len < 0.1) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            len = 1.0;
        }
        // Continuing the example, a push of 6 from the door centre 8.5 gives newX 14.5, floored to
        // block 14, with z kept at 10.
        double pushDist = MIN_NUDGE_DIST + 1.0 + this.random.nextDouble() * 2.0;
        double newX = nearestStructure.getX() + 0.5 + (dx / len) * pushDist;
        double newZ = nearestStructure.getZ() + 0.5 + (dz / len) * pushDist;
        // The original Y is kept here; the loops below look for a solid block with two air blocks
        // above it.
        BlockPos newPos = new BlockPos((int)Math.floor(newX), pos.getY(), (int)Math.floor(newZ));
        // Searches downward first, from the starting level to 5 below, so a floor at or under the
        // old height wins over one above.
        for (int dy = 0; dy <= 5; dy++) {
            BlockPos tryPos = newPos.offset(0, -dy, 0);
            BlockPos feetPos = tryPos.above();
            BlockPos headPos = feetPos.above();
            if (this.level().getBlockState(tryPos).isSolid() && this.level().getBlockState(feetPos).isAir() && this.level().getBlockState(headPos).isAir()) {
                this.teleportTo(feetPos.getX() + 0.5, feetPos.getY(), feetPos.getZ() + 0.5);
                return;
            }
        }
        // Then searches up to 5 blocks higher; if neither loop finds a spot, the stalker is not
        // moved.
        for (int dy = 1; dy <= 5; dy++) {
            BlockPos tryPos = newPos.offset(0, dy, 0);
            BlockPos feetPos = tryPos.above();
            BlockPos headPos = feetPos.above();
            if (this.level().getBlockState(tryPos).isSolid() && this.level().getBlockState(feetPos).isAir() && this.level().getBlockState(headPos).isAir()) {
                this.teleportTo(feetPos.getX() + 0.5, feetPos.getY(), feetPos.getZ() + 0.5);
                return;
            }
        }
    }

    /**
     * 500 health, zero speed and attack damage, 64 follow range and full knockback resistance;
     * speed is raised later only for walking poses.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 500.0).add(Attributes.MOVEMENT_SPEED, 0.0).add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.ATTACK_DAMAGE, 0.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Paths neither open nor pass doors, so a walking stalker has to route around them.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanPassDoors(false);
        return nav;
    }

    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public int getMaxFallDistance() { return 20; }

    /**
     * Only damage types in the BYPASSES_INVULNERABILITY tag reach super.hurt; every other source
     * returns false and does nothing.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        return false;
    }

    /**
     * The approach goal claims MOVE and LOOK; the block-break goal sets no flags, so both can run
     * in the same tick.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new StalkerApproachGoal(this));
        this.goalSelector.addGoal(2, new StalkerBlockBreakGoal(this));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("StalkerState", currentState);
        // The context is saved as an ordinal, so reordering StalkerContext changes what older
        // saves load as.
        tag.putInt("StalkerContext", context.ordinal());
        tag.putBoolean("StalkerContextSetup", contextSetup);
        tag.putInt("StalkerAlive", aliveTicks);
        tag.putBoolean("StalkerTriggered", hasTriggered);
        tag.putBoolean("StalkerLore", loreUnlocked);
        tag.putInt("StalkerAnimId", entityData.get(DATA_ANIM));
        tag.putBoolean("LoomShouldWalk", loomShouldWalk);
        if (forcedPose != null) tag.putInt("StalkerForcedPose", forcedPose);
        if (trackedPlayerUUID != null) tag.putUUID("StalkerTarget", trackedPlayerUUID);
    }

    /**
     * State is written straight into synced data, and setting DATA_ANIM here goes through
     * onSyncedDataUpdated, which refreshes the sit hitbox.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("StalkerState")) {
            currentState = tag.getInt("StalkerState");
            entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("StalkerContextSetup")) contextSetup = tag.getBoolean("StalkerContextSetup");
        if (tag.contains("StalkerContext")) context = StalkerContext.values()[tag.getInt("StalkerContext")];
        if (tag.contains("StalkerAlive")) aliveTicks = tag.getInt("StalkerAlive");
        if (tag.contains("StalkerTriggered")) hasTriggered = tag.getBoolean("StalkerTriggered");
        // A stalker saved after triggering is removed on load instead of resuming a half-finished
        // outcome; the fields below are not read for it.
        if (hasTriggered) { this.discard(); return; }
        if (tag.contains("StalkerLore")) loreUnlocked = tag.getBoolean("StalkerLore");
        if (tag.contains("StalkerAnimId")) entityData.set(DATA_ANIM, tag.getInt("StalkerAnimId"));
        if (tag.contains("LoomShouldWalk")) loomShouldWalk = tag.getBoolean("LoomShouldWalk");
        if (tag.contains("StalkerForcedPose")) forcedPose = tag.getInt("StalkerForcedPose");
        if (tag.hasUUID("StalkerTarget")) trackedPlayerUUID = tag.getUUID("StalkerTarget");
    }

    /**
     * Server-only order of work: immunity, one-time setup, lifetime, facing and look sync, forced
     * look, window-door sequence, then the state dispatch.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // While immunity counts down, no setup, timer, facing or detection happens.
        if (spawnImmunity > 0) { spawnImmunity--; return; }
        // Setup waits until immunity ends, so the world around the final spawn position is what
        // gets scanned.
        if (!contextSetup) { contextSetup = true; if (forcedPose != null) setupForcedPose(forcedPose); else autoDetectContext(); }
        aliveTicks++;
        // The lifetime check comes before detection, so on the last tick the stalker vanishes
        // without reacting to players.
        if (aliveTicks >= DESPAWN_TICKS) { vanishWithMist(); return; }
        Player nearest = findNearestPlayer();
        if (nearest != null) { facePlayer(nearest); lookSyncTimer++; if (lookSyncTimer >= 4) { lookSyncTimer = 0; syncLookToClients(); } }
        // The forced look always targets whoever is nearest on that tick, not necessarily the
        // player who triggered it.
        if (forceLookActive) { forceLookTicks++; if (nearest instanceof ServerPlayer sp) forceLookAtMe(sp); if (forceLookTicks >= FORCE_LOOK_DURATION) { forceLookActive = false; forceLookTicks = 0; } }
        if (windowDoorSequence) tickWindowDoorSequence();
        // DONE has no case here, so after the twitch ends nothing more runs.
        switch (currentState) { case STATE_STALKING -> tickStalking(nearest); case STATE_TWITCH -> tickTwitch(); }
    }

    /**
     * Sends the current yaw in both yaw arguments of the look packet.
     */
    private void syncLookToClients() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        float yaw = this.getYRot();
        ModNetwork.sendAtlasStalkerLook(sl, this, yaw, yaw);
    }

    /**
     * Returns early once triggered, with no eligible player, or with the nearest player outside
     * the context's range; otherwise hands off to the context's handler.
     */
    private void tickStalking(@Nullable Player nearest) {
        if (hasTriggered) return;
        if (nearest == null) return;
        double dist = distanceTo(nearest);
        double detectRange = getDetectRange();
        if (dist > detectRange) return;
        switch (context) { case MINESHAFT -> tickMineshaft(nearest, dist); case VILLAGE -> tickVillage(nearest, dist); case BED_SPAWN -> tickBedSpawn(nearest, dist); case DOOR -> tickDoor(nearest, dist); case WINDOW -> tickWindow(nearest, dist); }
    }

    /**
     * Chooses a context by the first rule that matches, in this order: very deep Y, bed within 5
     * blocks, within 50 blocks of world spawn, glass within 10, door within 15, bed within 10, and
     * otherwise VILLAGE.
     */
    private void autoDetectContext() {
        if (!(this.level() instanceof ServerLevel sl)) { setupContext(StalkerContext.VILLAGE); return; }
        BlockPos pos = this.blockPosition();
        // At or below Y -60 the stalker is always a mineshaft one, whatever blocks surround it.
        if (pos.getY() <= -60) { setupContext(StalkerContext.MINESHAFT); return; }
        for (int x = -5; x <= 5; x++) { for (int y = -2; y <= 2; y++) { for (int z = -5; z <= 5; z++) { BlockPos check = pos.offset(x, y, z); if (this.level().getBlockState(check).getBlock() instanceof BedBlock) { setupContext(StalkerContext.BED_SPAWN); return; } } } }
        BlockPos spawn = sl.getSharedSpawnPos();
        double distToSpawn = Math.sqrt(pos.distSqr(spawn));
        // Closeness to world spawn counts as a bed spawn even with no bed nearby; for example a
        // stalker at Y 70 and 30 blocks from spawn gets BED_SPAWN.
        if (distToSpawn <= 50.0) { setupContext(StalkerContext.BED_SPAWN); return; }
        for (int x = -10; x <= 10; x++) { for (int y = -2; y <= 2; y++) { for (int z = -10; z <= 10; z++) { BlockPos check = pos.offset(x, y, z); BlockState st = this.level().getBlockState(check); if (st.is(net.minecraft.world.level.block.Blocks.GLASS_PANE) || st.is(net.minecraft.world.level.block.Blocks.GLASS)) { setupContext(StalkerContext.WINDOW); return; } } } }
        for (int x = -15; x <= 15; x++) { for (int y = -3; y <= 3; y++) { for (int z = -15; z <= 15; z++) { BlockPos check = pos.offset(x, y, z); if (this.level().getBlockState(check).getBlock() instanceof DoorBlock) { setupContext(StalkerContext.DOOR); return; } } } }
        for (int x = -10; x <= 10; x++) { for (int y = -2; y <= 2; y++) { for (int z = -10; z <= 10; z++) { BlockPos check = pos.offset(x, y, z); if (this.level().getBlockState(check).getBlock() instanceof BedBlock) { setupContext(StalkerContext.BED_SPAWN); return; } } } }
        boolean nearVillager = !this.level().getEntitiesOfClass(Villager.class, this.getBoundingBox().inflate(64), v -> v.isAlive()).isEmpty();
        if (nearVillager) { setupContext(StalkerContext.VILLAGE); return; }
        // With no earlier match the result is VILLAGE whether or not a villager was found within
        // 64 blocks.
        setupContext(StalkerContext.VILLAGE);
    }

    private static boolean isIndoorBlock(BlockState state) { return state.getBlock().toString().contains("planks") || state.getBlock().toString().contains("carpet") || state.getBlock().toString().contains("wool") || state.is(net.minecraft.world.level.block.Blocks.SMOOTH_STONE) || state.is(net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE) || state.is(net.minecraft.world.level.block.Blocks.POLISHED_DIORITE) || state.is(net.minecraft.world.level.block.Blocks.POLISHED_GRANITE); }

    /**
     * Triggers on distance alone, at 5 blocks or less; 10 percent of the time it twitches,
     * otherwise it blinds players in range for 60 ticks and vanishes.
     */
    private void tickMineshaft(@Nullable Player nearest, double dist) {
        if (nearest == null) return;
        if (dist <= MINESHAFT_TRIGGER) {
            hasTriggered = true; trackedPlayerUUID = nearest.getUUID(); wasHardmode = Config.ENABLE_HARDMODE.get();
            forceLookActive = true; forceLookTicks = 0;
            float roll = random.nextFloat();
            // Uses MINESHAFT_CHASE directly, so the sit override in getChaseChance does not apply
            // here.
            if (roll < MINESHAFT_CHASE) beginTwitch(); else { blindNearbyPlayers(MINESHAFT_BLIND_TICKS); vanishWithMist(); }
        }
    }

    /**
     * Triggers on the first tick the nearest player looks at it; a decoy spawn is tried before the
     * chase roll.
     */
    private void tickVillage(@Nullable Player nearest, double dist) {
        if (nearest == null) return;
        if (!isPlayerLookingAtMe(nearest)) { lookTicks = 0; return; }
        hasTriggered = true; trackedPlayerUUID = nearest.getUUID(); trySpawnFakeEntityNearby(); wasHardmode = Config.ENABLE_HARDMODE.get();
        float roll = random.nextFloat();
        if (roll < getChaseChance(VILLAGE_CHASE)) { forceLookActive = true; forceLookTicks = 0; beginTwitch(); } else { blindNearbyPlayers(VILLAGE_BLIND_TICKS); vanishWithMist(); }
    }

    /**
     * For example a village stalker sitting by day twitches with chance 0.40 instead of 0.05.
     */
    private float getChaseChance(float defaultChance) { int currentAnim = getAnimForRenderer(); if (currentAnim == ANIM_ID_SIT) return 0.40f; return defaultChance; }

    /**
     * Same trigger as the village, but the vanish outcome blinds no one.
     */
    private void tickBedSpawn(@Nullable Player nearest, double dist) {
        if (nearest == null) return;
        if (!isPlayerLookingAtMe(nearest)) { lookTicks = 0; return; }
        hasTriggered = true; trackedPlayerUUID = nearest.getUUID(); trySpawnFakeEntityNearby(); wasHardmode = Config.ENABLE_HARDMODE.get();
        float roll = random.nextFloat();
        if (roll < getChaseChance(BED_CHASE)) { forceLookActive = true; forceLookTicks = 0; beginTwitch(); } else { vanishWithMist(); }
    }

    /**
     * The player must keep looking for 10 ticks in a row; lookTicks reaches 10 on the tenth tick,
     * which then triggers.
     */
    private void tickDoor(@Nullable Player nearest, double dist) {
        if (nearest == null) return;
        if (isPlayerLookingAtMe(nearest)) {
            lookTicks++;
            if (lookTicks < DOOR_LOOK_TICKS) return;
            hasTriggered = true; trackedPlayerUUID = nearest.getUUID(); trySpawnFakeEntityNearby(); wasHardmode = Config.ENABLE_HARDMODE.get();
            float roll = random.nextFloat();
            if (roll < getChaseChance(DOOR_CHASE)) { forceLookActive = true; forceLookTicks = 0; beginTwitch(); } else { blindNearbyPlayers(DOOR_BLIND_TICKS); vanishWithMist(); }
        } else lookTicks = 0;
    }

    /**
     * Like the door, but if it does not twitch it looks for a door within 8 blocks and plays the
     * door sequence before vanishing.
     */
    private void tickWindow(@Nullable Player nearest, double dist) {
        if (nearest == null) return;
        if (isPlayerLookingAtMe(nearest)) {
            lookTicks++;
            if (lookTicks < WINDOW_LOOK_TICKS) return;
            hasTriggered = true; trackedPlayerUUID = nearest.getUUID(); trySpawnFakeEntityNearby(); wasHardmode = Config.ENABLE_HARDMODE.get();
            float roll = random.nextFloat();
            // hasTriggered is already set, so detection stops while the door sequence runs.
            if (roll < getChaseChance(WINDOW_CHASE)) { forceLookActive = true; forceLookTicks = 0; beginTwitch(); } else { blindNearbyPlayers(WINDOW_BLIND_TICKS); windowDoorPos = findNearestDoor(); if (windowDoorPos != null) { windowDoorSequence = true; windowDoorTimer = 0; } else vanishWithMist(); }
        } else lookTicks = 0;
    }

    /**
     * windowDoorTimer advances once per tick after immunity; the open and close sounds play even
     * when the door was already in that state, since openDoor and closeDoor only change a door
     * that needs it.
     */
    private void tickWindowDoorSequence() {
        windowDoorTimer++;
        if (windowDoorTimer == 20 && windowDoorPos != null && this.level() instanceof ServerLevel sl) { openDoor(sl, windowDoorPos); sl.playSound(null, windowDoorPos, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.5f, 1.0f); }
        if (windowDoorTimer == 50 && windowDoorPos != null && this.level() instanceof ServerLevel sl) { closeDoor(sl, windowDoorPos); sl.playSound(null, windowDoorPos, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1.5f, 1.0f); }
        if (windowDoorTimer >= 60) { windowDoorSequence = false; vanishWithMist(); }
    }

    /**
     * Freezes the stalker and unlocks the "atlas" lore before playing the hardmode or normal
     * twitch sound.
     */
    private void beginTwitch() {
        setState(STATE_TWITCH); setAnimId(ANIM_ID_TWITCH); twitchTicks = 0; this.getNavigation().stop(); this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0); unlockLoreForAllPlayers("atlas");
        if (wasHardmode) this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        else this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_TWITCH.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Unlocks for every player on the server, not only nearby ones, and at most once per stalker
     * because the saved flag is set first.
     */
    private void unlockLoreForAllPlayers(String loreId) {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) LoreBookEvents.unlock(sp, loreId);
    }

    /**
     * After 66 ticks spawnRealAtlas replaces the stalker.
     */
    private void tickTwitch() {
        // The approach goal stays eligible during the twitch animation, so motion and navigation
        // are cleared again every tick.
        twitchTicks++; this.setDeltaMovement(Vec3.ZERO); this.getNavigation().stop();
        if (twitchTicks >= TWITCH_TICKS) spawnRealAtlas();
    }

    /**
     * Spawns one of eight decoy mob types on solid ground about 40 blocks away and plays a random
     * ambient sound there; if no spot is found, nothing happens.
     */
    private void trySpawnFakeEntityNearby() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Any roll of 0.10 or more ends the attempt, giving 10 percent success.
        if (this.random.nextFloat() >= FAKE_SPAWN_CHANCE) return;
        EntityType<?>[] fakeTypes = { ModEntities.ATLAS_SHEEP.get(), ModEntities.ATLAS_VILLAGER.get(), ModEntities.ATLAS_ZOMBIE.get(), ModEntities.ATLAS_HORSE.get(), ModEntities.ATLAS_PIG.get(), ModEntities.ATLAS_COW.get(), ModEntities.ATLAS_CREEPER.get(), ModEntities.ATLAS_SKELETON.get() };
        EntityType<?> chosenType = fakeTypes[this.random.nextInt(fakeTypes.length)];
        BlockPos spawnPos = null;
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            // Distance is 40 plus a value from -5 up to but not including 5, so from 35 to just
            // under 45 blocks.
            double dist = FAKE_SPAWN_DIST + (this.random.nextDouble() - 0.5) * 10;
            int x = (int)(this.getX() + Math.cos(angle) * dist);
            int z = (int)(this.getZ() + Math.sin(angle) * dist);
            int startY = (int)this.getY() + 10;
            int endY = (int)this.getY() - 20;
            // Scans a column from 10 above to 20 below the stalker for a solid floor with two air
            // blocks above it and no fluid at the feet.
            for (int y = startY; y >= endY; y--) {
                BlockPos floor = new BlockPos(x, y, z);
                BlockPos feet = floor.above();
                BlockPos head = feet.above();
                if (sl.getBlockState(floor).isSolid() && sl.getBlockState(feet).isAir() && sl.getBlockState(head).isAir() && sl.getFluidState(feet).isEmpty()) { spawnPos = feet; break; }
            }
            if (spawnPos != null) break;
        }
        if (spawnPos == null) return;
        Entity fakeEntity = chosenType.create(sl); if (fakeEntity == null) return;
        fakeEntity.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, this.random.nextFloat() * 360f, 0f);
        if (fakeEntity instanceof Mob mob) mob.setPersistenceRequired();
        // The decoy is made persistent and its UUID is handed to ModEvents.registerFakeMobSpawn
        // along with the server.
        sl.addFreshEntity(fakeEntity); if (sl.getServer() != null) ModEvents.registerFakeMobSpawn(fakeEntity.getUUID(), sl.getServer());
        SoundEvent[] caveSounds = { SoundEvents.AMBIENT_CAVE.value(), SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), SoundEvents.AMBIENT_CRIMSON_FOREST_MOOD.value(), SoundEvents.AMBIENT_WARPED_FOREST_MOOD.value() };
        SoundEvent chosenSound = caveSounds[this.random.nextInt(caveSounds.length)];
        sl.playSound(null, spawnPos, chosenSound, SoundSource.AMBIENT, 1.5f, 1.0f);
    }

    /**
     * Only the sit pose has its own size, 0.6 wide and 4.0 tall with eyes at 3.6; every other id
     * uses the entity type's size.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        int anim = entityData.get(DATA_ANIM);
        if (anim == ANIM_ID_SIT) return EntityDimensions.scalable(0.6F, 4.0F).withEyeHeight(3.6F);
        return super.getDefaultDimensions(pose);
    }

    /**
     * Marks the stalker DONE, shows a ring of 30 particles, and spawns an AtlasEntity at the same
     * position and rotation before discarding itself.
     */
    private void spawnRealAtlas() {
        setState(STATE_DONE);
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Particles land 0.5 to 2.5 blocks out horizontally and up to 2.5 blocks above the feet.
        for (int i = 0; i < 30; i++) { double angle = this.random.nextDouble() * Math.PI * 2;double dist = 0.5 + this.random.nextDouble() * 2.0;double heightOffset = this.random.nextDouble() * 2.5; sl.sendParticles(ModParticles.INVALID_SQUARE.get(), this.getX() + Math.cos(angle) * dist, this.getY() + heightOffset, this.getZ() + Math.sin(angle) * dist, 1, 0.0, 0.0, 0.0, 0.0); }
        // If the Atlas cannot be created, the stalker is still removed.
        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl); if (atlas == null) { discard(); return; }
        atlas.moveTo(getX(), getY(), getZ(), getYRot(), getXRot()); atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        if (wasHardmode) {
            // In hardmode the Atlas chases for 900, which is 45 seconds if the unit is ticks, and
            // skips its spawn chase sound.
            atlas.setCustomChaseDuration(900); atlas.setSkipSpawnChaseSound(true);
            ServerPlayer target = getTrackedPlayer();
            // The callback holds the player found now and checks at run time that they are still
            // alive before sending the HUD shake, plus the window shake when that config is on.
            if (target != null) StructurePlacementScheduler.schedule(70, () -> { if (!target.isAlive()) return; ModNetwork.sendAtlasHudShake(target, true); if (Config.ENABLE_SCREEN_SHAKING.get()) ModNetwork.sendAtlasWindowShake(target, true); });
        }
        // The target is looked up again by UUID, so a player who has logged off or left this
        // dimension gives no target.
        sl.addFreshEntity(atlas); ServerPlayer target = getTrackedPlayer(); if (target != null && target.level() == sl) atlas.setTarget(target);
        discard();
    }

    /**
     * Every player in this level within the detect range is blinded with amplifier 0 and hidden
     * particles; unlike findNearestPlayer, creative and spectator players are not filtered out.
     */
    private void blindNearbyPlayers(int ticks) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.players()) { if (distanceTo(sp) <= getDetectRange()) sp.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, false)); }
    }

    /**
     * Same 30-particle ring as spawnRealAtlas, then the vanish sound, DONE and discard.
     */
    private void vanishWithMist() {
        if (this.level() instanceof ServerLevel sl) for (int i = 0; i < 30; i++) { double angle = this.random.nextDouble() * Math.PI * 2;double dist = 0.5 + this.random.nextDouble() * 2.0;double heightOffset = this.random.nextDouble() * 2.5; sl.sendParticles(ModParticles.INVALID_SQUARE.get(), this.getX() + Math.cos(angle) * dist, this.getY() + heightOffset, this.getZ() + Math.sin(angle) * dist, 1, 0.0, 0.0, 0.0, 0.0); }
        this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_VANISH.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        setState(STATE_DONE); discard();
    }

    /**
     * Each context maps to its own detection range constant.
     */
    private double getDetectRange() { return switch (context) { case MINESHAFT -> MINESHAFT_DETECT; case VILLAGE -> VILLAGE_DETECT; case BED_SPAWN -> BED_DETECT; case DOOR -> DOOR_DETECT; case WINDOW -> WINDOW_DETECT; }; }

    /**
     * Walks the player's look ray in half-block steps and returns true at the first point inside
     * the stalker's box grown by 0.1; outside WINDOW, a block between eye and body centre blocks
     * the look.
     */
    private boolean isPlayerLookingAtMe(Player player) {
        double dist = distanceTo(player);
        if (dist > getDetectRange()) return false;
        Vec3 eyePos = player.getEyePosition(); Vec3 lookDir = player.getLookAngle().normalize();
        AABB expanded = this.getBoundingBox().inflate(0.1);
        // For a player 20 blocks away the steps run from 0.5 to 21, so 42 points are tested.
        for (double step = 0.5; step <= dist + 1.0; step += 0.5) {
            Vec3 point = eyePos.add(lookDir.x * step, lookDir.y * step, lookDir.z * step);
            if (expanded.contains(point)) {
                // Window stalkers skip the occlusion test, so being seen through glass or a pane
                // counts.
                if (this.context != StalkerContext.WINDOW) {
                    Vec3 entityCenter = this.position().add(0, this.getBbHeight() * 0.5, 0);
                    BlockHitResult hit = this.level().clip(new ClipContext(eyePos, entityCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        double blockDist = hit.getLocation().distanceTo(eyePos);
                        double entityDist = entityCenter.distanceTo(eyePos);
                        // A block hit more than 0.5 blocks before the body centre counts as cover;
                        // a closer hit is treated as touching the stalker.
                        if (blockDist < entityDist - 0.5) return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates the player's camera toward a point 85 percent up the stalker's height by resending
     * the player's own position with a new yaw and pitch.
     */
    private void forceLookAtMe(ServerPlayer sp) {
        double targetY = this.getY() + this.getBbHeight() * 0.85; double dx = this.getX() - sp.getX(); double dy = targetY - sp.getEyeY(); double dz = this.getZ() - sp.getZ(); double distH = Math.sqrt(dx * dx + dz * dz);
        // With the stalker 10 blocks toward positive Z, atan2 gives 90 degrees and yaw becomes 0;
        // a target above the eyes gives a negative pitch, which looks upward.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0); float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    /**
     * Turns the stalker toward the player on the horizontal plane; a player 5 blocks toward
     * positive X gives atan2 of 0 and yaw -90.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX(); double dz = player.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Previous rotations are set to the same value so the turn is not interpolated over the
        // frame.
        this.setYRot(yaw); this.yRotO = yaw; this.yBodyRot = yaw; this.yBodyRotO = yaw; this.setYHeadRot(yaw);
    }

    /**
     * Returns the closest living player that is neither creative nor spectator, by squared
     * distance, or null when none is in the search box.
     */
    @Nullable private Player findNearestPlayer() {
        // The box reaches 10 blocks past the detect range, so callers still check the range
        // themselves.
        List<Player> players = this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(getDetectRange() + 10), player -> player.isAlive() && !player.isCreative() && !player.isSpectator());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) { double d = distanceToSqr(p); if (d < nearestD) { nearestD = d; nearest = p; } }
        return nearest;
    }

    /**
     * Returns null with no tracked UUID, no server, or the player offline.
     */
    @Nullable private ServerPlayer getTrackedPlayer() {
        if (trackedPlayerUUID == null) return null;
        if (this.level().getServer() == null) return null;
        return this.level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
    }

    /**
     * Scans a 17 by 7 by 17 box; either half of a door can be returned, and on equal distance the
     * first one scanned wins.
     */
    @Nullable private BlockPos findNearestDoor() {
        BlockPos center = this.blockPosition(); BlockPos nearest = null; double nearestDist = Double.MAX_VALUE;
        for (int x = -8; x <= 8; x++) { for (int y = -3; y <= 3; y++) { for (int z = -8; z <= 8; z++) { BlockPos pos = center.offset(x, y, z); BlockState state = this.level().getBlockState(pos); if (state.getBlock() instanceof DoorBlock) { double dist = center.distSqr(pos); if (dist < nearestDist) { nearestDist = dist; nearest = pos; } } } } }
        return nearest;
    }

    /**
     * Opens a closed door and then its other half, which is above for a lower half and below
     * otherwise.
     */
    private void openDoor(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos); if (!(state.getBlock() instanceof DoorBlock)) return;
        if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) { level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, true)); BlockPos other = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below(); BlockState os = level.getBlockState(other); if (os.getBlock() instanceof DoorBlock && os.hasProperty(BlockStateProperties.OPEN)) level.setBlockAndUpdate(other, os.setValue(BlockStateProperties.OPEN, true)); }
    }

    private void closeDoor(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos); if (!(state.getBlock() instanceof DoorBlock)) return;
        if (state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN)) { level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, false)); BlockPos other = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below(); BlockState os = level.getBlockState(other); if (os.getBlock() instanceof DoorBlock && os.hasProperty(BlockStateProperties.OPEN)) level.setBlockAndUpdate(other, os.setValue(BlockStateProperties.OPEN, false)); }
    }

    /**
     * One controller with a transition length of 0, driven by animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) { registrar.add(new AnimationController<>(this, "stalker_controller", 0, this::animController)); }

    /**
     * Reads the synced id each animation update and restarts the controller only when the playing
     * clip's name differs, so looping clips are not reset every frame.
     */
    private software.bernie.geckolib.animation.PlayState animController(AnimationState<AtlasStalkerEntity> state) {
        int animId = entityData.get(DATA_ANIM);
        AnimationController<AtlasStalkerEntity> ctrl = state.getController();
        String desiredName = animNameFor(animId); RawAnimation desired = animFor(animId);
        if (!isCurrentAnim(ctrl, desiredName)) { ctrl.stop(); ctrl.forceAnimationReset(); ctrl.setAnimation(desired); }
        return software.bernie.geckolib.animation.PlayState.CONTINUE;
    }

    /**
     * Must list the same ids as animNameFor, or the name check would keep restarting the clip.
     */
    private RawAnimation animFor(int animId) { return switch (animId) { case ANIM_ID_STAND -> ANIM_STAND; case ANIM_ID_SIT -> ANIM_SIT; case ANIM_ID_STALK -> ANIM_STALK; case ANIM_ID_LOOM -> ANIM_LOOM; case ANIM_ID_LOOMWALK -> ANIM_LOOMWALK; case ANIM_ID_TWITCH -> ANIM_TWITCH; case ANIM_ID_CHASE -> ANIM_CHASE; default -> ANIM_IDLE; }; }

    private String animNameFor(int animId) { return switch (animId) { case ANIM_ID_STAND -> "animation.atlas.stand"; case ANIM_ID_SIT -> "animation.atlas.sit"; case ANIM_ID_STALK -> "animation.atlas.stalk"; case ANIM_ID_LOOM -> "animation.atlas.loom"; case ANIM_ID_LOOMWALK -> "animation.atlas.loomwalk"; case ANIM_ID_TWITCH -> "animation.atlas.twitch"; case ANIM_ID_CHASE -> "animation.atlas.chase"; default -> "animation.atlas.idle"; }; }

    /**
     * No current animation counts as a mismatch, which sets the first clip.
     */
    private boolean isCurrentAnim(AnimationController<?> controller, String animName) { if (controller.getCurrentAnimation() == null) return false; return controller.getCurrentAnimation().animation().name().equals(animName); }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * The stalker makes no ambient, hurt or death sounds.
     */
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    /**
     * Walks the stalker toward the nearest eligible player while it shows a loom pose, and
     * switches between the loom and loomwalk clips based on how far it really moved.
     */
    static class StalkerApproachGoal extends Goal {
        private final AtlasStalkerEntity entity;
        private int recalcTimer = 0;
        private Vec3 lastPos = null;
        private int stillTicks = 0;
        private int movingTicks = 0;
        private static final int STATE_SWITCH_THRESHOLD = 3;
        /**
         * 0.0004 is the square of 0.02, so moving less than 0.02 blocks in a tick counts as
         * standing still.
         */
        private static final double MOVING_THRESHOLD_SQ = 0.0004;
        StalkerApproachGoal(AtlasStalkerEntity entity) { this.entity = entity; this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override
        public boolean canUse() {
            if (!entity.loomShouldWalk) return false;
            // MINESHAFT passes whatever the clip; VILLAGE and DOOR pass only while a loom clip
            // plays.
            if (entity.context != StalkerContext.MINESHAFT && !(entity.context == StalkerContext.VILLAGE && (entity.getAnimForRenderer() == ANIM_ID_LOOM || entity.getAnimForRenderer() == ANIM_ID_LOOMWALK)) && !(entity.context == StalkerContext.DOOR && (entity.getAnimForRenderer() == ANIM_ID_LOOM || entity.getAnimForRenderer() == ANIM_ID_LOOMWALK))) return false;
            if (entity.currentState != STATE_STALKING && entity.currentState != STATE_TWITCH) return false;
            int currentAnim = entity.getAnimForRenderer(); boolean isLoomOrWalk = currentAnim == ANIM_ID_LOOM || currentAnim == ANIM_ID_LOOMWALK; boolean isTwitching = currentAnim == ANIM_ID_TWITCH;
            return (isLoomOrWalk || isTwitching) && entity.findNearestPlayer() != null;
        }
        /**
         * canUse is rerun each tick, so the goal stops as soon as the clip or state leaves the
         * allowed set.
         */
        @Override public boolean canContinueToUse() { return this.canUse(); }
        /**
         * Restores walking speed and clears the movement counters so the clip switching starts
         * fresh.
         */
        @Override public void start() { lastPos = entity.position(); recalcTimer = 0; stillTicks = 0; movingTicks = 0; entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED); }
        @Override
        public void tick() {
            // The path is recomputed every 10 ticks or once the current path finishes, at a speed
            // modifier of 1.0 times the attribute.
            Player target = entity.findNearestPlayer(); if (target == null) return;
            entity.getLookControl().setLookAt(target, 30f, 30f);
            recalcTimer++;
            if (recalcTimer >= 10 || entity.getNavigation().isDone()) { recalcTimer = 0; entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0); }
            Vec3 currentPos = entity.position(); boolean actuallyMoving = false;
            if (lastPos != null) { double movedSq = currentPos.distanceToSqr(lastPos); actuallyMoving = movedSq > MOVING_THRESHOLD_SQ; }
            lastPos = currentPos;
            // Each counter resets when the other case occurs, so both count consecutive ticks.
            if (actuallyMoving) { movingTicks++; stillTicks = 0; } else { stillTicks++; movingTicks = 0; }
            // Three moving ticks switch to loomwalk and twelve still ticks switch back to loom; a
            // stalker stuck against stone returns to loom after 12 ticks, which also makes the
            // block-break goal ineligible.
            if (entity.loomShouldWalk && entity.getAnimForRenderer() != ANIM_ID_TWITCH) {
                int currentAnim = entity.getAnimForRenderer();
                if (movingTicks >= STATE_SWITCH_THRESHOLD && currentAnim != ANIM_ID_LOOMWALK) { entity.setAnimId(ANIM_ID_LOOMWALK); }
                else if (stillTicks >= 12 && currentAnim != ANIM_ID_LOOM) { entity.setAnimId(ANIM_ID_LOOM); }
            }
        }
        @Override
        public void stop() {
            entity.getNavigation().stop(); recalcTimer = 0; lastPos = null; stillTicks = 0; movingTicks = 0;
            // Leaves the stalker in its standing loom pose whenever the goal ends, unless it is twitching.
            if (entity.loomShouldWalk && entity.getAnimForRenderer() != ANIM_ID_TWITCH) entity.setAnimId(ANIM_ID_LOOM);
        }
    }

    /**
     * Digs a short tunnel of stone-like blocks toward the nearest player in the mineshaft context;
     * with no goal flags it runs alongside the approach goal.
     */
    static class StalkerBlockBreakGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private final AtlasStalkerEntity entity;
        private int breakTimer = 0;
        StalkerBlockBreakGoal(AtlasStalkerEntity entity) { this.entity = entity; }
        @Override
        public boolean canUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            if (entity.context != StalkerContext.MINESHAFT) return false;
            int anim = entity.getAnimForRenderer();
            // Digging happens only during the loomwalk or twitch clips.
            if (anim != ANIM_ID_LOOMWALK && anim != ANIM_ID_TWITCH) return false;
            return entity.findNearestPlayer() != null;
        }
        @Override public boolean canContinueToUse() { return this.canUse(); }
        @Override
        public void tick() {
            // Does the digging work once every 20 ticks.
            breakTimer++; if (breakTimer < 20) return; breakTimer = 0;
            Player target = entity.findNearestPlayer(); if (target == null) return;
            Vec3 from = entity.position();
            // The direction includes height, but only its horizontal parts are used for cell
            // positions.
            Vec3 dir = target.position().subtract(from).normalize();
            // Horizontal perpendicular used for sideways offsets of 0.4 on each side.
            Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();
            // Six steps from 0.5 to 3.0 blocks, three sideways offsets and four heights give 72
            // cell checks per pass, some repeated; from x 0.5 facing positive X the cells run from
            // x 1 to 3.
            for (double step = 0.5; step <= 3.0; step += 0.5) {
                for (double lat : new double[]{0.0, 0.4, -0.4}) {
                    double cx = from.x + dir.x * step + perp.x * lat; double cz = from.z + dir.z * step + perp.z * lat;
                    for (int dy = 0; dy <= 3; dy++) {
                        BlockPos pos = new BlockPos((int)Math.floor(cx), (int)Math.floor(from.y) + dy, (int)Math.floor(cz));
                        tryBreak(pos);
                    }
                }
            }
        }
        /**
         * Breaks a block only if it is natural stone, dirt or gravel and its hardness lies in the
         * allowed range.
         */
        private void tryBreak(BlockPos pos) {
            BlockState st = entity.level().getBlockState(pos);
            // Air and liquids are never broken.
            if (st.isAir() || st.liquid()) return;
            boolean isStone = st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(BlockTags.STONE_ORE_REPLACEABLES) || st.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES) || st.is(net.minecraft.world.level.block.Blocks.STONE) || st.is(net.minecraft.world.level.block.Blocks.COBBLESTONE) || st.is(net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE) || st.is(net.minecraft.world.level.block.Blocks.GRANITE) || st.is(net.minecraft.world.level.block.Blocks.DIORITE) || st.is(net.minecraft.world.level.block.Blocks.ANDESITE) || st.is(net.minecraft.world.level.block.Blocks.DEEPSLATE) || st.is(net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE) || st.is(net.minecraft.world.level.block.Blocks.TUFF) || st.is(net.minecraft.world.level.block.Blocks.CALCITE) || st.is(net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK) || st.is(net.minecraft.world.level.block.Blocks.BLACKSTONE) || st.is(net.minecraft.world.level.block.Blocks.BASALT) || st.is(net.minecraft.world.level.block.Blocks.SMOOTH_BASALT) || st.is(net.minecraft.world.level.block.Blocks.NETHERRACK) || st.is(net.minecraft.world.level.block.Blocks.END_STONE) || st.is(BlockTags.DIRT) || st.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isStone) return;
            float h = st.getDestroySpeed(entity.level(), pos);
            // Breaking uses destroyBlock with drops enabled.
            if (h >= 0 && h < MAX_BREAK_HARDNESS) entity.level().destroyBlock(pos, true);
        }
    }
}
