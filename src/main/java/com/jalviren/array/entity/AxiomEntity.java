/*
 * Server-side boss monster run by a hand-written state machine: tick() runs each tick on the
 * server and, after a spawn grace period and the death and regeneration overrides, hands the rest
 * of the tick to the first active timed behaviour it finds (dodges, phase teleports, bursts,
 * calculation events, lock, aggro warning, geo jump) before falling through to walking or chasing.
 * Most behaviours are a begin method that sets a flag, zeroes a timer, stops navigation and zeroes
 * speed, paired with a tick method that advances the timer and hands back through
 * resumeAfterInterrupt. hurt() reads the same flags to decide whether a hit lands, is reflected,
 * is dodged or becomes a regeneration phase. A calculation meter fed by the tracked player's
 * distance, stillness and darkness escalates from chat warnings to a lock and, in aggro mode, a
 * chase. The state and a few booleans are mirrored into synced entity data so the GeckoLib
 * controller on the client can choose an animation.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AxiomBeatenSavedData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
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

/**
 * GeckoLib reads the controller added in registerControllers and the per-instance cache; all
 * gameplay runs on the server, and the client side only animates from synced data.
 */
public class AxiomEntity extends Monster implements GeoEntity {

    /**
     * Per-entity animation storage created once for this instance and returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Looping animations (idle, walk, aggro, chase) repeat until replaced; the play-and-hold ones
     * run once and freeze on their last frame until animController sets a different one.
     */
    private static final RawAnimation ANIM_IDLE              = RawAnimation.begin().thenLoop("animation.axiom.idle");
    private static final RawAnimation ANIM_WALK              = RawAnimation.begin().thenLoop("animation.axiom.walk");
    private static final RawAnimation ANIM_CALCULATE         = RawAnimation.begin().thenPlayAndHold("animation.axiom.calculate");
    private static final RawAnimation ANIM_CALCULATE_END     = RawAnimation.begin().thenPlayAndHold("animation.axiom.calculate_end");
    private static final RawAnimation ANIM_PHASE_OUT         = RawAnimation.begin().thenPlayAndHold("animation.axiom.phase_out");
    private static final RawAnimation ANIM_PHASE_IN          = RawAnimation.begin().thenPlayAndHold("animation.axiom.phase_in");
    private static final RawAnimation ANIM_LOCK              = RawAnimation.begin().thenPlayAndHold("animation.axiom.lock");
    private static final RawAnimation ANIM_AGGRO             = RawAnimation.begin().thenLoop("animation.axiom.aggro");
    private static final RawAnimation ANIM_CHASE             = RawAnimation.begin().thenLoop("animation.axiom.chase");
    private static final RawAnimation ANIM_GEO_JUMP          = RawAnimation.begin().thenPlayAndHold("animation.axiom.geo_jump");
    private static final RawAnimation ANIM_KILL              = RawAnimation.begin().thenPlayAndHold("animation.axiom.kill");
    private static final RawAnimation ANIM_DEATH             = RawAnimation.begin().thenPlayAndHold("animation.axiom.death");

    /**
     * Synced values written on the server and sent to tracking clients; the renderer getters and
     * animController read these instead of the plain fields, which change only on the server.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE        =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_AGGRO_MODE   =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE    =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CALCULATING  =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_AGGRO_ANIM   =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CALC_END     =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_DYING        =
            SynchedEntityData.defineId(AxiomEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Each accessor must be registered here with a default before any get or set; the defaults
     * match the idle, non-aggro starting values of the plain fields.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE,        0);
        builder.define(DATA_AGGRO_MODE,   false);
        builder.define(DATA_INVISIBLE,    false);
        builder.define(DATA_CALCULATING,  false);
        builder.define(DATA_AGGRO_ANIM,   false);
        builder.define(DATA_CALC_END,     false);
        builder.define(DATA_DYING,        false);
    }

    /**
     * Client-facing reads of the synced copies, needed because tick() returns before any state
     * work on the client and leaves fields such as currentState at their defaults there.
     */
    public int  getStateForRenderer()             { return entityData.get(DATA_STATE); }
    public boolean isAggroModeForRenderer()       { return entityData.get(DATA_AGGRO_MODE); }
    public boolean isInvisibleForRenderer()       { return entityData.get(DATA_INVISIBLE); }
    public boolean isCalculatingForRenderer()     { return entityData.get(DATA_CALCULATING); }
    public boolean isAggroAnimForRenderer()       { return entityData.get(DATA_AGGRO_ANIM); }
    public boolean isCalcEndForRenderer()         { return entityData.get(DATA_CALC_END); }
    public boolean isDyingForRenderer()           { return entityData.get(DATA_DYING); }

    /**
     * setState and setAggroMode keep the server field and its synced copy equal; other methods do
     * the same by hand with currentState plus entityData.set. Besides the synced boolean,
     * setAxiomInvisible also sets vanilla invisibility.
     */
    private void setState(int state)           { this.currentState = state; entityData.set(DATA_STATE, state); }
    private void setAggroMode(boolean v)       { this.isAggroMode = v; entityData.set(DATA_AGGRO_MODE, v); }
    private void setAxiomInvisible(boolean v)  { entityData.set(DATA_INVISIBLE, v); super.setInvisible(v); }
    private void setCalculating(boolean v)     { entityData.set(DATA_CALCULATING, v); }
    private void setAggroAnim(boolean v)       { entityData.set(DATA_AGGRO_ANIM, v); }
    private void setCalcEnd(boolean v)         { entityData.set(DATA_CALC_END, v); }
    private void setDyingSynched(boolean v)    { entityData.set(DATA_DYING, v); }

    /**
     * Integer state codes: they are written to the save tag, synced through DATA_STATE and
     * switched on in animController, so renumbering one changes how saved entities load and which
     * animation plays. STATE_ARROW_DODGE shares the phase-out animation.
     */
    public static final int
            STATE_IDLE        = 0,
            STATE_WALK        = 1,
            STATE_CALCULATE   = 2,
            STATE_PHASE_OUT   = 3,
            STATE_PHASE_IN    = 4,
            STATE_LOCK        = 5,
            STATE_AGGRO_WARN  = 6,
            STATE_CHASE       = 7,
            STATE_GEO_JUMP    = 8,
            STATE_DYING       = 9,
            STATE_ARROW_DODGE = 10;

    /**
     * With 500 max health, the 0.45 ratio puts the aggro warning and the regeneration trigger at
     * 225 health or below.
     */
    private static final double MAX_HEALTH                    = 500.0;
    private static final double AGGRO_HEALTH_THRESHOLD        = 0.45;

    /**
     * Per-hit damage chosen by getCurrentDamage from aggro mode and hardmode; NORMAL_DAMAGE is
     * also the ATTACK_DAMAGE attribute base, raised to the aggro value when aggro mode starts.
     */
    private static final float  NORMAL_DAMAGE                    = 5.5f;
    private static final float  AGGRO_DAMAGE                     = 10.0f;
    private static final float  HARDMODE_NORMAL_DAMAGE           = 8.0f;
    private static final float  HARDMODE_AGGRO_DAMAGE            = 15.0f;

    /**
     * Written as the MOVEMENT_SPEED base value, and navigation moveTo calls use a multiplier of
     * 1.0, so these are the effective speeds. Behaviours that freeze the entity set the base to 0,
     * and resumeAfterInterrupt restores one of these.
     */
    private static final double WALK_SPEED                       = 0.38;
    private static final double CHASE_SPEED                      = 0.45;
    private static final double AGGRO_CHASE_SPEED                = 0.32;
    private static final double HARDMODE_AGGRO_CHASE_SPEED       = 0.42;

    /**
     * Distances in blocks. Player lookups for tracking use DETECT_RANGE + 3 = 48, matching the
     * FOLLOW_RANGE attribute; melee inflates the hitbox by ATTACK_RANGE, and the dodge and escape
     * checks compare straight distances.
     */
    private static final double DETECT_RANGE                     = 45.0;
    private static final double LOCK_RANGE                       = 12.0;
    private static final double ATTACK_RANGE                     = 1.3;
    private static final double ARROW_DODGE_MAX_RANGE            = 20.0;
    private static final double ESCAPE_RANGE                     = 20.0;

    /**
     * The meter is capped at CALC_MAX. Rates are added once per 20-tick sample in tickCalculation,
     * and the near rate stacks on the passive one, so a player within 12 blocks in normal mode
     * adds 3 per second.
     */
    private static final int    CALC_MAX                         = 100;
    private static final int    CALC_PASSIVE_RATE                = 1;    // Normal: +1/s passive
    private static final int    CALC_NEAR_RATE                   = 2;    // Normal: +2/s within 12 blocks
    private static final int    CALC_STILL_BONUS                 = 8;    // Normal: +8 if no move for 5s
    /**
     * At 25 and 50 a warning sound and message play once each; at 75 a lock fires once per meter
     * cycle; at 100 a chase starts, but only when aggro mode is already on.
     */
    private static final int    CALC_LOCK_THRESHOLD              = 75;
    private static final int    CALC_AGGRO_THRESHOLD             = 100;
    private static final int    CALC_WARNING_1                   = 25;
    private static final int    CALC_WARNING_2                   = 50;

    /**
     * Hardmode doubles each meter rate: 2 passive, 4 near, 16 stillness bonus.
     */
    private static final int    HARDMODE_CALC_PASSIVE_RATE       = 2;
    private static final int    HARDMODE_CALC_NEAR_RATE          = 4;
    private static final int    HARDMODE_CALC_STILL_BONUS        = 16;

    /**
     * Durations in ticks at 20 per second; each calculation event lasts 100 ticks and is followed
     * by 27 ticks of the calc-end animation.
     */
    private static final int    CALC_EVENT_INTERVAL              = 300;  // 15 seconds
    private static final int    CALC_EVENT_ANIM_TICKS            = 100;  // 5 seconds
    private static final int    AGGRO_CALC_INTERVAL              = 300;  // 15 seconds
    private static final int    AGGRO_CALC_ANIM_TICKS            = 100;  // 5 seconds
    private static final int    CALC_END_TICKS                   = 27;   // 1.35 seconds
    /**
     * Debuff lengths for calculation events; the hardmode values equal the normal ones, so
     * hardmode changes only the effect amplifier there.
     */
    private static final int    DEBUFF_DURATION_NORMAL           = 160;  // 8 seconds
    private static final int    DEBUFF_DURATION_AGGRO            = 240;  // 12 seconds
    private static final int    HARDMODE_DEBUFF_NORMAL           = 160;
    private static final int    HARDMODE_DEBUFF_AGGRO            = 240;

    /**
     * Once the 600-tick cooldown has run out, a teleport calculation is rolled every 20 ticks with
     * a 1 in 5 chance; it lands 10 blocks from the entity's own position.
     */
    private static final int    TELEPORT_CALC_COOLDOWN           = 600;  // 30 seconds
    private static final int    TELEPORT_CALC_DIST               = 10;
    private static final int    TELEPORT_CALC_CHANCE             = 5;

    /**
     * A single phase takes 6 ticks to vanish, 20 invisible and 6 to reappear, then 14 ticks of
     * post-phase lock: 46 ticks in all. Its target spot lies 4 to 8 blocks from the tracked
     * player.
     */
    private static final int    PHASE_INTERVAL_PASSIVE           = 240;  // 12 seconds
    private static final int    PHASE_INTERVAL_AGGRO             = 160;  // 8 seconds
    private static final int    PHASE_OUT_TICKS                  = 6;
    private static final int    PHASE_INVISIBLE_TICKS            = 20;
    private static final int    PHASE_IN_TICKS                   = 6;
    private static final int    PHASE_LOCK_TICKS                 = 14;
    private static final double PHASE_MIN_DISTANCE               = 4.0;
    private static final double PHASE_MAX_DISTANCE               = 8.0;

    /**
     * Aggro bursts chain short teleports: normal mode runs 7 slots of 20 ticks (140 ticks),
     * hardmode 12 of 14 (168); in each slot the entity vanishes at offset 2 and reappears at 12,
     * or 8 in hardmode.
     */
    private static final int    AGGRO_BURST_NORMAL               = 7;
    private static final int    AGGRO_BURST_HARDMODE             = 12;
    private static final int    BURST_SINGLE_TICKS               = 20;
    private static final int    BURST_SINGLE_TICKS_HARDMODE      = 14;
    private static final int    BURST_TELEPORT_TICK              = 2;
    private static final int    BURST_REAPPEAR_TICK              = 12;
    private static final int    BURST_REAPPEAR_TICK_HARDMODE     = 8;

    /**
     * How long the lock pins the player with maximum slowness and how long the entity stays in the
     * lock state.
     */
    private static final int    LOCK_FREEZE_TICKS                = 60;   // 3 seconds
    private static final int    HARDMODE_LOCK_FREEZE_TICKS       = 100;  // 5 seconds

    /**
     * The aggro warning stands still for 40 ticks, then plays the aggro animation for 64 more
     * before aggro mode and the chase start, 104 ticks overall.
     */
    private static final int    AGGRO_PAUSE_TICKS                = 40;
    private static final int    AGGRO_ANIM_TICKS                 = 64;

    /**
     * While chasing, a geo jump starts every 160 ticks (100 in hardmode) and lasts 10, teleporting
     * at its midpoint.
     */
    private static final int    GEO_JUMP_INTERVAL                = 160;  // 8 seconds
    private static final int    HARDMODE_GEO_JUMP_INTERVAL       = 100;  // 5 seconds
    private static final int    GEO_JUMP_ANIM_TICKS              = 10;

