/*
 * Implements a large hostile boss mob whose behaviour is a server-side, tick-driven state machine.
 * tick() first runs housekeeping: block, fluid and cobweb clearing, cooldowns, minion retargeting
 * and the elevation check. It then hands the tick to the first active ability, or falls back to
 * tickBattle, which walks, melees and periodically rolls a new ability. Each ability pairs a begin
 * method, which sets its flag, timer and synced animation state, with a tick method that fires its
 * effect on a fixed tick and clears the flag when its duration runs out. hurt() sorts damage into
 * tiers before vanilla handling, death is replaced by a timed sequence ending in explosions, loot
 * and removal, and the single synced integer DATA_STATE carries the current ability to the client,
 * where the GeckoLib controller maps it to an animation.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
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

// ══════════════════════════════════════════════════════════════════════════════
//  KERNEL ENTITY  —  The Abcarred Kernel
// ══════════════════════════════════════════════════════════════════════════════
//
//  ANTI-PILLAR SYSTEM:
//  ─────────────────────────
//  If the kernel detects the player is significantly above it for several
//  consecutive check ticks it will:
//    1. Destroy blocks at the player's feet position to collapse the tower.
//    2. Strip Slow Falling from the player.
//    3. Apply a sharp downward velocity so they fall.
//
//  SPAWN IMMUNITY:
//  ─────────────────────────
//  First 20 ticks after spawn: kernel cannot do any movement or actions.
// ══════════════════════════════════════════════════════════════════════════════
public class KernelEntity extends Monster implements GeoEntity {
    /**
     * Routes kill(), such as the call the /kill command makes, into the staged death instead of
     * vanilla removal. A second call while the death sequence is already running does nothing, so
     * the sequence is never restarted this way.
     */
    public void kill() {
        if (!isDying) beginDeath();
    }
    // ── GeckoLib ──────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Animation names ──────────────────────────────────────────────────────
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.kernel.idle");
    /**
     * thenLoop animations repeat for as long as their state stays set. thenPlayAndHold ones play
     * once and freeze on the last frame until the state changes, and the reset-idle one plays
     * once. The strings are looked up by GeckoLib in the entity's animation file.
     */
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.kernel.walk");
    private static final RawAnimation ANIM_ATTACK = RawAnimation.begin().thenPlayAndHold("animation.kernel.attack");
    private static final RawAnimation ANIM_JUMP = RawAnimation.begin().thenPlayAndHold("animation.kernel.jump");
    private static final RawAnimation ANIM_STOMP = RawAnimation.begin().thenPlayAndHold("animation.kernel.stomp");
    private static final RawAnimation ANIM_WEBSHOT = RawAnimation.begin().thenPlayAndHold("animation.kernel.webshot");
    private static final RawAnimation ANIM_SKITTER = RawAnimation.begin().thenLoop("animation.kernel.skitter");
    private static final RawAnimation ANIM_SKITTER_HIT = RawAnimation.begin().thenPlayAndHold("animation.kernel.skitter_hit");
    private static final RawAnimation ANIM_SUMMON = RawAnimation.begin().thenPlayAndHold("animation.kernel.summon");
    private static final RawAnimation ANIM_SIGNALJAM = RawAnimation.begin().thenLoop("animation.kernel.signaljam");
    private static final RawAnimation ANIM_OVERLOAD = RawAnimation.begin().thenPlayAndHold("animation.kernel.overload");
    private static final RawAnimation ANIM_SWARM = RawAnimation.begin().thenPlayAndHold("animation.kernel.swarm");
    private static final RawAnimation ANIM_DEATH = RawAnimation.begin().thenPlayAndHold("animation.kernel.death");
    private static final RawAnimation ANIM_AIM = RawAnimation.begin().thenPlayAndHold("animation.kernel.aim");
    private static final RawAnimation ANIM_SHOOT = RawAnimation.begin().thenLoop("animation.kernel.shoot");
    private static final RawAnimation ANIM_RESET_IDLE = RawAnimation.begin().thenPlay("animation.kernel.resetidle");

    // ── Synced animation state ────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(KernelEntity.class, EntityDataSerializers.INT);

    /**
     * These values are stored in DATA_STATE and in the KernelState tag. animController maps each
     * one to an animation, and any value outside 0 to 15 falls back to idle. Some abilities reuse
     * a state: feedback shows SIGNALJAM and then SHOOT, and the spider buff shows SUMMON.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_JUMP = 3;
    public static final int STATE_STOMP = 4;
    public static final int STATE_WEBSHOT = 5;
    public static final int STATE_SKITTER = 6;
    public static final int STATE_SKITTER_HIT = 7;
    public static final int STATE_SUMMON = 8;
    public static final int STATE_SIGNALJAM = 9;
    public static final int STATE_OVERLOAD = 10;
    public static final int STATE_SWARM = 11;
    public static final int STATE_DYING = 12;
    // ── Blaster-mode states ───────────────────────────────────────────────────
    public static final int STATE_AIM = 13;         // aim-start: plays once, holds on last frame
    public static final int STATE_SHOOT = 14;         // fast-shoot: loops on kernel.shoot
    public static final int STATE_RESET_IDLE = 15;    // reset-idle: plays once

    /**
     * Reads the synced entry rather than currentState, so the client sees whatever the server last
     * set.
     */
    public int getStateForRenderer() { return entityData.get(DATA_STATE); }
    /**
     * Writes both the server-side field tested by the goals and the synced entry that reaches
     * clients. Changing only one would let goal checks and the visible animation disagree.
     */
    void setState(int state) {
        this.currentState = state;
        this.entityData.set(DATA_STATE, state);
    }

    /**
     * Server-side mirror of DATA_STATE. It is package-private so KernelMoveGoal can test for the
     * walk state without reading synced data.
     */
    int currentState = STATE_IDLE;

    // ── Constants
    private static final double MAX_HEALTH    = 1200.0;
    /**
     * Base movement speed. Abilities that must stand still set the base to 0 and put back this
     * value, or OVERCLOCK_WALK_SPEED, when they end.
     */
    private static final double WALK_SPEED    = 0.28;
    /**
     * Not an attribute: tickSkitter writes this straight into the horizontal velocity, so 1.4
     * means 1.4 blocks per tick.
     */
    private static final double SKITTER_SPEED = 1.4;

    /**
     * tickAttack passes this constant straight to hurt rather than reading the ATTACK_DAMAGE
     * attribute. Effects that change the attribute, such as the Strength the kernel gains from
     * absorbed hits, therefore do not change the melee hit.
     */
    private static final float  MELEE_DAMAGE        = 6.5f;
    private static final float  STOMP_DAMAGE         = 5.0f;
    private static final float  SKITTER_DAMAGE       = 5.0f;
    private static final float  OVERLOAD_DAMAGE      = 5.0f;

    /**
     * Horizontal melee reach. tickBattle keeps walking until the target is within ATTACK_RANGE +
     * 0.5, and rollBehaviour picks skitter only beyond ATTACK_RANGE + 1.0.
     */
    private static final double ATTACK_RANGE    = 4.0;
    /**
     * Only spreads the shockwave particles, from 1 to 8 blocks out. The stomp's hit area is the
     * bounding box inflated by 9.
     */
    private static final double STOMP_RADIUS    = 7.0;
    private static final double SKITTER_RANGE   = 16.0;
    private static final double OVERLOAD_RADIUS = 12.0;
    /**
     * Multiplies the horizontal direction of each spider's leap in doSwarmAttack; the vertical
     * part is a fixed 0.6.
     */
    private static final double SWARM_LEAP_SPEED = 0.8;
    /**
     * Inflation of the kernel's bounding box when collecting spiders for the buff, so the reach is
     * measured from the box edges, not the centre.
     */
    private static final double SPIDER_BUFF_RADIUS = 10.0;

    /**
     * Ability timelines in ticks. The *_TICKS value is the tick the ability ends, and the named
     * tick is when its effect fires. Counting starts at 1 because each tick method increments
     * before comparing: the melee lands on tick 5 of 15, and the web shot fires on tick 20 of 30.
     */
    private static final int ATTACK_TICKS           = 15;
    private static final int ATTACK_HIT_TICK        = 5;
    /**
     * The jump rises over the first 10 ticks and switches to the stomp on tick 14, unless a
     * ceiling ends the rise earlier.
     */
    private static final int JUMP_TICKS             = 14;
    private static final int JUMP_LAUNCH_TICK       = 10;
    private static final int STOMP_TICKS            = 20;
    private static final int STOMP_HIT_TICK         = 4;
    private static final int WEBSHOT_TICKS          = 30;
    private static final int WEBSHOT_FIRE_TICK      = 20;
    private static final int SKITTER_TICKS          = 10;
    private static final int SKITTER_HIT_TICKS      = 10;
    private static final int SUMMON_TICKS           = 35;
    private static final int SUMMON_SPAWN_TICK      = 25;
    /**
     * For the signal jam, SIGNALJAM_TICKS is the tick the buff strip happens (20), and
     * SIGNALJAM_DURATION is the tick the ability ends (60).
     */
    private static final int SIGNALJAM_TICKS        = 20;
    private static final int SIGNALJAM_DURATION     = 60;
    private static final int OVERLOAD_TICKS         = 30;
    private static final int OVERLOAD_FIRE_TICK     = 15;
    private static final int SWARM_TICKS            = 30;
    private static final int SWARM_ATTACK_TICK      = 18;

    /**
     * Blaster timeline: 30 ticks of aim, 10 of hold, and 80 of shooting with a bullet every 4
     * ticks (20 bullets). Then comes 20 ticks of reset, about 140 ticks in all, followed by a
     * 450-tick cooldown before it can be rolled again.
     */
    private static final int BLASTER_AIM_TICKS        = 30;
    private static final int BLASTER_AIM_HOLD_TICKS   = 10;
    private static final int BLASTER_SHOOT_DURATION   = 80;
    private static final int BLASTER_SHOOT_INTERVAL   = 4;
    private static final int BLASTER_RESET_TICKS      = 20;
    private static final int BLASTER_COOLDOWN_TICKS   = 450;
    private static final float BLASTER_BULLET_DAMAGE  = 2.0f;

    /**
     * The death explosions fire on tick 22, and loot plus removal happen on tick 120 (40 + 80).
     */
    private static final int DEATH_EXPLODE_TICK = 22;
    private static final int DEATH_ANIM_TICKS   = 40;
    private static final int DEATH_BODY_TICKS   = 80;

    /**
     * The rush stops after 60 ticks or when within 2 blocks horizontally, whichever comes first,
     * and then moves into the hit phase.
     */
    private static final int SKITTER_MAX_DURATION  = 60;
    private static final int SKITTER_STOP_DIST     = 2;
    private static final int BEHAVIOUR_MIN     = 60;
    private static final int BEHAVIOUR_MAX     = 120;
    /**
     * The cooldown starts when a swing begins and counts down during its 15 ticks. The post-attack
     * immunity starts only when the swing ends. With 20 and 10, about 5 cooldown ticks remain at
     * the end, so the 10-tick immunity is what spaces swings; the overclocked cooldown of 10 has
     * already run out by then.
     */
    private static final int ATTACK_COOLDOWN   = 20;
    private static final int POST_ATTACK_IMMUNITY = 10;
    private static final int OVERLOAD_SHOT_COUNT   = 12;
    /**
     * An idle sound every 200 ticks, counted only on living ticks after spawn immunity.
     */
    private static final int IDLE_SOUND_INTERVAL   = 200;
    /**
     * Summon and spider-buff cooldowns of 900 and 1200 ticks. Each starts on the tick its effect
     * fires, not when the ability is rolled.
     */
    private static final int SUMMON_COOLDOWN_TICKS = 900;
    private static final int SPIDER_BUFF_COOLDOWN_TICKS = 1200;
    private static final int WEAKNESS_DURATION     = 300;
    private static final int STRENGTH_DURATION     = 300;
    /**
     * Horizontal scale of the melee knockback. The vertical part is the direction's y times 0.5.
     */
    private static final float  MELEE_KNOCKBACK         = 0.6f;
    /**
     * Fluids and cobwebs are cleared once every 20 ticks, while overlapping blocks are cleared on
     * every tick.
     */
    private static final int  FLUID_CLEAR_INTERVAL    = 20;

    /**
     * Smoke shows at or below half health, one particle every 2 ticks.
     */
    private static final double SMOKE_HEALTH_THRESHOLD   = 0.5;
    private static final int    SMOKE_PARTICLE_INTERVAL  = 2;

    // Damage tier constants
    private static final float VANILLA_MAX_LEGIT_DAMAGE  = 30.0f;
    /**
     * Together with VANILLA_MAX_LEGIT_DAMAGE, this splits player hits in hurt(). A 45 mace hit is
     * absorbed with countermeasures, and a 35 mace hit is cut to 30. A 32 hit from a player
     * without a mace in hand is absorbed, and a 25 hit passes unchanged.
     */
    private static final float MACE_EXTREME_DAMAGE        = 40.0f; // extreme mace smash

    // Kernel's own Strength effect when absorbing an illegitimate hit
    private static final int KERNEL_STRENGTH_DURATION = 600;  // 30 seconds
    private static final int KERNEL_STRENGTH_LEVEL    = 2;    // Strength III

    // Mace extreme hit effects
    private static final int MACE_SLOWNESS_DURATION = 100;  // 5 seconds
    private static final int MACE_SLOWNESS_LEVEL    = 254;  // nearly frozen
    private static final int MACE_IMMUNITY_DURATION = 60;   // 3 seconds of post-hit damage immunity

    // Anti-pillar tuning
    private static final double PILLAR_Y_THRESHOLD = 8.0;   // player must be this many blocks above
    private static final double PILLAR_XZ_RANGE    = 14.0;  // horizontal distance to care about
    private static final int    PILLAR_CHECK_INTERVAL = 10; // check every N ticks
    /**
     * With one check every 10 ticks and 6 confirmations needed, a player must stay elevated for
     * about 60 ticks before the response.
     */
    private static final int    PILLAR_CONFIRM_TICKS  = 6;  // must be elevated for N consecutive checks
    private static final int    WEB_HIT_SKITTER_DELAY   = 5;   // ticks after web hit before skitter
    private static final int    WEB_HIT_SUMMON_DELAY    = 20;  // ticks after skitter ends before summon

    // Jump arc: how high kernel flies upward (blocks above start)
    private static final double JUMP_PEAK_HEIGHT     = 5.0;
    private static final double JUMP_MAX_HORIZONTAL  = 0.5;

