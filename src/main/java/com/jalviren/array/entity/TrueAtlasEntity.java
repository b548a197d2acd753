/*
 * A multi-phase boss mob that fights first in a small human form, turns into a large form, and
 * runs a scripted anger, rage and death sequence before removing itself. On the server, tick()
 * reads the synced phase and hands off to one per-phase tick method. Those methods move through
 * the phases by writing the synced phase and combat-state integers and a set of private tick
 * counters. Both synced integers reach the client, where two GeckoLib controllers turn them into
 * animations and the phase also sets the hitbox size. AtlasCombatGoal does the pathfinding in the
 * phases that allow movement, while hurt() blocks damage in some phases and starts the reveal and
 * anger transitions.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
 * A GeckoLib animatable monster whose whole fight runs as a state machine on the phase and
 * combat-state values, driven from tick() on the server side.
 */
public class TrueAtlasEntity extends Monster implements GeoEntity {

    /**
     * Created once per instance from this entity and handed back by getAnimatableInstanceCache, so
     * GeckoLib keeps its per-entity animation state here.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Jacob animations (Phase 0–1) ─────────────────────────────────────────
    private static final RawAnimation ANIM_JACOB_IDLE        = RawAnimation.begin().thenLoop("animation.jacob.idle");
    private static final RawAnimation ANIM_JACOB_WALK        = RawAnimation.begin().thenLoop("animation.jacob.walk");
    /**
     * thenLoop animations repeat until the controller is given a different one, while thenPlay
     * animations run through once.
     */
    private static final RawAnimation ANIM_JACOB_SWIPE       = RawAnimation.begin().thenPlay("animation.jacob.swipe");

    // ── Jacob shield / tool swap animations ──────────────────────────────────
    private static final RawAnimation ANIM_JACOB_SHIELD      = RawAnimation.begin().thenLoop("animation.jacob.shield");
    private static final RawAnimation ANIM_JACOB_PICKAXE     = RawAnimation.begin().thenPlay("animation.jacob.pickaxe");
    private static final RawAnimation ANIM_JACOB_SWORD       = RawAnimation.begin().thenPlay("animation.jacob.sword");
    private static final RawAnimation ANIM_JACOB_MINE        = RawAnimation.begin().thenLoop("animation.jacob.mine");

    private static final RawAnimation ANIM_JACOB_REVEAL      = RawAnimation.begin().thenPlay("animation.jacob.reveal");

    // ── True Atlas animations ─────────────────────────────────────────────────
    private static final RawAnimation ANIM_IDLE              = RawAnimation.begin().thenLoop("animation.true_atlas.idle");
    private static final RawAnimation ANIM_CHASE             = RawAnimation.begin().thenLoop("animation.true_atlas.chase");
    private static final RawAnimation ANIM_LIGHT_ATTACK      = RawAnimation.begin().thenPlay("animation.true_atlas.lightattack");
    private static final RawAnimation ANIM_HEAVY_ATTACK      = RawAnimation.begin().thenPlay("animation.true_atlas.heavyattack");

    // ── Anger / rage / death animations ───────────────────────────────────────
    private static final RawAnimation ANIM_ANGER             = RawAnimation.begin().thenPlay("animation.true_atlas.anger");
    private static final RawAnimation ANIM_RAGE              = RawAnimation.begin().thenLoop("animation.true_atlas.rage");
    private static final RawAnimation ANIM_RAGE_CHASE        = RawAnimation.begin().thenLoop("animation.true_atlas.ragechase");
    private static final RawAnimation ANIM_RAGE_ATTACKS      = RawAnimation.begin().thenLoop("animation.true_atlas.rageattacks");
    /**
     * thenPlayAndHold keeps the final death pose on screen until discard() removes the entity at
     * the end of the death phase.
     */
    private static final RawAnimation ANIM_DEATH             = RawAnimation.begin().thenPlayAndHold("animation.true_atlas.death");

    // ── Hitboxes (bbWidth x bbHeight) ────────────────────────────────────────
    private static final float JACOB_W = 0.6f, JACOB_H = 1.8f, JACOB_EYE = 1.62f;
    /**
     * getDefaultDimensions picks the small box in the Jacob and reveal phases and this larger box
     * in every later phase.
     */
    private static final float ATLAS_W = 1.2f, ATLAS_H = 4.5f, ATLAS_EYE = 4.0f;
    public  static final float ATLAS_RENDER_SCALE = 2.5f;

    // ── Synced data ───────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(TrueAtlasEntity.class, EntityDataSerializers.INT);
    /**
     * Serves both as the AI's current action and as the key the animation controllers switch on,
     * so a new state needs matching handling in jacobAnim or atlasAnim.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT =
            SynchedEntityData.defineId(TrueAtlasEntity.class, EntityDataSerializers.INT);

    /**
     * Every check on these values uses equality, never a range, so they only need to be distinct
     * from one another.
     */
    public static final int PHASE_JACOB        = 0;
    public static final int PHASE_REVEAL       = 1;
    public static final int PHASE_TRANSFORM    = 2;
    public static final int PHASE_TRUE_ATLAS   = 3;
    public static final int PHASE_ANGER        = 4;
    public static final int PHASE_RAGE         = 5;
    public static final int PHASE_RAGE_CHASE   = 6;
    public static final int PHASE_RAGE_ATTACK  = 7;
    public static final int PHASE_DEATH        = 8;

    /**
     * Saved to NBT as a plain int, so renumbering these values changes how existing saved entities
     * resume.
     */
    public static final int COMBAT_IDLE        = 0;
    public static final int COMBAT_WALKING     = 1;
    public static final int COMBAT_LIGHT       = 2;
    public static final int COMBAT_HEAVY       = 3;
    public static final int COMBAT_SUMMON      = 4;
    public static final int COMBAT_SWIPE       = 5;
    public static final int COMBAT_SHIELD      = 6;
    public static final int COMBAT_MINE        = 7;  // Jacob towers up toward a higher target
    public static final int COMBAT_SWAP_PICK   = 8;   // swap pickaxe
    public static final int COMBAT_SWAP_SWORD  = 9;   // swap sword (after mine)
    public static final int COMBAT_CRIT_JUMP   = 10;  // jacob hops into players
    public static final int COMBAT_PURSUIT_HIT = 11;   // true atlas heavy pursuit hit anim

    // ── Timings ───────────────────────────────────────────────────────────────
    private static final double DETECT          = 48.0;
    /**
     * Ticks spent in Jacob form before the reveal starts regardless of health; 2400 ticks is two
     * minutes at 20 ticks per second.
     */
    private static final int    JACOB_DUR       = 2400;
    /**
     * Out of the 1000 maximum health set in createAttributes, so a hit that would leave Jacob
     * below 750 starts the reveal early.
     */
    private static final double JACOB_HP_THRESH = 750.0;
    private static final int    REVEAL_T        = 40;
    private static final int    TRANSFORM_T     = 60;

    private static final double JACOB_SPD  = 0.32;
    private static final double JACOB_RNG  = 2.5;
    private static final float  JACOB_DMG      = 5.0f;
    private static final float  JACOB_CRIT_DMG  = 7.5f;
    private static final float  JACOB_DMG_HARD = 10.0f;
    private static final float  JACOB_CRIT_DMG_HARD = 15.0f;
    /**
     * The swipe deals damage on tick 4 of the action and returns to idle on tick 10.
     */
    private static final int    JACOB_HIT   = 4;
    private static final int    JACOB_END   = 10;
    private static final int    JACOB_SHIELD_T = 60;
    private static final int    JACOB_SWAP_T   = 10;
    /**
     * Rolled only when Jacob takes damage while walking, not on every hit.
     */
    private static final double JACOB_SHIELD_CH = 0.15;
    /**
     * Rolled at each attack decision made within JACOB_RNG while on the ground; a failed roll
     * falls through to a normal swipe.
     */
    private static final double JACOB_CRIT_CH   = 0.35;
    /**
     * Upper limit in ticks for a crit jump; the hit fires on landing if that comes earlier.
     */
    private static final int    CRIT_JUMP_T     = 14;
    private static final double CRIT_JUMP_VEL   = 0.42;

    private static final double ATLAS_SPD     = 0.30;
    private static final double A_LIGHT_RNG   = 2.0;
    /**
     * Range for starting a heavy attack and also the distance at which a pursuit charge turns into
     * its hit.
     */
    private static final double A_HEAVY_RNG   = 5.0;
    private static final float  A_LIGHT_DMG      = 8.0f;
    private static final float  A_HEAVY_DMG      = 12.0f;
    private static final float  A_LIGHT_DMG_HARD = 8.0f;
    private static final float  A_HEAVY_DMG_HARD = 12.0f;
    /**
     * Light attack hits on tick 10 and ends on tick 20; the heavy attack hits on tick 25 and ends
     * on tick 40.
     */
    private static final int    A_LIGHT_HIT    = 10;
    private static final int    A_LIGHT_END    = 20;
    private static final int    A_HEAVY_HIT    = 25;
    private static final int    A_HEAVY_END    = 40;
    private static final double A_HEAVY_CH    = 0.25;
    /**
     * Used as the shield cooldown, in ticks, that a heavy attack puts on a player target.
     */
    private static final int    A_FIRE = 100;
    private static final int    A_SUMMON_T   = 40;
    /**
     * Ticks before another summon may be rolled; hard mode halves it from 600 to 300.
     */
    private static final int    A_SUMMON_CD  = 600;
    private static final int    A_SUMMON_CD_HARD = 300;
    /**
     * Chance per decision tick, once the summon cooldown is spent, that the decision becomes a
     * summon.
     */
    private static final double A_SUMMON_CH       = 0.06;
    private static final double A_SUMMON_CH_HARD  = 0.12;