    /**
     * The regeneration window is counted after a 20-tick teleport lead-in; the level values are
     * amplifiers, so 1 gives Regeneration II and 2 gives Regeneration III. An interrupting hit
     * costs 20 health and debuffs the hitter for 300 ticks.
     */
    private static final int    REGEN_WINDOW_TICKS               = 100;  // 5 seconds
    private static final int    HARDMODE_REGEN_WINDOW_TICKS      = 60;   // 3 seconds
    private static final int    REGEN_DURATION_TICKS             = 200;  // 10 seconds
    private static final int    HARDMODE_REGEN_DURATION_TICKS    = 300;  // 15 seconds
    private static final int    REGEN_LEVEL_NORMAL               = 1;
    private static final int    REGEN_LEVEL_HARDMODE             = 2;
    private static final int    REGEN_RESUME_DELAY               = 20;
    private static final float  REGEN_INTERRUPT_DAMAGE           = 20.0f;
    private static final int    REGEN_INTERRUPT_DEBUFF           = 300;  // 15 seconds

    /**
     * Slowness length applied at each 20-tick check while a chased player stays 20 or more blocks
     * away.
     */
    private static final int    ESCAPE_SLOWNESS_DUR              = 100;  // 5 seconds
    private static final int    HARDMODE_ESCAPE_DUR              = 160;  // 8 seconds
    private static final int    ESCAPE_CHECK_INTERVAL            = 20;

    /**
     * Mobs summoned per calculation event or regeneration interrupt.
     */
    private static final int    CALC_MOB_COUNT_NORMAL            = 3;
    private static final int    CALC_MOB_COUNT_HARDMODE          = 5;

    /**
     * The arrow dodge waits 8 ticks before counter-teleporting, then the entity stands stunned for
     * 40.
     */
    private static final int    ARROW_DODGE_DELAY_TICKS          = 8;
    private static final int    ARROW_DODGE_STUN_TICKS           = 40;   // 2 seconds stunned after dodge

    /**
     * The death sequence drops loot at tick 100 and removes the entity at tick 105.
     */
    private static final int    DEATH_ANIM_TICKS                 = 80;
    private static final int    DEATH_DELAY_TICKS                = 20;

    /**
     * Bounds for the random gap between ambient sounds, re-rolled after each one.
     */
    private static final int    AMBIENT_MIN_INTERVAL             = 200;
    private static final int    AMBIENT_MAX_INTERVAL             = 400;
    /**
     * Intervals for periodic work: math particles every 8 ticks, melee at most once per 20, hurt
     * sound at most once per 15, water bridging every 2, stone breaking every 10 and chase path
     * refresh every 4.
     */
    private static final int    PARTICLE_INTERVAL                = 8;
    private static final int    ATTACK_COOLDOWN                  = 20;
    private static final int    HURT_SOUND_COOLDOWN              = 15;
    private static final int    WATER_BRIDGE_TIMER_INTERVAL      = 2;
    private static final int    STONE_BREAK_TIMER_INTERVAL       = 10;
    private static final int    CHASE_RECALC                     = 4;

    /**
     * A trap counts when at least 8 of 14 surrounding blocks are solid; checks run every 20 ticks
     * and need a net 3 positives, so a break-out takes at least 60 ticks.
     */
    private static final int    BLOCK_TRAP_CHECK_INTERVAL        = 20;
    private static final int    BLOCK_TRAP_SOLID_MINIMUM         = 8;
    private static final int    BLOCK_TRAP_CONFIRM_NEEDED        = 3;

    /**
     * A player at least 6 blocks above and within 10 horizontally is confirmed over 4 checks 15
     * ticks apart, after which the counter is barred for 100 ticks.
     */
    private static final double ABOVE_CHEESE_Y_THRESHOLD         = 6.0;
    private static final double ABOVE_CHEESE_XZ_RANGE            = 10.0;
    private static final int    ABOVE_CHEESE_CHECK_INTERVAL      = 15;
    private static final int    ABOVE_CHEESE_COOLDOWN_TICKS      = 100;
    private static final int    ABOVE_CHEESE_CONFIRM_NEEDED      = 4;

    /**
     * A mace threat is a player 3 or more blocks above, within 6 horizontally, holding a mace and
     * with vertical motion at or below -0.5 per tick. After a dodge, the jumble swaps slots every
     * 2 ticks for up to 40 ticks.
     */
    private static final float  MACE_FALLING_SPEED_THRESHOLD     = -0.5f;
    private static final double MACE_OVERHEAD_Y_THRESHOLD        = 3.0;
    private static final double MACE_XZ_RANGE                    = 6.0;
    private static final int    MACE_DODGE_COOLDOWN_TICKS        = 120;
    private static final int    INVENTORY_JUMBLE_TICKS           = 40;
    private static final int    INVENTORY_JUMBLE_INTERVAL        = 2;

    /**
     * Reads the config on every call, so all the hardmode getters below follow a config change at
     * once; if reading throws, the entity behaves as in normal mode.
     */
    private boolean isHardmode() {
        try {
            return Config.ENABLE_HARDMODE.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Damage for the current mode; getCurrentDamage below adds the aggro switch on top of
     * hardmode.
     */
    private float getNormalDamage() {
        return isHardmode() ? HARDMODE_NORMAL_DAMAGE : NORMAL_DAMAGE;
    }

    private float getAggroDamage() {
        return isHardmode() ? HARDMODE_AGGRO_DAMAGE : AGGRO_DAMAGE;
    }

    private float getCurrentDamage() {
        return isAggroMode ? getAggroDamage() : getNormalDamage();
    }

    /**
     * Only the aggro chase speed depends on hardmode; the plain chase speed does not.
     */
    private double getAggroChaseSpeed() {
        return isHardmode() ? HARDMODE_AGGRO_CHASE_SPEED : AGGRO_CHASE_SPEED;
    }

    private int getCalcPassiveRate() {
        return isHardmode() ? HARDMODE_CALC_PASSIVE_RATE : CALC_PASSIVE_RATE;
    }

    private int getCalcNearRate() {
        return isHardmode() ? HARDMODE_CALC_NEAR_RATE : CALC_NEAR_RATE;
    }

    private int getCalcStillBonus() {
        return isHardmode() ? HARDMODE_CALC_STILL_BONUS : CALC_STILL_BONUS;
    }

    /**
     * Picks the hardmode or normal pair first, then the aggro or normal length within it.
     */
    private int getDebuffDuration(boolean aggro) {
        if (isHardmode()) {
            return aggro ? HARDMODE_DEBUFF_AGGRO : HARDMODE_DEBUFF_NORMAL;
        }
        return aggro ? DEBUFF_DURATION_AGGRO : DEBUFF_DURATION_NORMAL;
    }

    private int getAggroBurstCount() {
        return isHardmode() ? AGGRO_BURST_HARDMODE : AGGRO_BURST_NORMAL;
    }

    private int getBurstSingleTicks() {
        return isHardmode() ? BURST_SINGLE_TICKS_HARDMODE : BURST_SINGLE_TICKS;
    }

    private int getBurstReappearTick() {
        return isHardmode() ? BURST_REAPPEAR_TICK_HARDMODE : BURST_REAPPEAR_TICK;
    }

    private int getLockFreezeTicks() {
        return isHardmode() ? HARDMODE_LOCK_FREEZE_TICKS : LOCK_FREEZE_TICKS;
    }

    private int getGeoJumpInterval() {
        return isHardmode() ? HARDMODE_GEO_JUMP_INTERVAL : GEO_JUMP_INTERVAL;
    }

    private int getRegenWindowTicks() {
        return isHardmode() ? HARDMODE_REGEN_WINDOW_TICKS : REGEN_WINDOW_TICKS;
    }

    private int getRegenDurationTicks() {
        return isHardmode() ? HARDMODE_REGEN_DURATION_TICKS : REGEN_DURATION_TICKS;
    }

    private int getRegenLevel() {
        return isHardmode() ? REGEN_LEVEL_HARDMODE : REGEN_LEVEL_NORMAL;
    }

    private int getCalcMobCount() {
        return isHardmode() ? CALC_MOB_COUNT_HARDMODE : CALC_MOB_COUNT_NORMAL;
    }

    /**
     * The chosen array is sampled uniformly, so repeated entries weight the draw.
     */
    private EntityType<?>[] getCalcMobTable() {
        return isHardmode() ? CALC_SPAWN_MOBS_HARDMODE : CALC_SPAWN_MOBS_NORMAL;
    }

    private int getEscapeDuration() {
        return isHardmode() ? HARDMODE_ESCAPE_DUR : ESCAPE_SLOWNESS_DUR;
    }

    /**
     * Server-side state code mirrored to clients through DATA_STATE; AxiomChaseGoal reads it to
     * decide whether to run.
     */
    int     currentState            = STATE_IDLE;
    private boolean isAggroMode     = false;

    /**
     * calcTickTimer counts to the 20-tick sample, lastMilestonePlayed runs 0 to 3 where 3 means
     * the lock has already fired, and playerStillTicks with lastPlayerPos detect a player who has
     * not moved.
     */
    private int     calcMeter               = 0;
    private int     calcTickTimer           = 0;
    private int     lastMilestonePlayed     = 0;
    private int     playerStillTicks        = 0;
    @Nullable private Vec3 lastPlayerPos   = null;

    /**
     * Each timed behaviour pairs an active flag with a timer; the interval timers that count
     * toward the next event are saved, while the active flags are not.
     */
    private int     calcEventTimer              = 0;
    private boolean calcEventActive             = false;
    private int     calcEventAnimTimer          = 0;
    private int     aggroCalcTimer              = 0;
    private boolean aggroCalcActive             = false;
    private int     aggroCalcAnimTimer          = 0;
    private boolean calcEndActive               = false;
    private int     calcEndTimer                = 0;
    private boolean calcEndWasAggro             = false;
    private int     teleportCalcCooldown        = 0;
    private boolean teleportCalcActive          = false;
    private int     teleportCalcAnimTimer       = 0;

    /**
     * phaseSubTimer steps through the 6, 20 and 6 tick parts of a phase and phaseLockTimer through
     * the lock after it. loreUnlocked makes the lore unlock happen at most once per entity.
     */
    private int     phaseTimer              = 0;
    private int     phaseSubTimer           = 0;
    private boolean phaseInProgress         = false;
    private boolean phaseLockActive         = false;
    private int     phaseLockTimer          = 0;
    private boolean loreUnlocked            = false;
    @Nullable private BlockPos phaseTargetPos = null;

    /**
     * arrowShooterUUID remembers which player fired so the counter-teleport can find them after
     * the delay.
     */
    private boolean aggroBurstActive            = false;
    private int     aggroBurstSubTimer          = 0;
    private boolean arrowDodgeActive            = false;
    private int     arrowDodgeTimer             = 0;
    private boolean arrowDodgeStunActive        = false;
    private int     arrowDodgeStunTimer         = 0;
    @Nullable private UUID arrowShooterUUID     = null;

    /**
     * While lockActive is set, tick() hands every tick to tickLock.
     */
    private int     lockTimer               = 0;
    private boolean lockActive              = false;

    /**
     * aggroWarningTriggered is saved, so the low-health warning fires once per entity even across
     * reloads; aggroWarnPauseOver splits the warning into its pause and animation halves.
     */
    private boolean aggroWarningTriggered   = false;
    private int     aggroWarnTimer          = 0;
    private boolean aggroWarnPauseOver      = false;

    /**
     * geoJumpTimer counts between jumps during a chase; geoJumpAnimTimer counts through one jump.
     */
    private int     geoJumpTimer            = 0;
    private int     geoJumpAnimTimer        = 0;
    private boolean geoJumpInProgress       = false;

    /**
     * Cooldown counters decremented once per normal tick.
     */
    private int     chaseRecalcTimer        = 0;
    private int     attackCooldown          = 0;
    private int     hurtSoundCooldown       = 0;

    /**
     * deathLockedYaw holds the facing captured when death began; deathDropped keeps loot from
     * dropping twice.
     */
    private boolean isDying                 = false;
    private int     deathAnimTimer          = 0;
    private boolean deathDropped            = false;
    private float   deathLockedYaw          = 0.0f;

    private int     particleTimer           = 0;
    private int     ambientSoundTimer       = 0;
    private int     ambientSoundInterval    = AMBIENT_MIN_INTERVAL;

    /**
     * The player used for calculations, locks and teleports; it is resolved to a live player on
     * demand and cleared when that player is gone, dead, in another level or in creative or
     * spectator.
     */
    @Nullable private UUID trackedPlayerUUID = null;

    /**
     * Ticks of inactivity after creation; it is not saved, so a loaded entity also waits 60 ticks
     * before acting.
     */
    private int     spawnImmunityTicks      = 60;

    private int     waterBridgeTimer        = 0;
    private int     stoneBreakTimer         = 0;
    private int     escapeCheckTimer        = 0;

    /**
     * regenPrevState and regenWasChasing record what the entity was doing when the phase began.
     */
    private boolean regenPhaseActive        = false;
    private int     regenWindowTimer        = 0;
    private boolean regenInterrupted        = false;
    private boolean regenApplied            = false;
    private int     regenResumeTimer        = 0;
    private boolean regenWasChasing         = false;
    private int     regenPrevState          = STATE_WALK;

    /**
     * Confirmation counters for the block trap and above-player checks, plus the above-player
     * cooldown.
     */
    private int     blockTrapCheckTimer     = 0;
    private int     blockTrapConfirmCount   = 0;

    private int     aboveCheeseCheckTimer   = 0;
    private int     aboveCheeseCooldown     = 0;
    private int     aboveCheeseConfirm      = 0;

    /**
     * maceDodgeTargetUUID names the player whose inventory gets jumbled after a dodge.
     */
    private int     maceDodgeCooldown       = 0;
    private boolean maceDodgeActive         = false;
    private int     maceDodgeTimer          = 0;
    private boolean inventoryJumbleActive   = false;
    private int     inventoryJumbleTimer    = 0;
    @Nullable private UUID maceDodgeTargetUUID = null;

    /**
     * Normal summon table: each of the five types has a 1 in 5 chance per mob.
     */
    private static final EntityType<?>[] CALC_SPAWN_MOBS_NORMAL = {
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER,
            EntityType.HUSK, EntityType.STRAY
    };

    /**
     * Zombie and skeleton appear twice, so each has a 2 in 7 chance and the other types 1 in 7.
     */
    private static final EntityType<?>[] CALC_SPAWN_MOBS_HARDMODE = {
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER,
            EntityType.HUSK, EntityType.STRAY,
            EntityType.ZOMBIE, EntityType.SKELETON
    };

    /**
     * One of these six effects is chosen uniformly for each debuffed player.
     */
    private static final Holder<MobEffect>[] PASSIVE_DEBUFFS = new Holder[]{
            MobEffects.WEAKNESS,
            MobEffects.MOVEMENT_SLOWDOWN,
            MobEffects.BLINDNESS,
            MobEffects.DARKNESS,
            MobEffects.WITHER,
            MobEffects.POISON
    };

    /**
     * Chat lines for the mace dodge, one picked at random each time.
     */
    private static final String[] MACE_COUNTER_MESSAGES = {
            "kinetic energy != threat",
            "trajectory: predicted. outcome: null",
            "f(mace) = 0",
            "gravitational exploit detected. recalculating...",
            "your descent has been logged and discarded"
    };

    /**
     * The hitbox grown by 10 blocks on every side.
     */
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(10.0);
    }

    /**
     * No vanilla experience reward, since dropDeathLoot spawns its own orb; persistence is
     * required, and checkDespawn below is empty as well.
     */
    public AxiomEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        setPersistenceRequired();
    }