// ── Mutable state

    private int     behaviourTimer    = 0;
    /**
     * Starts at 0, so the first scheduler pass with a target rolls an ability at once: the timer
     * becomes 1, which is already at least 0.
     */
    private int     behaviourCooldown = 0;
    private int     attackCooldown    = 0;
    /**
     * While above zero, tickBattle will not start another melee swing. It is set when a swing
     * ends.
     */
    private int     postAttackImmunity = 0;
    private int     idleSoundTimer    = 0;
    private int     summonCooldown     = 0;
    private int     smokeParticleTimer   = 0;
    private int     spiderBuffCooldown   = 0;
    private int     fluidClearTimer      = 0;
    /**
     * Set to 60 by an extreme mace hit. While above zero hurt() rejects every damage source. It is
     * saved, so a reload keeps the remaining window.
     */
    private int     damageImmunityTicks  = 0;
    /**
     * Saved flag that lets the lore unlock in tickBattle be attempted only the first time this
     * kernel targets a player.
     */
    private boolean kernelAggroUnlocked  = false;

    private boolean attackActive        = false;
    private int     attackTimer         = 0;

    private boolean jumpActive          = false;
    private int     jumpTimer           = 0;
    /**
     * Set on the launch tick. While jumpActive is set and stompPhase is false, this flag makes
     * hurt() reject all damage.
     */
    private boolean jumpLaunched        = false;

    private boolean stompPhase          = false;
    private int     stompTimer          = 0;
    private boolean stompHit            = false;

    // Jump arc tracking
    @Nullable private Vec3 jumpStartPos = null;

    private boolean webShotActive       = false;
    private int     webShotTimer        = 0;
    private boolean webShotFired        = false;

    private boolean skitterActive       = false;
    private int     skitterTimer        = 0;
    private boolean skitterHitPhase     = false;
    private int     skitterHitTimer     = 0;
    private boolean skitterHit          = false;

    private boolean summonActive        = false;
    private int     summonTimer         = 0;
    private boolean summonSpawned       = false;

    private boolean signalJamActive     = false;
    private int     signalJamTimer      = 0;
    private int     signalJamLoops      = 0;
    private boolean signalJamApplied    = false;

    private boolean overloadActive      = false;
    private int     overloadTimer       = 0;
    private boolean overloadFired       = false;

    private boolean swarmActive         = false;
    private int     swarmTimer          = 0;
    private boolean swarmAttacked       = false;

    private boolean spiderBuffActive    = false;
    private int     spiderBuffTimer     = 0;
    private boolean spiderBuffApplied   = false;

    // Blaster Mode
    private boolean blasterActive       = false;
    private int     blasterPhase        = 0;   // 0=aim-start, 1=aim-hold, 2=shooting, 3=reset
    private int     blasterPhaseTimer   = 0;   // counts ticks within current phase
    private int     blasterShootTimer   = 0;   // counts total shooting ticks
    private int     blasterShotTimer    = 0;   // counts to next shot fire
    private int     blasterCooldown     = 0;   // 450-tick cooldown after blaster ends

    // Web hit cascade (skitter→wait→summon then back to normal)
    private boolean webHitComboActive   = false;  // whole combo running
    private int     webHitComboTimer    = 0;
    /**
     * The two done flags split the combo into three stages: waiting to start the rush, waiting for
     * the rush and the 20-tick pause to finish, and running the summon.
     */
    private boolean webHitSkitterDone   = false;
    private boolean webHitSummonDone    = false;

    /**
     * Nothing in the code clears this once set. While it is true, hurt() rejects all damage, die()
     * and kill() do nothing, and tick() runs only the death sequence after the clearing steps.
     */
    private boolean isDying             = false;
    private int     deathTimer          = 0;
    /**
     * Guards that keep the explosion and the loot to a single occurrence. deathFalling is set at
     * the explosion tick; before it the body is held in place, and after it gravity is applied by
     * hand.
     */
    private boolean deathExploded       = false;
    private boolean deathRemoved        = false;
    private boolean deathDropped        = false;
    private boolean deathFalling        = false;

    // Anti-pillar state
    private int  pullCheckTimer         = 0;
    /**
     * A falling player lowers this by one rather than clearing it. Being out of range, not high
     * enough or untracked resets it to zero.
     */
    private int  elevatedConfirm        = 0;  // consecutive confirmations player is elevated

    // Feedback Loop (hard mode)
    private boolean feedbackActive     = false;
    private int     feedbackTimer      = 0;
    private boolean feedbackBurstPhase = false;
    private int     feedbackBurstTimer = 0;
    private int     feedbackBurstCount = 0;
    /**
     * Set to 1200 when feedback starts, so it counts down during the feedback itself. It is saved
     * across reloads.
     */
    private int     feedbackCooldown   = 0;

    // Overclock (hard mode)
    private boolean overclockActive    = false;
    /**
     * Advances only on ticks when no ability runs, because tickOverclock is reached only after
     * every ability branch in tick() has been skipped. Overclock therefore lasts 300 idle or
     * walking ticks, not 300 ticks of wall time.
     */
    private int     overclockTimer     = 0;
    /**
     * Starts at 900 when overclock begins and decrements on every living tick. At most 600 remain
     * when overclock ends, fewer if abilities stretched it out.
     */
    private int     overclockCooldown  = 0;
    private boolean overclockTriggered = false;

    private static final int    FEEDBACK_DURATION_TICKS  = 100;
    /**
     * Fraction of each incoming hit during the feedback charge that is sent back to the attacker
     * as thorns damage. A 12-point hit sends 6 back.
     */
    private static final float  FEEDBACK_REFLECT_RATIO   = 0.5f;
    private static final int    FEEDBACK_BURST_COUNT     = 6;
    /**
     * The burst fires 6 bullets 4 ticks apart, lasting 24 ticks after the 100-tick charge.
     */
    private static final int    FEEDBACK_BURST_INTERVAL  = 4;
    private static final int    FEEDBACK_COOLDOWN_TICKS  = 1200;

    private static final int    OVERCLOCK_DURATION_TICKS = 300;   // 15 seconds
    private static final int    OVERCLOCK_COOLDOWN_TICKS = 900;
    /**
     * Overclock raises both speeds by half: walk from 0.28 to 0.42, and skitter rush from 1.4 to
     * 2.1 blocks per tick.
     */
    private static final double OVERCLOCK_SKITTER_SPEED  = 2.1;
    private static final double OVERCLOCK_WALK_SPEED     = 0.42;

    /**
     * The player the kernel focuses on. It is set by setTrackedPlayer and by any player who
     * damages the kernel, cleared by resolveTrackedPlayer when that player cannot be used, and
     * saved as KernelTarget.
     */
    @Nullable private UUID trackedPlayerUUID = null;
    /**
     * UUIDs of spiders from doSpiderSummon. The list is not written to NBT, so after a reload it
     * is empty and roll 13 chooses Overload until a new summon.
     */
    private final List<UUID> spawnedSpiders  = new ArrayList<>();
    /**
     * Counted down at the top of each server tick. It is not saved, so a kernel loaded from disk
     * also waits 20 ticks before acting again.
     */
    private int  spawnImmunityTicks = 20;

    // ══════════════════════════════════════════════════════════════════════════
    //  CONSTRUCTOR & ATTRIBUTES
    // ══════════════════════════════════════════════════════════════════════════


    @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            // Registers DATA_STATE with the idle default so the entity's synced data holds the
            // entry before setState or animController reads it.
            super.defineSynchedData(builder);
            builder.define(DATA_STATE, STATE_IDLE);
        }

    /**
     * With an xpReward of 0, experience comes only from the orb in dropDeathLoot. Required
     * persistence, together with the checkDespawn override, keeps the kernel from despawning.
     */
    public KernelEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Attribute defaults the entity type is registered with. Knockback resistance 1.0 cancels
     * vanilla knockback, and the 48 follow range matches the 48-block searches used to find
     * targets.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,          MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED,      WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,        48.0)
                .add(Attributes.ATTACK_DAMAGE,       MELEE_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Sets the focus player directly. resolveTrackedPlayer still drops it if that player is not
     * online, is dead, or is in creative or spectator.
     */
    public void setTrackedPlayer(UUID playerId) { this.trackedPlayerUUID = playerId; }



    // ══════════════════════════════════════════════════════════════════════════
    //  BOSS OVERRIDES
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Forces the attribute base and current health to 1200 after vanilla spawn setup, so any
        // health change made during that setup does not carry over.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        this.setHealth((float) MAX_HEALTH);
        return result;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the render-culling box by 10 blocks on every side, so the kernel is still drawn
        // when its collision box is off screen but nearby.
        return this.getBoundingBox().inflate(10.0);
    }

    /**
     * Ground navigation that neither opens nor passes through doors.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanPassDoors(false);
        return nav;
    }

    /**
     * Lets the pathfinder plan drops of up to 20 blocks. Fall damage never applies because
     * causeFallDamage returns false.
     */
    @Override public int        getMaxFallDistance() { return 20;   }

    @Override
    protected void registerGoals() {
        // Movement goals: chase while walking toward a target, wander when there is none.
        this.goalSelector.addGoal(1, new KernelMoveGoal(this));
        this.goalSelector.addGoal(2, new KernelWanderGoal(this));
        // Priority 1 = tamed Hazels, Priority 2 = Iron Golems.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this, HazelEntity.class, 10, true, false,
                e -> e instanceof HazelEntity h && h.isAlive() && h.isTamedByPlayer()));
        // The arguments after the class are the random check interval (10), must-see true and
        // must-reach false. These goals only set the vanilla target, which resolveAnyTarget
        // consults only after the tracked or nearest player.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false,
                g -> g.isAlive()));
    }

    /**
     * Vanilla's timed corpse removal is replaced. The staged death in tickKernelDeath removes the
     * entity itself.
     */
    @Override protected void tickDeath()        {}
    @Override public void onClientRemoval()     {}

    @Override
    public boolean isDeadOrDying() {
        // While the staged death runs, this reports false, so vanilla logic that branches on being
        // dead keeps treating the kernel as alive until tickKernelDeath removes it. Outside that,
        // the vanilla answer is returned.
        if (isDying) return false;
        return super.isDeadOrDying();
    }

    @Override
    public void die(DamageSource source) {
        // super.die is never called, so vanilla death handling, including its loot drop, does not
        // run. Only the first call starts the staged death.
        if (!isDying) beginDeath();
    }

    /**
     * The no-op despawn check and custom persistence keep the boss in the world regardless of
     * player distance or a Peaceful setting.
     */
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Fire and lava do not hurt the kernel, which pairs with clearFluidsAndCobwebsNearby removing
     * lava around it.
     */
    @Override public boolean fireImmune() { return true; }

    /**
     * Intercepts incoming damage and applies tiered mechanics:
     *
     * 1. Drowning / suffocation: never allowed.
     * 2. Damage immunity active (set by Mace hit): cancel everything, message player.
     * 3. Mace hit > 40: no damage; attacker gets heavy Slowness for 5s, loses momentum
     *    and fall distance; kernel gains 3 seconds of damage immunity.
     * 4. Illegitimate player damage (> 30, non-Mace): no damage; kernel gains
     *    Strength III for 30s. Message player.
     * 5. Mace hit between 30 and 40 is clamped to 30; everything else is normal damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Once the staged death runs, no damage is accepted, so health cannot drop further and
        // death cannot be restarted through hurt().
        if (isDying) return false;

        // Invulnerable once launched until the stomp phase begins
        if (jumpActive && jumpLaunched && !stompPhase) return false;

        // ── Drowning / suffocation ────────────────────────────────────────────
        if (source.is(DamageTypeTags.IS_DROWNING) || source == damageSources().inWall()) {
            return false;
        }

        // ── Damage immunity (recent mace hit) ──────────────────────────────
        if (damageImmunityTicks > 0) {
            // Every source is rejected during the window, but only a player attacker gets the
            // message. Mobs and environmental damage are cancelled silently.
            if (source.getEntity() instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.literal("<KERNEL> Damage negated. System recalibrating."));
            }
            return false;
        }

        // ── Mace detection ─────────────────────────────────────────────────
        boolean isMaceHit = false;
        // The mace test looks at the attacking player's main-hand item at the moment of the hit,
        // not at the damage source. Any player damage dealt while holding a mace, including from a
        // projectile, counts as a mace hit.
        boolean isPlayerAttack = source.getEntity() instanceof Player;
        Player attacker = isPlayerAttack ? (Player) source.getEntity() : null;

        if (attacker != null) {
            isMaceHit = attacker.getMainHandItem().getItem() == Items.MACE;
        }

        // ── Tier 1 — Extreme mace hit (> 40 damage) ─────────────────────────
        if (isMaceHit && amount > MACE_EXTREME_DAMAGE) {
            if (attacker instanceof ServerPlayer sp) {
                // Applies Slowness at amplifier 254 for 100 ticks with particles hidden. Zeroing
                // velocity and fall distance removes the momentum a follow-up smash would use, and
                // hurtMarked makes the server send the new velocity to the client.
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, MACE_SLOWNESS_DURATION, MACE_SLOWNESS_LEVEL, false, false));
                sp.setDeltaMovement(Vec3.ZERO);
                sp.hurtMarked = true;
                sp.fallDistance = 0;
                sp.sendSystemMessage(Component.literal("<KERNEL> Kinetic anomaly neutralized. Countermeasures deployed."));
            }
            // Starts the 60-tick window in which every damage source is rejected. It is
            // decremented in tick() and saved as DamageImmunity.
            damageImmunityTicks = MACE_IMMUNITY_DURATION;
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 4.0f, 0.5f);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 2.0, this.getZ(), 50, 1.0, 1.0, 1.0, 0.5);
            }
            return false; // kernel takes no damage
        }

        // ── Illegitimate damage (> 30, non-Mace) ─────────────────────────────
        if (isPlayerAttack && amount > VANILLA_MAX_LEGIT_DAMAGE) {
            // Mace that is still sub-extreme → treat as legitimate
            if (isMaceHit && amount <= MACE_EXTREME_DAMAGE) {
                // fall through to legitimate damage handling below
                amount = VANILLA_MAX_LEGIT_DAMAGE;
            } else {
                // Complete absorption: grant effect, message player, take nothing
                this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, KERNEL_STRENGTH_DURATION, KERNEL_STRENGTH_LEVEL, false, true));
                if (attacker instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.literal("<KERNEL> Illegal modification detected. Power absorbed."));
                }
                level().playSound(null, this.blockPosition(), ModSounds.KERNEL_OVERLOAD.get(), SoundSource.HOSTILE, 4.0f, 0.6f);
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 2.0, this.getZ(), 30, 1.0, 1.0, 1.0, 0.1);
                }
                return false; // completely ineffectual — not even knockback
            }
        }

        // Reflection runs before vanilla damage is applied. The attacker is therefore hit back
        // even if super.hurt then rejects the damage, for example during the kernel's own
        // invulnerability ticks.
        if (feedbackActive && !feedbackBurstPhase) tryReflectDamage(source, amount);
        boolean result = super.hurt(source, amount);
        if (result && !level().isClientSide()) {
            // A player who deals damage becomes the tracked focus. Other attackers only change the
            // vanilla target, and only when they are a tamed HazelEntity or an Iron Golem.
            if (attacker != null) trackedPlayerUUID = attacker.getUUID();
            else if (source.getEntity() instanceof HazelEntity h && h.isTamedByPlayer()) {
                this.setTarget(h);
            } else if (source.getEntity() instanceof IronGolem g) {
                this.setTarget(g);
            }
            // Picks one of three hurt sounds with equal odds. Vanilla's own hurt sound is silenced
            // by getHurtSound returning null.
            SoundEvent hurtSound = switch (this.random.nextInt(3)) {
                case 0 -> ModSounds.KERNEL_HURT_1.get();
                case 1 -> ModSounds.KERNEL_HURT_2.get();
                default -> ModSounds.KERNEL_HURT_3.get();
            };
            level().playSound(null, this.blockPosition(), hurtSound, SoundSource.HOSTILE, 3.0f, 1.0f);
            // Starts the staged death if this hit brought health to zero and die() has not already
            // started it.
            if (this.getHealth() <= 0 && !isDying) beginDeath();
        }
        return result;
    }

    /**
     * Used for the stomp on players. Other abilities repeat the same two steps inline: clear the
     * invulnerability ticks, then apply mob-attack damage.
     */
    private void attackNoIframes(Player target, float damage) {
        target.invulnerableTime = 0; // bypass all invincibility — hit always lands
        target.hurt(this.level().damageSources().mobAttack(this), damage);
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Stores cooldowns, the focus player, the lore flag, overclock progress and the animation
        // state. Ability flags and timers are not written, so an ability in progress at save time
        // does not resume on load.
        super.addAdditionalSaveData(tag);
        tag.putInt("KernelState",       currentState);
        tag.putBoolean("KernelDying",   isDying);
        tag.putInt("SummonCD",          summonCooldown);
        tag.putBoolean("KernelAggroUnlocked", kernelAggroUnlocked);
        tag.putInt("FeedbackCooldown",  feedbackCooldown);
        tag.putInt("OverclockCooldown", overclockCooldown);
        tag.putBoolean("OverclockActive", overclockActive);
        tag.putInt("OverclockTimer",    overclockTimer);
        tag.putInt("SpiderBuffCD",      spiderBuffCooldown);
        tag.putInt("BlasterCooldown",  blasterCooldown);
        tag.putInt("DamageImmunity",    damageImmunityTicks);
        if (trackedPlayerUUID != null) tag.putUUID("KernelTarget", trackedPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restores the synced state as well, so clients see the saved animation. No ability flag
        // is restored, so tickBattle overwrites this state on its first pass after the 20-tick
        // spawn wait.
        if (tag.contains("KernelState")) {
            currentState = tag.getInt("KernelState");
            this.entityData.set(DATA_STATE, currentState);
        }
        // deathTimer is not stored, so a kernel saved mid-death starts its timed sequence again
        // from tick 0, explosions included.
        if (tag.contains("KernelDying"))      isDying             = tag.getBoolean("KernelDying");
        if (tag.contains("SummonCD"))         summonCooldown       = tag.getInt("SummonCD");
        if (tag.contains("SpiderBuffCD"))     spiderBuffCooldown   = tag.getInt("SpiderBuffCD");
        if (tag.contains("BlasterCooldown"))     blasterCooldown = tag.getInt("BlasterCooldown");
        if (tag.contains("DamageImmunity"))   damageImmunityTicks   = tag.getInt("DamageImmunity");
        if (tag.hasUUID("KernelTarget"))      trackedPlayerUUID    = tag.getUUID("KernelTarget");
        if (tag.contains("FeedbackCooldown"))  feedbackCooldown  = tag.getInt("FeedbackCooldown");
        if (tag.contains("OverclockCooldown")) overclockCooldown = tag.getInt("OverclockCooldown");
        if (tag.contains("OverclockActive"))   overclockActive   = tag.getBoolean("OverclockActive");
        if (tag.contains("OverclockTimer"))    overclockTimer    = tag.getInt("OverclockTimer");
        if (tag.contains("KernelAggroUnlocked")) kernelAggroUnlocked = tag.getBoolean("KernelAggroUnlocked");
        // Vanilla saves attribute base values with the entity, so a save taken while an ability
        // held the base at 0 would otherwise reload frozen. This resets it to the walk speed that
        // matches the restored overclock flag. A dying kernel keeps its saved speed.
        if (!isDying) this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(overclockActive ? OVERCLOCK_WALK_SPEED : WALK_SPEED);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  TICK  — Order:
    //  1. Spawn immunity suppresses everything else
    //  2. Smoke, fluid and block clearing; dying takes over from here
    //  3. Cooldown timers, spider retarget, anti-pillar check, idle sound
    //  4. Active ability
    //  5. Overclock and behaviour scheduler / default walk
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public void tick() {
        // super.tick runs first, so vanilla physics and the goal selector proceed on every tick,
        // including during spawn immunity and death. Only the logic below is gated.
        super.tick();

        // All behaviour decisions are server-side. The client only plays the animation chosen from
        // DATA_STATE.
        if (this.level().isClientSide()) return;

        // ── Spawn immunity: no server-side behaviour for 20 ticks ─
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // Smoke and fluid clearing run before the dying check, so fluid and cobweb removal
        // continues during the death sequence. clearOverlappingBlocks returns early on its own
        // while dying.
        tickSmokeParticles();
        if (++fluidClearTimer >= FLUID_CLEAR_INTERVAL) {
            fluidClearTimer = 0;
            clearFluidsAndCobwebsNearby();
        }
        clearOverlappingBlocks();

        if (isDying) { tickKernelDeath(); return; }

        // Cooldowns count down on every non-dying tick, whether or not an ability is running, so
        // long abilities use up the waits that follow them.
        if (postAttackImmunity > 0) postAttackImmunity--;
        if (attackCooldown     > 0) attackCooldown--;
        if (summonCooldown      > 0) summonCooldown--;
        if (spiderBuffCooldown  > 0) spiderBuffCooldown--;
        if (blasterCooldown     > 0) blasterCooldown--;
        if (damageImmunityTicks > 0) damageImmunityTicks--;
        if (feedbackCooldown  > 0) feedbackCooldown--;
        if (overclockCooldown > 0) overclockCooldown--;

        // Spider retargeting and the elevation check run before the ability dispatch, so they
        // continue while any ability plays.
        tickSpiderRetarget();

        tickAntiPillar();

        idleSoundTimer++;
        if (idleSoundTimer >= IDLE_SOUND_INTERVAL) {
            idleSoundTimer = 0;
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_IDLE.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        }

        // Turns toward the nearest eligible player every tick. Blaster, feedback and skitter then
        // turn toward their own target within the same tick.
        tickLookAtPlayer();

        // Only the first active ability in this order advances each tick, and a later flag set
        // alongside an earlier one stays paused. Because skitterActive comes before
        // webHitComboActive, a rush started by the web-hit combo advances through its own branch
        // here.
        if (blasterActive)   { tickBlaster();        return; }
        if (feedbackActive)  { tickFeedback();        return; }
        if (attackActive)    { tickAttack();          return; }
        if (jumpActive)      { tickJump();            return; }
        if (webShotActive)   { tickWebShot();         return; }
        if (skitterActive)   { tickSkitter();         return; }
        if (webHitComboActive){ tickWebHitCombo();   return; }
        if (summonActive)    { tickSummon();          return; }
        if (signalJamActive) { tickSignalJam();       return; }
        if (overloadActive)  { tickOverload();        return; }
        if (swarmActive)     { tickSwarm();           return; }
        if (spiderBuffActive){ tickSpiderBuff();      return; }

        // Overclock is started and counted only here, on ticks where no ability branch returned
        // above.
        tickOverclock();
        tickBattle();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  IDLE / LOOK
    // ══════════════════════════════════════════════════════════════════════════

    private void tickLookAtPlayer() {
        // Uses the same 48-block reach as the follow range. Spectators, creative players and dead
        // players are never faced.
        Player nearest = findNearestPlayer(48);
        if (nearest != null) faceEntity(nearest);
    }
    /**
     * Horizontal distance only, so a target directly overhead has distance 0. Height is handled
     * separately by isInMeleeRangeAny and the elevation check.
     */
    private double xzDist(Entity o) {
        double dx = this.getX() - o.getX(), dz = this.getZ() - o.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
    // ══════════════════════════════════════════════════════════════════════════
    //  BATTLE SCHEDULER
    // ══════════════════════════════════════════════════════════════════════════

    private void tickBattle() {
        // resolveAnyTarget() returns the tracked/nearest player, else a tamed Hazel or Iron Golem.
        // The lore book entry unlocks the first time the kernel targets a player.
        LivingEntity target = resolveAnyTarget();
        if (target instanceof Player p) {
            // The flag is set and saved before the unlock call. The unlock is therefore attempted
            // at most once per kernel, and not at all if that first player is not a ServerPlayer.
            if (!kernelAggroUnlocked) {
                kernelAggroUnlocked = true;
                if (p instanceof ServerPlayer sp) {
                    LoreBookEvents.unlock(sp, "kernel");
                }
            }
        }
        if (target != null) {
            // Target available — move, attack normally
            double dist = xzDist(target);
            // Beyond 4.5 blocks it walks, and within 4.5 it stands still. Between 4.0 and 4.5 it
            // stands without swinging, since isInMeleeRangeAny needs 4.0 or less. The walk state
            // and vanilla target set here are what KernelMoveGoal uses to move.
            if (dist > ATTACK_RANGE + 0.5) {
                setState(STATE_WALK);
                getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                this.setTarget(target);
            } else {
                setState(STATE_IDLE);
                getNavigation().stop();
            }
            // Melee needs both the cooldown and the post-attack immunity at zero. Returning here
            // skips the behaviour timer for this tick.
            if (attackCooldown <= 0 && postAttackImmunity <= 0 && isInMeleeRangeAny(target)) {
                beginAttack();
                return;
            }
        } else {
            // With no target the walk state stays on, while KernelWanderGoal supplies a
            // destination.
            setState(STATE_WALK);
            this.setTarget(null); // drop Vanilla aggro, fall back to roaming
        }
        // The behaviour timer advances only on scheduler ticks, so time spent in abilities does
        // not count. Most abilities reset both the timer and its wait when they end.
        behaviourTimer++;
        if (behaviourTimer >= behaviourCooldown) {
            behaviourTimer = 0;
            resetBehaviourTimer();
            // Only roll special behaviours when there is a target.
            if (target != null) rollBehaviour();
        }
    }

    /**
     * Melee hit condition:
     * Horizontal distance (XZ only) must be within 4 blocks, AND
     * the target's feet must be within 4 blocks of the kernel on the Y axis.
     */
    private boolean isInMeleeRangeAny(LivingEntity target) {
        // Compares squared horizontal distance with 16 to avoid a square root. With dx 3 and dz 3
        // the sum is 18, which is out of range even though each axis is within 4.
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        if (dx * dx + dz * dz > ATTACK_RANGE * ATTACK_RANGE) return false;
        // The vertical bound is strict: feet exactly 4 blocks apart do not count.
        return Math.abs(this.getY() - target.getY()) < 4.0;
    }

    /**
     * Anti-Pillar.
     * Every PILLAR_CHECK_INTERVAL ticks, if player is > PILLAR_Y_THRESHOLD above kernel
     * and within PILLAR_XZ_RANGE horizontally, increment elevatedConfirm.
     * After PILLAR_CONFIRM_TICKS consecutive confirmations:
     *   → destroy blocks under player's feet to collapse the tower
     *   → remove Slow Falling
     *   → apply harsh downward velocity
     */
    private void tickAntiPillar() {
        if (++pullCheckTimer < PILLAR_CHECK_INTERVAL) return;
        pullCheckTimer = 0;

        // Only the tracked or nearest eligible player is checked, never HazelEntity targets or
        // golems. Finding no such player clears the count.
        Player target = resolveTrackedPlayer();
        if (target == null) { elevatedConfirm = 0; return; }

        double xzD = xzDist(target);
        if (xzD > PILLAR_XZ_RANGE) { elevatedConfirm = 0; return; }

        // Measured from the kernel's feet to the player's feet: a player exactly 8.0 blocks up
        // does not count, while one 8.1 up does.
        double yDiff = target.getY() - this.getY();
        if (yDiff <= PILLAR_Y_THRESHOLD) { elevatedConfirm = 0; return; }

        // Player moving downward → they're falling to us, not exploiting height
        if (target.getDeltaMovement().y < -0.1) {
            // Falling lowers the count by one instead of clearing it, so a brief drop does not
            // undo a long climb.
            elevatedConfirm = Math.max(0, elevatedConfirm - 1);
            return;
        }

        elevatedConfirm++;
        if (elevatedConfirm < PILLAR_CONFIRM_TICKS) return;
        elevatedConfirm = 0; // reset so we don't re-trigger instantly

        // ── Pillar confirmed — execute anti-pillar response ───────────────────
        BlockPos playerFeet = target.blockPosition();

        // Only activate if there's actually a column under the player (at least 2 blocks high)
        int solidCount = 0;
        // Counts non-air blocks in the 7 positions from the feet block down 6. A player on a
        // one-block ledge over open air counts 1 and is skipped. Solid terrain below also passes,
        // because any filled column under the feet counts.
        for (int dy = 0; dy >= -6; dy--) {
            if (!level().getBlockState(playerFeet.offset(0, dy, 0)).isAir()) solidCount++;
        }
        if (solidCount < 2) return; // not actually a pillar, skip

        // 1. Destroy a 3×3 base under the player so they lose their floor
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Covers the 3×3 layer directly under the feet. Blocks with hardness from 0 up to
                // but not including 50 are broken without drops. Negative hardness, which marks
                // unbreakable blocks, and hardness of 50 or more are left in place.
                BlockPos pos = playerFeet.below().offset(dx, 0, dz);
                BlockState state = level().getBlockState(pos);
                if (!state.isAir() && !state.liquid()) {
                    float hardness = state.getDestroySpeed(level(), pos);
                    if (hardness >= 0 && hardness < 50.0f) { // skip Barrier/Bedrock
                        level().destroyBlock(pos, false);
                    }
                }
            }
        }

        // Also destroy the column directly under feet
        for (int dy = -1; dy >= -4; dy--) {
            // Continues the removal 4 blocks down the centre column. The first of these was
            // already handled by the 3×3 pass.
            BlockPos col = playerFeet.offset(0, dy, 0);
            BlockState colState = level().getBlockState(col);
            if (!colState.isAir() && !colState.liquid()) {
                float h = colState.getDestroySpeed(level(), col);
                if (h >= 0 && h < 50.0f) level().destroyBlock(col, false);
            }
        }

        // 2. Strip Slow Falling from the player
        if (target instanceof ServerPlayer sp) {
            // Player-facing effects apply only to a ServerPlayer; the block removal above happens
            // regardless.
            sp.removeEffect(MobEffects.SLOW_FALLING);
            // Apply a brief Slowness so they feel the correction
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
            // Strong downward velocity
            Vec3 current = sp.getDeltaMovement();
            // Horizontal speed is cut to 30% and vertical speed set to −1.5 blocks per tick.
            // hurtMarked makes the server send this velocity to the client, which otherwise
            // controls player movement.
            sp.setDeltaMovement(current.x * 0.3, -1.5, current.z * 0.3);
            sp.hurtMarked = true;
            sp.sendSystemMessage(Component.literal("<KERNEL> Elevation exploit detected. Adjusting."));
        }

        level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 3.0f, 0.6f);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BEHAVIOUR ROLL
    // ══════════════════════════════════════════════════════════════════════════

    private void rollBehaviour() {
        LivingEntity target = resolveAnyTarget();
        if (target == null) return;

        // Blaster available only when HP ≤ halfHealth, cooldown is clear
        boolean blasterAvailable = isHalfHealth() && blasterCooldown <= 0;
        double dist = xzDist(target);

        // 16-slot table — slots 14 and 15 are only rolled when the blaster is available
        int rollMax = blasterAvailable ? 16 : 14;
        // Rolls 0 to 13 normally, or 0 to 15 when the blaster is available, giving the last two
        // slots a 2 in 16 chance. Slots 2 to 5 make the web shot the most likely single choice,
        // and several other slots fall back to it.
        int roll = random.nextInt(rollMax);
        switch (roll) {
            case 0, 1            -> beginJumpStomp();
            case 2, 3, 4, 5     -> beginWebShot();

            // Skitter only when the target is more than 5 blocks away horizontally; closer targets
            // get a web shot instead.
            case 6, 7            -> { if (dist > ATTACK_RANGE + 1.0) beginSkitter(); else beginWebShot(); }
            // Summon and spider buff fall back to the web shot while their cooldowns run.
            case 8, 9, 10        -> { if (summonCooldown <= 0) beginSummon();   else beginWebShot(); }
            case 11              -> { if (spiderBuffCooldown <= 0) beginSpiderBuff(); else beginWebShot(); }
            case 12              -> beginSignalJam();
            // Swarm needs a non-empty spider list. doSwarmAttack prunes dead entries itself, so
            // the swarm can still play out with no spider left to leap.
            case 13              -> { if (!spawnedSpiders.isEmpty()) beginSwarm(); else beginOverload(); }
            // Feedback needs hard mode and a clear feedback cooldown. These slots exist only when
            // the blaster is available, so feedback also requires half health and a clear blaster
            // cooldown.
            case 14, 15          -> { if (Config.ENABLE_HARDMODE.get() && feedbackCooldown <= 0)
                                          beginFeedback(); else beginBlaster(); }
        }
    }

    private void resetBehaviourTimer() {
        // nextInt(60) returns 0 to 59, so the wait between rolls runs from 60 to 119 ticks.
        behaviourCooldown = BEHAVIOUR_MIN + random.nextInt(BEHAVIOUR_MAX - BEHAVIOUR_MIN);
    }

    private boolean isHalfHealth() {
        // At 1200 max health this means 600 or less. It gates the blaster roll and the start of
        // overclock.
        return getHealth() <= getMaxHealth() * 0.5f;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BLASTER MODE
    //  Phase 0 — aim start animation  (STATE_AIM:        kernel.aim,       hold last frame)
    //  Phase 1 — hold aim frame       (same state, waits BLASTER_AIM_HOLD_TICKS)
    //  Phase 2 — fast shooting loop   (STATE_SHOOT:      kernel.shoot,     looping)
    //             fires KernelBlasterBullet every BLASTER_SHOOT_INTERVAL ticks aimed at player
    //  Phase 3 — reset idle           (STATE_RESET_IDLE: kernel.resetidle, plays once → normal)
    // ══════════════════════════════════════════════════════════════════════════

    private void beginBlaster() {
        blasterActive     = true;
        blasterPhase      = 0;
        blasterPhaseTimer = 0;
        blasterShootTimer = 0;
        blasterShotTimer  = 0;
        setState(STATE_AIM);
        // A base speed of 0 stops navigation and goals from moving it; phase 3 sets it back to
        // the walk speed, the overclocked one while overclock runs.
        getNavigation().stop();
        // Frozen during blaster mode
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        level().playSound(null, this.blockPosition(), ModSounds.KERNEL_AIM.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    private void tickBlaster() {
        // Bullets aim only at the tracked or nearest player. If none is found, the phases still
        // advance on schedule and the shots are skipped.
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        // The phase timer is incremented before the switch, so phase 0 ends on its 30th tick and
        // phase 1 on its 10th.
        blasterPhaseTimer++;
        switch (blasterPhase) {
            case 0 -> {
                // Aim animation plays — wait full duration
                if (blasterPhaseTimer >= BLASTER_AIM_TICKS) {
                    blasterPhase = 1;
                    blasterPhaseTimer = 0;
                }
            }
            case 1 -> {
                // Hold on last aim frame
                if (blasterPhaseTimer >= BLASTER_AIM_HOLD_TICKS) {
                    blasterPhase = 2;
                    blasterPhaseTimer = 0;
                    blasterShootTimer = 0;
                    blasterShotTimer  = 0;
                    setState(STATE_SHOOT);
                }
            }
            case 2 -> {
                // Both counters rise first, so the first bullet leaves on the 4th shooting tick
                // and the last on the 80th. The 80th is also the tick the burst ends, giving 20
                // bullets.
                blasterShootTimer++;
                blasterShotTimer++;
                // Shoot on interval
                if (blasterShotTimer >= BLASTER_SHOOT_INTERVAL) {
                    blasterShotTimer = 0;
                    if (target != null) fireBlasterBullet(target);
                }
                // End of shooting burst
                if (blasterShootTimer >= BLASTER_SHOOT_DURATION) {
                    blasterPhase      = 3;
                    blasterPhaseTimer = 0;
                    setState(STATE_RESET_IDLE);
                }
            }
            case 3 -> {
                if (blasterPhaseTimer >= BLASTER_RESET_TICKS) {
                    // Fully exit blaster mode
                    blasterActive  = false;
                    blasterPhase   = 0;
                    // The 450-tick cooldown starts only now, after the full aim, shoot and reset
                    // sequence.
                    blasterCooldown = BLASTER_COOLDOWN_TICKS;
                    // Restore walk speed
                    this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(overclockActive ? OVERCLOCK_WALK_SPEED : WALK_SPEED);
                    // Resetting the scheduler here means the next rolled ability is at least 60
                    // scheduler ticks away.
                    setState(STATE_IDLE);
                    resetBehaviourTimer();
                    behaviourTimer = 0;
                }
            }
        }
    }

    private void fireBlasterBullet(Player target) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Spawn at roughly arm height
        double startX = this.getX();
        // Starts at three quarters of the kernel's height and aims at the middle of the target's
        // box. Normalising before scaling makes the bullet speed the same at any range.
        double startY = this.getY() + this.getBbHeight() * 0.75;
        double startZ = this.getZ();
        double targetY = target.getY() + target.getBbHeight() * 0.5;
        Vec3 dir = new Vec3(target.getX() - startX, targetY - startY, target.getZ() - startZ).normalize();
        KernelBlasterBullet bullet = new KernelBlasterBullet(ModEntities.KERNEL_BLASTER_BULLET.get(), sl, this, BLASTER_BULLET_DAMAGE);
        bullet.setPos(startX, startY, startZ);
        bullet.setDeltaMovement(dir.scale(2.5)); // fast — 2.5 blocks/tick
        // Gravity is off, so the bullet flies in a straight line along dir.
        bullet.setNoGravity(true);
        sl.addFreshEntity(bullet);
        level().playSound(null, this.blockPosition(), ModSounds.KERNEL_PEW.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, startX, startY, startZ, 5, 0.1, 0.1, 0.1, 0.2);
    }

    /**
     * Starts the 1200-tick cooldown at once, freezes movement the same way the blaster does, and
     * shows the charge with the signal-jam animation.
     */
    private void beginFeedback() {
        feedbackActive     = true;
        feedbackTimer      = 0;
        feedbackBurstPhase = false;
        feedbackBurstTimer = 0;
        feedbackBurstCount = 0;
        feedbackCooldown   = FEEDBACK_COOLDOWN_TICKS;
        setState(STATE_SIGNALJAM);  // reuses the signal jam animation
        getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        level().playSound(null, this.blockPosition(),
                ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 4.0f, 1.2f);
    }

    /**
     * Has two stages: a 100-tick charge during which hurt() reflects half of each hit, then a
     * burst of 6 blaster bullets 4 ticks apart. After the burst, speed and scheduling are restored
     * as at the end of the blaster.
     */
    private void tickFeedback() {
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        // Six sparks every other tick, on a ring 1.5 to 3 blocks out and 1 to 3 blocks up, mark
        // the charge.
        if (level() instanceof ServerLevel sl && tickCount % 2 == 0) {
            for (int i = 0; i < 6; i++) {
                double angle  = random.nextDouble() * Math.PI * 2;
                double radius = 1.5 + random.nextDouble() * 1.5;
                double py     = getY() + 1.0 + random.nextDouble() * 2.0;
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        getX() + Math.cos(angle) * radius, py,
                        getZ() + Math.sin(angle) * radius, 1, 0.0, 0.05, 0.0, 0.1);
            }
        }
        if (!feedbackBurstPhase) {
            feedbackTimer++;
            if (feedbackTimer >= FEEDBACK_DURATION_TICKS) {
                // Begin reflected burst instead of returning to normal
                feedbackBurstPhase = true;
                feedbackBurstTimer = 0;
                feedbackBurstCount = 0;
                setState(STATE_SHOOT);
                level().playSound(null, this.blockPosition(),
                        ModSounds.KERNEL_OVERLOAD.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            }
        } else {
            feedbackBurstTimer++;
            // The count check stops further shots. The sixth bullet fires on the 24th burst tick,
            // and the ability ends in that same tick.
            if (feedbackBurstTimer >= FEEDBACK_BURST_INTERVAL && feedbackBurstCount < FEEDBACK_BURST_COUNT) {
                feedbackBurstTimer = 0;
                feedbackBurstCount++;
                if (target != null) fireBlasterBullet(target);
            }
            if (feedbackBurstCount >= FEEDBACK_BURST_COUNT) {
                feedbackActive = false;
                this.getAttribute(Attributes.MOVEMENT_SPEED)
                        .setBaseValue(overclockActive ? OVERCLOCK_WALK_SPEED : WALK_SPEED);
                setState(STATE_IDLE);
                resetBehaviourTimer();
                behaviourTimer = 0;
            }
        }
    }

    // ── Any-target resolver ───────────────────────────────────────────────────

    @Nullable
    private LivingEntity resolveAnyTarget() {
        // Priority order: a player (tracked, else nearest within 48) always wins. Otherwise the
        // vanilla target is used if it is a living tamed HazelEntity or Iron Golem, and failing
        // that the closest of any such entity nearby.
        Player player = resolveTrackedPlayer();
        if (player != null) return player;

        LivingEntity vanillaTarget = getTarget();
        if (vanillaTarget != null && vanillaTarget.isAlive()) {
            if (vanillaTarget instanceof HazelEntity h && h.isTamedByPlayer()) return vanillaTarget;
            if (vanillaTarget instanceof IronGolem) return vanillaTarget;
        }

        return findNearestCombatTarget();
    }

    @Nullable
    private LivingEntity findNearestCombatTarget() {
        // Compares squared 3D distances across all three kinds, so the nearest wins whatever its
        // kind. Each search uses a box inflated by 48, so an entity near a corner can be roughly
        // 83 blocks away.
        LivingEntity nearest    = null;
        double       nearestDsq = Double.MAX_VALUE;
        Player player = findNearestPlayer(48);
        if (player != null) { nearest = player; nearestDsq = distanceToSqr(player); }
        for (HazelEntity h : level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(48),
                e -> e.isAlive() && e.isTamedByPlayer())) {
            double d = distanceToSqr(h);
            if (d < nearestDsq) { nearestDsq = d; nearest = h; }
        }
        for (IronGolem g : level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(48),
                e -> e.isAlive())) {
            double d = distanceToSqr(g);
            if (d < nearestDsq) { nearestDsq = d; nearest = g; }
        }
        return nearest;
    }

    // ── Reflect damage (hard mode) ────────────────────────────────────────────

    private boolean tryReflectDamage(DamageSource source, float amount) {
        // Reflects only during the charge stage and only to a living source entity. For a
        // projectile the source entity is the shooter, so an archer is hit back, not the arrow.
        if (!feedbackActive || feedbackBurstPhase) return false;
        if (source.getEntity() == null) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            // Half of the hit as it stands at this point, after any mace clamp: a hit cut to 30
            // reflects 15.
            float reflectedDamage = amount * FEEDBACK_REFLECT_RATIO;
            // Clears the attacker's invulnerability ticks so the reflected thorns damage is not
            // cancelled by their own recent-hit protection.
            attacker.invulnerableTime = 0;
            attacker.hurt(this.level().damageSources().thorns(this), reflectedDamage);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.5,
                        attacker.getZ(), 15, 0.3, 0.3, 0.3, 0.2);
            }
            level().playSound(null, this.blockPosition(),
                    ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 2.0f, 1.5f);
        }
        return false;
    }

    // ── Overclock (hard mode) ─────────────────────────────────────────────────

    private void tickOverclock() {
        // Overclock starts on the first eligible idle tick once health is at half or below in hard
        // mode and the cooldown is clear. While health stays low, it can start again as soon as
        // the 900-tick cooldown runs out.
        if (!overclockActive && !isDying && isHalfHealth() && overclockCooldown <= 0
                && Config.ENABLE_HARDMODE.get()) {
            beginOverclock();
        }
        if (!overclockActive) return;

        overclockTimer++;
        // Every third tick, sparks are placed behind the kernel at twice its current velocity as a
        // trail.
        if (level() instanceof ServerLevel sl && (tickCount % 3 == 0)) {
            Vec3 vel = getDeltaMovement();
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX() - vel.x * 2.0, getY() + 0.5, getZ() - vel.z * 2.0,
                    3, 0.2, 0.2, 0.2, 0.1);
        }
        if (overclockTimer >= OVERCLOCK_DURATION_TICKS) {
            endOverclock();
        }
    }

    private void beginOverclock() {
        overclockActive   = true;
        overclockTimer    = 0;
        overclockCooldown = OVERCLOCK_COOLDOWN_TICKS;
        // Adds Speed II for 320 ticks on top of the raised base speed. endOverclock removes any
        // remainder when the idle-tick timer ends.
        addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, OVERCLOCK_DURATION_TICKS + 20, 1, false, true));
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(OVERCLOCK_WALK_SPEED);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 2.0, getZ(), 50, 2.0, 1.0, 2.0, 0.3);
        }
        level().playSound(null, this.blockPosition(),
                ModSounds.KERNEL_OVERLOAD.get(), SoundSource.HOSTILE, 4.0f, 1.5f);
    }

    private void endOverclock() {
        overclockActive = false;
        overclockTimer  = 0;
        // Resets the base to the normal walk speed. This runs only from tickOverclock, when no
        // ability is holding the base at 0.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        removeEffect(MobEffects.MOVEMENT_SPEED);
    }

    private double getCurrentSkitterSpeed() {
        return overclockActive ? OVERCLOCK_SKITTER_SPEED : SKITTER_SPEED;
    }

    private int getCurrentAttackCooldown() {
        return overclockActive ? 10 : ATTACK_COOLDOWN; // 10 while overclocked vs normal 20
    }

    /**
     * While overclocked, each melee swing lands twice, 13 damage in total before armour.
     */
    private boolean shouldDoubleHit() {
        return overclockActive;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  WEB HIT CASCADE  — fires when a kernel web shot lands on a player
    // ══════════════════════════════════════════════════════════════════════════

    /** Called when a web shot hits the player.
     *  Only fires if no other ability is currently active. */
    public void onWebHitPlayer() {
        // The combo is ignored while any of the listed abilities runs or a combo is already in
        // progress. The list does not include the web shot or feedback. tick() checks
        // webShotActive before the combo, so a combo started during a web shot waits until that
        // shot ends.
        if (webHitComboActive || jumpActive || skitterActive || summonActive
                || signalJamActive || overloadActive || swarmActive || spiderBuffActive || attackActive || blasterActive) return;
        webHitComboActive = true;
        webHitComboTimer  = 0;
        webHitSkitterDone = false;
        webHitSummonDone  = false;
    }

    /**
     * Runs in three stages. After 5 ticks it starts a skitter by setting the skitter fields
     * directly. Once that rush ends it waits 20 more ticks, clears the summon cooldown and starts
     * a summon. When the summon finishes, it clears itself and resets the scheduler.
     */
    private void tickWebHitCombo() {
        if (!webHitSkitterDone) {
            webHitComboTimer++;
            if (webHitComboTimer >= WEB_HIT_SKITTER_DELAY) {
                webHitSkitterDone = true;
                webHitComboTimer  = 0;
                // From the next tick, tick() routes to tickSkitter, which comes before the combo
                // in the dispatch order, until the rush ends.
                skitterActive     = true;
                skitterTimer      = 0;
                skitterHitPhase   = false;
                skitterHitTimer   = 0;
                skitterHit        = false;
                setState(STATE_SKITTER);
                getNavigation().stop();
                level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SKITTER.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
            return;
        }
        if (webHitSkitterDone && !webHitSummonDone) {
            // wait for skitter to finish
            if (!skitterActive) {
                webHitComboTimer++;
                if (webHitComboTimer >= WEB_HIT_SUMMON_DELAY) {
                    webHitSummonDone = true;
                    webHitComboTimer = 0;
                    // Clearing the cooldown lets the summon run even right after another one;
                    // tickSummon then sets the 900-tick cooldown again.
                    summonCooldown   = 0;    // force summon available
                    beginSummon();
                }
                return;
            }
            // skitter still running — tick it through normal tickSkitter
            tickSkitter();
            return;
        }
        // tick() checks the combo before summonActive, so the combo itself advances the summon it
        // started.
        if (webHitSummonDone && summonActive) {
            tickSummon();
            return;
        }
        if (webHitSummonDone && !summonActive) {
            // Entire combo complete
            webHitComboActive = false;
            webHitComboTimer  = 0;
            resetBehaviourTimer();
            behaviourTimer = 0;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SMOKE PARTICLE  — active at or below 50 % HP
    // ══════════════════════════════════════════════════════════════════════════

    private void tickSmokeParticles() {
        // At 1200 max health smoke starts at 600 or less. One cosy campfire particle rises from
        // the top of the box every 2 ticks, and none appear during the death sequence.
        if (isDying || getHealth() > getMaxHealth() * SMOKE_HEALTH_THRESHOLD) return;
        if (!(level() instanceof ServerLevel sl)) return;
        if (++smokeParticleTimer < SMOKE_PARTICLE_INTERVAL) return;
        smokeParticleTimer = 0;
        sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                this.getX(), this.getY() + this.getBbHeight(), this.getZ(),
                1, 0.0, 0.0, 0.0, 0.04);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  MELEE ATTACK
    // ══════════════════════════════════════════════════════════════════════════

    private void beginAttack() {
        // The cooldown starts now, not when the swing ends; overclock halves it to 10.
        attackActive  = true;
        attackTimer   = 0;
        attackCooldown = getCurrentAttackCooldown();
        setState(STATE_ATTACK);
        getNavigation().stop();
    }

    private void tickAttack() {
        attackTimer++;
        // Damage is checked once, on tick 5, against a freshly resolved target. That target must
        // still be within 4 blocks horizontally and under 4 vertically, so one that stepped away
        // by then is missed.
        if (attackTimer == ATTACK_HIT_TICK) {
            LivingEntity target = resolveAnyTarget();
            if (target != null && isInMeleeRangeAny(target)) {
                target.invulnerableTime = 0;
                target.hurt(level().damageSources().mobAttack(this), MELEE_DAMAGE);
                if (shouldDoubleHit()) { target.invulnerableTime = 0; target.hurt(level().damageSources().mobAttack(this), MELEE_DAMAGE); }
                // The kernel's position minus the target's, negated, points from the kernel to the
                // target, then is scaled by 0.6 horizontally and 0.5 vertically. A target 3 blocks
                // due east gets (0.6, 0, 0) added to its velocity.
                Vec3 kb = this.position().subtract(target.position())
                        .normalize().scale(-1.0)
                        .multiply(MELEE_KNOCKBACK, 0.5, MELEE_KNOCKBACK);
                target.setDeltaMovement(target.getDeltaMovement().add(kb));
                // A 45% chance to put a player's shield on a 100-tick cooldown and drop an active
                // block.
                if (target instanceof Player p && random.nextFloat() < 0.45f) disableShield(p);
                level().playSound(null, this.blockPosition(), ModSounds.KERNEL_ATTACK.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
        }
        if (attackTimer >= ATTACK_TICKS) {
            attackActive      = false;
            // The 10-tick immunity starts as the swing ends and keeps tickBattle from starting
            // another swing at once.
            postAttackImmunity = POST_ATTACK_IMMUNITY;
            setState(STATE_IDLE);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  JUMP + STOMP
    // ══════════════════════════════════════════════════════════════════════════

    private void beginJumpStomp() {
        // Records the start position the rise is computed from, and clears motion so the curve
        // begins from rest.
        jumpActive   = true;
        jumpTimer    = 0;
        jumpLaunched = false;
        stompPhase   = false;
        stompTimer   = 0;
        stompHit     = false;
        jumpStartPos = position();
        setState(STATE_JUMP);
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Jump arc uses smooth easing (ease-in-out quad) to go straight UP.
     * Once launched, the kernel is invulnerable until the stomp phase.
     * On apex / ceiling hit → transition to stomp phase.
     */
    private void tickJump() {
        jumpTimer++;
        if (!stompPhase) {
            // Smooth upward arc — ease-in-out quad
            if (jumpTimer <= JUMP_LAUNCH_TICK) {
                // Eased height over the first 10 ticks, with t from 0.1 to 1.0. Tick 3 gives t
                // 0.3, eased 0.18, 0.9 blocks up. Tick 5 gives 0.5 and 2.5 blocks, tick 8 gives
                // eased 0.92 and 4.6 blocks, and tick 10 reaches the full 5.
                double t = (double) jumpTimer / JUMP_LAUNCH_TICK;
                double eased = t < 0.5 ? 2 * t * t : -1 + (4 - 2 * t) * t; // ease in-out quad
                if (jumpStartPos != null) {
                    double targetY = jumpStartPos.y + JUMP_PEAK_HEIGHT * eased;
                    double headY = targetY + this.getBbHeight();
                    // Tests the block at head height of the next position. Anything non-air there
                    // ends the rise and starts the stomp before jumpLaunched is set, so in that
                    // case no invulnerable window occurs.
                    BlockPos headPos = BlockPos.containing(this.getX(), headY, this.getZ());
                    boolean ceilingHit = !level().getBlockState(headPos).isAir();
                    if (ceilingHit) {
                        setDeltaMovement(Vec3.ZERO);
                        enterStompPhase();
                        return;
                    }
                    // Position is set each tick instead of using velocity, so the rise follows the
                    // curve exactly regardless of gravity or collisions.
                    setPos(jumpStartPos.x, targetY, jumpStartPos.z);
                    setDeltaMovement(Vec3.ZERO);
                }
            }

            // From this tick until the stomp phase begins, hurt() rejects all damage.
            if (jumpTimer == JUMP_LAUNCH_TICK) {
                jumpLaunched = true;
                level().playSound(null, this.blockPosition(), ModSounds.KERNEL_JUMP.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            }

            // The stomp phase begins on tick 14, after the kernel stays airborne for ticks 11 to
            // 13.
            if (jumpTimer >= JUMP_TICKS) enterStompPhase();
        } else {
            tickStompPhase();
        }
    }

    /** Transport kernel to above target player's column, then stomp down */
    private void enterStompPhase() {
        stompPhase = true;
        stompTimer = 0;
        stompHit   = false;

        // The horizontal move over the player uses only the tracked or nearest player. If either
        // of the two destination blocks at the current height is not air, the kernel stays where
        // it is, and with no player it stomps in place.
        Player target = resolveTrackedPlayer();
        if (target != null) {
            double targetX = target.getX();
            double targetZ = target.getZ();
            BlockPos destFeet = BlockPos.containing(targetX, this.getY(), targetZ);
            BlockPos destHead = BlockPos.containing(targetX, this.getY() + 1.0, targetZ);
            boolean solid = !level().getBlockState(destFeet).isAir()
                    || !level().getBlockState(destHead).isAir();
            if (solid) { targetX = this.getX(); targetZ = this.getZ(); }
            this.setPos(targetX, this.getY(), targetZ);
            setDeltaMovement(Vec3.ZERO);
        }
        setState(STATE_STOMP);
        jumpTimer = 0;
    }

    private void tickStompPhase() {
        // Tick 1 drops the kernel to the floor below, tick 4 delivers the shockwave, and tick 20
        // ends the jump and resets the scheduler.
        stompTimer++;
        // Teleport down to ground on tick 1
        if (stompTimer == 1) {
            // Searches from the current block height down 40 blocks; if no floor is found, the
            // kernel stays at its current height.
            int floorY = findFloorY(this.getBlockX(), this.getBlockZ(), this.getBlockY(), this.getBlockY() - 40);
            setPos(this.getX(), floorY, this.getZ());
            setDeltaMovement(Vec3.ZERO);
        }
        if (stompTimer == STOMP_HIT_TICK && !stompHit) {
            stompHit = true;
            setDeltaMovement(Vec3.ZERO);
            doStompShockwave();
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_STOMP.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_STOMP_SHOCKWAVE.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        }
        if (stompTimer >= STOMP_TICKS) { jumpActive = false; stompPhase = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    /**
     * Shockwave: particles ring outward, and nearby players, tamed Hazels and
     * Iron Golems are damaged and launched up and away from the kernel.
     */
    private void doStompShockwave() {
        if (!(level() instanceof ServerLevel sl)) return;

        // Expanding ring particles — radiate outward from impact point
        int particleCount = 80;
        // Places 80 explosion particles at random angles, 1 to 8 blocks out at ground level.
        for (int i = 0; i < particleCount; i++) {
            double angle  = random.nextDouble() * Math.PI * 2;
            double r      = 1.0 + random.nextDouble() * STOMP_RADIUS;
            double px     = this.getX() + Math.cos(angle) * r;
            double pz     = this.getZ() + Math.sin(angle) * r;
            sl.sendParticles(ParticleTypes.EXPLOSION, px, this.getY() + 0.1, pz,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX(), this.getY() + 1.0, this.getZ(), 20, 2.0, 0.5, 2.0, 0.05);

        // Explosion with no block damage so terrain is never destroyed.
        sl.explode(this, this.getX(), this.getY(), this.getZ(), 2.0f, false, Level.ExplosionInteraction.NONE);

        // Hit nearby players — launch them up and outward
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(9.0),
                p -> p.isAlive() && !p.isCreative());
        // Targets come from the box around the kernel inflated by 9, so the reach is 9 blocks
        // along an axis and more toward the corners. Creative players are skipped, and players
        // close enough also take damage from the explosion above.
        for (Player p : players) {
            Vec3 dir = p.position().subtract(this.position()).normalize();
            attackNoIframes(p, STOMP_DAMAGE);
            // Velocity is replaced, not added to: 1.5 times the direction away from the kernel
            // horizontally, plus 0.6 up. dir is normalised in 3D, so a target well above the
            // kernel is pushed less far sideways.
            p.setDeltaMovement(dir.x * 1.5, 0.6, dir.z * 1.5);
            disableShield(p);
        }

        // Launch Hazels
        List<HazelEntity> hazels = level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(9.0),
                h -> h.isAlive() && h.isTamedByPlayer());
        for (HazelEntity h : hazels) {
            Vec3 dir = h.position().subtract(this.position()).normalize();
            // HazelEntity and golem targets take the same damage with their invulnerability ticks
            // cleared. hurtMarked makes the server send their new velocity to clients.
            h.invulnerableTime = 0;
            h.hurt(level().damageSources().mobAttack(this), STOMP_DAMAGE);
            h.setDeltaMovement(dir.x * 1.5, 0.6, dir.z * 1.5);
            h.hurtMarked = true;
        }

        // Launch Golems
        List<IronGolem> golems = level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(9.0),
                g -> g.isAlive());
        for (IronGolem g : golems) {
            Vec3 dir = g.position().subtract(this.position()).normalize();
            g.invulnerableTime = 0;
            g.hurt(level().damageSources().mobAttack(this), STOMP_DAMAGE);
            g.setDeltaMovement(dir.x * 1.5, 0.6, dir.z * 1.5);
            g.hurtMarked = true;
        }
    }

    /**
     * Returns the first y, scanning downward, with air at y and y+1 and a solid block below;
     * otherwise the kernel's current height.
     */
    private int findFloorY(int x, int z, int searchFromY, int minY) {
        // Example: on a floor whose top block is at y 63, scanning from 70 returns 64, the first
        // height with two air blocks and a solid block below.
        for (int y = searchFromY; y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z), above = new BlockPos(x, y + 1, z), below = new BlockPos(x, y - 1, z);
            if (level().getBlockState(pos).isAir() && level().getBlockState(above).isAir() && level().getBlockState(below).isSolid()) return y;
        }
        // The (int) cast truncates toward zero, so a height of −20.5 becomes −20.
        return (int) this.getY();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  WEB SHOT
    // ══════════════════════════════════════════════════════════════════════════

    private void beginWebShot() { webShotActive = true; webShotTimer = 0; webShotFired = false; setState(STATE_WEBSHOT); getNavigation().stop(); }

    /**
     * Fires a single projectile on tick 20 and ends on tick 30; the fired flag limits it to one
     * shot.
     */
    private void tickWebShot() {
        webShotTimer++;
        if (webShotTimer == WEBSHOT_FIRE_TICK && !webShotFired) {
            webShotFired = true; fireWebShot();
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_WEBSHOT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
        if (webShotTimer >= WEBSHOT_TICKS) { webShotActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void fireWebShot() {
        LivingEntity target = resolveAnyTarget();
        if (target == null || !(level() instanceof ServerLevel sl)) return;
        // Aims from 2 blocks above the kernel's feet to 1 block above the target's feet, and the
        // projectile is spawned at that same starting point.
        Vec3 dir = target.position().add(0, 1.0, 0).subtract(this.position().add(0, 2.0, 0)).normalize();
        KernelWebProjectile web = new KernelWebProjectile(level(), this, dir);
        web.setPos(this.getX(), this.getY() + 2.0, this.getZ());
        sl.addFreshEntity(web);
        sl.sendParticles(ParticleTypes.ITEM_COBWEB, this.getX(), this.getY() + 2.0, this.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SKITTER RUSH
    // ══════════════════════════════════════════════════════════════════════════

    private void beginSkitter() {
        skitterActive = true; skitterTimer = 0; skitterHitPhase = false; skitterHitTimer = 0; skitterHit = false;
        setState(STATE_SKITTER); getNavigation().stop();
        level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SKITTER.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * A rush ends either by reaching the target or by timing out, and both lead into the hit
     * phase. Only losing the target ends it without a hit.
     */
    private void tickSkitter() {
        // The hit phase strikes once on its first tick, then runs 9 more ticks before the skitter
        // ends and the scheduler resets.
        if (skitterHitPhase) {
            skitterHitTimer++;
            if (skitterHitTimer == 1 && !skitterHit) {
                skitterHit = true;
                // Wider melee range during skitter hit phase
                LivingEntity target = resolveAnyTarget();
                // The reach here is 6 blocks horizontally with no height limit, wider than the
                // 4-block melee.
                if (target != null && xzDist(target) < 6.0) {
                    target.invulnerableTime = 0;
                    target.hurt(level().damageSources().mobAttack(this), SKITTER_DAMAGE);
                    // Knockback replaces the target's velocity with the kernel's look direction
                    // times 4, with the vertical part halved.
                    Vec3 kb = getLookAngle().scale(4.0).multiply(1.0, 0.5, 1.0);
                    target.setDeltaMovement(kb);
                    if (target instanceof Player p) disableShield(p);
                    level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SKITTER_HIT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                }
            }
            if (skitterHitTimer >= SKITTER_HIT_TICKS) { skitterActive = false; skitterHitPhase = false; setDeltaMovement(Vec3.ZERO); setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
            return;
        }
        skitterTimer++;
        // If the target disappears mid-rush, the skitter ends without a hit and without resetting
        // the scheduler.
        LivingEntity target = resolveAnyTarget();
        if (target != null) {
            Vec3 dir = target.position().subtract(this.position()).normalize();
            double sSpeed = getCurrentSkitterSpeed();
            // Horizontal velocity is set directly each tick toward the target (1.4, or 2.1 when
            // overclocked). The current vertical speed is kept, so gravity still applies.
            setDeltaMovement(dir.x * sSpeed, this.getDeltaMovement().y, dir.z * sSpeed);
            faceEntity(target);
            // From 16 blocks away at 1.4 per tick, the kernel reaches the 2-block stop in about 10
            // ticks. The 60-tick limit ends a chase that cannot close the gap.
            if (xzDist(target) <= SKITTER_STOP_DIST || skitterTimer >= SKITTER_MAX_DURATION) {
                skitterHitPhase = true; skitterHitTimer = 0; skitterHit = false; setDeltaMovement(Vec3.ZERO); setState(STATE_SKITTER_HIT);
            }
        } else { skitterActive = false; setDeltaMovement(Vec3.ZERO); setState(STATE_IDLE); }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BLOCK CLEANUP
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Each tick, destroys every non-air, non-liquid block overlapping the kernel's
     * bounding box whose hardness is between 0 and 50 (unbreakable blocks are kept).
     */
    private void clearOverlappingBlocks() {
        // Runs every tick, breaking without drops every block the box covers. Both ends of the box
        // are floored, so a maximum of exactly 5.0 on an axis includes block 5 even though the box
        // only touches it.
        if (this.level().isClientSide() || isDying) return;
        AABB box = this.getBoundingBox();
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos   = new BlockPos(x, y, z);
                    BlockState state = level().getBlockState(pos);
                    if (!state.isAir() && !state.liquid()) {
                        float hardness = state.getDestroySpeed(level(), pos);
                        if (hardness >= 0 && hardness < 50.0f) level().destroyBlock(pos, false);
                    }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  MINION SUMMON
    // ══════════════════════════════════════════════════════════════════════════

    private void beginSummon() { summonActive = true; summonTimer = 0; summonSpawned = false; setState(STATE_SUMMON); getNavigation().stop(); }

    /**
     * Spiders appear on tick 25 and the ability ends on tick 35. The 900-tick cooldown starts on
     * the spawn tick.
     */
    private void tickSummon() {
        summonTimer++;
        if (summonTimer == SUMMON_SPAWN_TICK && !summonSpawned) {
            summonSpawned = true; summonCooldown = SUMMON_COOLDOWN_TICKS;
            doSpiderSummon();
            level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SUMMON.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
        if (summonTimer >= SUMMON_TICKS) { summonActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void doSpiderSummon() {
        if (!(level() instanceof ServerLevel sl)) return;
        int count = 5;
        LivingEntity spiderTarget = resolveAnyTarget();
        for (int i = 0; i < count; i++) {
            // Places five spiders at even 72-degree steps around the kernel, each 3 to 6 blocks
            // out.
            double angle = (Math.PI * 2 / count) * i;
            double dist  = 3.0 + random.nextDouble() * 3.0;
            // The (int) cast truncates toward zero, so at negative coordinates the column is one
            // off from floor: −3.7 becomes −3.
            int x = (int)(this.getX() + Math.cos(angle) * dist), z = (int)(this.getZ() + Math.sin(angle) * dist);
            // Searches for a floor from 5 above to 10 below the kernel; failing that, findFloorY
            // returns the kernel's own height.
            int y = findFloorY(x, z, (int) this.getY() + 5, (int) this.getY() - 10);
            Spider spider = EntityType.SPIDER.create(sl);
            // EntityType.create can return null, and in that case the spider is skipped.
            if (spider == null) continue;
            spider.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0f);
            spider.setPersistenceRequired();
            // The tag marks the spider and persistence keeps it from despawning. The kernel itself
            // tracks it only by UUID.
            spider.addTag("kernel_summon");
            sl.addFreshEntity(spider);
            spawnedSpiders.add(spider.getUUID());
            // Spiders start on the kernel's current target, player or otherwise.
            if (spiderTarget != null) spider.setTarget(spiderTarget);
        }
    }

    /** Resolve the best living target for spider minions — player, Hazel, or Golem. */
    @Nullable
    private LivingEntity resolveSpiderTarget() {
        // Same player-first order as resolveAnyTarget, but it ignores the vanilla target and ranks
        // any HazelEntity before golems regardless of distance.
        Player player = resolveTrackedPlayer();
        if (player != null) return player;
        // Fallback: find nearest tamed Hazel within range
        List<HazelEntity> hazels = level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(48), h -> h.isAlive() && h.isTamedByPlayer());
        LivingEntity nearestHazel = null; double nearestHazelDsq = Double.MAX_VALUE;
        for (HazelEntity h : hazels) { double d = distanceToSqr(h); if (d < nearestHazelDsq) { nearestHazelDsq = d; nearestHazel = h; } }
        if (nearestHazel != null) return nearestHazel;
        // Fallback: find nearest Iron Golem within range
        List<IronGolem> golems = level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(48), g -> g.isAlive());
        LivingEntity nearestGolem = null; double nearestGolemDsq = Double.MAX_VALUE;
        for (IronGolem g : golems) { double d = distanceToSqr(g); if (d < nearestGolemDsq) { nearestGolemDsq = d; nearestGolem = g; } }
        return nearestGolem;
    }

    // Re-target check interval — every 20 ticks the kernel scans for invalid/stale minion targets
    private int spiderRetargetTimer = 0;

    /**
     * Every 20 ticks, entries whose spider is missing from this level or dead are removed. Living
     * spiders with no target, a dead target, or a creative or spectator player as target are
     * pointed at the kernel's current target. A spider already on another valid target keeps it.
     */
    private void tickSpiderRetarget() {
        if (++spiderRetargetTimer < 20) return;
        spiderRetargetTimer = 0;

        if (!(level() instanceof ServerLevel sl)) return;
        if (spawnedSpiders.isEmpty()) return;

        // Find the best current target
        LivingEntity desiredTarget = resolveAnyTarget();
        // With no target at all the pass returns before pruning, so dead entries stay until a
        // target appears.
        if (desiredTarget == null) return;

        spawnedSpiders.removeIf(uuid -> {
            Entity e = sl.getEntity(uuid);
            if (!(e instanceof Spider spider)) return true;
            if (!spider.isAlive()) return true;

            LivingEntity currentTarget = spider.getTarget();
            boolean needsRetarget = false;

            if (currentTarget == null || !currentTarget.isAlive()) {
                needsRetarget = true;
            } else if (currentTarget instanceof Player p) {
                // Retarget if the player has become creative or spectator
                if (p.isCreative() || p.isSpectator()) {
                    needsRetarget = true;
                }
            }

            if (needsRetarget) {
                spider.setTarget(desiredTarget);
            }
            return false; // keep in list
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SHIELD DISABLE / SIGNAL JAM / OVERLOAD / SWARM / SPIDER BUFF
    // ══════════════════════════════════════════════════════════════════════════
    private void disableShield(Player player) {
        // Only a ServerPlayer is affected: the shield item gets a 100-tick cooldown, and an active
        // block is dropped at once.
        if (!(player instanceof ServerPlayer sp)) return;
        sp.getCooldowns().addCooldown(Items.SHIELD, 100); // 5 seconds
        if (sp.isUsingItem() && sp.getUseItem().is(Items.SHIELD)) sp.stopUsingItem();
    }

    private void beginSignalJam() { signalJamActive = true; signalJamTimer = 0; signalJamLoops = 0; signalJamApplied = false; setState(STATE_SIGNALJAM); getNavigation().stop(); level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 4.0f, 1.0f); }

    /**
     * The jam sound repeats on ticks 20, 40 and 60. The buff strip happens once on tick 20, and
     * the ability ends on tick 60.
     */
    private void tickSignalJam() {
        signalJamTimer++;
        if (signalJamTimer % 20 == 0) { signalJamLoops++; level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SIGNALJAM.get(), SoundSource.HOSTILE, 4.0f, 1.0f); }
        if (signalJamTimer == SIGNALJAM_TICKS && !signalJamApplied) { signalJamApplied = true; doSignalJamEffect(); }
        if (signalJamTimer >= SIGNALJAM_DURATION) { signalJamActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void doSignalJamEffect() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 2.0, this.getZ(), 30, 2.0, 1.0, 2.0, 0.1);
        List<Player> nearby = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(16.0), p -> p.isAlive() && !p.isCreative());
        List<Holder<MobEffect>> positiveEffects = List.of(
                MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.DAMAGE_BOOST,
                MobEffects.DAMAGE_RESISTANCE, MobEffects.JUMP, MobEffects.REGENERATION,
                MobEffects.FIRE_RESISTANCE, MobEffects.WATER_BREATHING, MobEffects.INVISIBILITY,
                MobEffects.NIGHT_VISION, MobEffects.ABSORPTION, MobEffects.HEALTH_BOOST,
                MobEffects.LUCK, MobEffects.SLOW_FALLING, MobEffects.HERO_OF_THE_VILLAGE,
                MobEffects.DOLPHINS_GRACE
        );
        for (Player p : nearby) {
            for (Holder<MobEffect> effect : positiveEffects) {
                p.removeEffect(effect);
            }
            p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 0, false, true));
            p.sendSystemMessage(Component.literal("<KERNEL> Signal interference detected. Buffs stripped."));
        }
    }

    private void beginOverload() { overloadActive = true; overloadTimer = 0; overloadFired = false; setState(STATE_OVERLOAD); getNavigation().stop(); }

    /**
     * Charge sparks appear on ticks 3, 6, 9 and 12, the ring fires on tick 15, and the ability
     * ends on tick 30.
     */
    private void tickOverload() {
        overloadTimer++;
        if (overloadTimer < OVERLOAD_FIRE_TICK && overloadTimer % 3 == 0 && level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX() + (random.nextDouble()-0.5)*2.0, this.getY()+1.5, this.getZ() + (random.nextDouble()-0.5)*2.0, 1, 0,0,0, 0.1);
        if (overloadTimer == OVERLOAD_FIRE_TICK && !overloadFired) { overloadFired = true; doOverloadFire(); level().playSound(null, this.blockPosition(), ModSounds.KERNEL_OVERLOAD.get(), SoundSource.HOSTILE, 4.0f, 1.0f); }
        if (overloadTimer >= OVERLOAD_TICKS) { overloadActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void doOverloadFire() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Fires 12 webs at 30-degree steps around the kernel. Normalising (cos, 0.1, sin) gives a
        // unit direction tilted slightly upward, about 0.1 of it vertical.
        for (int i = 0; i < OVERLOAD_SHOT_COUNT; i++) {
            double angle = (Math.PI * 2.0 / OVERLOAD_SHOT_COUNT) * i;
            Vec3 vel = new Vec3(Math.cos(angle), 0.1, Math.sin(angle)).normalize();
            KernelWebProjectile web = new KernelWebProjectile(level(), this, vel);
            web.setPos(this.getX(), this.getY() + 2.0, this.getZ());
            sl.addFreshEntity(web);
        }
        // Burst with no block damage.
        sl.explode(this, this.getX(), this.getY() + 1.0, this.getZ(), 2.0f, false, Level.ExplosionInteraction.NONE);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 2.0, this.getZ(), 40, 1.0, 0.5, 1.0, 0.3);
    }

    private void beginSwarm() { swarmActive = true; swarmTimer = 0; swarmAttacked = false; setState(STATE_SWARM); getNavigation().stop(); level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SWARM.get(), SoundSource.HOSTILE, 4.0f, 1.0f); }

    /**
     * The leap happens once, on tick 18, and the ability ends on tick 30.
     */
    private void tickSwarm() {
        swarmTimer++;
        if (swarmTimer == SWARM_ATTACK_TICK && !swarmAttacked) { swarmAttacked = true; doSwarmAttack(); }
        if (swarmTimer >= SWARM_TICKS) { swarmActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void doSwarmAttack() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Spiders leap at the same target the kernel resolves, including Hazels and Golems.
        LivingEntity target = resolveAnyTarget();
        if (target == null) return;
        // Dead or missing spiders are pruned first, so the leap and particle loops see only live
        // ones.
        spawnedSpiders.removeIf(uuid -> { Entity e = sl.getEntity(uuid); return e == null || !e.isAlive(); });
        for (UUID uuid : spawnedSpiders) {
            Entity e = sl.getEntity(uuid);
            if (!(e instanceof LivingEntity le)) continue;
            Vec3 dir = target.position().add(0, 0.5, 0).subtract(le.position()).normalize();
            // Velocity is replaced with 0.8 times the horizontal direction toward half a block
            // above the target's feet, plus 0.6 upward.
            le.setDeltaMovement(dir.x * SWARM_LEAP_SPEED, 0.6, dir.z * SWARM_LEAP_SPEED);
            // Distance is checked at the spider's position before it moves. Only spiders already
            // within 2 blocks deal the direct 4 damage here.
            if (le.distanceTo(target) < 2.0) {
                target.invulnerableTime = 0;
                target.hurt(level().damageSources().mobAttack(le), 4.0f);
            }
        }
        for (UUID uuid : spawnedSpiders) {
            Entity e = sl.getEntity(uuid); if (e == null) continue;
            sl.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 0.5, e.getZ(), 5, 0.3, 0.3, 0.3, 0.1);
        }
    }

    /**
     * Reuses the summon animation state and the swarm sound at a lower pitch.
     */
    private void beginSpiderBuff() { spiderBuffActive = true; spiderBuffTimer = 0; spiderBuffApplied = false; setState(STATE_SUMMON); getNavigation().stop(); level().playSound(null, this.blockPosition(), ModSounds.KERNEL_SWARM.get(), SoundSource.HOSTILE, 4.0f, 0.8f); }

    private void tickSpiderBuff() {
        spiderBuffTimer++;
        // The buff lands on tick 25 and the ability ends on tick 35. The 1200-tick cooldown starts
        // with the buff.
        if (spiderBuffTimer == 25 && !spiderBuffApplied) {
            spiderBuffApplied = true; spiderBuffCooldown = SPIDER_BUFF_COOLDOWN_TICKS; doSpiderBuffEffect();
        }
        if (spiderBuffTimer >= 35) { spiderBuffActive = false; setState(STATE_IDLE); resetBehaviourTimer(); behaviourTimer = 0; }
    }

    private void doSpiderBuffEffect() {
        if (!(level() instanceof ServerLevel sl)) return;
        List<Spider> nearbySpiders = level().getEntitiesOfClass(Spider.class, getBoundingBox().inflate(SPIDER_BUFF_RADIUS), e -> e.isAlive());
        for (Spider spider : nearbySpiders) spider.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, STRENGTH_DURATION, 0, false, true));
        sl.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 1.0, this.getZ(), 30, 2.0, 1.0, 2.0, 0.05);
        for (Spider spider : nearbySpiders) sl.sendParticles(ParticleTypes.SOUL, spider.getX(), spider.getY() + 0.5, spider.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  DEATH
    // ══════════════════════════════════════════════════════════════════════════

    private void beginDeath() {
        // Stops navigation and sets base speed 0. The synced dying state starts the death
        // animation on clients.
        isDying = true; deathTimer = 0; deathExploded = false; deathRemoved = false; deathDropped = false; deathFalling = false;
        setState(STATE_DYING); getNavigation().stop(); this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setDeltaMovement(Vec3.ZERO);
        level().playSound(null, this.blockPosition(), ModSounds.KERNEL_DEATH.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
    }

    private void tickKernelDeath() {
        deathTimer++;
        // On tick 22 the explosions fire and the body starts to fall.
        if (deathTimer == DEATH_EXPLODE_TICK && !deathExploded) { deathExploded = true; doDeathExplosion(); deathFalling = true; }
        if (deathFalling) {
            Vec3 movement = getDeltaMovement();
            // Gravity is applied by hand at 0.08 per tick, with horizontal motion zeroed. Before
            // the explosion, or once on the ground, the body is held still.
            if (!onGround()) setDeltaMovement(0.0, movement.y - 0.08, 0.0);
            else setDeltaMovement(Vec3.ZERO);
        } else setDeltaMovement(Vec3.ZERO);
        // On tick 120 loot drops once and the entity is removed as killed; the flags keep both
        // from repeating.
        if (deathTimer >= DEATH_ANIM_TICKS + DEATH_BODY_TICKS && !deathRemoved) {
            deathRemoved = true; if (!deathDropped) { deathDropped = true; dropDeathLoot(); } this.remove(RemovalReason.KILLED);
        }
    }

    private void doDeathExplosion() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Five power-2 explosions at random offsets of up to 2 blocks in X and Z, plus one power-3
        // blast at the centre, all 1 block up. With BLOCK interaction they break surrounding
        // blocks.
        for (int i = 0; i < 5; i++) {
            double ox = (random.nextDouble() - 0.5) * 4.0, oz = (random.nextDouble() - 0.5) * 4.0;
            sl.explode(null, this.getX() + ox, this.getY() + 1.0, this.getZ() + oz, 2.0f, false, Level.ExplosionInteraction.BLOCK);
        }
        sl.explode(null, this.getX(), this.getY() + 1.0, this.getZ(), 3.0f, false, Level.ExplosionInteraction.BLOCK);
        for (int i = 0; i < 100; i++) sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX() + (random.nextDouble()-0.5)*6, this.getY()+1+random.nextDouble()*4, this.getZ() + (random.nextDouble()-0.5)*6, 1, 0,0.05,0, 0);
        for (int i = 0; i < 60; i++) sl.sendParticles(ParticleTypes.EXPLOSION, this.getX() + (random.nextDouble()-0.5)*8, this.getY()+random.nextDouble()*3, this.getZ() + (random.nextDouble()-0.5)*8, 1, 0,0,0, 0);
    }

    private void dropDeathLoot() {
        // nextInt(n) returns 0 to n−1, so iron is 2 to 10, redstone 4 to 20 and glowstone dust 2
        // to 10. There is a 50% chance of one netherite ingot, and a single 150-point experience
        // orb.
        int iron     = 2 + random.nextInt(9);
        int redstone = 4 + random.nextInt(17);
        int glowstone= 2 + random.nextInt(9);
        this.spawnAtLocation(new ItemStack(Items.IRON_INGOT, iron));
        this.spawnAtLocation(new ItemStack(Items.REDSTONE, redstone));
        this.spawnAtLocation(new ItemStack(Items.GLOWSTONE_DUST, glowstone));
        if (random.nextBoolean()) this.spawnAtLocation(new ItemStack(Items.NETHERITE_INGOT, 1));
        this.level().addFreshEntity(new ExperienceOrb(this.level(), this.getX(), this.getY() + 0.5, this.getZ(), 150));
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  HELPERS
    // ══════════════════════════════════════════════════════════════════════════

    /** Returns true if the player is within melee range. */
    private boolean isInMeleeRange(Player target) {
        // Same test as isInMeleeRangeAny, restricted to players.
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        if (dx * dx + dz * dz > ATTACK_RANGE * ATTACK_RANGE) return false;
        return Math.abs(this.getY() - target.getY()) < 4.0;
    }

    private void faceEntity(Entity target) {
        // Yaw from atan2 minus 90 degrees matches the game's convention that yaw 0 faces +Z. A
        // target due +Z gives 90 − 90 = 0, and one due +X gives −90. Writing yRotO as well means
        // the turn is not interpolated from the old angle.
        double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw); this.yRotO = yaw; this.setYHeadRot(yaw);
    }

    @Nullable private Player findNearestPlayer(double range) {
        // Searches a box 48 blocks out from the bounding box and keeps the smallest squared
        // distance; on a tie, the first player found wins.
        List<Player> players = level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(range),
                p -> !p.isSpectator() && !p.isCreative() && p.isAlive());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) { double d = this.distanceToSqr(p); if (d < nearestD) { nearestD = d; nearest = p; } }
        return nearest;
    }

    @Nullable Player resolveTrackedPlayer() {
        // Returns the tracked player (last player attacker, or one set via setTrackedPlayer)
        // while they are alive and neither creative nor spectator.
        if (trackedPlayerUUID != null && level().getServer() != null) {
            // Looks the UUID up among online players only. A tracked player who logged out, died,
            // or switched to creative or spectator clears the UUID, and the nearest eligible
            // player within 48 is used instead.
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) return sp;
            trackedPlayerUUID = null; // clear stale UUID
        }
        // Fallback: nearest eligible player
        return findNearestPlayer(48);
    }

    // ── Fluid & Cobweb clearance ────────────────────────────────────────────
    private void clearFluidsAndCobwebsNearby() {
        // Runs every 20 ticks over positions within radius 5, where dx²+dy²+dz² ≤ 25: offset
        // (3,4,0) is included, (3,4,1) is not. Water, lava, cobweb and any block holding water or
        // lava, waterlogged blocks included, are replaced with air using flag 3, which updates
        // neighbours and clients.
        if (this.level().isClientSide()) return;
        BlockPos center = this.blockPosition();
        int radius = 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx*dx + dy*dy + dz*dz <= radius*radius) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        BlockState bstate = level().getBlockState(pos);
                        Block block = bstate.getBlock();
                        if (block == Blocks.WATER || block == Blocks.LAVA || block == Blocks.COBWEB || bstate.getFluidState().is(FluidTags.WATER) || bstate.getFluidState().is(FluidTags.LAVA)) {
                            level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }

    // ── GeckoLib ──────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Registers one controller with no transition time. animController runs on the client and
        // picks the animation for the synced state.
        registrar.add(new AnimationController<>(this, "kernel_controller", 0, this::animController));
    }

    private <E extends KernelEntity> PlayState animController(AnimationState<E> state) {
        // Reads the synced entry rather than currentState, since this runs on the client.
        int s = this.entityData.get(DATA_STATE);
        switch (s) {
            case STATE_IDLE           -> state.getController().setAnimation(ANIM_IDLE);
            case STATE_WALK           -> state.getController().setAnimation(ANIM_WALK);
            case STATE_ATTACK         -> state.getController().setAnimation(ANIM_ATTACK);
            case STATE_JUMP           -> state.getController().setAnimation(ANIM_JUMP);
            case STATE_STOMP          -> state.getController().setAnimation(ANIM_STOMP);
            case STATE_WEBSHOT        -> state.getController().setAnimation(ANIM_WEBSHOT);
            case STATE_SKITTER        -> state.getController().setAnimation(ANIM_SKITTER);
            case STATE_SKITTER_HIT    -> state.getController().setAnimation(ANIM_SKITTER_HIT);
            case STATE_SUMMON         -> state.getController().setAnimation(ANIM_SUMMON);
            case STATE_SIGNALJAM      -> state.getController().setAnimation(ANIM_SIGNALJAM);
            case STATE_OVERLOAD       -> state.getController().setAnimation(ANIM_OVERLOAD);
            case STATE_SWARM          -> state.getController().setAnimation(ANIM_SWARM);
            case STATE_DYING          -> state.getController().setAnimation(ANIM_DEATH);
            case STATE_AIM            -> state.getController().setAnimation(ANIM_AIM);
            case STATE_SHOOT          -> state.getController().setAnimation(ANIM_SHOOT);
            case STATE_RESET_IDLE     -> state.getController().setAnimation(ANIM_RESET_IDLE);
            default                   -> state.getController().setAnimation(ANIM_IDLE);
        }
        // CONTINUE keeps the chosen animation playing. Play-and-hold animations stay on their last
        // frame until the state changes.
        return PlayState.CONTINUE;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
    /**
     * Vanilla ambient, hurt and death sounds are silenced; hurt() and the ability code play their
     * own.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                    { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)       { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                      { return null; }
    /**
     * Not pushable, so other entities cannot shove it, and its name tag is not shown.
     */
    @Override public boolean isPushable()                                         { return false; }
    @Override public boolean shouldShowName()                                     { return false; }

    // ── Nested Goals ──────────────────────────────────────────────────────────

    /**
     * Walks toward the current target while the kernel is in the walk state.
     */
    static class KernelMoveGoal extends Goal {
        private final KernelEntity entity;
        KernelMoveGoal(KernelEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        /**
         * Runs only while the state is walk and some target resolves, so it yields as soon as
         * tickBattle sets idle or an ability changes the state. canContinueToUse repeats the same
         * check every tick.
         */
        @Override public boolean canUse() {
            return entity.currentState == STATE_WALK
                    && entity.resolveAnyTarget() != null
                    && !entity.isDying;
        }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            // Moves toward the vanilla target that tickBattle set while walking, which is the
            // entity resolveAnyTarget returned.
            LivingEntity target = entity.getTarget();
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30f, 30f);
            entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }
        @Override public void stop() { entity.getNavigation().stop(); }
    }

    /**
     * Kernel standby: wanders to random surface points while there is no target
     * and no ability is running.
     */
    static class KernelWanderGoal extends Goal {
        private final KernelEntity entity;
        private double wanderX, wanderY, wanderZ;
        private int wanderTimer = 0;
        private static final int WANDER_INTERVAL = 100;

        KernelWanderGoal(KernelEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Allowed only when no target resolves and none of the listed ability flags is set.
            // resolveAnyTarget, with its entity searches, runs on every goal check.
            return !entity.isDying
                    && entity.resolveAnyTarget() == null
                    && !entity.attackActive
                    && !entity.jumpActive
                    && !entity.webShotActive
                    && !entity.skitterActive
                    && !entity.summonActive
                    && !entity.signalJamActive
                    && !entity.overloadActive
                    && !entity.swarmActive
                    && !entity.spiderBuffActive
                    && !entity.blasterActive;
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() {
            pickNewWanderTarget();
        }

        @Override
        public void tick() {
            wanderTimer++;
            if (wanderTimer >= WANDER_INTERVAL) {
                wanderTimer = 0;
                pickNewWanderTarget();
            }
            // Re-issues the walk state and the path every tick at 0.6 of base speed, replacing any
            // previous path.
            entity.setState(STATE_WALK);
            entity.getNavigation().moveTo(wanderX, wanderY, wanderZ, 0.6);
        }

        @Override
        public void stop() {
            entity.getNavigation().stop();
            // Stopping sets idle so the walk animation ends; tickBattle sets walk again if there
            // is still no target.
            entity.setState(STATE_IDLE);
        }

        /**
         * Picks a new point every 100 ticks, 5 to 15 blocks away in a random direction, taking Y
         * from the world-surface heightmap at that column.
         */
        private void pickNewWanderTarget() {
            double angle = entity.random.nextDouble() * Math.PI * 2;
            double dist  = 5.0 + entity.random.nextDouble() * 10.0;
            wanderX = entity.getX() + Math.cos(angle) * dist;
            wanderZ = entity.getZ() + Math.sin(angle) * dist;
            wanderY = entity.level().getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(wanderX), (int) Math.floor(wanderZ));
        }
    }
}