    // Anger: 40 ticks idle + 30 ticks anger anim
    private static final int ANGER_IDLE_T = 40;
    /**
     * With ANGER_IDLE_T the anger phase lasts 40 + 30 = 70 ticks before rage begins.
     */
    private static final int ANGER_ANIM_T = 30;

    /**
     * The rage wind-up lasts this many ticks before the chase starts.
     */
    private static final int    RAGE_LOOP_T    = 48;
    /**
     * Used as the movement speed attribute during chases and, halved, as the per-tick horizontal
     * velocity set directly toward the target.
     */
    private static final double RAGE_SPD       = 0.65;
    /**
     * Distance in blocks at which the rage chase switches to the rage attack loop.
     */
    private static final int    RAGE_CLOSE     = 2;
    /**
     * Health floor for players during rage hits; reaching it ends the fight instead of lowering
     * health further.
     */
    private static final float  RAGE_STOP_HP   = 1.0f;
    private static final int    DEATH_T        = 100;

    /**
     * The rage attack loop is 13 ticks long, with hits on loop positions 3 and 9, each removing
     * RAGE_DMG health.
     */
    private static final int RAGE_LEN = 13;
    private static final int RAGE_H1  = 3;
    private static final int RAGE_H2  = 9;
    private static final float RAGE_DMG = 1.0f;

    // ── Rage player check & speech timing ─────────────────────────────────────
    private static final double RAGE_PLAYER_CHECK_RANGE = 50.0;
    /**
     * The speech interval is SPEECH_MIN_TICKS plus a random 0 to 99, rolled again on every tick.
     */
    private static final int SPEECH_MIN_TICKS = 500, SPEECH_MAX_TICKS = 600;

    // ── Pursuit rage ──────────────────────────────────────────────────────────
    private static final double PURSUIT_RANGE     = 12.0;
    /**
     * A player target at or beyond this distance (12 blocks, 8.5 in hard mode) starts a pursuit
     * charge once the pursuit cooldown is spent.
     */
    private static final double PURSUIT_RANGE_HARD = 8.5;
    private static final int    PURSUIT_FLASH_TICKS  = 100;   // 5s flash at start
    private static final int    PURSUIT_HIT_ANIM_TICK = 25;   // timed hit animation
    private static final int    PURSUIT_HIT_END_TICK  = 40;   // total hit anim duration
    private static final int    PURSUIT_IDLE_TICKS     = 60;   // 3s idle pause after hit anim
    private static final int    PURSUIT_STUN_AFTER_HIT = 100;  // shield cooldown applied by the hit
    private static final int    PURSUIT_COOLDOWN_TICKS = 600;  // 30s between pursuits

    /**
     * Adds the two boss values on top of the superclass data, starting every new entity in Jacob
     * form and idle.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, PHASE_JACOB);
        builder.define(DATA_COMBAT, COMBAT_IDLE);
    }

    /**
     * Readers are public for the renderer side, while the setters stay private so only this
     * class's server logic moves the state machine.
     */
    public int getPhase()       { return entityData.get(DATA_PHASE); }
    public int getCombatState() { return entityData.get(DATA_COMBAT); }
    private void setPhase(int p)  { entityData.set(DATA_PHASE, p); }
    private void setCombatState(int s) { entityData.set(DATA_COMBAT, s); }