    /**
     * Base attributes: 500 health, 0.38 speed, 48 follow range, 5.5 attack damage and full
     * knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, DETECT_RANGE + 3)
                .add(Attributes.ATTACK_DAMAGE, NORMAL_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Ground navigation allowed to open and pass through doors when planning paths.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Lets pathfinding plan drops of up to 20 blocks.
     */
    @Override
    public int getMaxFallDistance() { return 20; }

    /**
     * Empty, so the vanilla death countdown does not run; tickAxiomDeath handles the custom
     * sequence instead.
     */
    @Override
    protected void tickDeath() { }

    @Override
    public void onClientRemoval() { }

    @Override
    public boolean fireImmune() { return true; }

    /**
     * No despawn check runs for this entity.
     */
    @Override
    public void checkDespawn() { }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * Reports not dead while the custom death sequence runs, so vanilla code keeps treating the
     * entity as alive until tickAxiomDeath removes it.
     */
    @Override
    public boolean isDeadOrDying() {
        if (isDying) return false;
        return super.isDeadOrDying();
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    /**
     * The chase goal at priority 1 claims MOVE and LOOK while chasing, which keeps the stroll and
     * look-around goals idle; outside a chase those two take over.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new AxiomChaseGoal(this));
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        goalSelector.addGoal(3, new RandomLookAroundGoal(this));

        // Targets a player-tamed HazelEntity first and iron golems second, both needing line of
        // sight; players are chosen through tickPassive and the tracked UUID instead.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this, HazelEntity.class, 10, true, false,
                e -> e instanceof HazelEntity hazel
                        && hazel.isAlive()
                        && hazel.isTamedByPlayer()
        ));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false,
                g -> g.isAlive()
        ));
    }

    /**
     * Persists state, aggro mode, meter, milestone, the once-only flags, interval timers and
     * cooldowns; active-event flags and their timers are not written.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AxiomState", currentState);
        tag.putBoolean("AxiomAggro", isAggroMode);
        tag.putInt("AxiomCalc", calcMeter);
        tag.putInt("AxiomMilestone", lastMilestonePlayed);
        tag.putBoolean("AxiomWarning", aggroWarningTriggered);
        tag.putInt("AxiomPhaseTimer", phaseTimer);
        tag.putInt("AxiomCalcEventTimer", calcEventTimer);
        tag.putInt("AxiomAggroCalcTimer", aggroCalcTimer);
        tag.putInt("AxiomTpCalcCd", teleportCalcCooldown);
        tag.putBoolean("AxiomLoreUnlocked", loreUnlocked);
        tag.putInt("MaceDodgeCooldown", maceDodgeCooldown);
        tag.putInt("AboveCheeseCd", aboveCheeseCooldown);
        tag.putBoolean("AxiomDying", isDying);
        if (trackedPlayerUUID != null) tag.putUUID("AxiomTarget", trackedPlayerUUID);
    }

    /**
     * Keys missing from the tag leave field defaults. State and aggro are pushed into synced data
     * too, and a saved dying flag restores the death sequence, though its timer restarts at 0.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AxiomState")) {
            currentState = tag.getInt("AxiomState");
            entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("AxiomAggro")) {
            isAggroMode = tag.getBoolean("AxiomAggro");
            entityData.set(DATA_AGGRO_MODE, isAggroMode);
        }
        if (tag.contains("AxiomLoreUnlocked")) loreUnlocked = tag.getBoolean("AxiomLoreUnlocked");
        if (tag.contains("AxiomCalc")) calcMeter = tag.getInt("AxiomCalc");
        if (tag.contains("AxiomMilestone")) lastMilestonePlayed = tag.getInt("AxiomMilestone");
        if (tag.contains("AxiomWarning")) aggroWarningTriggered = tag.getBoolean("AxiomWarning");
        if (tag.contains("AxiomPhaseTimer")) phaseTimer = tag.getInt("AxiomPhaseTimer");
        if (tag.contains("AxiomCalcEventTimer")) calcEventTimer = tag.getInt("AxiomCalcEventTimer");
        if (tag.contains("AxiomAggroCalcTimer")) aggroCalcTimer = tag.getInt("AxiomAggroCalcTimer");
        if (tag.contains("AxiomTpCalcCd")) teleportCalcCooldown = tag.getInt("AxiomTpCalcCd");
        if (tag.contains("MaceDodgeCooldown")) maceDodgeCooldown = tag.getInt("MaceDodgeCooldown");
        if (tag.contains("AboveCheeseCd")) aboveCheeseCooldown = tag.getInt("AboveCheeseCd");
        if (tag.contains("AxiomDying")) {
            isDying = tag.getBoolean("AxiomDying");
            if (isDying) { setDyingSynched(true); setState(STATE_DYING); }
        }
        if (tag.hasUUID("AxiomTarget")) trackedPlayerUUID = tag.getUUID("AxiomTarget");
    }

    /**
     * Checks run in order: ignore while dying, regeneration handling, arrow dodge,
     * calculation-event handling, immunity during other locked behaviours, a 15% regeneration
     * trigger at low health, and otherwise normal damage with retargeting and the aggro warning.
     * Returning false means the hit had no effect.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {

        // Hits during the death sequence are ignored, keeping health at the 1 set by beginDeath.
        if (isDying) return false;

        // During regeneration, arrows are sent back by reversing their motion; other hits land,
        // and the first one also interrupts through handleRegenInterrupt, so that hit costs its
        // damage plus 20 health.
        if (regenPhaseActive) {
            if (source.getDirectEntity() instanceof AbstractArrow arrow) {
                arrow.setDeltaMovement(arrow.getDeltaMovement().scale(-1));
                return false;
            }
            if (!regenInterrupted) {
                regenInterrupted = true;
                handleRegenInterrupt(source);
            }
            boolean result = super.hurt(source, amount);
            if (result) { playHurtSound(); checkDeathAfterHurt(); }
            return result;
        }

        // Vulnerable means walking, chasing or in a calculation event with no lock flag set; idle
        // is not included, so an idle entity takes hits through the plain path but never dodges
        // arrows or starts regeneration.
        boolean isVulnerable = isInVulnerableState();

        // A dodgeable arrow is one whose owner, or the arrow itself when it has none, is within 20
        // blocks. This check comes before the calculation-event case, so during an event a close
        // shot is dodged and only farther shots are reflected.
        if (isVulnerable && source.getDirectEntity() instanceof AbstractArrow arrow
                && distanceTo(arrow.getOwner() != null ? arrow.getOwner() : arrow) <= ARROW_DODGE_MAX_RANGE) {
            // Only player shooters are remembered; otherwise resolveArrowShooter falls back to the
            // tracked player.
            if (arrow.getOwner() instanceof Player p) arrowShooterUUID = p.getUUID();
            beginArrowDodge();
            return false;
        }

        // Calculation events reflect arrows but let other hits land.
        if (calcEventActive || aggroCalcActive || calcEndActive || teleportCalcActive) {
            if (source.getDirectEntity() instanceof AbstractArrow arrow) {
                arrow.setDeltaMovement(arrow.getDeltaMovement().scale(-1));
                return false;
            }
            boolean result = super.hurt(source, amount);
            if (result) { playHurtSound(); checkDeathAfterHurt(); }
            return result;
        }

        // Phases, bursts, dodges, stuns, geo jumps and the aggro warning ignore all damage.
        if (phaseLockActive || phaseInProgress || geoJumpInProgress
                || maceDodgeActive || currentState == STATE_AGGRO_WARN
                || arrowDodgeActive || arrowDodgeStunActive || aggroBurstActive) {
            return false;
        }

        // Example: at 200 of 500 health (0.40), a non-arrow hit from a player while walking has a
        // 15 in 100 chance to be cancelled and start regeneration instead of dealing damage.
        double healthPctNow = getHealth() / getMaxHealth();
        if (isVulnerable
                && !(source.getDirectEntity() instanceof AbstractArrow)
                && source.getEntity() instanceof Player
                && healthPctNow <= AGGRO_HEALTH_THRESHOLD
                && random.nextInt(100) < 15) {
            // The hitter becomes the tracked player, whose position the regeneration teleport
            // uses.
            regenPrevState  = currentState;
            regenWasChasing = (currentState == STATE_CHASE);
            if (source.getEntity() instanceof Player p) trackedPlayerUUID = p.getUUID();
            beginRegenPhase();
            return false;
        }

        boolean result = super.hurt(source, amount);

        // Reactions run only on the server: player attackers become tracked, a tamed HazelEntity
        // or iron golem attacker becomes the vanilla target, and a golem also starts the aggro
        // warning or, in aggro mode, an immediate chase against it.
        if (result && !this.level().isClientSide) {
            playHurtSound();

            Entity attacker = source.getEntity();
            if (attacker instanceof Player p) {
                trackedPlayerUUID = p.getUUID();
            } else if (attacker instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
                this.setTarget(hazel);
            } else if (attacker instanceof IronGolem golem) {
                this.setTarget(golem);
                if (!isAggroMode) {
                    triggerAggroWarning();
                } else {
                    beginChaseAgainstEntity(golem);
                }
            }

            // A hit that brings health to 0 or below starts the death sequence and skips the aggro
            // check.
            if (checkDeathAfterHurt()) return result;

            // The first drop to 45% health or below starts the aggro warning.
            if (!aggroWarningTriggered && getHealth() / getMaxHealth() <= AGGRO_HEALTH_THRESHOLD && !isAggroMode) {
                triggerAggroWarning();
            }
        }

        return result;
    }

    /**
     * Same resets as beginChase, but keeps the given target instead of searching and plays only
     * the chase sound.
     */
    private void beginChaseAgainstEntity(LivingEntity target) {
        this.currentState   = STATE_CHASE;
        this.calcMeter      = 0;
        this.lastMilestonePlayed = 0;
        this.geoJumpTimer   = 0;
        this.chaseRecalcTimer = 0;
        entityData.set(DATA_STATE, STATE_CHASE);
        double speed = isAggroMode ? getAggroChaseSpeed() : CHASE_SPEED;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        this.setTarget(target);
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_CHASE.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Holds health at 1 and starts the custom death instead of letting vanilla death run; returns
     * true when that happened.
     */
    private boolean checkDeathAfterHurt() {
        if (!isDying && getHealth() <= 0) {
            setHealth(1);
            beginDeath();
            return true;
        }
        return false;
    }

    /**
     * True only in the walk or chase state or during a calculation event, and with no lock, phase,
     * burst, geo jump, dodge, stun, aggro warning or death active.
     */
    private boolean isInVulnerableState() {
        return (currentState == STATE_WALK || currentState == STATE_CHASE
                || calcEventActive || aggroCalcActive || calcEndActive || teleportCalcActive)
                && !lockActive && !phaseInProgress && !phaseLockActive
                && !aggroBurstActive && !geoJumpInProgress && !arrowDodgeActive
                && !arrowDodgeStunActive && !maceDodgeActive
                && currentState != STATE_AGGRO_WARN && !isDying;
    }

    /**
     * Routes any vanilla death call into the custom sequence; super.die is not called.
     */
    @Override
    public void die(DamageSource source) {
        if (!isDying) beginDeath();
    }

    /**
     * Order matters: each early return hands the whole tick to one behaviour, so behaviours higher
     * up pre-empt those below, and the periodic timers at the end advance only when nothing is in
     * progress.
     */
    @Override
    public void tick() {
        super.tick();

        // Clients only run super.tick() and animate from synced data.
        if (this.level().isClientSide) return;

        // During spawn immunity no cooldown, timer or behaviour advances.
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        if (isDying) { tickAxiomDeath(); return; }

        // Regeneration skips even the cooldowns and the mace, trap and above-player checks below.
        if (regenPhaseActive) { tickRegenPhase(); return; }

        if (attackCooldown > 0) attackCooldown--;
        if (hurtSoundCooldown > 0) hurtSoundCooldown--;
        if (maceDodgeCooldown > 0) maceDodgeCooldown--;
        if (aboveCheeseCooldown > 0) aboveCheeseCooldown--;
        // The jumble runs before the mace-dodge return, so it keeps going alongside and after the
        // dodge.
        if (inventoryJumbleActive) tickInventoryJumble();

        if (maceDodgeActive) { tickMaceDodge(); return; }

        // From here the sounds, particles, water bridging, stone breaking and the trap, mace and
        // above-player checks run even while a timed behaviour holds the rest of the tick.
        tickAmbientSound();

        particleTimer++;
        if (particleTimer >= PARTICLE_INTERVAL) {
            particleTimer = 0;
            spawnMathParticles();
        }

        waterBridgeTimer++;
        if (waterBridgeTimer >= WATER_BRIDGE_TIMER_INTERVAL) {
            waterBridgeTimer = 0;
            tickWaterBridge();
        }

        stoneBreakTimer++;
        if (stoneBreakTimer >= STONE_BREAK_TIMER_INTERVAL) {
            stoneBreakTimer = 0;
            tickStoneBreak();
        }

        // A behaviour started by these checks is dispatched below in the same tick when its flag
        // comes later in the chain.
        tickBlockTrapCheck();
        tickMaceFallingCheck();
        tickAboveCheeseCheck();

        // The first active behaviour gets the rest of the tick.
        if (arrowDodgeActive) { tickArrowDodge(); return; }
        if (arrowDodgeStunActive) { tickArrowDodgeStun(); return; }
        // A burst cancels any phase or post-phase lock still marked active and restores visibility
        // before running.
        if (aggroBurstActive) {
            if (phaseInProgress) { phaseInProgress = false; setAxiomInvisible(false); }
            if (phaseLockActive) { phaseLockActive = false; }
            tickAggroBurst();
            return;
        }

        if (phaseLockActive) { tickPhaseLock(); return; }
        if (phaseInProgress) { tickPhase(); return; }
        if (currentState == STATE_AGGRO_WARN) { tickAggroWarning(); return; }

        if (calcEndActive) { tickCalcEnd(); return; }
        if (calcEventActive) { tickCalcEvent(); return; }
        if (aggroCalcActive) { tickAggroCalcEvent(); return; }
        if (teleportCalcActive) { tickTeleportCalcEvent(); return; }

        if (geoJumpInProgress) { tickGeoJump(); return; }
        if (lockActive) { tickLock(); return; }

        // Reached only when nothing is in progress: refresh the tracked player, then walk or
        // chase.
        refreshTrackedPlayer();

        if (currentState == STATE_CHASE) {
            tickChase();
            tickEscapeCheck();
        } else {
            tickPassive();
        }

        // The meter runs in both walk and chase states and may itself start a lock or chase.
        tickCalculation();

        // Phases come every 160 ticks in aggro mode and every 240 otherwise; in aggro mode while
        // chasing, beginPhase starts a burst instead.
        phaseTimer++;
        int phaseInterval = isAggroMode ? PHASE_INTERVAL_AGGRO : PHASE_INTERVAL_PASSIVE;
        if (phaseTimer >= phaseInterval) {
            phaseTimer = 0;
            beginPhase();
        }

        // Passive and aggro calculation events use separate saved timers, so entering aggro mode
        // leaves the passive count where it stopped.
        if (!isAggroMode) {
            calcEventTimer++;
            if (calcEventTimer >= CALC_EVENT_INTERVAL) {
                calcEventTimer = 0;
                beginCalcEvent();
            }
        } else {
            aggroCalcTimer++;
            if (aggroCalcTimer >= AGGRO_CALC_INTERVAL) {
                aggroCalcTimer = 0;
                beginAggroCalcEvent();
            }
        }

        // The cooldown counts down only on ticks that reach this point; after it ends, a roll
        // happens on ticks where tickCount is a multiple of 20.
        if (teleportCalcCooldown > 0) {
            teleportCalcCooldown--;
        } else if (!teleportCalcActive && tickCount % 20 == 0) {
            if (random.nextInt(TELEPORT_CALC_CHANCE) == 0) beginTeleportCalcEvent();
        }
    }

    /**
     * Detects being boxed in near the tracked player and breaks out by teleporting.
     */
    private void tickBlockTrapCheck() {
        if (isDying || maceDodgeActive) return;
        // Any animation-locked behaviour resets the confirmations, so they accumulate only during
        // free movement.
        if (isInAnimationLockState()) { blockTrapConfirmCount = 0; return; }

        if (++blockTrapCheckTimer < BLOCK_TRAP_CHECK_INTERVAL) return;
        blockTrapCheckTimer = 0;

        BlockPos center = blockPosition();
        int solidCount = 0;
        // 14 positions: the four sides at feet and head height, two blocks overhead, and the four
        // diagonal corners at feet height.
        BlockPos[] checks = {
            center.north(), center.south(), center.east(), center.west(),
            center.north().above(), center.south().above(),
            center.east().above(),  center.west().above(),
            center.above(), center.above(2),
            center.north().east(), center.north().west(),
            center.south().east(), center.south().west()
        };

        for (BlockPos pos : checks) {
            BlockState st = level().getBlockState(pos);
            if (!st.isAir() && !st.liquid()) solidCount++;
        }

        Player target = resolveTrackedPlayer();
        // Example: 9 solid blocks around with the tracked player 5 blocks away adds a
        // confirmation, and the third one triggers the break-out. A failed check removes one
        // instead of resetting, so a brief gap does not erase progress.
        if (solidCount >= BLOCK_TRAP_SOLID_MINIMUM
                && target != null
                && distanceTo(target) <= PHASE_MAX_DISTANCE) {
            blockTrapConfirmCount++;
            if (blockTrapConfirmCount >= BLOCK_TRAP_CONFIRM_NEEDED) {
                blockTrapConfirmCount = 0;
                breakFreeFromTrap();
            }
        } else {
            blockTrapConfirmCount = Math.max(0, blockTrapConfirmCount - 1);
        }
    }

    /**
     * True while any timed behaviour, regeneration or the aggro warning runs; used to pause the
     * trap and above-player checks.
     */
    private boolean isInAnimationLockState() {
        return phaseInProgress || phaseLockActive || aggroBurstActive || lockActive
                || geoJumpInProgress || arrowDodgeActive || arrowDodgeStunActive
                || calcEventActive || aggroCalcActive || calcEndActive || teleportCalcActive
                || regenPhaseActive || currentState == STATE_AGGRO_WARN;
    }

    /**
     * Teleports out at once, with no 6-tick fade, and joins the normal phase sequence part way
     * through.
     */
    private void breakFreeFromTrap() {
        sendAxiomMessage("spatial constraint: overridden");
        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        setAxiomInvisible(true);
        getNavigation().stop();
        BlockPos dest = findPhasePosition();
        if (dest != null) {
            teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
            forceTeleportPacket();
        }
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        phaseInProgress = true;
        // With the timer at 25, the tickPhase call later in this same tick reaches 26 and
        // reappears, skipping the tick-6 teleport; 6 ticks later the phase ends and the 14-tick
        // lock follows.
        phaseSubTimer   = PHASE_INVISIBLE_TICKS + 5;
    }

    /**
     * Reacts to a tracked player who stays well above the entity on built-up blocks.
     */
    private void tickAboveCheeseCheck() {
        if (isDying || aboveCheeseCooldown > 0) return;
        if (maceDodgeActive || phaseInProgress || aggroBurstActive) return;
        if (isInAnimationLockState()) { aboveCheeseConfirm = 0; return; }

        if (++aboveCheeseCheckTimer < ABOVE_CHEESE_CHECK_INTERVAL) return;
        aboveCheeseCheckTimer = 0;

        Player target = resolveTrackedPlayer();
        if (target == null) { aboveCheeseConfirm = 0; return; }

        double playerHeightAbove = target.getY() - getY();
        if (playerHeightAbove < ABOVE_CHEESE_Y_THRESHOLD) { aboveCheeseConfirm = 0; return; }
        if (xzDist(target) > ABOVE_CHEESE_XZ_RANGE) { aboveCheeseConfirm = 0; return; }

        Vec3 velocity = target.getDeltaMovement();
        // A player falling faster than 0.15 per tick loses one confirmation instead of gaining
        // one.
        if (velocity.y < -0.15) { aboveCheeseConfirm = Math.max(0, aboveCheeseConfirm - 1); return; }

        aboveCheeseConfirm++;
        // Four confirmations 15 ticks apart means at least 60 ticks of sustained height.
        if (aboveCheeseConfirm < ABOVE_CHEESE_CONFIRM_NEEDED) return;
        aboveCheeseConfirm = 0;

        // Needs at least 3 non-air blocks in the nine-block column from the player's feet
        // downward, so a player with mostly air beneath them does not trigger it.
        BlockPos playerFeet = target.blockPosition();
        int blockCount = 0;
        for (int dy = 0; dy >= -8; dy--) {
            if (!level().getBlockState(playerFeet.offset(0, dy, 0)).isAir()) blockCount++;
        }
        if (blockCount < 3) return;

        aboveCheeseCooldown = ABOVE_CHEESE_COOLDOWN_TICKS;
        counterAboveCheese(target);
    }

    /**
     * Clears the 3x3 column under the player down to one block below the entity's feet, appears
     * beside the player, strikes, then holds a post-phase lock.
     */
    private void counterAboveCheese(Player player) {
        BlockPos playerFeet = player.blockPosition();
        int axiomY = blockPosition().getY();
        for (int y = playerFeet.getY(); y >= axiomY - 1; y--) {
            for (int bx = -1; bx <= 1; bx++) {
                for (int bz = -1; bz <= 1; bz++) {
                    BlockPos pos = new BlockPos(playerFeet.getX() + bx, y, playerFeet.getZ() + bz);
                    BlockState state = level().getBlockState(pos);
                    // Only blocks with hardness from 0 up to below 50 are destroyed, without
                    // drops; negative hardness marks unbreakable blocks, which stay.
                    if (!state.isAir()
                            && state.getDestroySpeed(level(), pos) >= 0
                            && state.getDestroySpeed(level(), pos) < 50) {
                        level().destroyBlock(pos, false);
                    }
                }
            }
        }

        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        setAxiomInvisible(true);
        getNavigation().stop();
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);

        // Lands 1.5 to 3.5 blocks from the player in a random direction at the player's height.
        double angle = random.nextDouble() * Math.PI * 2;
        double dist  = 1.5 + random.nextDouble() * 2.0;
        teleportTo(player.getX() + Math.cos(angle) * dist,
                player.getY(), player.getZ() + Math.sin(angle) * dist);
        forceTeleportPacket();

        setAxiomInvisible(false);
        currentState = STATE_PHASE_IN;
        entityData.set(DATA_STATE, STATE_PHASE_IN);
        spawnPhaseParticles();
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);

        // Slow falling is removed, so the player drops at normal speed into the cleared column,
        // and slowness II holds them for 60 ticks.
        if (player instanceof ServerPlayer sp) {
            sp.removeEffect(MobEffects.SLOW_FALLING);
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            tryUnlockLore(sp);
        }

        // wasAlive ensures the kill handler runs only for the hit that actually killed.
        float damage = getCurrentDamage();
        boolean wasAlive = player.isAlive();
        player.hurt(level().damageSources().mobAttack(this), damage);
        if (wasAlive && !player.isAlive() && player instanceof ServerPlayer sp) {
            onPlayerKilledByAxiom(sp);
        }

        sendAxiomMessage("elevation ≠ safety");
        // The lock starts at 0 and is dispatched later in this same tick.
        phaseLockActive = true;
        phaseLockTimer  = 0;
    }

    /**
     * Scans every tick for a mace player diving at the entity; the first match starts a dodge.
     */
    private void tickMaceFallingCheck() {
        if (maceDodgeCooldown > 0 || maceDodgeActive || isDying) return;

        // The search box reaches 20 blocks up and down but only 6 sideways; the horizontal
        // distance is checked exactly below, since the box corners reach farther.
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(MACE_XZ_RANGE, 20, MACE_XZ_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        for (Player player : nearby) {
            if (player.getY() - getY() < MACE_OVERHEAD_Y_THRESHOLD) continue;
            if (player.getDeltaMovement().y > MACE_FALLING_SPEED_THRESHOLD) continue;
            if (player.getMainHandItem().getItem() != Items.MACE) continue;

            double dx = player.getX() - getX(), dz = player.getZ() - getZ();
            if (Math.sqrt(dx * dx + dz * dz) > MACE_XZ_RANGE) continue;

            maceDodgeTargetUUID = player.getUUID();
            beginMaceDodge(player);
            return;
        }
    }

    /**
     * Vanishes and freezes at once; the 120-tick cooldown starts now, not when the dodge ends.
     */
    private void beginMaceDodge(Player attacker) {
        maceDodgeActive = true;
        maceDodgeTimer  = 0;
        maceDodgeCooldown = MACE_DODGE_COOLDOWN_TICKS;

        sendAxiomMessage(MACE_COUNTER_MESSAGES[random.nextInt(MACE_COUNTER_MESSAGES.length)]);

        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.3f);

        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        setAxiomInvisible(true);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /**
     * Tick 5 teleports to a phase position and reappears, tick 10 starts the inventory jumble,
     * tick 20 ends the dodge and resumes.
     */
    private void tickMaceDodge() {
        maceDodgeTimer++;
        if (maceDodgeTimer == 5) {
            BlockPos dest = findPhasePosition();
            if (dest != null) {
                teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
                forceTeleportPacket();
            }
            setAxiomInvisible(false);
            currentState = STATE_PHASE_IN;
            entityData.set(DATA_STATE, STATE_PHASE_IN);
            spawnPhaseParticles();
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.3f);
        }
        if (maceDodgeTimer == 10) { inventoryJumbleActive = true; inventoryJumbleTimer = 0; }
        if (maceDodgeTimer >= 20) {
            maceDodgeActive   = false;
            maceDodgeTimer    = 0;
            maceDodgeTargetUUID = null;
            resumeAfterInterrupt();
        }
    }