    // ── Hitbox override ───────────────────────────────────────────────────────

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Called through refreshDimensions, so the box follows whichever phase is current at that
        // moment.
        int ph = getPhase();
        if (ph == PHASE_JACOB || ph == PHASE_REVEAL)
            return EntityDimensions.scalable(JACOB_W, JACOB_H).withEyeHeight(JACOB_EYE);
        return EntityDimensions.scalable(ATLAS_W, ATLAS_H).withEyeHeight(ATLAS_EYE);
    }

    /**
     * Runs on both sides whenever a synced value changes, so a phase change also resizes the
     * hitbox on clients without any server call.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_PHASE.equals(key)) refreshDimensions();
    }

    // ── Speech ────────────────────────────────────────────────────────────────

    private static final String[] ATLAS_MESSAGES = {
            "<True Fo§krm§r§f Atl§kas§r§f> §kIWILL§r§fKILL YOU§r",
            "<Tr§kue§r§f Form Atlas§r§f> §kYOU§r§f MONSTER§r",
            "<True Fo§krm Atl§kas§r§f> §kYOUWILL§r§f PAY§r",
            "<Tr§kue§r§f Fo§krm Atl§kas§r§f> §kIAMGOINGTO§r§f KILL YOU§r",
            "<Tru§ke Form§r§f At§klas§r§f> §kYOUWILL§r§f DIE HERE§r",
            "<§kTr§r§fue Fo§krm §r§fAtl§ka§r§fs> §kYOU§r§f KILLED HER§r"
    };

    /**
     * phaseTimer is shared by the Jacob, reveal, anger and rage phases and is reset at each
     * transition; decisionCD and summonCooldown count down once per tick in tick().
     */
    private int phaseTimer, attackTimer, summonTimer, summonCooldown;
    private int transformTimer, angerSub, rageTimer, deathTimer, decisionCD;
    private int shieldTimer, swapTimer, jacobTowerTimer, critJumpTimer;
    /**
     * hasDamaged stops an attack from hitting twice; isDying blocks all damage and the combat
     * goal; rageTriggered makes the lethal-hit anger transition happen only once.
     */
    private boolean hasDamaged, isDying, rageTriggered;
    private boolean rageH1, rageH2;
    private boolean jacobTowering;
    private boolean critHit;
    /**
     * Ticks after creation during which tick() does nothing beyond the superclass update.
     */
    private int spawnImmunity = 40;
    /**
     * Kept per boss, so only the first qualifying player to trade hits unlocks the lore entry.
     */
    private boolean loreUnlocked = false;
    /**
     * Last resolved target, kept so resolveTarget can still find that player through the server
     * player list once they leave the search box.
     */
    @Nullable private UUID targetUUID;
    /**
     * Read from config when the entity is created and then saved in NBT, so a loaded boss keeps
     * the mode it was created with.
     */
    private boolean wasHardmode = false;
    private int speechTimer;
    /**
     * The pursuit fields are not written to NBT, so after a reload every pursuit counter and flag
     * starts again from its default.
     */
    private int pursuitCooldown;            // ticks until next pursuit allowed
    private int pursuitFlashTimer;          // tracks current pursuit progress
    private boolean pursuitActive = false;
    private boolean pursuitHitDone = false; // true after hit connects
    private boolean pursuitHitRegistered = false;
    private int pursuitHitAnimTimer;
    private int pursuitStunTimer;           // counts down while stunned
    private int pursuitIdleTimer;           // brief idle after hit animation finishes
    private boolean pursuitIdling;
    /**
     * Only this player gets the slowness and screen flash removed when a pursuit ends or the
     * target changes.
     */
    @Nullable private UUID pursuitTargetUUID; // player slowed by the current pursuit
    /**
     * Grows with every summon and is only emptied by despawnAllVessels, which uses it to find and
     * remove the summoned mobs.
     */
    private final List<UUID> spawnedVesselUUIDs = new ArrayList<>();

    // ─────────────────────────────────────────────────────────────────────────
    // Constructor & Attributes
    // ─────────────────────────────────────────────────────────────────────────

    public TrueAtlasEntity(EntityType<? extends Monster> type, Level level) {
        // No experience drop, never despawns, and hard mode is sampled once here.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        // Any exception while reading the config leaves the boss in normal mode.
        try { this.wasHardmode = Config.ENABLE_HARDMODE.get(); }
        catch (Exception ignored) { this.wasHardmode = false; }
    }

    /**
     * Movement speed starts at Jacob's value; later phases change the base value directly rather
     * than through modifiers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0D)
                .add(Attributes.MOVEMENT_SPEED, JACOB_SPD)
                .add(Attributes.FOLLOW_RANGE, DETECT)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.ARMOR, 10.0D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that can open and pass through doors, so closed doors do not stop the
        // chase.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Lets the mob accept drops of up to 20 blocks when moving and navigating.
     */
    @Override
    public int getMaxFallDistance() { return 20; }

    @Override
    protected void registerGoals() {
        // The combat goal takes the MOVE and LOOK flags, so the look goals below only run while it
        // is inactive.
        this.goalSelector.addGoal(1, new AtlasCombatGoal(this));
        this.goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));
        // Players are found without line of sight (mustSee false), while tamed Hazel and iron
        // golems below need it; the phase tick methods still overwrite the target each tick with
        // resolveTarget's nearest choice.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, HazelEntity.class, 10, true, false,
                e -> e instanceof HazelEntity hazel && hazel.isAlive() && hazel.isTamedByPlayer()));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false,
                g -> g.isAlive()));
    }

    /**
     * With despawn checks disabled and persistence required, only the scripted death phase or
     * outside code removes the boss.
     */
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean shouldShowName() { return false; }

    /**
     * Refreshing here gives an entity loaded in a large-form phase its large hitbox as soon as it
     * enters the level.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        refreshDimensions();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // NBT
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Of the timers, only phaseTimer and summonCooldown are stored, so transformTimer,
        // angerSub, rageTimer and deathTimer resume from zero after a reload.
        super.addAdditionalSaveData(tag);
        tag.putInt("TAPhase", getPhase());
        tag.putInt("TACombat", getCombatState());
        tag.putInt("TATimer", phaseTimer);
        tag.putInt("TASummonCD", summonCooldown);
        tag.putBoolean("TADying", isDying);
        tag.putBoolean("TARage", rageTriggered);
        tag.putBoolean("TALoreUnlocked", loreUnlocked);
        tag.putBoolean("TAWasHardmode", wasHardmode);
        if (targetUUID != null) tag.putUUID("TATarget", targetUUID);
        CompoundTag vTag = new CompoundTag();
        // Vessel UUIDs are stored as a count plus keys v0, v1 and so on inside one compound tag.
        vTag.putInt("count", spawnedVesselUUIDs.size());
        for (int i = 0; i < spawnedVesselUUIDs.size(); i++)
            vTag.putUUID("v" + i, spawnedVesselUUIDs.get(i));
        tag.put("TAVessels", vTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Setting the phase here fires onSyncedDataUpdated, which resizes the hitbox for the
        // loaded phase.
        if (tag.contains("TAPhase"))         setPhase(tag.getInt("TAPhase"));
        if (tag.contains("TACombat"))        setCombatState(tag.getInt("TACombat"));
        // Each value is read only when its key exists, so a tag missing a key leaves the field's
        // default in place.
        if (tag.contains("TATimer"))         phaseTimer = tag.getInt("TATimer");
        if (tag.contains("TASummonCD"))      summonCooldown = tag.getInt("TASummonCD");
        if (tag.contains("TADying"))         isDying = tag.getBoolean("TADying");
        if (tag.contains("TARage"))          rageTriggered = tag.getBoolean("TARage");
        if (tag.hasUUID("TATarget"))         targetUUID = tag.getUUID("TATarget");
        if (tag.contains("TALoreUnlocked"))  loreUnlocked = tag.getBoolean("TALoreUnlocked");
        if (tag.contains("TAWasHardmode"))   wasHardmode = tag.getBoolean("TAWasHardmode");
        if (tag.contains("TAVessels")) {
            CompoundTag vTag = tag.getCompound("TAVessels");
            int count = vTag.getInt("count");
            // The list is cleared before refilling, and any index without a UUID is skipped rather
            // than stopping the loop.
            spawnedVesselUUIDs.clear();
            for (int i = 0; i < count; i++)
                if (vTag.hasUUID("v" + i)) spawnedVesselUUIDs.add(vTag.getUUID("v" + i));
        }
    }

    // ── Hardmode: passive damage resistance ───────────────────────────────────

    /** In hardmode Jacob gets Resistance II, the later forms Resistance I. Lasts 200 ticks, refreshed every 100. */
    private void applyHardmodeResistance() {
        // Does nothing in the death phase, so the effect runs out during the death animation.
        if (!wasHardmode) return;
        int ph = getPhase();
        if (ph == PHASE_DEATH) return; // skip during death
        boolean isJacobForm = (ph == PHASE_JACOB || ph == PHASE_REVEAL);
        int amplifier = isJacobForm ? 1 : 0; // amplifier 1 = Resistance II, 0 = Resistance I
        // A 200-tick effect refreshed every 100 ticks from tick() never lapses; ambient and
        // visible are false, so it shows no particles.
        this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, amplifier, false, false));
    }

    // ── Damage ────────────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource src, float amt) {
        // Checks run in a fixed order: dying, invulnerable phases, Jacob's shield, the reveal
        // threshold, the lethal-hit anger trigger, then normal damage.
        if (isDying) return false;
        int ph = getPhase();
        // ── Invulnerable during anger, rage and death phases ─────────────────
        if (ph == PHASE_RAGE_ATTACK || ph == PHASE_ANGER || ph == PHASE_RAGE
                || ph == PHASE_RAGE_CHASE || ph == PHASE_DEATH) return false;
        // Jacob form: if shield is active, break it with axe or block normal hits
        if (ph == PHASE_JACOB && getCombatState() == COMBAT_SHIELD) {
            // Axe breaks shield and cancels it
            if (src.getEntity() instanceof Player attacker &&
                    attacker.getMainHandItem().getItem() instanceof AxeItem) {
                // The axe blow itself deals nothing; it only ends the shield, adds a 20-tick
                // decision delay and pushes Jacob away.
                level().playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1f, 1f);
                setCombatState(COMBAT_IDLE);
                shieldTimer = 0;
                decisionCD = 20;
                // Knock Jacob back away from the attacker
                Vec3 knock = this.position().subtract(attacker.position()).normalize();
                // Horizontal knockback of 0.6 along the line from the attacker plus a 0.3 upward
                // push; hasImpulse makes the velocity change reach clients.
                this.setDeltaMovement(knock.x * 0.6, 0.3, knock.z * 0.6);
                this.hasImpulse = true;
                return false;
            }
            // Any non-axe hit is blocked by the shield
            level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1f, 1f);
            // Every non-axe source is stopped here, including damage with no attacking entity.
            return false;
        }

        // The check uses the raw incoming amount before armor; for example at 800 health a
        // 60-point hit gives 740, which is below 750, so the damage is applied and the reveal
        // starts.
        if (ph == PHASE_JACOB && (getHealth() - amt) < JACOB_HP_THRESH) {
            boolean r = super.hurt(src, amt);
            // The reveal only starts if the superclass accepted the damage.
            if (r) { playJacobHurt(); startReveal(); }
            return r;
        }
        // A hit that would bring the large form to zero or below is cancelled: health is set to 1
        // and the anger sequence starts instead.
        if (ph == PHASE_TRUE_ATLAS && !rageTriggered && getHealth() - amt <= 0) {
            setHealth(1f);
            rageTriggered = true;
            startAnger();
            return false;
        }
        // Normal damage path; on the server, a successful hit unlocks lore for a player attacker
        // or makes a tamed Hazel or a golem the new target.
        boolean r = super.hurt(src, amt);
        if (r && !level().isClientSide()) {
            Entity attackerEntity = src.getEntity();
            if (attackerEntity instanceof Player p) {
                tryUnlockLore(p);
            } else if (attackerEntity instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
                // resolveTarget runs again on the next tick and picks the nearest candidate, so
                // this target switch may only last one tick.
                setTarget(hazel); targetUUID = hazel.getUUID();
            } else if (attackerEntity instanceof IronGolem golem) {
                setTarget(golem); targetUUID = golem.getUUID();
            }
            if (ph == PHASE_JACOB) {
                playJacobHurt();
                // 15% chance to shield-block when taking damage while walking
                if (getCombatState() == COMBAT_WALKING && random.nextDouble() < JACOB_SHIELD_CH) {
                    // Starts the 60-tick shield, which makes further Jacob hits go through the
                    // shield branch above.
                    startJacobShield();
                }
            } else {
                playAtlasHurt();
            }
        }
        return r;
    }

    private void playJacobHurt() {
        level().playSound(null, blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.HOSTILE, 1f, 1f);
    }

    private void playAtlasHurt() {
        level().playSound(null, blockPosition(),
                random.nextBoolean() ? ModSounds.TRUE_ATLAS_HURT_1.get() : ModSounds.TRUE_ATLAS_HURT_2.get(),
                SoundSource.HOSTILE, 1.5f, 1f);
    }

    /**
     * With die and tickDeath emptied, vanilla death handling never removes the boss; only the
     * discard at the end of the death phase does.
     */
    @Override public void die(DamageSource source) {}

    @Override
    protected void tickDeath() {}

    private void tryUnlockLore(Player player) {
        // The flag is set before the unlock call, and only a ServerPlayer can set it.
        if (loreUnlocked) return;
        if (player instanceof ServerPlayer sp) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "true_atlas");
        }
    }

    private void face(LivingEntity t) {
        // atan2(dz, dx) minus 90 converts to Minecraft yaw, where 0 faces +Z; a target straight
        // along +Z gives atan2 = 90 degrees and yaw 0, and one along +X gives yaw -90.
        double dx = t.getX() - this.getX(), dz = t.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Setting the previous-tick yaw as well stops the client from blending from the old
        // rotation.
        this.setYRot(yaw); this.yRotO = yaw;
        this.setYHeadRot(yaw); this.setYBodyRot(yaw);
        this.getLookControl().setLookAt(t, 360f, 90f);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tick
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The superclass tick runs on both sides; everything after the client check is server
        // logic.
        super.tick();
        // Everything in this method is server-authoritative — skip on client.
        // SynchedEntityData still syncs phase/combat state to render the right animation.
        if (level().isClientSide()) return;
        // 40-tick spawn grace period
        if (spawnImmunity > 0) { spawnImmunity--; return; }
        // Both countdowns drop once per tick before the phase logic, even during phases that do
        // not read them.
        if (decisionCD   > 0) decisionCD--;
        if (summonCooldown > 0) summonCooldown--;
        // Hardmode: re-apply passive resistance every 5 seconds
        if (wasHardmode && (this.tickCount % 100 == 0)) applyHardmodeResistance();
        switch (getPhase()) {
            case PHASE_JACOB        -> tickJacob();
            case PHASE_REVEAL       -> tickReveal();
            case PHASE_TRANSFORM    -> tickTransform();
            case PHASE_TRUE_ATLAS   -> tickAtlas();
            case PHASE_ANGER        -> tickAngerPhase();
            case PHASE_RAGE         -> tickRage();
            case PHASE_RAGE_CHASE   -> tickRageChase();
            case PHASE_RAGE_ATTACK  -> tickRageAttack();
            case PHASE_DEATH        -> tickDeathPhase();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Jacob
    // ─────────────────────────────────────────────────────────────────────────

    private void tickJacob() {
        // Counts even with no target, so the 2400-tick limit brings the reveal even if nobody is
        // near.
        phaseTimer++;
        LivingEntity target = resolveTarget();
        setTarget(target);
        if (phaseTimer >= JACOB_DUR) { startReveal(); return; }
        // With no target, Jacob stands idle and stops pathing until resolveTarget finds someone.
        if (target == null) { setCombatState(COMBAT_IDLE); getNavigation().stop(); return; }

        double dist = distanceTo(target);
        face(target);

        int cs = getCombatState();
        // An action already in progress owns the tick until it resets the combat state to idle.
        if (cs == COMBAT_SWIPE)      { tickJacobSwipe(target); return; }
        if (cs == COMBAT_SHIELD)     { tickJacobShield(); return; }
        if (cs == COMBAT_SWAP_PICK || cs == COMBAT_SWAP_SWORD) { tickJacobSwap(); return; }
        if (cs == COMBAT_MINE)       { tickJacobMine(target); return; }
        if (cs == COMBAT_CRIT_JUMP)  { tickJacobCrit(target); return; }

        // ── Towering ─────────────────────────────────────────────────────────
        jacobTowerTimer++;
        // The tower check runs once every 20 ticks: a target more than 3 blocks higher and within
        // 10 blocks starts the pickaxe swap, and jacobTowering blocks a second start until the
        // sword swap clears it.
        if (jacobTowerTimer >= 20) {
            jacobTowerTimer = 0;
            if (target.getY() > this.getY() + 3 && dist < 10 && !jacobTowering) {
                jacobTowering = true;
                setCombatState(COMBAT_SWAP_PICK);
                swapTimer = 0;
                getNavigation().stop();
                return;
            }
        }

        // ── Attack / crit / decide ────────────────────────────────────────────
        if (decisionCD <= 0 && dist <= JACOB_RNG) {
            // Check crit jump first — on ground + roll
            if (onGround() && random.nextDouble() < JACOB_CRIT_CH) {
                startJacobCrit(target);
                return;
            }
            setCombatState(COMBAT_SWIPE);
            attackTimer = 0; hasDamaged = false;
            getNavigation().stop();
            return;
        }

        // Walking is the fallback state, during which AtlasCombatGoal handles the pathing; the
        // speed reset undoes the zero set by shield or reveal setup.
        setCombatState(COMBAT_WALKING);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(JACOB_SPD);
    }

    private void tickJacobSwipe(LivingEntity target) {
        attackTimer++;
        face(target);
        // The hit lands on the fourth action tick only if the target is still within 3.0 blocks
        // (range plus 0.5); otherwise the swing only plays its sound.
        if (attackTimer == JACOB_HIT && !hasDamaged) {
            hasDamaged = true;
            level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1f, 1f);
            if (distanceTo(target) <= JACOB_RNG + 0.5) {
                float dmg = wasHardmode ? JACOB_DMG_HARD : JACOB_DMG;
                target.hurt(this.damageSources().mobAttack(this), dmg);
                if (target instanceof Player p) tryUnlockLore(p);
                level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1f, 1f);
            }
        }
        // After 10 ticks the swipe ends and a 9-tick decision delay keeps attacks from chaining
        // straight away.
        if (attackTimer >= JACOB_END) {
            setCombatState(COMBAT_IDLE);
            attackTimer = 0; decisionCD = 9;
        }
    }

    /** Crit jump — hops toward target and crits on landing. */
    private void startJacobCrit(LivingEntity target) {
        // The velocity is 0.3 toward the target horizontally and 0.42 upward; hasImpulse sends it
        // to clients.
        setCombatState(COMBAT_CRIT_JUMP);
        critJumpTimer = 0; critHit = false;
        getNavigation().stop();
        Vec3 to = target.position().subtract(this.position()).normalize();
        this.setDeltaMovement(to.x * 0.3, CRIT_JUMP_VEL, to.z * 0.3);
        this.hasImpulse = true;
    }

    /**
     * The hit may fire from tick 5 once Jacob is on the ground again, so takeoff ticks do not
     * count as a landing; it always fires by tick 14.
     */
    private void tickJacobCrit(LivingEntity target) {
        critJumpTimer++;
        face(target);
        // Hit on landing or after CRIT_JUMP_T ticks regardless
        if (critJumpTimer >= CRIT_JUMP_T || (critJumpTimer > 4 && onGround())) {
            if (!critHit) {
                critHit = true;
                // Hits within 3.5 blocks; a miss still ends the jump and applies the 15-tick
                // decision delay.
                if (distanceTo(target) <= JACOB_RNG + 1.0) {
                    float critDmg = wasHardmode ? JACOB_CRIT_DMG_HARD : JACOB_CRIT_DMG;
                    target.hurt(this.damageSources().mobAttack(this), critDmg);
                    if (target instanceof Player p) tryUnlockLore(p);
                    level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1f, 1f);
                    level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1f, 1f);
                    if (level() instanceof ServerLevel sl)
                        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 15, 0.3, 0.3, 0.3, 0.2);
                }
            }
            setCombatState(COMBAT_IDLE);
            critJumpTimer = 0;
            decisionCD = 15;
        }
    }

    /** Shield block — axe breaks it, everything else bounces off. */
    private void startJacobShield() {
        // Speed is set to 0 so the shield holds Jacob in place; tickJacobShield restores it when
        // the shield expires.
        setCombatState(COMBAT_SHIELD);
        shieldTimer = 0;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1f, 1f);
    }

    private void tickJacobShield() {
        shieldTimer++;
        LivingEntity t = getTarget();
        if (t != null) face(t);
        // After 60 ticks the shield ends unless an axe hit in hurt() ended it earlier.
        if (shieldTimer >= JACOB_SHIELD_T) {
            setCombatState(COMBAT_IDLE);
            shieldTimer = 0;
            decisionCD = 20;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(JACOB_SPD);
        }
    }

    /** Pickaxe swap leads into mining; sword swap ends towering and returns to idle. */
    private void tickJacobSwap() {
        swapTimer++;
        // Both swaps take 10 ticks; the pickaxe swap leads into mining, and the sword swap returns
        // to idle and allows towering again.
        if (swapTimer >= JACOB_SWAP_T) {
            if (getCombatState() == COMBAT_SWAP_PICK) {
                setCombatState(COMBAT_MINE);
            } else {
                setCombatState(COMBAT_IDLE);
                jacobTowering = false;
                decisionCD = 10;
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(JACOB_SPD);
            }
            swapTimer = 0;
        }
    }

    /** Tower up with cobblestone, clear the block above the head, and knock back a nearby player. */
    private void tickJacobMine(LivingEntity target) {
        face(target);

        // Keep jumping while on ground or falling
        if (this.onGround() || this.getDeltaMovement().y < 0) {
            this.setDeltaMovement(this.getDeltaMovement().x, 0.42, this.getDeltaMovement().z);
            this.hasImpulse = true;
        }

        // Place cobblestone under own feet to tower up
        BlockPos feet = this.blockPosition();
        BlockPos below = feet.below();
        // Mid-jump the entity sits above its block position, so the block at its feet is filled;
        // when level with it, the block below is filled instead.
        if (this.getY() > feet.getY() + 0.1) {
            if (level().getBlockState(feet).isAir()) {
                level().setBlock(feet, Blocks.COBBLESTONE.defaultBlockState(), 3);
                level().playSound(null, feet, SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1f, 1f);
            }
        } else {
            if (level().getBlockState(below).isAir()) {
                level().setBlock(below, Blocks.COBBLESTONE.defaultBlockState(), 3);
                level().playSound(null, below, SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1f, 1f);
            }
        }

        // Destroy the block above head if breakable and softer than obsidian
        BlockPos head = this.blockPosition().above(2);
        BlockState hs = level().getBlockState(head);
        if (!hs.isAir()) {
            float h = hs.getDestroySpeed(level(), head);
            if (h >= 0 && h < 50f) level().destroyBlock(head, true);
        }

        // Knock the player back when close and not below them
        if (target instanceof Player player) {
            double hDist = Math.sqrt(Math.pow(player.getX() - this.getX(), 2) + Math.pow(player.getZ() - this.getZ(), 2));
            // A player within 2.5 blocks horizontally and no more than 1 block above Jacob is
            // thrown back, damaged and ends the mining.
            if (hDist < JACOB_RNG && this.getY() >= player.getY() - 1.0) {
                Vec3 knock = player.position().subtract(this.position()).normalize();
                player.setDeltaMovement(knock.x * 0.8, 0.4, knock.z * 0.8);
                // hurtMarked makes the server send the player's new velocity to their client.
                player.hurtMarked = true;
                float mineDmg = wasHardmode ? JACOB_DMG_HARD : JACOB_DMG;
                player.hurt(this.damageSources().mobAttack(this), mineDmg);
                setCombatState(COMBAT_SWAP_SWORD);
                swapTimer = 0;
            }
        }

        // Player at same ground level or below — swap to sword
        if (target.getY() <= this.getY() + 1.0) {
            setCombatState(COMBAT_SWAP_SWORD);
            swapTimer = 0;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Reveal — no dialogue
    // ─────────────────────────────────────────────────────────────────────────

    private void startReveal() {
        // The combat state is left as it was, but jacobAnim shows the reveal animation whenever
        // the phase is reveal.
        setPhase(PHASE_REVEAL); phaseTimer = 0;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        // Invulnerable from here until the end of the transform, which adds to the phase checks in
        // hurt().
        getNavigation().stop(); setInvulnerable(true);
        level().playSound(null, blockPosition(), ModSounds.HAZEL_TRANSFORMATION.get(), SoundSource.HOSTILE, 3f, 0.7f);
    }

    private void tickReveal() {
        phaseTimer++;
        if (phaseTimer % 4 == 0) spawnSmoke();
        // At 40 ticks the phase moves to transform, and the refresh grows the hitbox to the large
        // form.
        if (phaseTimer >= REVEAL_T) { setPhase(PHASE_TRANSFORM); transformTimer = 0; refreshDimensions(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Transform — no dialogue
    // ─────────────────────────────────────────────────────────────────────────

    private void tickTransform() {
        // Particles every third tick for 60 ticks, then the large form becomes vulnerable, gets
        // its speed, and has hard-mode resistance reapplied at the new form's strength.
        transformTimer++;
        if (transformTimer % 3 == 0) spawnTransformFX();
        if (transformTimer >= TRANSFORM_T) {
            setPhase(PHASE_TRUE_ATLAS); setCombatState(COMBAT_IDLE); setInvulnerable(false);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
            spawnTransformBurst(); refreshDimensions();
            applyHardmodeResistance();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // True Atlas — with speech and pursuit rage
    // ─────────────────────────────────────────────────────────────────────────

    private void tickAtlas() {
        // The order of checks matters: pursuit clean-up, no target, cooldown, idle pause, stun,
        // pursuit hit, active pursuit, pursuit trigger, speech, attacks already running, then new
        // decisions.
        LivingEntity t = resolveTarget();
        setTarget(t);
        // When the target changes or is lost during a pursuit, the old player loses the slowness
        // and flash, and a running pursuit or pursuit hit is dropped back to normal speed.
        if (pursuitTargetUUID != null && (t == null || !t.getUUID().equals(pursuitTargetUUID))) {
            releasePursuitTarget();
            if (pursuitActive || getCombatState() == COMBAT_PURSUIT_HIT) {
                pursuitActive = false;
                if (getCombatState() == COMBAT_PURSUIT_HIT) setCombatState(COMBAT_IDLE);
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
            }
        }
        if (t == null) { setCombatState(COMBAT_IDLE); getNavigation().stop(); return; }
        double dist = distanceTo(t);
        face(t);

        // ── Pursuit cooldown ──────────────────────────────────────────────────
        if (pursuitCooldown > 0) pursuitCooldown--;

        // ── Idle pause after pursuit hit animation ────────────────────────────
        if (pursuitIdling) {
            pursuitIdleTimer++;
            setCombatState(COMBAT_IDLE);
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            if (pursuitIdleTimer >= PURSUIT_IDLE_TICKS) {
                pursuitIdling = false;
                pursuitIdleTimer = 0;
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
            }
            return;
        }

        // ── Stunned: no movement ──────────────────────────────────────────────
        if (pursuitStunTimer > 0) {
            pursuitStunTimer--;
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            if (pursuitStunTimer <= 0) {
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
            }
            return;
        }

        // ── Pursuit hit animation playing ─────────────────────────────────────
        if (getCombatState() == COMBAT_PURSUIT_HIT) {
            tickPursuitHitAnim(t);
            return;
        }

        // ── Active pursuit charge ─────────────────────────────────────────────
        if (pursuitActive) {
            tickPursuitRage(t);
            return;
        }

        // ── Check if pursuit should trigger (far away) ────────────────────────
        if (t instanceof Player) {
            double pursuitRange = wasHardmode ? PURSUIT_RANGE_HARD : PURSUIT_RANGE;
            if (dist >= pursuitRange && pursuitCooldown <= 0) {
                startPursuitRage(t);
                return;
            }
        }

        // ── Speech ────────────────────────────────────────────────────────────
        speechTimer++;
        // The threshold is rolled again on every tick, so a message goes out somewhere between 500
        // and 599 ticks after the last one.
        if (speechTimer >= SPEECH_MIN_TICKS + random.nextInt(100)) { speechTimer = 0; sendRandomSpeech(); }

        // ── Mid animation ─────────────────────────────────────────────────────
        if (getCombatState() == COMBAT_LIGHT) { tickLight(t); return; }
        if (getCombatState() == COMBAT_HEAVY) { tickHeavy(t); return; }
        if (getCombatState() == COMBAT_SUMMON) { tickSummon(); return; }

        // ── Decisions ─────────────────────────────────────────────────────────
        if (decisionCD <= 0) {
            double summonChance = wasHardmode ? A_SUMMON_CH_HARD : A_SUMMON_CH;
            if (summonCooldown <= 0 && random.nextDouble() < summonChance) {
                startSummon(); return;
            }
            if (dist <= A_HEAVY_RNG && random.nextDouble() < A_HEAVY_CH) { startHeavy(); return; }
            if (dist <= A_LIGHT_RNG) { startLight(); return; }
            decisionCD = 10;
        }
        setCombatState(COMBAT_WALKING);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
    }

    private void sendRandomSpeech() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Sends one randomly chosen entry, as a system message, to every player in the box grown
        // by 64 blocks.
        String msg = ATLAS_MESSAGES[random.nextInt(ATLAS_MESSAGES.length)];
        Component message = Component.literal(msg);
        for (Player p : sl.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(64), pl -> true))
            p.sendSystemMessage(message);
        level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_SPEECH.get(), SoundSource.HOSTILE, 2f, 1f);
    }

    // ── Pursuit rage ──────────────────────────────────────────────────────────

    private void releasePursuitTarget() {
        // The player is looked up through the server player list, so the effects are removed even
        // if they have left the area.
        if (pursuitTargetUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(pursuitTargetUUID);
            if (sp != null) {
                sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                ModNetwork.sendTrueAtlasFlash(sp, false);
            }
        }
        pursuitTargetUUID = null;
    }

    private void startPursuitRage(LivingEntity target) {
        pursuitActive = true;
        pursuitTargetUUID = target.getUUID();
        pursuitFlashTimer = 0;
        pursuitHitDone = false;
        pursuitHitRegistered = false;
        // The cooldown starts when the pursuit starts, so the next pursuit can begin 600 ticks
        // after this one begins.
        pursuitCooldown = PURSUIT_COOLDOWN_TICKS;

        // Slowness at maximum amplifier
        if (target instanceof ServerPlayer sp) {
            // Amplifier 255 holds the player almost still for at most the pursuit and its hit. It
            // is removed at the pursuit hit, on timeout, when the pursuit ends early, or by
            // release().
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    PURSUIT_FLASH_TICKS * 2 + PURSUIT_HIT_ANIM_TICK, 255, false, false));
            // Screen flash during approach
            if (Config.ENABLE_SCREEN_FLASHES.get())
                ModNetwork.sendTrueAtlasFlash(sp, true);
            sp.sendSystemMessage(Component.literal(
                    "§f<True Form Atlas> §kRUNNING§r§f FROM YOUR FEARS???§r"));
        }

        level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_RAGE.get(), SoundSource.HOSTILE, 3f, 1f);
        // The higher speed attribute applies during the charge; the timeout and the pursuit hit
        // set it back.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(RAGE_SPD);
    }

    private void tickPursuitRage(LivingEntity target) {
        pursuitFlashTimer++;
        face(target);

        Vec3 toTarget = target.position().subtract(this.position()).normalize();
        // Horizontal velocity is set directly to 0.65 × 0.5 = 0.325 toward the target each tick,
        // with vertical velocity kept, while navigation also paths there.
        this.setDeltaMovement(toTarget.x * RAGE_SPD * 0.5, this.getDeltaMovement().y, toTarget.z * RAGE_SPD * 0.5);
        getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);

        // End the flash after 5 seconds
        if (pursuitFlashTimer == PURSUIT_FLASH_TICKS && target instanceof ServerPlayer sp) {
            ModNetwork.sendTrueAtlasFlash(sp, false);
        }

        // Hit when close
        if (!pursuitHitDone && distanceTo(target) <= A_HEAVY_RNG) {
            pursuitHitDone = true;
            pursuitActive = false;
            pursuitHitAnimTimer = 0;
            pursuitHitRegistered = false;
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            setCombatState(COMBAT_PURSUIT_HIT);
            level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_HEAVY_CHARGE.get(), SoundSource.HOSTILE, 2f, 1f);
        }

        // Timeout (don't chase forever)
        if (pursuitFlashTimer >= PURSUIT_FLASH_TICKS * 2) {
            pursuitActive = false;
            pursuitTargetUUID = null;
            if (target instanceof ServerPlayer sp) {
                sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                ModNetwork.sendTrueAtlasFlash(sp, false);
            }
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
        }
    }

    /**
     * Timed heavy attack animation: damage + shield cooldown fire at tick 25.
     * After animation ends at tick 40, Atlas enters a 3s idle pause.
     */
    private void tickPursuitHitAnim(LivingEntity target) {
        // The pursuit target UUID is cleared at the hit, so the change-of-target check in
        // tickAtlas no longer releases this player.
        pursuitHitAnimTimer++;
        face(target);

        // Fire damage + shield cooldown at the exact moment (tick 25 — matches heavy attack hit)
        if (pursuitHitAnimTimer == PURSUIT_HIT_ANIM_TICK && !pursuitHitRegistered) {
            pursuitHitRegistered = true;

            if (target instanceof Player p) {
                // Disable shield for 5s immediately on hit
                p.getCooldowns().addCooldown(Items.SHIELD, PURSUIT_STUN_AFTER_HIT);
                if (p.isBlocking()) { // breaks shield
                    p.stopUsingItem();
                    level().playSound(null, p.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1f, 1f);
                }
                // Clearing the hurt cooldown lets the hit land even if the player was damaged in
                // the last few ticks.
                target.invulnerableTime = 0;
                // Hardmode: 12 dmg (same as ground heavy). Normal: 12 dmg.
                float pursuitDmg = wasHardmode ? A_HEAVY_DMG_HARD : A_HEAVY_DMG;
                target.hurt(this.damageSources().mobAttack(this), pursuitDmg);
                tryUnlockLore(p);
                level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_HEAVY_HIT.get(), SoundSource.HOSTILE, 2f, 0.8f);
                // Remove slowness — player can now move but shield is disabled
                pursuitTargetUUID = null;
                if (target instanceof ServerPlayer sp) {
                    sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    ModNetwork.sendTrueAtlasFlash(sp, false);
                }
            }
        }

        // Animation finished → transition to idle pause
        if (pursuitHitAnimTimer >= PURSUIT_HIT_END_TICK) {
            setCombatState(COMBAT_IDLE);
            pursuitHitAnimTimer = 0;
            pursuitIdling = true;
            pursuitIdleTimer = 0;
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        }
    }

    // ── Light attack ──────────────────────────────────────────────────────────

    private void startLight() {
        // Clears hasDamaged so the new attack can hit once, and stops pathing so the boss stands
        // while swinging.
        setCombatState(COMBAT_LIGHT); attackTimer = 0; hasDamaged = false;
        getNavigation().stop();
    }

    private void tickLight(LivingEntity t) {
        attackTimer++;
        face(t);
        // Hits within 3 blocks (range plus 1) on tick 10, then the attack ends at tick 20 with a
        // 12-tick decision delay.
        if (attackTimer == A_LIGHT_HIT && !hasDamaged) {
            hasDamaged = true;
            if (distanceTo(t) <= A_LIGHT_RNG + 1.0) {
                float lightDmg = wasHardmode ? A_LIGHT_DMG_HARD : A_LIGHT_DMG;
                t.hurt(this.damageSources().mobAttack(this), lightDmg);
                if (t instanceof Player p) tryUnlockLore(p);
                level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_LIGHT_HIT.get(), SoundSource.HOSTILE, 1.5f, 1f);
            }
        }
        if (attackTimer >= A_LIGHT_END) { setCombatState(COMBAT_IDLE); attackTimer = 0; decisionCD = 12; }
    }

    // ── Heavy attack ──────────────────────────────────────────────────────────

    private void startHeavy() {
        setCombatState(COMBAT_HEAVY); attackTimer = 0; hasDamaged = false;
        getNavigation().stop();
        level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_HEAVY_CHARGE.get(), SoundSource.HOSTILE, 2f, 1f);
    }

    private void tickHeavy(LivingEntity t) {
        attackTimer++;
        face(t);
        // On tick 25, a target within 6 blocks is hit; a player also gets a 100-tick shield
        // cooldown.
        if (attackTimer == A_HEAVY_HIT && !hasDamaged) {
            hasDamaged = true;
            if (distanceTo(t) <= A_HEAVY_RNG + 1.0) {
                float heavyDmg = wasHardmode ? A_HEAVY_DMG_HARD : A_HEAVY_DMG;
                if (t instanceof Player p) {
                    p.getCooldowns().addCooldown(Items.SHIELD, A_FIRE);
                    // A blocking player loses the shield and takes the damage but is not set on
                    // fire; any other target is also set on fire for 5 seconds.
                    if (p.isBlocking()) { // breaks shield
                        p.stopUsingItem();
                        level().playSound(null, p.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1f, 1f);
                        t.hurt(this.damageSources().mobAttack(this), heavyDmg);
                        tryUnlockLore(p);
                    } else {
                        t.hurt(this.damageSources().mobAttack(this), heavyDmg);
                        t.igniteForSeconds(5);
                        tryUnlockLore(p);
                    }
                } else { t.hurt(this.damageSources().mobAttack(this), heavyDmg); t.igniteForSeconds(5); }
                // Reset after the hit so the target's next damage from any source is not cut by
                // the hurt cooldown.
                t.invulnerableTime = 0;
                level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_HEAVY_HIT.get(), SoundSource.HOSTILE, 2f, 0.8f);
            }
        }
        // The heavy attack ends at tick 40 with a 20-tick decision delay.
        if (attackTimer >= A_HEAVY_END) { setCombatState(COMBAT_IDLE); attackTimer = 0; decisionCD = 20; }
    }

    // ── Summon vessels ────────────────────────────────────────────────────────

    private void startSummon() {
        // The boss stands still for the 40-tick wind-up, and the animation controller plays idle
        // during it.
        setCombatState(COMBAT_SUMMON); summonTimer = 0;
        getNavigation().stop(); getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    private void tickSummon() {
        summonTimer++;
        if (summonTimer >= A_SUMMON_T) {
            spawnVessels();
            // The cooldown is set after spawning, so the 600 or 300 ticks count from the end of
            // the summon, not its start.
            summonCooldown = wasHardmode ? A_SUMMON_CD_HARD : A_SUMMON_CD;
            decisionCD = 30;
            setCombatState(COMBAT_IDLE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ATLAS_SPD);
        }
    }

    private void spawnVessels() {
        if (!(level() instanceof ServerLevel sl)) return;
        EntityType<?>[] types = {
                ModEntities.VESSEL_SKELETON.get(), ModEntities.VESSEL_ZOMBIE.get(),
                ModEntities.VESSEL_PIG.get(),      ModEntities.VESSEL_COW.get(),
                ModEntities.VESSEL_SHEEP.get(),    ModEntities.VESSEL_HORSE.get(),
                ModEntities.VESSEL_VILLAGER.get(), ModEntities.VESSEL_CREEPER.get()
        };
        // Summons 2 or 3 vessels, each picked at random from the eight types, so duplicates can
        // occur.
        int count = 2 + random.nextInt(2);
        for (int i = 0; i < count; i++) {
            EntityType<?> chosen = types[random.nextInt(types.length)];
            Entity e = chosen.create(sl);
            if (e == null) continue;
            // Each vessel goes at a random angle, 3 to 6 blocks away horizontally, at the boss's
            // own Y level.
            double a = random.nextDouble() * Math.PI * 2, r = 3 + random.nextDouble() * 3;
            e.moveTo(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r, random.nextFloat() * 360, 0);
            if (e instanceof Mob m) {
                m.setPersistenceRequired();
                // Vessels are made persistent and, when the boss has a target, are given that same
                // target.
                if (getTarget() != null) m.setTarget(getTarget());
            }
            sl.addFreshEntity(e);
            spawnedVesselUUIDs.add(e.getUUID());
        }
    }

    private void despawnAllVessels() {
        if (!(level() instanceof ServerLevel sl)) return;
        // First removes each remembered vessel that can be found by UUID in this level.
        for (UUID uuid : spawnedVesselUUIDs) {
            Entity e = sl.getEntity(uuid);
            if (e != null && e.isAlive()) e.discard();
        }
        // A second pass removes any mob with a remembered UUID inside the box grown by 64 blocks,
        // and then the list is emptied.
        List<Mob> nearby = sl.getEntitiesOfClass(Mob.class,
                this.getBoundingBox().inflate(64), m -> spawnedVesselUUIDs.contains(m.getUUID()));
        for (Mob m : nearby) m.discard();
        spawnedVesselUUIDs.clear();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 4 — Anger
    // ─────────────────────────────────────────────────────────────────────────

    private void startAnger() {
        // Ends any pursuit and frees its player first, so no pursuit slowness carries into the
        // anger phase.
        releasePursuitTarget();
        pursuitActive = false; pursuitIdling = false; pursuitStunTimer = 0;
        setCombatState(COMBAT_IDLE);
        // With no eligible player within range, the boss skips anger and rage and goes straight to
        // death.
        if (!hasPlayersInRageRange()) {
            System.out.println("[TrueAtlas] No players within 50 blocks — skipping rage, going to death");
            startDeath();
            return;
        }
        setPhase(PHASE_ANGER); angerSub = 0; phaseTimer = 0;
        this.setInvulnerable(true);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        // Clearing the target and speed leaves the boss still and untargeted for the 70-tick anger
        // sequence.
        getNavigation().stop(); setTarget(null);
        if (level().getServer() != null) {
            for (Player p : level().getEntitiesOfClass(Player.class,
                    this.getBoundingBox().inflate(32), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
                // Players within the box grown by 32 blocks are blinded for 60 ticks; creative and
                // spectator players are left out.
                if (p instanceof ServerPlayer sp)
                    sp.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
            }
        }
    }

    /** Returns true if any eligible player is within RAGE_PLAYER_CHECK_RANGE blocks. */
    private boolean hasPlayersInRageRange() {
        // The search area is an axis-aligned box grown by 50 blocks on each side, so players near
        // its corners count at more than 50 blocks.
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(RAGE_PLAYER_CHECK_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        return !players.isEmpty();
    }

    private void tickAngerPhase() {
        phaseTimer++;
        // Part 0 waits 40 ticks showing the idle animation; part 1 plays the anger animation with
        // particles for 30 ticks.
        if (angerSub == 0) {
            if (phaseTimer >= ANGER_IDLE_T) {
                angerSub = 1; phaseTimer = 0;
                level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_ANGER.get(), SoundSource.HOSTILE, 3f, 1f);
            }
            return;
        }
        if (angerSub == 1) {
            if (phaseTimer % 3 == 0) spawnTransformFX();
            if (phaseTimer >= ANGER_ANIM_T) {
                phaseTimer = 0; setPhase(PHASE_RAGE);
                level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_RAGE.get(), SoundSource.HOSTILE, 3f, 1f);
                // stun() puts maximum slowness on every eligible player within 32 blocks as the
                // rage phase begins.
                stun();
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 5 — Rage charge
    // ─────────────────────────────────────────────────────────────────────────

    private void tickRage() {
        // keepStun runs every tick, so a player who clears the slowness or arrives during the
        // wind-up is slowed again.
        phaseTimer++;
        keepStun();
        if (phaseTimer % 4 == 0) spawnTransformFX();
        if (phaseTimer >= RAGE_LOOP_T) {
            // After the 48-tick wind-up, the players are checked again; if none are left, the boss
            // releases and dies instead of chasing.
            if (!hasPlayersInRageRange()) {
                System.out.println("[TrueAtlas] Players left during rage charge — skipping to death");
                release();
                startDeath();
                return;
            }
            setPhase(PHASE_RAGE_CHASE); phaseTimer = 0;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(RAGE_SPD);
            LivingEntity t = resolvePlayerTarget();
            setTarget(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 6 — Rage chase
    // ─────────────────────────────────────────────────────────────────────────

    private void tickRageChase() {
        // Only a player can be the rage target; any other current target is replaced with the
        // nearest player.
        phaseTimer++;
        LivingEntity t = getTarget();
        if (!(t instanceof Player)) {
            t = resolvePlayerTarget();
            setTarget(t);
        }
        if (t == null) {
            System.out.println("[TrueAtlas] Rage chase target lost — going to death");
            release();
            startDeath();
            return;
        }
        face(t); keepStun();
        Vec3 toTarget = t.position().subtract(this.position()).normalize();
        // Velocity is forced toward the player, and the combat goal also repaths every 2 ticks
        // during this phase.
        this.setDeltaMovement(toTarget.x * RAGE_SPD * 0.5, this.getDeltaMovement().y, toTarget.z * RAGE_SPD * 0.5);
        // Within 2 blocks the attack loop starts; the 200-tick limit also starts it, whatever the
        // distance.
        if (distanceTo(t) <= RAGE_CLOSE) {
            setPhase(PHASE_RAGE_ATTACK); phaseTimer = 0; rageTimer = 0; rageH1 = false; rageH2 = false;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            getNavigation().stop();
        }
        if (phaseTimer >= 200) { setPhase(PHASE_RAGE_ATTACK); phaseTimer = 0; rageTimer = 0; rageH1 = false; rageH2 = false; }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 7 — Rage attacks (13-tick loop, exactly 2 hits of 1 HP per loop)
    // ─────────────────────────────────────────────────────────────────────────

    private void tickRageAttack() {
        // Ends as soon as the target is gone, is not a player, or has died.
        phaseTimer++;
        rageTimer++;
        LivingEntity t = getTarget();
        if (t == null || !(t instanceof Player) || !t.isAlive()) { release(); startDeath(); return; }
        face(t); keepStun();
        // rageTimer counts from 1, so hits fire at rageTimer 3, 9, 16, 22 and so on, with the
        // flags reset each time the position in the loop returns to 0.
        int lp = rageTimer % RAGE_LEN;
        if (lp == 0) { rageH1 = false; rageH2 = false; }
        if (lp == RAGE_H1 && !rageH1) { rageH1 = true; doRageHit(t); }
        if (lp == RAGE_H2 && !rageH2) { rageH2 = true; doRageHit(t); }
        if (!t.isAlive()) { release(); startDeath(); }
    }

    /**
     * Health is set directly, so armor, resistance and damage events do not apply, and the hit has
     * no distance check.
     */
    private void doRageHit(LivingEntity t) {
        if (!(t instanceof Player p)) return;
        // A 20-tick shield cooldown on every hit keeps the player from blocking during the loop.
        p.getCooldowns().addCooldown(Items.SHIELD, 20);
        float currentHP = p.getHealth();
        if (currentHP <= RAGE_STOP_HP) {
            release(); startDeath(); return;
        }
        float afterHP = currentHP - RAGE_DMG;
        // If this hit would bring them TO 1 HP or below, stop and end the fight
        if (afterHP <= RAGE_STOP_HP) {
            p.setHealth(RAGE_STOP_HP);
            level().playSound(null, t.blockPosition(), ModSounds.TRUE_ATLAS_RAGE_HIT.get(), SoundSource.HOSTILE, 1f, 1f);
            release(); startDeath(); return;
        }
        p.setHealth(afterHP);
        level().playSound(null, t.blockPosition(), ModSounds.TRUE_ATLAS_RAGE_HIT.get(), SoundSource.HOSTILE, 1f, 1f);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Effect helpers
    // ─────────────────────────────────────────────────────────────────────────

    private void stun() {
        // Slowness lasts 999999 ticks at amplifier 255, so it stays until release() or
        // healNearbyPlayers removes it.
        if (level().getServer() == null) return;
        for (Player p : level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(32),
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            if (p instanceof ServerPlayer sp)
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 999999, 255, false, false));
        }
    }

    private void keepStun() {
        if (level().getServer() == null) return;
        for (Player p : level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(32),
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            // Only players without slowness get a new effect, so an existing one is not restarted
            // each tick.
            if (p instanceof ServerPlayer sp && !sp.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 999999, 255, false, false));
        }
    }

    private void release() {
        if (level().getServer() == null) return;
        // Unlike stun, this takes every player in the box, creative and spectator included, and
        // removes slowness, jump boost, darkness and blindness.
        for (Player p : level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(32), pl -> true)) {
            if (p instanceof ServerPlayer sp) {
                sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                sp.removeEffect(MobEffects.JUMP);
                sp.removeEffect(MobEffects.DARKNESS);
                sp.removeEffect(MobEffects.BLINDNESS);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 8 — Death
    // ─────────────────────────────────────────────────────────────────────────

    private void startDeath() {
        // Setting isDying makes hurt() refuse all damage and stops the combat goal for the rest of
        // the entity's life.
        setPhase(PHASE_DEATH); deathTimer = 0; isDying = true;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        getNavigation().stop();
        level().playSound(null, blockPosition(), ModSounds.TRUE_ATLAS_DEATH.get(), SoundSource.HOSTILE, 3f, 1f);
        // Summoned vessels are removed at the start of death, not at its end.
        despawnAllVessels();
    }

    private void tickDeathPhase() {
        deathTimer++;
        if (deathTimer % 5 == 0) spawnTransformFX();
        // After 100 ticks with particles every fifth tick: particles burst, effects are removed,
        // nearby players are healed, and the boss is discarded.
        if (deathTimer >= DEATH_T) { spawnFirework(); release(); healNearbyPlayers(); discard(); }
    }

    /** Full heal + remove all active effects for every player within 64 blocks. */
    private void healNearbyPlayers() {
        if (level().getServer() == null) return;
        for (Player p : level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(64), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            p.setHealth(p.getMaxHealth());
            // Removes every effect, good or bad, from each eligible player within the box grown by
            // 64 blocks.
            p.removeAllEffects();
        }
    }

    private void spawnSmoke() {
        if (!(level() instanceof ServerLevel sl)) return;
        double x = getX(), z = getZ();
        // Eight large smoke particles spread 1.5 blocks wide across the current hitbox height.
        for (int i = 0; i < 8; i++)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, x + (random.nextDouble()-0.5)*1.5,
                    getY() + random.nextDouble()*getBbHeight(), z + (random.nextDouble()-0.5)*1.5,
                    1, 0, 0.04, 0, 0.02);
    }

    /**
     * Each call sends 6 smoke, 4 flame and 3 soul flame particles around the base; callers run it
     * every 3 to 5 ticks.
     */
    private void spawnTransformFX() {
        if (!(level() instanceof ServerLevel sl)) return;
        double x = getX(), z = getZ();
        for (int i = 0; i < 6; i++)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, x + (random.nextDouble()-0.5)*2.0, getY() + random.nextDouble()*3.0,
                    z + (random.nextDouble()-0.5)*2.0, 1, 0, 0.05, 0, 0.02);
        for (int i = 0; i < 4; i++)
            sl.sendParticles(ParticleTypes.FLAME, x + (random.nextDouble()-0.5)*1.5, getY() + random.nextDouble()*2.0,
                    z + (random.nextDouble()-0.5)*1.5, 1, 0, 0.03, 0, 0.01);
        for (int i = 0; i < 3; i++)
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x + (random.nextDouble()-0.5), getY() + random.nextDouble()*2.5,
                    z + (random.nextDouble()-0.5), 1, 0, 0.04, 0, 0.02);
    }

    /**
     * A one-off burst of 30 smoke and 20 flame particles when the large form appears.
     */
    private void spawnTransformBurst() {
        if (!(level() instanceof ServerLevel sl)) return;
        double x = getX(), z = getZ();
        for (int i = 0; i < 30; i++)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, x+(random.nextDouble()-0.5)*3, getY()+random.nextDouble()*4, z+(random.nextDouble()-0.5)*3, 1, 0, 0.08, 0, 0.04);
        for (int i = 0; i < 20; i++)
            sl.sendParticles(ParticleTypes.FLAME, x+(random.nextDouble()-0.5)*2.5, getY()+random.nextDouble()*3.5, z+(random.nextDouble()-0.5)*2.5, 1, 0, 0.06, 0, 0.03);
    }

    private void spawnFirework() {
        if (!(level() instanceof ServerLevel sl)) return;
        double x = getX(), y = getY() + getBbHeight() * 0.5D, z = getZ();
        // Three rings of radius 1.5, 3.0 and 4.5 at heights y, y + 1 and y + 2, each with 36
        // points 10 degrees apart.
        for (int r = 0; r < 3; r++) {
            double rad = 1.5 + r * 1.5;
            for (int i = 0; i < 36; i++) {
                double a = Math.toRadians(i * 10);
                double px = x + Math.cos(a) * rad, pz = z + Math.sin(a) * rad;
                sl.sendParticles(ParticleTypes.FLAME, px, y+r, pz, 1, 0, 0.02, 0, 0.01);
                sl.sendParticles(ParticleTypes.SMOKE, px, y+r+0.2, pz, 1, 0, 0.03, 0, 0.02);
            }
        }
        for (int i = 0; i < 40; i++)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, x+(random.nextDouble()-0.5)*3, y+random.nextDouble()*5, z+(random.nextDouble()-0.5)*3, 1, 0, 0.08, 0, 0.05);
        for (int i = 0; i < 30; i++)
            sl.sendParticles(ParticleTypes.FLAME, x+(random.nextDouble()-0.5)*2.5, y+random.nextDouble()*4, z+(random.nextDouble()-0.5)*2.5, 1, 0, 0.06, 0, 0.03);
        for (int i = 0; i < 20; i++)
            sl.sendParticles(ParticleTypes.POOF, x+(random.nextDouble()-0.5), getY()+random.nextDouble()*2, z+(random.nextDouble()-0.5), 1, 0, 0, 0, 0.05);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Target resolution
    // ─────────────────────────────────────────────────────────────────────────

    @Nullable
    private LivingEntity resolveTarget() {
        // Picks the nearest eligible player, tamed Hazel or iron golem within the box grown by 48
        // blocks; distances compare with strict less-than, so on a tie the type checked earlier
        // wins.
        LivingEntity nearest = null;
        double nearestDsq = Double.MAX_VALUE;
        List<Player> pl = level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(DETECT),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        for (Player p : pl) {
            double dsq = distanceToSqr(p);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = p; }
        }
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class, this.getBoundingBox().inflate(DETECT),
                h -> h.isAlive() && h.isTamedByPlayer())) {
            double dsq = distanceToSqr(hazel);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = hazel; }
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class, this.getBoundingBox().inflate(DETECT),
                g -> g.isAlive())) {
            double dsq = distanceToSqr(golem);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = golem; }
        }
        // A found candidate becomes the remembered target, whether it is a player or not.
        if (nearest != null) { targetUUID = nearest.getUUID(); return nearest; }
        // Otherwise, the remembered UUID is looked up only in the player list, so a remembered
        // Hazel or golem is not found and the UUID is cleared.
        if (targetUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(targetUUID);
            if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) return sp;
            targetUUID = null;
        }
        return null;
    }

    @Nullable
    private Player resolvePlayerTarget() {
        List<Player> pl = level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(DETECT),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        Player nearest = null; double nearestDsq = Double.MAX_VALUE;
        for (Player p : pl) {
            double dsq = this.distanceToSqr(p);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = p; }
        }
        return nearest;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Animations
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar r) {
        // Each controller has a 0-tick transition and returns STOP in the other's phases, so only
        // one of them drives the model at any time.
        r.add(new AnimationController<>(this, "jacob_controller", 0, this::jacobAnim));
        r.add(new AnimationController<>(this, "atlas_controller", 0, this::atlasAnim));
    }

    private PlayState jacobAnim(AnimationState<TrueAtlasEntity> s) {
        int ph = this.getPhase();
        if (ph != PHASE_JACOB && ph != PHASE_REVEAL) return PlayState.STOP;
        var c  = s.getController();
        int cs = getCombatState();
        // The reveal animation wins over any combat state, including one left over from before the
        // reveal.
        if (ph == PHASE_REVEAL) { c.setAnimation(ANIM_JACOB_REVEAL); return PlayState.CONTINUE; }
        switch (cs) {
            case COMBAT_SWIPE      -> { c.setAnimation(ANIM_JACOB_SWIPE);   return PlayState.CONTINUE; }
            case COMBAT_SHIELD     -> { c.setAnimation(ANIM_JACOB_SHIELD);  return PlayState.CONTINUE; }
            case COMBAT_SWAP_PICK  -> { c.setAnimation(ANIM_JACOB_PICKAXE); return PlayState.CONTINUE; }
            case COMBAT_SWAP_SWORD -> { c.setAnimation(ANIM_JACOB_SWORD);   return PlayState.CONTINUE; }
            case COMBAT_MINE       -> { c.setAnimation(ANIM_JACOB_MINE);    return PlayState.CONTINUE; }
            // The crit jump reuses the swipe animation.
            case COMBAT_CRIT_JUMP  -> { c.setAnimation(ANIM_JACOB_SWIPE);   return PlayState.CONTINUE; }
            case COMBAT_WALKING    -> { c.setAnimation(ANIM_JACOB_WALK);    return PlayState.CONTINUE; }
            default                -> { c.setAnimation(ANIM_JACOB_IDLE);    return PlayState.CONTINUE; }
        }
    }

    private PlayState atlasAnim(AnimationState<TrueAtlasEntity> s) {
        int ph = this.getPhase();
        if (ph == PHASE_JACOB || ph == PHASE_REVEAL) return PlayState.STOP;
        var c  = s.getController();
        int cs = getCombatState();
        // Phase-specific animations are chosen before the combat state, so rage, anger and death
        // ignore whatever combat value is set.
        if (ph == PHASE_TRANSFORM)   { c.setAnimation(ANIM_IDLE); return PlayState.CONTINUE; }
        if (ph == PHASE_DEATH)       { c.setAnimation(ANIM_DEATH); return PlayState.CONTINUE; }
        if (ph == PHASE_RAGE_ATTACK) { c.setAnimation(ANIM_RAGE_ATTACKS); return PlayState.CONTINUE; }
        if (ph == PHASE_RAGE_CHASE)  { c.setAnimation(ANIM_RAGE_CHASE); return PlayState.CONTINUE; }
        if (ph == PHASE_RAGE)        { c.setAnimation(ANIM_RAGE); return PlayState.CONTINUE; }
        if (ph == PHASE_ANGER)       { c.setAnimation(angerSub == 0 ? ANIM_IDLE : ANIM_ANGER); return PlayState.CONTINUE; }
        switch (cs) {
            case COMBAT_LIGHT          -> { c.setAnimation(ANIM_LIGHT_ATTACK); return PlayState.CONTINUE; }
            // The pursuit hit reuses the heavy attack animation, whose hit timing matches the
            // tick-25 damage in both actions.
            case COMBAT_HEAVY,
                 COMBAT_PURSUIT_HIT    -> { c.setAnimation(ANIM_HEAVY_ATTACK); return PlayState.CONTINUE; }
            case COMBAT_SUMMON         -> { c.setAnimation(ANIM_IDLE); return PlayState.CONTINUE; }
            case COMBAT_WALKING        -> { c.setAnimation(ANIM_CHASE); return PlayState.CONTINUE; }
            default                    -> { c.setAnimation(ANIM_IDLE); return PlayState.CONTINUE; }
        }
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // Vanilla sounds are disabled; sounds are played manually
    @Nullable protected SoundEvent getAmbientSound() { return null; }
    /**
     * Returning null silences the vanilla sounds; hurt and death sounds are played directly by the
     * phase code.
     */
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    /**
     * Not pushable, so other entities cannot shove the boss out of position.
     */
    @Override public boolean isPushable() { return false; }

    // ─────────────────────────────────────────────────────────────────────────
    // Combat goal
    // ─────────────────────────────────────────────────────────────────────────

    static class AtlasCombatGoal extends Goal {
        /**
         * Reads the outer entity's private fields directly, so it can only be used with a
         * TrueAtlasEntity.
         */
        private final TrueAtlasEntity e;
        private int recalcTimer = 0;

        AtlasCombatGoal(TrueAtlasEntity e) {
            this.e = e;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Runs in the Jacob, large-form and rage-chase phases with a living target, and never once
         * the boss is dying.
         */
        @Override
        public boolean canUse() {
            if (e.isDying) return false;
            int p = e.getPhase();
            if (p == PHASE_ANGER || p == PHASE_RAGE || p == PHASE_RAGE_ATTACK
                    || p == PHASE_DEATH || p == PHASE_REVEAL || p == PHASE_TRANSFORM) return false;
            LivingEntity tgt = e.getTarget();
            return tgt != null && tgt.isAlive();
        }

        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void start() { recalcTimer = 0; }

        /**
         * The goal only moves the boss; actions that own movement, and all pursuit states, return
         * early so the goal does not override them.
         */
        @Override
        public void tick() {
            LivingEntity tgt = e.getTarget();
            if (tgt == null) return;
            e.getLookControl().setLookAt(tgt, 360f, 90f);
            int cs = e.getCombatState();
            if (cs == COMBAT_LIGHT || cs == COMBAT_HEAVY || cs == COMBAT_SUMMON
                    || cs == COMBAT_SWIPE || cs == COMBAT_SHIELD || cs == COMBAT_SWAP_PICK
                    || cs == COMBAT_SWAP_SWORD || cs == COMBAT_MINE || cs == COMBAT_CRIT_JUMP
                    || cs == COMBAT_PURSUIT_HIT) return;
            // Pursuit in progress, idling, or stunned — don't override
            if (e.pursuitActive || e.pursuitIdling || e.pursuitStunTimer > 0) return;

            // During the rage chase it repaths to the target every 2 ticks, with no lead and no
            // extra push.
            if (e.getPhase() == PHASE_RAGE_CHASE) {
                recalcTimer++;
                if (recalcTimer >= 2) { recalcTimer = 0; e.getNavigation().moveTo(tgt.getX(), tgt.getY(), tgt.getZ(), 1.0); }
                return;
            }

            double dist  = e.distanceTo(tgt);
            // Repaths every 2 ticks within 8 blocks and every 4 beyond.
            int interval = dist < 8.0 ? 2 : 4;
            recalcTimer++;
            if (recalcTimer >= interval) {
                recalcTimer = 0;
                // Within 6 blocks the path aims ahead by ten ticks of target motion; a target
                // moving 0.2 blocks per tick along x is led by 2 blocks.
                if (dist < 6.0) {
                    Vec3 v = tgt.getDeltaMovement();
                    e.getNavigation().moveTo(tgt.getX() + v.x * 10, tgt.getY(), tgt.getZ() + v.z * 10, 1.0);
                } else {
                    e.getNavigation().moveTo(tgt.getX(), tgt.getY(), tgt.getZ(), 1.0);
                }
            }
            // In the large form only, between 0.5 and 4 blocks, extra velocity is added toward the
            // target: at speed 0.30 that adds 0.075 per tick.
            if (dist < 4.0 && dist > 0.5 && e.getPhase() == PHASE_TRUE_ATLAS) {
                Vec3 to = tgt.position().subtract(e.position()).normalize();
                double sp = e.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                Vec3 cur = e.getDeltaMovement();
                e.setDeltaMovement(cur.x + to.x * sp * 0.25, cur.y, cur.z + to.z * sp * 0.25);
            }
        }

        /**
         * Stops pathing when the goal ends, so no stale path keeps moving the boss into a phase
         * that needs it still.
         */
        @Override public void stop() { e.getNavigation().stop(); }
    }
}