    /**
     * Swaps on every second tick for 40 ticks, up to 20 swaps, but only while maceDodgeTargetUUID
     * still resolves to a living player.
     */
    private void tickInventoryJumble() {
        inventoryJumbleTimer++;
        if (inventoryJumbleTimer % INVENTORY_JUMBLE_INTERVAL == 0) {
            Player attacker = resolvePlayerByUUID(maceDodgeTargetUUID);
            if (attacker instanceof ServerPlayer sp) jumblePlayerInventory(sp);
        }
        if (inventoryJumbleTimer >= INVENTORY_JUMBLE_TICKS) {
            inventoryJumbleActive = false;
            inventoryJumbleTimer  = 0;
        }
    }

    /**
     * Swaps two distinct non-empty slots and pushes the change to the client through
     * broadcastChanges.
     */
    private void jumblePlayerInventory(ServerPlayer player) {
        Inventory inv = player.getInventory();
        int size = inv.getContainerSize();
        List<Integer> nonEmpty = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!inv.getItem(i).isEmpty()) nonEmpty.add(i);
        }
        // With fewer than two filled slots the do-while below could not find a second index, so it
        // returns first.
        if (nonEmpty.size() < 2) return;

        int ia = random.nextInt(nonEmpty.size()), ib;
        do { ib = random.nextInt(nonEmpty.size()); } while (ib == ia);
        int sa = nonEmpty.get(ia), sb = nonEmpty.get(ib);
        // Copies are taken before setItem so each slot receives its own stack, not one shared
        // instance.
        ItemStack tmp = inv.getItem(sa).copy();
        inv.setItem(sa, inv.getItem(sb).copy());
        inv.setItem(sb, tmp);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Enters regeneration standing still in the calculate pose; tickRegenPhase runs it from the
     * next tick.
     */
    private void beginRegenPhase() {
        regenPhaseActive = true;
        regenWindowTimer = 0;
        regenInterrupted = false;
        regenApplied     = false;
        regenResumeTimer = 0;

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        currentState = STATE_CALCULATE;
        entityData.set(DATA_STATE, STATE_CALCULATE);
        setCalculating(true);
    }

    /**
     * Tick 10 vanishes and teleports about 10 blocks from the tracked player, tick 20 reappears
     * and announces to every player, then the entity faces the player. In normal mode the effect
     * lands at tick 120 and the phase ends at 139; hardmode lands at 80 and ends at 99. An
     * interrupted phase ends at 120 or 80 without the effect.
     */
    private void tickRegenPhase() {
        regenWindowTimer++;

        if (regenWindowTimer == 10) {
            currentState = STATE_PHASE_OUT;
            entityData.set(DATA_STATE, STATE_PHASE_OUT);
            setAxiomInvisible(true);

            BlockPos dest = findRegenTeleportPosition();
            if (dest != null) {
                teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
                forceTeleportPacket();
            }

            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }

        if (regenWindowTimer == 20) {
            setAxiomInvisible(false);
            currentState = STATE_CALCULATE;
            entityData.set(DATA_STATE, STATE_CALCULATE);
            setCalculating(true);
            spawnPhaseParticles();
            forceTeleportPacket();
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PROJECTION.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            sendAxiomMessageGlobal("sorting algorithm...");
        }

        if (regenWindowTimer >= 20) {
            Player target = resolveTrackedPlayer();
            if (target != null) faceEntity(target);
        }

        // Applied once; regenApplied keeps later ticks from re-adding it.
        if (regenWindowTimer >= 20 + getRegenWindowTicks() && !regenInterrupted && !regenApplied) {
            regenApplied = true;
            addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                    getRegenDurationTicks(), getRegenLevel()));
            sendAxiomMessageGlobal("success :)");
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_REGENERATE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            setCalculating(false);
        }

        if (regenApplied) {
            regenResumeTimer++;
            if (regenResumeTimer >= REGEN_RESUME_DELAY) endRegenPhase();
        }

        if (regenInterrupted && regenWindowTimer >= 20 + getRegenWindowTicks()) {
            endRegenPhase();
        }
    }

    /**
     * Clears the phase and returns to walking or chasing by aggro mode.
     */
    private void endRegenPhase() {
        regenPhaseActive = false;
        regenWindowTimer = 0;
        setCalculating(false);
        resumeAfterInterrupt();
    }

    /**
     * Runs on the first hit of a regeneration phase: the entity loses 20 health but not below 1,
     * the hitter gets a random debuff for 300 ticks, and mobs spawn. Example: at 210 health the
     * interrupt leaves 190 before the hit's own damage applies.
     */
    private void handleRegenInterrupt(DamageSource source) {
        setHealth(Math.max(1, getHealth() - REGEN_INTERRUPT_DAMAGE));
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_CRACK.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        sendAxiomMessageGlobal("variable stopped, retracing steps...");

        currentState = STATE_CALCULATE;
        entityData.set(DATA_STATE, STATE_CALCULATE);
        setCalculating(true);

        if (source.getEntity() instanceof Player hitter) {
            tryUnlockLore(hitter);
            int amplifier  = isHardmode() ? 1 : 0;
            Holder<MobEffect> debuff = PASSIVE_DEBUFFS[random.nextInt(PASSIVE_DEBUFFS.length)];
            hitter.addEffect(new MobEffectInstance(debuff, REGEN_INTERRUPT_DEBUFF, amplifier));
        }

        spawnCalcMobs();
    }

    /**
     * Walks toward the nearest valid player, tamed HazelEntity or iron golem within 45 blocks,
     * facing it and attacking within reach; with none found it idles.
     */
    private void tickPassive() {
        LivingEntity nearest = findNearestCombatTarget(DETECT_RANGE);
        if (nearest != null) {
            if (nearest instanceof Player p) trackedPlayerUUID = p.getUUID();
            setTarget(nearest);
            currentState = STATE_WALK;
            entityData.set(DATA_STATE, STATE_WALK);
            faceEntity(nearest);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
            // tickAttack hits whichever eligible entity is in reach, not necessarily this one.
            if (distanceTo(nearest) <= ATTACK_RANGE) tickAttack();
        } else {
            currentState = STATE_IDLE;
            entityData.set(DATA_STATE, STATE_IDLE);
        }
    }

    /**
     * Example, normal mode: a player 10 blocks away standing still in light 3 or less adds 1 + 2 +
     * 1 = 4 per sample, and the sixth sample adds the 8-point bonus because the first only records
     * the position, giving 32 after six seconds.
     */
    private void tickCalculation() {
        Player target = resolveTrackedPlayer();
        if (target == null) {
            // Without a resolvable player the meter drains by 1 every tick, not every second.
            if (calcMeter > 0) calcMeter = Math.max(0, calcMeter - 1);
            return;
        }
        if (++calcTickTimer >= 20) {
            calcTickTimer = 0;
            double dist = distanceTo(target);
            if (dist <= DETECT_RANGE) {
                calcMeter = Math.min(CALC_MAX, calcMeter + getCalcPassiveRate());
            }
            if (dist <= LOCK_RANGE) {
                calcMeter = Math.min(CALC_MAX, calcMeter + getCalcNearRate());
            }
            Vec3 playerPos = target.position();
            // playerStillTicks counts consecutive samples with under 0.1 blocks of movement; every
            // fifth one pays the bonus and restarts the count.
            if (lastPlayerPos != null) {
                if (lastPlayerPos.distanceTo(playerPos) < 0.1) {
                    playerStillTicks++;
                    if (playerStillTicks >= 5) {
                        calcMeter = Math.min(CALC_MAX, calcMeter + getCalcStillBonus());
                        playerStillTicks = 0;
                    }
                } else {
                    playerStillTicks = 0;
                }
            }
            lastPlayerPos = playerPos;
            // Any light level of 3 or below at the player's block adds 1 per sample.
            int light = level().getMaxLocalRawBrightness(target.blockPosition());
            if (light <= 3) calcMeter = Math.min(CALC_MAX, calcMeter + 1);
        }
        // Milestones, lock and chase are checked every tick, not only on sample ticks.
        checkCalcMilestones(target);
        // The lock fires once per meter cycle: tickLock sets the milestone to 3, and only a chase
        // start or a chase that loses its target resets it.
        if (calcMeter >= CALC_LOCK_THRESHOLD && !lockActive && lastMilestonePlayed < 3) {
            beginLock(target);
        }
        // Outside aggro mode the meter can sit at 100 without starting a chase.
        if (calcMeter >= CALC_AGGRO_THRESHOLD && currentState != STATE_CHASE && isAggroMode) {
            beginChase();
        }
    }

    /**
     * Each warning plays once, and lastMilestonePlayed records the highest passed; both checks
     * run, so a jump from below 25 to 50 or more plays both in one tick.
     */
    private void checkCalcMilestones(Player target) {
        if (calcMeter >= CALC_WARNING_1 && lastMilestonePlayed < 1) {
            lastMilestonePlayed = 1;
            level().playSound(null, target.blockPosition(),
                    ModSounds.AXIOM_WARNING.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            sendAxiomMessage("f(x) = ?");
        }
        if (calcMeter >= CALC_WARNING_2 && lastMilestonePlayed < 2) {
            lastMilestonePlayed = 2;
            level().playSound(null, target.blockPosition(),
                    ModSounds.AXIOM_WARNING.get(), SoundSource.HOSTILE, 3.0f, 1.2f);
            sendAxiomMessage("Σ(you) → undefined");
        }
    }

    /**
     * Stops the entity for a 100-tick calculation that debuffs and summons at its midpoint.
     */
    private void beginCalcEvent() {
        calcEventActive = true;
        calcEventAnimTimer = 0;
        setCalculating(true);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_WARNING.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        sendAxiomMessage("Finding x = player.debuff");
    }

    private void tickCalcEvent() {
        calcEventAnimTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        // At tick 50 every valid player within 45 blocks gets a debuff and mobs are summoned; at
        // 100 the event hands over to the 27-tick calc-end.
        if (calcEventAnimTimer == 50) {
            applyDebuffsToNearby(false);
            spawnCalcMobs();
        }
        if (calcEventAnimTimer >= CALC_EVENT_ANIM_TICKS) {
            calcEventActive = false;
            setCalculating(false);
            sendAxiomMessage("success");
            beginCalcEnd(false);
        }
    }

    /**
     * Each non-creative, non-spectator player in range gets one random debuff with amplifier 1 in
     * hardmode and 0 otherwise; the sound plays even when no player is in range.
     */
    private void applyDebuffsToNearby(boolean aggro) {
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(DETECT_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        int amplifier = isHardmode() ? 1 : 0;
        for (Player player : nearby) {
            tryUnlockLore(player);
            player.addEffect(new MobEffectInstance(
                    PASSIVE_DEBUFFS[random.nextInt(PASSIVE_DEBUFFS.length)],
                    getDebuffDuration(aggro), amplifier));
        }
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_LOCK.get(), SoundSource.HOSTILE,
                aggro ? 4.0f : 3.0f, aggro ? 0.7f : 0.9f);
    }

    /**
     * Aggro-mode counterpart of beginCalcEvent with its own timer, longer debuffs and a
     * lower-pitched sound.
     */
    private void beginAggroCalcEvent() {
        aggroCalcActive = true;
        aggroCalcAnimTimer = 0;
        setCalculating(true);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_WARNING.get(), SoundSource.HOSTILE, 4.0f, 0.8f);
        sendAxiomMessage("recalculating threat...");
    }

    private void tickAggroCalcEvent() {
        aggroCalcAnimTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        if (aggroCalcAnimTimer == 50) {
            applyDebuffsToNearby(true);
            spawnCalcMobs();
        }
        if (aggroCalcAnimTimer >= AGGRO_CALC_ANIM_TICKS) {
            aggroCalcActive = false;
            setCalculating(false);
            sendAxiomMessage("threat level: maximum");
            beginCalcEnd(true);
        }
    }

    /**
     * Holds still for the calc-end animation; its flag is synced separately, so animController
     * plays it in preference to the calculating one.
     */
    private void beginCalcEnd(boolean wasAggro) {
        calcEndActive    = true;
        calcEndTimer     = 0;
        calcEndWasAggro  = wasAggro;
        setCalcEnd(true);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /**
     * After 27 ticks, resumes walking or chasing by aggro mode.
     */
    private void tickCalcEnd() {
        calcEndTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        if (calcEndTimer >= CALC_END_TICKS) {
            calcEndActive = false;
            setCalcEnd(false);
            resumeAfterInterrupt();
        }
    }

    /**
     * Changes nothing when there is no tracked player or no valid spot 10 blocks from the entity;
     * otherwise teleports there and starts a stationary calculation.
     */
    private void beginTeleportCalcEvent() {
        Player target = resolveTrackedPlayer();
        if (target == null) return;
        BlockPos dest = findTeleportCalcPosition();
        if (dest == null) return;

        teleportCalcActive    = true;
        teleportCalcAnimTimer = 0;
        setCalculating(true);

        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        setAxiomInvisible(true);
        teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        setAxiomInvisible(false);
        currentState = STATE_CALCULATE;
        entityData.set(DATA_STATE, STATE_CALCULATE);

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        spawnPhaseParticles();
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.1f);
        sendAxiomMessage("vector analysis initiated...");
    }

    /**
     * At tick 50 only the tracked player is debuffed, with the length chosen by aggro mode; mobs
     * spawn even without a player. The 600-tick cooldown starts when the event ends.
     */
    private void tickTeleportCalcEvent() {
        teleportCalcAnimTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        if (teleportCalcAnimTimer == 50) {
            if (target != null) {
                tryUnlockLore(target);
                int amplifier = isHardmode() ? 1 : 0;
                target.addEffect(new MobEffectInstance(
                        PASSIVE_DEBUFFS[random.nextInt(PASSIVE_DEBUFFS.length)],
                        getDebuffDuration(isAggroMode), amplifier));
                level().playSound(null, blockPosition(),
                        ModSounds.AXIOM_LOCK.get(), SoundSource.HOSTILE, 3.5f, 0.9f);
            }
            spawnCalcMobs();
        }

        if (teleportCalcAnimTimer >= CALC_EVENT_ANIM_TICKS) {
            teleportCalcActive   = false;
            teleportCalcCooldown = TELEPORT_CALC_COOLDOWN;
            setCalculating(false);
            beginCalcEnd(isAggroMode);
        }
    }

    /**
     * In aggro mode while chasing this starts a burst instead; phaseTimer is zeroed here and again
     * when the burst ends.
     */
    private void beginPhase() {
        if (isAggroMode && currentState == STATE_CHASE) {
            aggroBurstActive   = true;
            aggroBurstSubTimer = 0;
            phaseTimer         = 0;
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            return;
        }
        // Otherwise begins a single phase, which tickPhase carries through vanish, teleport and
        // return.
        phaseInProgress = true;
        phaseSubTimer   = 0;
        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * Tick 6 turns invisible and teleports, tick 26 reappears with sound and particles, tick 32
     * ends the phase and starts the 14-tick lock.
     */
    private void tickPhase() {
        phaseSubTimer++;
        if (phaseSubTimer == PHASE_OUT_TICKS) {
            setAxiomInvisible(true);
            phaseTargetPos = findPhasePosition();
            // With no position found the entity stays in place but still goes through the
            // invisible period.
            if (phaseTargetPos != null) {
                teleportTo(phaseTargetPos.getX() + 0.5,
                        phaseTargetPos.getY(), phaseTargetPos.getZ() + 0.5);
            }
        }
        if (phaseSubTimer == PHASE_OUT_TICKS + PHASE_INVISIBLE_TICKS) {
            setAxiomInvisible(false);
            currentState = STATE_PHASE_IN;
            entityData.set(DATA_STATE, STATE_PHASE_IN);
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            spawnPhaseParticles();
        }
        if (phaseSubTimer >= PHASE_OUT_TICKS + PHASE_INVISIBLE_TICKS + PHASE_IN_TICKS) {
            phaseInProgress  = false;
            phaseLockActive  = true;
            phaseLockTimer   = 0;
        }
    }

    /**
     * Keeps navigation stopped for 14 ticks, then resumes.
     */
    private void tickPhaseLock() {
        phaseLockTimer++;
        getNavigation().stop();
        if (phaseLockTimer >= PHASE_LOCK_TICKS) {
            phaseLockActive = false;
            resumeAfterInterrupt();
        }
    }

    /**
     * The slot index and offset come from the running sub-timer. Example, normal mode: sub-timer
     * 45 is slot 2 at offset 5, between the vanish at 2 and the return at 12.
     */
    private void tickAggroBurst() {
        int burstCount      = getAggroBurstCount();
        int singleTicks     = getBurstSingleTicks();
        int reappearTick    = getBurstReappearTick();
        int totalBurstTicks = burstCount * singleTicks;

        int currentPhaseIndex = aggroBurstSubTimer / singleTicks;
        int tickInPhase       = aggroBurstSubTimer % singleTicks;

        // Each slot teleports to a spot 4 to 12 blocks from the tracked player and forces a
        // teleport packet to clients.
        if (tickInPhase == BURST_TELEPORT_TICK && currentPhaseIndex < burstCount) {
            currentState = STATE_PHASE_OUT;
            entityData.set(DATA_STATE, STATE_PHASE_OUT);
            setAxiomInvisible(true);
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

            BlockPos dest = findBurstTeleportPosition();
            if (dest != null) {
                teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
                forceTeleportPacket();
            }

            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 2.0f, 1.5f);
        }

        if (tickInPhase == reappearTick && currentPhaseIndex < burstCount) {
            setAxiomInvisible(false);
            currentState = STATE_PHASE_IN;
            entityData.set(DATA_STATE, STATE_PHASE_IN);
            spawnPhaseParticles();
            forceTeleportPacket();
            Player target = resolveTrackedPlayer();
            if (target != null) faceEntity(target);
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 2.0f, 1.5f);
        }

        aggroBurstSubTimer++;
        // After the last slot: visible again, phase timer restarted, and the chase resumes at
        // aggro speed toward the tracked player.
        if (aggroBurstSubTimer >= totalBurstTicks) {
            aggroBurstActive   = false;
            aggroBurstSubTimer = 0;
            setAxiomInvisible(false);
            forceTeleportPacket();
            phaseTimer = 0;
            currentState = STATE_CHASE;
            entityData.set(DATA_STATE, STATE_CHASE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(getAggroChaseSpeed());
            Player target = resolveTrackedPlayer();
            if (target != null) setTarget(target);
        }
    }

    /**
     * Starts the 8-tick dodge; visibility is not changed here, only the state switches to
     * phase-out.
     */
    private void beginArrowDodge() {
        arrowDodgeActive = true;
        arrowDodgeTimer  = 0;

        currentState = STATE_PHASE_OUT;
        entityData.set(DATA_STATE, STATE_PHASE_OUT);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.2f);
    }

    private void tickArrowDodge() {
        arrowDodgeTimer++;

        if (arrowDodgeTimer >= ARROW_DODGE_DELAY_TICKS) {
            arrowDodgeActive = false;

            setAxiomInvisible(false);
            Player shooter = resolveArrowShooter();
            if (shooter != null) {
                Vec3 look = shooter.getLookAngle();
                // Reappears 1.5 blocks behind the shooter, opposite their look direction, and
                // strikes once. Example: a shooter at x = 10 looking along +x gets the entity at x
                // = 8.5.
                teleportTo(shooter.getX() - look.x * 1.5, shooter.getY(),
                        shooter.getZ() - look.z * 1.5);
                faceEntity(shooter);
                spawnPhaseParticles();
                level().playSound(null, blockPosition(),
                        ModSounds.AXIOM_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.2f);

                tryUnlockLore(shooter);
                float damage = getCurrentDamage();
                boolean wasAlive = shooter.isAlive();
                shooter.hurt(level().damageSources().mobAttack(this), damage);
                if (wasAlive && !shooter.isAlive() && shooter instanceof ServerPlayer sp) {
                    onPlayerKilledByAxiom(sp);
                }

                // Hardmode adds 60 ticks of blindness with hidden particles.
                if (isHardmode() && shooter instanceof ServerPlayer sp) {
                    sp.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
                }
            }

            // The stun follows whether or not a shooter was found.
            arrowDodgeStunActive = true;
            arrowDodgeStunTimer  = 0;
            currentState = STATE_PHASE_IN;
            entityData.set(DATA_STATE, STATE_PHASE_IN);
        }
    }

    /**
     * Stands for 40 ticks with navigation stopped, then forgets the shooter and resumes.
     */
    private void tickArrowDodgeStun() {
        arrowDodgeStunTimer++;
        getNavigation().stop();
        if (arrowDodgeStunTimer >= ARROW_DODGE_STUN_TICKS) {
            arrowDodgeStunActive = false;
            arrowShooterUUID     = null;
            resumeAfterInterrupt();
        }
    }

    /**
     * Freezes the entity and the target: slowness amplifier 255 pins the player for the freeze
     * time, with darkness added in hardmode.
     */
    private void beginLock(Player target) {
        lockActive   = true;
        lockTimer    = 0;
        currentState = STATE_LOCK;
        entityData.set(DATA_STATE, STATE_LOCK);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        sendAxiomMessage("ERROR: player.no_escape");

        int freezeTicks = getLockFreezeTicks();
        if (target instanceof ServerPlayer sp) {
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, freezeTicks, 255));
            if (isHardmode()) {
                sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, freezeTicks, 0, false, false));
            }
            tryUnlockLore(sp);
        }
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_LOCK.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Faces the tracked player each tick; when the freeze ends, marks the lock as used and
     * teleports 3 blocks ahead of where the player is looking.
     */
    private void tickLock() {
        lockTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        if (lockTimer >= getLockFreezeTicks()) {
            lockActive = false;
            lastMilestonePlayed = 3;
            if (target != null) {
                Vec3 look = target.getLookAngle();
                // Example: a player at z = 0 looking along +z gets the entity at z = 3, directly
                // in front.
                teleportTo(target.getX() + look.x * 3.0,
                        target.getY(), target.getZ() + look.z * 3.0);
            }
            resumeAfterInterrupt();
        }
    }

    /**
     * Starts the stand-still warning that leads into aggro mode, stopping the chase sound for
     * nearby players first.
     */
    private void triggerAggroWarning() {
        aggroWarningTriggered = true;
        aggroWarnPauseOver    = false;
        aggroWarnTimer        = 0;
        currentState = STATE_AGGRO_WARN;
        entityData.set(DATA_STATE, STATE_AGGRO_WARN);
        setAggroAnim(false);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        stopSound("axiom_chase");
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_CRACK.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        sendAxiomMessage("Σ(you) → undefined");
    }

    /**
     * Two halves on one timer: after 40 ticks it restarts with the aggro animation, and after 64
     * more aggro mode turns on, attack damage rises and the chase begins.
     */
    private void tickAggroWarning() {
        aggroWarnTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);
        if (!aggroWarnPauseOver && aggroWarnTimer >= AGGRO_PAUSE_TICKS) {
            aggroWarnPauseOver = true;
            aggroWarnTimer     = 0;
            setAggroAnim(true);
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_AGGRO.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            sendAxiomMessage("eliminating undefined variable");
        }
        if (aggroWarnPauseOver && aggroWarnTimer >= AGGRO_ANIM_TICKS) {
            setAggroAnim(false);
            setAggroMode(true);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(getAggroDamage());
            beginChase();
        }
    }

    /**
     * Resets the meter and milestones, sets chase speed by aggro mode, and keeps the current
     * target unless it is missing, dead, or a creative or spectator player. The aggro sound plays
     * only outside aggro mode, because tickAggroWarning has already played it before turning aggro
     * on.
     */
    private void beginChase() {
        currentState      = STATE_CHASE;
        entityData.set(DATA_STATE, STATE_CHASE);
        calcMeter         = 0;
        lastMilestonePlayed = 0;
        geoJumpTimer      = 0;
        chaseRecalcTimer  = 0;
        double speed      = isAggroMode ? getAggroChaseSpeed() : CHASE_SPEED;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()
                || (target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            target = resolveAnyTarget();
        }
        if (target != null) {
            setTarget(target);
            if (target instanceof Player p) tryUnlockLore(p);
        }

        if (!isAggroMode) {
            level().playSound(null, blockPosition(),
                    ModSounds.AXIOM_AGGRO.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_CHASE.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Drops player targets that became creative, spectator or dead, finds a replacement, and falls
     * back to walking with a cleared meter when none exists.
     */
    private void tickChase() {
        if (getTarget() instanceof Player p && (p.isCreative() || p.isSpectator() || !p.isAlive())) {
            setTarget(null);
        }
        if (getTarget() == null || !getTarget().isAlive()) {
            LivingEntity newTarget = resolveAnyTarget();
            if (newTarget == null) {
                currentState = STATE_WALK;
                entityData.set(DATA_STATE, STATE_WALK);
                calcMeter = 0;
                lastMilestonePlayed = 0;
                return;
            }
            setTarget(newTarget);
        }
        if (getTarget() instanceof Player p) trackedPlayerUUID = p.getUUID();

        // Path refresh every 4 ticks rather than every tick.
        if (++chaseRecalcTimer >= CHASE_RECALC) {
            chaseRecalcTimer = 0;
            LivingEntity target = getTarget();
            if (target != null) {
                getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                faceEntity(target);
            }
        }

        // A due geo jump takes this tick instead of the melee attempt.
        if (++geoJumpTimer >= getGeoJumpInterval()) {
            geoJumpTimer = 0;
            beginGeoJump();
            return;
        }

        tickAttack();
    }

    /**
     * Hits at most one entity per cooldown, checking players first, then tamed HazelEntity, then
     * iron golems, within 1.3 blocks of the hitbox; it takes the first found in each list, not the
     * nearest.
     */
    private void tickAttack() {
        if (attackCooldown > 0) return;

        List<Player> nearbyPlayers = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(ATTACK_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
        );
        for (Player player : nearbyPlayers) {
            tryUnlockLore(player);
            float damage = getCurrentDamage();
            boolean wasAlive = player.isAlive();
            player.hurt(level().damageSources().mobAttack(this), damage);
            if (wasAlive && !player.isAlive() && player instanceof ServerPlayer sp) {
                onPlayerKilledByAxiom(sp);
            }
            attackCooldown = ATTACK_COOLDOWN;
            return;
        }

        List<HazelEntity> nearbyHazel = level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(ATTACK_RANGE),
                h -> h.isAlive() && h.isTamedByPlayer()
        );
        for (HazelEntity hazel : nearbyHazel) {
            float damage = getCurrentDamage();
            hazel.hurt(level().damageSources().mobAttack(this), damage);
            attackCooldown = ATTACK_COOLDOWN;
            return;
        }

        List<IronGolem> nearbyGolems = level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(ATTACK_RANGE),
                g -> g.isAlive()
        );
        for (IronGolem golem : nearbyGolems) {
            float damage = getCurrentDamage();
            golem.hurt(level().damageSources().mobAttack(this), damage);
            attackCooldown = ATTACK_COOLDOWN;
            return;
        }
    }

    /**
     * Every 20 ticks while chasing, a tracked player 20 or more blocks away gets slowness II for
     * 100 ticks, or slowness III for 160 plus darkness in hardmode.
     */
    private void tickEscapeCheck() {
        if (++escapeCheckTimer < ESCAPE_CHECK_INTERVAL) return;
        escapeCheckTimer = 0;
        Player target = resolveTrackedPlayer();
        if (target == null) return;
        if (distanceTo(target) >= ESCAPE_RANGE) {
            tryUnlockLore(target);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    getEscapeDuration(), isHardmode() ? 2 : 1));
            if (isHardmode()) {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                        getEscapeDuration(), 0, false, false));
            }
            sendAxiomMessage("no.escape");
        }
    }

    /**
     * Stops for a 10-tick jump animation.
     */
    private void beginGeoJump() {
        geoJumpInProgress = true;
        geoJumpAnimTimer  = 0;
        currentState = STATE_GEO_JUMP;
        entityData.set(DATA_STATE, STATE_GEO_JUMP);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /**
     * At tick 5 moves halfway toward the tracked player horizontally, at the player's height.
     * Example: entity at (0, 0) and player at (10, 4) lands at (5, 2). At tick 10 the chase
     * resumes.
     */
    private void tickGeoJump() {
        if (++geoJumpAnimTimer == GEO_JUMP_ANIM_TICKS / 2) {
            Player target = resolveTrackedPlayer();
            if (target != null) {
                double dx = target.getX() - getX(), dz = target.getZ() - getZ();
                teleportTo(getX() + dx * 0.5, target.getY(), getZ() + dz * 0.5);
                spawnPhaseParticles();
            }
        }
        if (geoJumpAnimTimer >= GEO_JUMP_ANIM_TICKS) {
            geoJumpInProgress = false;
            currentState = STATE_CHASE;
            entityData.set(DATA_STATE, STATE_CHASE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(isAggroMode ? getAggroChaseSpeed() : CHASE_SPEED);
        }
    }

    /**
     * Runs once: records the defeat in world saved data, clears every behaviour and animation
     * flag, freezes movement with health at 1, stops the chase sound and announces the death.
     */
    private void beginDeath() {
        if (isDying) return;
        isDying = true;

        // getServer is null on clients, so only the server records the defeat.
        if (level().getServer() != null) {
            AxiomBeatenSavedData.markBeaten(level().getServer());
        }

        deathAnimTimer    = 0;
        deathDropped      = false;
        deathLockedYaw    = getYRot();

        setDyingSynched(true);
        currentState = STATE_DYING;
        entityData.set(DATA_STATE, STATE_DYING);
        calcEventActive = false;
        aggroCalcActive = false;
        calcEndActive   = false;
        teleportCalcActive = false;
        phaseInProgress = false;
        phaseLockActive = false;
        aggroBurstActive = false;
        arrowDodgeActive = false;
        arrowDodgeStunActive = false;
        lockActive = false;
        geoJumpInProgress = false;
        maceDodgeActive = false;
        regenPhaseActive = false;
        inventoryJumbleActive = false;
        setCalculating(false);
        setCalcEnd(false);
        setAggroAnim(false);

        setAxiomInvisible(false);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        setDeltaMovement(Vec3.ZERO);
        setTarget(null);
        setHealth(1.0f);

        stopSound("axiom_chase");

        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_DEATH.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        sendAxiomMessage("Σ(Axiom) = 0");
    }

    /**
     * Replaces all other behaviour while dying. Resetting deathTime and health keeps vanilla death
     * handling from taking over, and the rotation fields are pinned so body and head stay still
     * during the animation.
     */
    private void tickAxiomDeath() {

        deathTime = 0;
        setHealth(1.0F);
        deathAnimTimer++;

        setYRot(deathLockedYaw);
        this.yRotO     = deathLockedYaw;
        this.yBodyRot  = deathLockedYaw;
        this.yBodyRotO = deathLockedYaw;
        this.yHeadRot  = deathLockedYaw;
        this.yHeadRotO = deathLockedYaw;
        setXRot(0.0f);
        this.xRotO = 0.0f;

        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();

        // Every 5 ticks emits 5 reverse-portal particles around the body.
        if (deathAnimTimer % 5 == 0 && level() instanceof ServerLevel sl) {
            for (int i = 0; i < 5; i++) {
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        getX() + (random.nextDouble() - 0.5) * 2,
                        getY() + random.nextDouble() * 3,
                        getZ() + (random.nextDouble() - 0.5) * 2,
                        1, 0, 0.1, 0, 0.05);
            }
        }

        // Loot drops once at tick 100, and removal follows 5 ticks later.
        if (deathAnimTimer >= DEATH_ANIM_TICKS + DEATH_DELAY_TICKS && !deathDropped) {
            deathDropped = true;
            dropDeathLoot();
        }

        if (deathAnimTimer >= DEATH_ANIM_TICKS + DEATH_DELAY_TICKS + 5) {
            this.remove(RemovalReason.KILLED);
        }
    }

    /**
     * A 57-point experience orb, one AXIOMS_FRAGMENT, one DISC_24, and two iron blocks in
     * hardmode.
     */
    private void dropDeathLoot() {

        level().addFreshEntity(new ExperienceOrb(
                level(), getX(), getY() + 0.5, getZ(), 57));

        dropItem(new ItemStack(ModItems.AXIOMS_FRAGMENT.get()));

        dropItem(new ItemStack(ModItems.DISC_24.get()));

        if (isHardmode()) {
            dropItem(new ItemStack(Items.IRON_BLOCK, 2));
        }
    }

    /**
     * Spawns the stack 1 block above the entity with a small random sideways push and 0.4 upward,
     * not pickable for 20 ticks.
     */
    private void dropItem(ItemStack stack) {
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 1, getZ(), stack);
        item.setDeltaMovement((random.nextDouble() - 0.5) * 0.3, 0.4, (random.nextDouble() - 0.5) * 0.3);
        item.setPickUpDelay(20);
        level().addFreshEntity(item);
    }

    /**
     * Shared exit from timed behaviours: aggro mode chases at aggro speed toward
     * resolveAnyTarget's choice, otherwise the entity walks at walk speed and tickPassive picks
     * the target later.
     */
    private void resumeAfterInterrupt() {
        if (isAggroMode) {
            currentState = STATE_CHASE;
            entityData.set(DATA_STATE, STATE_CHASE);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(getAggroChaseSpeed());
            LivingEntity target = resolveAnyTarget();
            if (target != null) setTarget(target);
        } else {
            currentState = STATE_WALK;
            entityData.set(DATA_STATE, STATE_WALK);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        }
    }

    /**
     * Turns water into cobblestone in a 3x3 area at feet level and one below, around both the
     * entity and the block in front, letting it walk over water.
     */
    private void tickWaterBridge() {
        BlockPos center = blockPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                replaceWater(center.offset(dx, 0, dz));
                replaceWater(center.offset(dx, -1, dz));
            }
        }
        Direction dir = this.getDirection();
        BlockPos front = center.relative(dir);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                replaceWater(front.offset(dx, 0, dz));
                replaceWater(front.offset(dx, -1, dz));
            }
        }
    }

    /**
     * Flag 3 updates neighbours and sends the change to clients.
     */
    private void replaceWater(BlockPos pos) {
        if (level().getBlockState(pos).is(Blocks.WATER)) {
            level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
    }

    /**
     * Breaks natural stone at feet and head height and the two blocks in front, with drops.
     */
    private void tickStoneBreak() {
        BlockPos pos = blockPosition();
        tryBreakStone(pos);
        tryBreakStone(pos.above());
        Direction dir = this.getDirection();
        tryBreakStone(pos.relative(dir));
        tryBreakStone(pos.relative(dir).above());
    }

    private void tryBreakStone(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (isBreakableStone(state)) level().destroyBlock(pos, true);
    }

    /**
     * Only these six plain stone types; other blocks are left.
     */
    private boolean isBreakableStone(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE) || state.is(Blocks.ANDESITE)
                || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF);
    }

    /**
     * The first sound comes after 200 ticks; later gaps are 200 + nextInt(200), so 200 to 399
     * ticks.
     */
    private void tickAmbientSound() {
        ambientSoundTimer++;
        if (ambientSoundTimer >= ambientSoundInterval) {
            ambientSoundTimer    = 0;
            ambientSoundInterval = AMBIENT_MIN_INTERVAL
                    + random.nextInt(AMBIENT_MAX_INTERVAL - AMBIENT_MIN_INTERVAL);
            SoundEvent sound = random.nextBoolean()
                    ? ModSounds.AXIOM_IDLE.get()
                    : ModSounds.AXIOM_HUM.get();
            level().playSound(null, blockPosition(), sound, SoundSource.HOSTILE, 2.5f, 1.0f);
        }
    }

    /**
     * Skipped while invisible. Sends one of ten glyph particles within 1.5 blocks sideways and 0
     * to 4 blocks up.
     */
    private void spawnMathParticles() {
        if (entityData.get(DATA_INVISIBLE)) return;
        if (!(level() instanceof ServerLevel sl)) return;

        SimpleParticleType particle = switch (random.nextInt(10)) {
            case 0 -> ModParticles.AXIOM_SIGMA.get();
            case 1 -> ModParticles.AXIOM_PI.get();
            case 2 -> ModParticles.AXIOM_INFINITY.get();
            case 3 -> ModParticles.AXIOM_INTEGRAL.get();
            case 4 -> ModParticles.AXIOM_DELTA.get();
            case 5 -> ModParticles.AXIOM_SQRT.get();
            case 6 -> ModParticles.AXIOM_FX.get();
            case 7 -> ModParticles.AXIOM_EQUALS.get();
            case 8 -> ModParticles.AXIOM_VOID.get();
            default -> ModParticles.AXIOM_THEREFORE.get();
        };
        double ox = (random.nextDouble() - 0.5) * 3.0;
        double oy =  random.nextDouble() * 4.0;
        double oz = (random.nextDouble() - 0.5) * 3.0;
        sl.sendParticles(particle,
                getX() + ox, getY() + oy, getZ() + oz,
                1, (random.nextDouble() - 0.5) * 0.02,
                0, (random.nextDouble() - 0.5) * 0.02, 0.0);
    }

    /**
     * Thirty reverse-portal particles at the current position, used wherever the entity reappears.
     */
    private void spawnPhaseParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (int i = 0; i < 30; i++) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    getX() + (random.nextDouble() - 0.5) * 2,
                    getY() + random.nextDouble() * 3,
                    getZ() + (random.nextDouble() - 0.5) * 2,
                    1, 0, 0.05, 0, 0.05);
        }
    }

    /**
     * Each mob gets a type, then up to 15 random spots 3 to 7 blocks away, scanning from 5 above
     * to 5 below the entity for a solid floor with two air blocks and no fluid; mobs with no spot
     * are skipped, so fewer than the count may appear.
     */
    private void spawnCalcMobs() {
        if (!(level() instanceof ServerLevel sl)) return;
        int count = getCalcMobCount();
        EntityType<?>[] table = getCalcMobTable();

        for (int i = 0; i < count; i++) {
            EntityType<?> type = table[random.nextInt(table.length)];
            BlockPos spawnPos = null;

            for (int attempt = 0; attempt < 15; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double dist  = 3.0 + random.nextDouble() * 4.0;
                // The int cast truncates toward zero, so -3.7 becomes -3.
                int x = (int)(getX() + Math.cos(angle) * dist);
                int z = (int)(getZ() + Math.sin(angle) * dist);
                int startY = (int) getY() + 5;
                int endY   = (int) getY() - 5;

                for (int y = startY; y >= endY; y--) {
                    BlockPos floor = new BlockPos(x, y, z);
                    BlockPos feet  = floor.above();
                    BlockPos head  = feet.above();

                    if (sl.getBlockState(floor).isSolid()
                            && sl.getBlockState(feet).isAir()
                            && sl.getBlockState(head).isAir()
                            && sl.getFluidState(feet).isEmpty()) {
                        spawnPos = feet;
                        break;
                    }
                }

                if (spawnPos != null) break;
            }

            if (spawnPos == null) continue;

            Entity mob = type.create(sl);
            if (mob == null) continue;
            mob.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                    random.nextFloat() * 360f, 0f);

            // Skeletons and strays get a bow, wither skeletons a stone sword, and other types a
            // stone sword or bow at random.
            if (mob instanceof Mob mobEntity) {
                if (type == EntityType.SKELETON || type == EntityType.STRAY) {
                    mobEntity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                } else if (type == EntityType.WITHER_SKELETON) {
                    mobEntity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
                } else {
                    if (random.nextBoolean()) {
                        mobEntity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
                    } else {
                        mobEntity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    }
                }
            }

            sl.addFreshEntity(mob);
        }
    }

    /**
     * Horizontal distance, ignoring height.
     */
    private double xzDist(Entity other) {
        double dx = getX() - other.getX();
        double dz = getZ() - other.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Throttles the hurt sound to once per 15 ticks; the vanilla hurt sound is disabled through
     * getHurtSound.
     */
    private void playHurtSound() {
        if (hurtSoundCooldown > 0) return;
        hurtSoundCooldown = HURT_SOUND_COOLDOWN;
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_HURT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * Chat to players in the same level within 48 blocks, compared by squared distance (48 * 48 =
     * 2304).
     */
    private void sendAxiomMessage(String message) {
        if (!(level() instanceof ServerLevel sl)) return;
        Component msg = Component.literal("<Axiom> " + message);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.level() == sl && sp.distanceToSqr(this) <= 48 * 48) sp.sendSystemMessage(msg);
        }
    }

    /**
     * Chat to every player on the server, whatever level they are in.
     */
    private void sendAxiomMessageGlobal(String message) {
        if (!(level() instanceof ServerLevel sl)) return;
        Component msg = Component.literal("<Axiom> " + message);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            sp.sendSystemMessage(msg);
        }
    }

    /**
     * Yaw from atan2 minus 90 degrees. Example: a target straight along +z gives atan2(1, 0) = 90
     * degrees, so yaw 0.
     */
    private void faceEntity(Entity target) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw); this.yRotO = yaw; setYHeadRot(yaw);
    }

    /**
     * Sends the current position to all tracking players immediately.
     */
    private void forceTeleportPacket() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
    }

    /**
     * Unlocks the lore entry for the first player who triggers it; since the flag is saved, later
     * players get nothing from this entity.
     */
    private void tryUnlockLore(Player player) {
        if (!loreUnlocked && player instanceof ServerPlayer sp) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "axiom");
        }
    }

    /**
     * Stops the loop sounds near players, schedules the kill sound as a server task two ticks
     * ahead at the spot of death, and posts the kill message.
     */
    private void onPlayerKilledByAxiom(ServerPlayer player) {
        if (!(level() instanceof ServerLevel sl)) return;

        // stopSound runs once per player found within 96 blocks, and each call itself targets
        // players within 64 blocks in this level.
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.distanceToSqr(this) <= 96 * 96) {
                stopSound("axiom_chase");
                stopSound("axiom_calculate");
                stopSound("axiom_crack");
                stopSound("axiom_aggro");
            }
        }

        BlockPos killPos = player.blockPosition().immutable();
        sl.getServer().tell(new TickTask(sl.getServer().getTickCount() + 2, () ->
                sl.playSound(null, killPos,
                        ModSounds.AXIOM_KILL.get(), SoundSource.HOSTILE, 5.0f, 1.0f)
        ));
        sendAxiomMessage("f(x) = 0");
    }

    /**
     * Stops a named HOSTILE sound for players in this level within 64 blocks; the id uses the
     * brokenarray namespace, so the name has to match a sound registered there.
     */
    void stopSound(String soundName) {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.level() == sl && sp.distanceToSqr(this) <= 64 * 64) {
                sp.connection.send(new ClientboundStopSoundPacket(
                        ResourceLocation.fromNamespaceAndPath("brokenarray", soundName),
                        SoundSource.HOSTILE));
            }
        }
    }

    /**
     * Keeps the tracked UUID while that player stays valid; otherwise replaces it with the nearest
     * valid player within 48 blocks, or leaves it null.
     */
    private void refreshTrackedPlayer() {
        if (trackedPlayerUUID != null && level().getServer() != null) {
            ServerPlayer existing = level().getServer().getPlayerList()
                    .getPlayer(trackedPlayerUUID);
            if (existing != null && existing.isAlive() && existing.level() == level()
                    && !existing.isCreative() && !existing.isSpectator()) return;
            trackedPlayerUUID = null;
        }
        Player nearest = findNearestValidPlayer(DETECT_RANGE + 3);
        if (nearest != null) trackedPlayerUUID = nearest.getUUID();
    }

    /**
     * Returns the tracked player if still valid; otherwise clears the UUID and returns the nearest
     * valid player within 48 blocks without storing it, so the next call searches again.
     */
    @Nullable
    Player resolveTrackedPlayer() {
        if (trackedPlayerUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer().getPlayerList()
                    .getPlayer(trackedPlayerUUID);
            if (sp != null && sp.isAlive() && sp.level() == level()
                    && !sp.isCreative() && !sp.isSpectator()) return sp;
            trackedPlayerUUID = null;
        }
        return findNearestValidPlayer(DETECT_RANGE + 3);
    }

    /**
     * Prefers the recorded shooter if still valid in this level, else the tracked player;
     * arrowShooterUUID is left unchanged.
     */
    @Nullable
    private Player resolveArrowShooter() {
        if (arrowShooterUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer().getPlayerList()
                    .getPlayer(arrowShooterUUID);
            if (sp != null && sp.isAlive() && sp.level() == level() && !sp.isCreative() && !sp.isSpectator()) return sp;
        }
        return resolveTrackedPlayer();
    }

    /**
     * Any living player with this UUID, with no level, creative or spectator check.
     */
    @Nullable
    private Player resolvePlayerByUUID(@Nullable UUID uuid) {
        if (uuid == null || level().getServer() == null) return null;
        ServerPlayer sp = level().getServer().getPlayerList().getPlayer(uuid);
        return (sp != null && sp.isAlive()) ? sp : null;
    }

    /**
     * Nearest by squared distance among living, non-creative, non-spectator players in the
     * inflated box; null if none.
     */
    @Nullable
    private Player findNearestValidPlayer(double range) {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
        );
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * Up to 30 tries 4 to 8 blocks from the tracked player, then 15 tries 6 blocks from the
     * entity; null if all fail. The surface heightmap gives the first free block above the top, so
     * the block below must be solid.
     */
    @Nullable
    private BlockPos findPhasePosition() {
        Player target = resolveTrackedPlayer();
        if (target != null) {
            for (int attempt = 0; attempt < 30; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double dist  = PHASE_MIN_DISTANCE + random.nextDouble()
                        * (PHASE_MAX_DISTANCE - PHASE_MIN_DISTANCE);
                int x = (int)(target.getX() + Math.cos(angle) * dist);
                int z = (int)(target.getZ() + Math.sin(angle) * dist);
                int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockPos pos = new BlockPos(x, y, z);
                // Rechecked because truncating x and z and taking the surface height can bring the
                // spot closer than 4 blocks.
                double actualDist = target.position().distanceTo(new Vec3(x + 0.5, y, z + 0.5));
                if (actualDist >= PHASE_MIN_DISTANCE && level().getBlockState(pos.below()).isSolid()) return pos;
            }
        }
        for (int attempt = 0; attempt < 15; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int x = (int)(getX() + Math.cos(angle) * 6.0);
            int z = (int)(getZ() + Math.sin(angle) * 6.0);
            int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (level().getBlockState(pos.below()).isSolid()) return pos;
        }
        return null;
    }

    /**
     * Accepts target spots from 4 to 12 blocks away; the fallback rolls separate radii of 4 to 8
     * blocks for x and z around the entity.
     */
    @Nullable
    private BlockPos findBurstTeleportPosition() {
        Player target = resolveTrackedPlayer();
        if (target != null) {
            for (int attempt = 0; attempt < 30; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double dist  = PHASE_MIN_DISTANCE + random.nextDouble()
                        * (PHASE_MAX_DISTANCE - PHASE_MIN_DISTANCE);
                int x = (int)(target.getX() + Math.cos(angle) * dist);
                int z = (int)(target.getZ() + Math.sin(angle) * dist);
                int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                if (!level().getBlockState(candidate.below()).isSolid()) continue;
                double actual = target.position().distanceTo(new Vec3(x + 0.5, y, z + 0.5));
                if (actual >= PHASE_MIN_DISTANCE && actual <= 12.0) return candidate;
            }
        }
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int x = (int)(getX() + Math.cos(angle) * (PHASE_MIN_DISTANCE + random.nextDouble() * (PHASE_MAX_DISTANCE - PHASE_MIN_DISTANCE)));
            int z = (int)(getZ() + Math.sin(angle) * (PHASE_MIN_DISTANCE + random.nextDouble() * (PHASE_MAX_DISTANCE - PHASE_MIN_DISTANCE)));
            int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (level().getBlockState(candidate.below()).isSolid()) return candidate;
        }
        return null;
    }

    /**
     * Up to 20 surface spots 10 blocks from the entity before truncation, each with a solid block
     * below; null if none.
     */
    @Nullable
    private BlockPos findTeleportCalcPosition() {
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int x = (int)(getX() + Math.cos(angle) * TELEPORT_CALC_DIST);
            int z = (int)(getZ() + Math.sin(angle) * TELEPORT_CALC_DIST);
            int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (level().getBlockState(pos.below()).isSolid()) return pos;
        }
        return null;
    }

    /**
     * Up to 20 surface spots 10 blocks from the tracked player, or from the entity when there is
     * none.
     */
    @Nullable
    private BlockPos findRegenTeleportPosition() {
        Player target = resolveTrackedPlayer();
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = 10.0;
            double x     = (target != null ? target.getX() : getX()) + Math.cos(angle) * dist;
            double z     = (target != null ? target.getZ() : getZ()) + Math.sin(angle) * dist;
            int y        = level().getHeight(Heightmap.Types.WORLD_SURFACE, (int) x, (int) z);
            BlockPos pos = new BlockPos((int) x, y, (int) z);
            if (level().getBlockState(pos.below()).isSolid()) return pos;
        }
        return null;
    }

    /**
     * One controller with no transition ticks, driven by animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "axiom_controller", 0, this::animController));
    }

    /**
     * Last synced values the controller acted on, used to detect changes between calls.
     */
    private int     lastRenderedState      = -1;
    private boolean lastCalcState          = false;
    private boolean lastCalcEndState       = false;
    private boolean lastAggroAnimState     = false;
    private boolean lastDyingState         = false;

    /**
     * Restarts an animation only when the synced state or one of the animation flags differs from
     * the last call, so a held or looping animation keeps playing in between. Priority: dying,
     * then calc-end, then calculating, then the state switch.
     */
    private PlayState animController(AnimationState<AxiomEntity> state) {
        boolean dying      = entityData.get(DATA_DYING);
        int s              = entityData.get(DATA_STATE);
        boolean calculating = entityData.get(DATA_CALCULATING);
        boolean calcEnd    = entityData.get(DATA_CALC_END);
        boolean aggroPlaying = entityData.get(DATA_AGGRO_ANIM);
        AnimationController<?> ctrl = state.getController();

        // Death resets the controller once and then holds; leaving the dying state clears the
        // marker so a later death plays again.
        if (dying) {
            if (!lastDyingState) {
                lastDyingState = true;
                ctrl.stop();
                ctrl.forceAnimationReset();
                ctrl.setAnimation(ANIM_DEATH);
            }
            return PlayState.CONTINUE;
        }
        lastDyingState = false;

        boolean changed = s != lastRenderedState
                || calculating  != lastCalcState
                || calcEnd      != lastCalcEndState
                || aggroPlaying != lastAggroAnimState;

        if (changed) {
            lastRenderedState  = s;
            lastCalcState      = calculating;
            lastCalcEndState   = calcEnd;
            lastAggroAnimState = aggroPlaying;

            ctrl.stop();
            ctrl.forceAnimationReset();

            if (calcEnd) {
                ctrl.setAnimation(ANIM_CALCULATE_END);
            } else if (calculating) {
                ctrl.setAnimation(ANIM_CALCULATE);
            } else {
                switch (s) {
                    case STATE_IDLE        -> ctrl.setAnimation(ANIM_IDLE);
                    case STATE_CALCULATE   -> ctrl.setAnimation(ANIM_CALCULATE);
                    case STATE_ARROW_DODGE,
                         STATE_PHASE_OUT   -> ctrl.setAnimation(ANIM_PHASE_OUT);
                    case STATE_PHASE_IN    -> ctrl.setAnimation(ANIM_PHASE_IN);
                    case STATE_LOCK        -> ctrl.setAnimation(ANIM_LOCK);
                    case STATE_AGGRO_WARN  -> ctrl.setAnimation(aggroPlaying ? ANIM_AGGRO : ANIM_LOCK);
                    case STATE_CHASE       -> ctrl.setAnimation(ANIM_CHASE);
                    case STATE_GEO_JUMP   -> ctrl.setAnimation(ANIM_GEO_JUMP);
                    case STATE_DYING       -> ctrl.setAnimation(ANIM_DEATH);
                    // STATE_WALK and any unlisted code land here and pick walk or idle by whether
                    // the model is moving.
                    default                -> ctrl.setAnimation(state.isMoving() ? ANIM_WALK : ANIM_IDLE);
                }
            }
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Vanilla ambient, hurt and death sounds are silenced; tickAmbientSound, playHurtSound and
     * beginDeath play the entity's own.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()              { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                { return null; }

    /**
     * Tracked player first, then the current vanilla target if it is a tamed HazelEntity or an
     * iron golem, then the nearest combat target within 45 blocks.
     */
    @Nullable
    private LivingEntity resolveAnyTarget() {
        Player player = resolveTrackedPlayer();
        if (player != null) return player;
        LivingEntity vanillaTarget = getTarget();
        if (vanillaTarget != null && vanillaTarget.isAlive()) {
            if (vanillaTarget instanceof HazelEntity hazel && hazel.isTamedByPlayer()) return vanillaTarget;
            if (vanillaTarget instanceof IronGolem) return vanillaTarget;
        }
        return findNearestCombatTarget(DETECT_RANGE);
    }

    /**
     * Nearest of valid players, tamed HazelEntity and living iron golems by squared distance; on a
     * tie the earlier category wins, because only a strictly smaller distance replaces it.
     */
    @Nullable
    private LivingEntity findNearestCombatTarget(double range) {
        LivingEntity nearest = findNearestValidPlayer(range);
        double nearestDsq = nearest != null ? distanceToSqr(nearest) : Double.MAX_VALUE;
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(range),
                h -> h.isAlive() && h.isTamedByPlayer())) {
            double d = distanceToSqr(hazel);
            if (d < nearestDsq) { nearestDsq = d; nearest = hazel; }
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(range),
                g -> g.isAlive())) {
            double d = distanceToSqr(golem);
            if (d < nearestDsq) { nearestDsq = d; nearest = golem; }
        }
        return nearest;
    }

    /**
     * Runs only while the entity is chasing a live, allowed target and only aims the head, since
     * tickChase does the pathing; claiming MOVE and LOOK keeps the lower-priority goals off during
     * a chase.
     */
    static class AxiomChaseGoal extends Goal {
        private final AxiomEntity entity;

        AxiomChaseGoal(AxiomEntity entity) {
            this.entity = entity;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Also clears a creative or spectator player target as a side effect.
         */
        @Override
        public boolean canUse() {
            if (entity.currentState != STATE_CHASE) return false;
            if (entity.isDying) return false;
            LivingEntity target = entity.getTarget();
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                entity.setTarget(null);
                return false;
            }
            if (target == null || !target.isAlive()) return false;
            if (target instanceof Player) return true;
            if (target instanceof HazelEntity hazel && hazel.isTamedByPlayer()) return true;
            if (target instanceof IronGolem) return true;
            return false;
        }

        /**
         * Re-evaluated each tick, so leaving the chase state ends the goal.
         */
        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() {}

        @Override
        public void tick() {
            LivingEntity target = entity.getTarget();
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }

        /**
         * Stops the path when the goal ends, so the entity does not keep heading to an old
         * destination.
         */
        @Override
        public void stop() {
            entity.getNavigation().stop();
        }
    }
}
