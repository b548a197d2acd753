/*
 * Runs a boss mob whose behaviour is a server-side state machine driven from tick(), not from
 * vanilla goals. It mirrors the current state number and a cracked flag into synced entity data,
 * and the GeckoLib controller reads those to pick animations on the client. hurt() wakes the
 * sleeping boss, filters out fire damage, and turns oversized player hits into a counter attack;
 * it also claims the half-health crossing that starts the crack phase. Each tick runs the death
 * countdown, cooldowns, and trap and above-player checks. It then hands exclusive control to any
 * active multi-phase attack (rushdown, rotate, pull, double-swing); otherwise it runs the
 * single-state switch, where tickIdle rolls the next attack. All timers and flags are plain fields
 * shared by these methods, and only some are saved, so a multi-phase attack that is running at
 * save time comes back as idle.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
 * Reinforced Ossus boss entity.
 *
 * STATE BREAKDOWN (GeckoLib DATA_STATE):
 *   0  sleep · 1 wake · 2 idle · 3 walk
 *   4-5 lift · 6-7 swing (normal)
 *   8-9 special (hold + end)
 *   10-11 hard (mace) attack
 *   12 crack (phase change, locks faster attacks)
 *   13 death
 *   14-18 rotate attack sequence (rotatelift/rotatespeed/rotate360/rotateslow/rotatereset)
 *   19-20 pull attack (hardlift + swingleft, shockwave pull)
 *   21 rushdown (rage mode charge)
 *
 * IMMUNITIES:
 *   - Fire/lava/hotfloor: completely immune (no damage passes)
 *   - Knockback resistance: full (cannot be pushed)
 *   - Shield: most hits disable shields
 *   - Damage cap: player hits above 25 (above 20 with a mace) trigger a counter attack instead of dealing damage
 *
 * DAMAGE COUNTER:
 *   Launches the attacker away, applies weakness, slowness, blindness, darkness and fire,
 *   heals 5% HP, summons 4 wither skeletons and fires a wither skull barrage.
 *
 * TARGETING: nearest survival player, tamed Hazel or iron golem.
 */
public class ReinforcedOssusEntity extends Monster implements GeoEntity {

    // ── GeckoLib ──────────────────────────────────────────────────────────────

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * thenLoop clips repeat for as long as their state lasts. thenPlayAndHold clips freeze on
     * their last frame, so a lift or wake pose stays until the server changes DATA_STATE. thenPlay
     * clips run once. The server-side state timers below are what end each pose, not the length of
     * the clip.
     */
    private static final RawAnimation ANIM_SLEEP      = RawAnimation.begin().thenLoop  ("animation.reinforcedossus.sleep");
    private static final RawAnimation ANIM_WAKE       = RawAnimation.begin().thenPlayAndHold  ("animation.reinforcedossus.wake");
    private static final RawAnimation ANIM_IDLE       = RawAnimation.begin().thenLoop  ("animation.reinforcedossus.idle");
    private static final RawAnimation ANIM_WALK       = RawAnimation.begin().thenLoop  ("animation.reinforcedossus.walk");
    private static final RawAnimation ANIM_LIFT_LEFT  = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.liftleft");
    private static final RawAnimation ANIM_LIFT_RIGHT = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.liftright");
    private static final RawAnimation ANIM_SWING_LEFT = RawAnimation.begin().thenPlay("animation.reinforcedossus.swingleft");
    private static final RawAnimation ANIM_SWING_RIGHT= RawAnimation.begin().thenPlay("animation.reinforcedossus.swingright");
    private static final RawAnimation ANIM_SPECIAL    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.special");
    private static final RawAnimation ANIM_SPECIAL_END= RawAnimation.begin().thenPlay("animation.reinforcedossus.specialend");
    private static final RawAnimation ANIM_HARD_LIFT  = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.hardlift");
    private static final RawAnimation ANIM_HARD_SWING = RawAnimation.begin().thenPlay("animation.reinforcedossus.hardswing");
    private static final RawAnimation ANIM_CRACK      = RawAnimation.begin().thenPlay("animation.reinforcedossus.crack");
    private static final RawAnimation ANIM_DEATH      = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.death");

    /**
     * These are the cracked counterparts of the base clips, and animController picks them whenever
     * DATA_CRACKED is true. Crack and death have no cracked variant and play the same clip in both
     * phases.
     */
    private static final RawAnimation ANIM_CRACK_IDLE       = RawAnimation.begin().thenLoop       ("animation.reinforcedossus.crackidle");
    private static final RawAnimation ANIM_CRACK_SLEEP      = RawAnimation.begin().thenLoop       ("animation.reinforcedossus.cracksleep");
    private static final RawAnimation ANIM_CRACK_WAKE       = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackwake");
    private static final RawAnimation ANIM_CRACK_WALK       = RawAnimation.begin().thenLoop       ("animation.reinforcedossus.crackwalk");
    private static final RawAnimation ANIM_CRACK_LIFT_LEFT  = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackliftleft");
    private static final RawAnimation ANIM_CRACK_LIFT_RIGHT = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackliftright");
    private static final RawAnimation ANIM_CRACK_SWING_LEFT = RawAnimation.begin().thenPlay("animation.reinforcedossus.crackswingleft");
    private static final RawAnimation ANIM_CRACK_SWING_RIGHT= RawAnimation.begin().thenPlay("animation.reinforcedossus.crackswingright");
    private static final RawAnimation ANIM_CRACK_SPECIAL    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackspecial");
    private static final RawAnimation ANIM_CRACK_SPECIAL_END= RawAnimation.begin().thenPlay("animation.reinforcedossus.crackspecialend");
    private static final RawAnimation ANIM_CRACK_HARD_LIFT  = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackhardlift");
    private static final RawAnimation ANIM_CRACK_HARD_SWING = RawAnimation.begin().thenPlay("animation.reinforcedossus.crackhardswing");

    // Rotate + pull animations
    private static final RawAnimation ANIM_ROTATE_LIFT    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.rotatelift");
    /**
     * The rotate clips are listed in play order. Only the 360 spin loops, because its state lasts
     * a server-set 100 ticks; the others hold their final pose until tickRotateAttack moves to the
     * next phase.
     */
    private static final RawAnimation ANIM_ROTATE_SPEED   = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.rotatespeed");
    private static final RawAnimation ANIM_ROTATE_360     = RawAnimation.begin().thenLoop       ("animation.reinforcedossus.rotate360");
    private static final RawAnimation ANIM_ROTATE_SLOW    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.rotateslow");
    private static final RawAnimation ANIM_ROTATE_RESET   = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.rotatereset");
    private static final RawAnimation ANIM_CRACK_ROTATE_LIFT    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackrotatelift");
    private static final RawAnimation ANIM_CRACK_ROTATE_SPEED   = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackrotatespeed");
    private static final RawAnimation ANIM_CRACK_ROTATE_360     = RawAnimation.begin().thenLoop       ("animation.reinforcedossus.crackrotate360");
    private static final RawAnimation ANIM_CRACK_ROTATE_SLOW    = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackrotateslow");
    private static final RawAnimation ANIM_CRACK_ROTATE_RESET   = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackrotatereset");
    // Pull attack reuses hardlift/swingleft animations for wind-up/swing visuals
    private static final RawAnimation ANIM_PULL_HARD_LIFT   = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.hardlift");
    /**
     * The pull states get their own constants even though the clip names match hardlift and
     * swingleft. This lets animController map STATE_PULL_LIFT and STATE_PULL_SWING separately from
     * the hard and normal attack states.
     */
    private static final RawAnimation ANIM_PULL_SWING_LEFT  = RawAnimation.begin().thenPlay("animation.reinforcedossus.swingleft");
    private static final RawAnimation ANIM_CRACK_PULL_HARD_LIFT  = RawAnimation.begin().thenPlayAndHold("animation.reinforcedossus.crackhardlift");
    private static final RawAnimation ANIM_CRACK_PULL_SWING_LEFT = RawAnimation.begin().thenPlay("animation.reinforcedossus.crackswingleft");

    // ── Synced data ────────────────────────────────────────────────────────────

    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(ReinforcedOssusEntity.class, EntityDataSerializers.INT);
    /**
     * DATA_STATE carries the state number to clients for animation. DATA_CRACKED selects the
     * cracked clip set; triggerCrack sets it and the save loader restores it, so the cracked look
     * survives a reload.
     */
    private static final EntityDataAccessor<Boolean> DATA_CRACKED =
            SynchedEntityData.defineId(ReinforcedOssusEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Both accessors get their starting values here, asleep and not cracked. The game builds the
     * synced data during construction, so any later entityData.get or set on these keys depends on
     * this definition.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_SLEEP);
        builder.define(DATA_CRACKED, false);
    }

    /**
     * Reads the synced copy, which is the value clients see; the server-side logic reads
     * currentState instead.
     */
    public int getStateForRenderer() { return entityData.get(DATA_STATE); }
    /**
     * Writes the server field and the synced value together, so the animation the client plays
     * follows every state change made on the server.
     */
    private void setState(int s) { currentState = s; entityData.set(DATA_STATE, s); }

    // ── State constants ────────────────────────────────────────────────────────

    public static final int STATE_SLEEP        = 0;
    public static final int STATE_WAKE         = 1;
    public static final int STATE_IDLE         = 2;
    public static final int STATE_WALK         = 3;
    public static final int STATE_LIFT_LEFT    = 4;
    public static final int STATE_LIFT_RIGHT   = 5;
    public static final int STATE_SWING_LEFT   = 6;
    public static final int STATE_SWING_RIGHT  = 7;
    public static final int STATE_SPECIAL      = 8;
    public static final int STATE_SPECIAL_END  = 9;
    public static final int STATE_HARD_LIFT    = 10;
    public static final int STATE_HARD_SWING   = 11;
    public static final int STATE_CRACK        = 12;
    public static final int STATE_DEATH        = 13;
    // States for rotate/pull attacks + rushdown
    public static final int STATE_ROTATE_LIFT   = 14;
    /**
     * States 14 to 21 belong to attacks tracked by flags and timers that are not saved. For that
     * reason readAdditionalSaveData turns this whole range back into STATE_IDLE.
     */
    public static final int STATE_ROTATE_SPEED  = 15;
    public static final int STATE_ROTATE_360    = 16;
    public static final int STATE_ROTATE_SLOW   = 17;
    public static final int STATE_ROTATE_RESET  = 18;
    public static final int STATE_PULL_LIFT     = 19;
    public static final int STATE_PULL_SWING    = 20;
    /**
     * Rushdown has no case in the state switch in tick. While rushdownActive is set, tick calls
     * tickRushdown and returns before it reaches the switch.
     */
    public static final int STATE_RUSHDOWN      = 21;

    // ── Timing constants ───────────────────────────────────────────────────────

    private static final int LIFT_HOLD_TICKS     = 30;
    /**
     * The normal swing lands when phaseTimer has dropped from 30 to 27, which is the third tick of
     * the swing state.
     */
    private static final int SWING_HIT_TICKS      = 3;    // normal swing hit timing
    private static final int SWING_TOTAL_TICKS    = 30;

    private static final int HARD_LIFT_TICKS      = 50;   // slower lift (wind-up)
    /**
     * The hard swing lands when phaseTimer falls from 35 to 27, on the eighth tick of the swing.
     * The fang line roll happens on that same tick.
     */
    private static final int HARD_SWING_HIT       = 8;    // hard swing hit timing
    private static final int HARD_SWING_TOTAL     = 35;

    private static final int SPECIAL_HOLD_TICKS  = 60;
    private static final int SPECIAL_END_TICKS   = 20;

    private static final int WAKE_TICKS          = 30;
    private static final int CRACK_TICKS         = 20;
    /**
     * The body stays frozen for 100 ticks (5 seconds) before tick() discards the entity. tickDeath
     * is overridden to do nothing, so this counter is what removes it.
     */
    private static final int DEATH_TOTAL_TICKS   = 100;

    /**
     * This is the invulnerability window opened by the wake hit. tickWake also clears it when the
     * 30-tick wake ends, so both end together.
     */
    private static final int I_FRAME_TICKS       = 30;
    /**
     * Ticks between runs of clearFluidsAndCobwebsNearby. Each run checks every block within a
     * radius of 5, over five hundred positions, so it runs once per interval instead of on every
     * tick.
     */
    private static final int FLUID_CLEAR_INTERVAL   = 20;
    // Passive attack speed: 20-49 ticks between attacks (phase 1)
    // After crack: 10-19 ticks between attacks (phase 2, much faster)
    private static final int ATTACK_COOLDOWN_MIN    = 20;
    /**
     * rollAttackCooldown treats the maximum as exclusive. tickSpecialEnd instead uses the maximum
     * directly as the cooldown after a special: 50 ticks, or 20 after the crack.
     */
    private static final int ATTACK_COOLDOWN_MAX    = 50;
    private static final int ATTACK_COOLDOWN_MIN_P2 = 10;   // phase 2: much faster
    private static final int ATTACK_COOLDOWN_MAX_P2 = 20;

    // Empowered aura duration: 500 ticks = 25s
    private static final int EMPOWER_TICKS          = 500;
    /**
     * Fire duration set by empowered hits, and on every hard hit and shockwave hit against a
     * player: 60 ticks, or 3 seconds.
     */
    private static final int FIRE_DURATION_TICKS    = 60;   // initial fire on hit
    /**
     * Ticks between fireballs in the special-end barrage. The end phase lasts 20 ticks, so the
     * barrage launches on its 1st and 11th ticks.
     */
    private static final int FIREBALL_INTERVAL      = 10;

    // ── Combat constants ───────────────────────────────────────────────────────

    private static final double NORMAL_ATK_RANGE    = 5.0;
    /**
     * inflate grows the bounding box on every axis. The hard hit therefore reaches 7 blocks out
     * from the hitbox edges, above and below as well as sideways, rather than 7 blocks from the
     * centre.
     */
    private static final double HARD_ATK_RANGE      = 7.0;
    /**
     * This range sets both the shockwave's push area and the radius of the ring drawn by
     * spawnShockwaveParticles.
     */
    private static final double SHOCKWAVE_RANGE     = 8.0;
    private static final float  SHOCKWAVE_DAMAGE    = 3.0f;
    private static final double SHOCKWAVE_KNOCKBACK = 2.5;
    /**
     * Attack endings restore this speed, but transitionToIdle then sets the speed to 0. Idle
     * therefore stands still until tickIdle switches to walk and sets CHASE_SPEED.
     */
    private static final double WALK_SPEED          = 0.32;
    private static final double CHASE_SPEED         = 0.36;

    // Damage multipliers for mace hits
    // Normal (Lift+Swing): 4× base ATK
    private static final float NORMAL_DAMAGE_MULT = 4.0f;
    // Hard (HardLift+HardSwing): 10× base ATK
    private static final float HARD_DAMAGE_MULT   = 10.0f;

    // Heavy knockback on hit
    private static final double KNOCKBACK_BASIC  = 3.0;
    /**
     * applyKnockback scales both horizontal and vertical knockback by the target's remaining
     * knockback resistance, with a floor of 30%.
     */
    private static final double KNOCKBACK_HEAVY  = 5.0;
    private static final double KNOCKBACK_VERTICAL_BASIC = 0.35;
    private static final double KNOCKBACK_VERTICAL_HEAVY = 0.55;

    // ── Double-swing ───────────────────────────────────────────────────────────
    // When triggered, plays lift→swing, holds for gap, then lift→swing again.
    // Each swing deals 1.5× base ATK (the second one 20% more).

    private static final int DOUBLE_SWING_LIFT_TICKS    = 30;   // initial lift
    /**
     * Full double-swing: lift 30, swing 20, gap 6, lift 30, swing 20, which is 106 ticks. The two
     * hits land on ticks 33 and 89 counted from the start.
     */
    private static final int DOUBLE_SWING_SWING_TICKS   = 20;   // swing duration
    private static final int DOUBLE_SWING_GAP_TICKS     = 6;    // gap between swings
    private static final int DOUBLE_SWING_HIT_TICK      = 3;    // tick within swing for hit
    /**
     * With the default attack damage of 12, the first hit deals 18 and the second 21.6. Hardmode
     * multiplies both by 1.2, giving 21.6 and about 25.9.
     */
    private static final float DOUBLE_SWING_DAMAGE_MULT = 1.5f;

    // ── Fang line (hard swing overlay) ────────────────────────────────────────
    // During hard swing, spawns fire in a line in the facing direction.

    private static final int   FANG_LINE_COUNT    = 10;   // number of segments
    /**
     * Particle segments sit 1.5, 3.0 up to 15.0 blocks ahead. Damage uses FANG_LINE_RANGE instead,
     * so it reaches targets up to 20 blocks along the line.
     */
    private static final double FANG_LINE_SPACING = 1.5;  // blocks between segments
    /**
     * A target counts as on the line when its sideways distance from the facing ray is at most
     * this, giving a strip 2.4 blocks wide.
     */
    private static final double FANG_LINE_WIDTH    = 1.2;  // lateral half-width
    private static final float FANG_LINE_DAMAGE   = 8.0f; // per hit
    private static final double FANG_LINE_RANGE   = 20.0; // max forward reach

    // ── Rotate attack ─────────────────────────────────────────────────────────
    // Multi-phase: rotatelift → rotatespeed → rotate360 (mobile!) → rotateslow → rotatereset

    private static final int ROTATE_LIFT_TICKS      = 40;
    private static final int ROTATE_SPEED_TICKS     = 25;
    private static final int ROTATE_SPEED_SWING_1   = 10;  // first gradual swing
    private static final int ROTATE_SPEED_SWING_2   = 15;  // second swing (faster)
    private static final int ROTATE_SPEED_SWING_3   = 20;  // third swing
    private static final int ROTATE_SPEED_SWING_4   = 25;  // fourth swing (full speed)
    /**
     * The whole rotate attack takes 265 ticks: lift 40, speed 25, spin 100, slow 40, pause 40 and
     * reset 20. A hit every 4 ticks gives 25 hit rounds during the spin.
     */
    private static final int ROTATE_360_DURATION    = 100;  // total spin duration
    private static final int ROTATE_360_HIT_INTERVAL = 4;   // hit every N ticks during spin
    private static final double ROTATE_360_RANGE    = 4.0;
    private static final float ROTATE_360_DAMAGE    = 6.0f;
    private static final int ROTATE_SLOW_TICKS      = 40;
    private static final int ROTATE_SLOW_SWING_1    = 5;   // 1st slow swing
    private static final int ROTATE_SLOW_SWING_2    = 10;  // 2nd slow swing
    private static final int ROTATE_SLOW_SWING_3    = 20;  // 3rd slow swing
    /**
     * This equals ROTATE_SLOW_TICKS, so the last wind-down sound plays on the same tick the slow
     * phase hands over to the pause.
     */
    private static final int ROTATE_SLOW_SWING_4    = 40;  // wind-down duration
    private static final int ROTATE_PAUSE_TICKS     = 40;  // after slowrotate before reset
    private static final int ROTATE_RESET_HOLD_TICKS = 20; // hold on reset before idle
    private static final int ROTATE_COOLDOWN_P1     = 900;
    /**
     * Rotate cooldowns are in ticks: 45 seconds before the crack and 30 after. They count down in
     * tick before any attack branch, so they also run during other attacks.
     */
    private static final int ROTATE_COOLDOWN_P2     = 600;
    /**
     * The spin sets this as the movement speed attribute, and moveTowardTargetOrRandom's 1.2
     * modifier scales it again.
     */
    private static final double ROTATE_MOVE_SPEED   = 0.38;

    // ── Pull attack ───────────────────────────────────────────────────────────
    // Shockwave pulls players toward Ossus, then heavy mace swing.

    private static final double PULL_SHOCKWAVE_RANGE = 8.0;
    /**
     * Pull speed is PULL_STRENGTH times (1 + (8 − d)/8) for a player at distance d. At 8 blocks
     * that is 2.5, at 4 blocks 3.75, and at 0.5 blocks about 4.69.
     */
    private static final double PULL_STRENGTH         = 2.5;
    private static final int PULL_LIFT_TICKS          = 30;
    private static final int PULL_DELAY_TICKS         = 40;
    private static final int PULL_SWING_HIT_TICK      = 3;
    private static final int PULL_SWING_TOTAL_TICKS   = 15;
    /**
     * With the default attack damage of 12 the pull swing deals 30, or 36 in hardmode.
     */
    private static final float PULL_SWING_DAMAGE_MULT = 2.5f;

    // ── Wither skulls (above cheese + damage counter) ─────────────────────────

    private static final int WITHER_SKULL_COUNT    = 5;
    /**
     * Five skulls 8 ticks apart make the barrage 40 ticks long. Those ticks only count on tick's
     * main path, outside multi-phase attacks.
     */
    private static final int WITHER_SKULL_INTERVAL = 8;

    // ── Above cheese ──────────────────────────────────────────────────────────

    private static final double ABOVE_CHEESE_Y_THRESHOLD = 4.0;
    private static final double ABOVE_CHEESE_XZ_RANGE    = 8.0;
    /**
     * The check runs once every 20 ticks; after a trigger, the cooldown below blocks all checks.
     */
    private static final int ABOVE_CHEESE_CHECK_INTERVAL = 20;
    private static final int ABOVE_CHEESE_COOLDOWN       = 100;  // 5 seconds between counters

    // ── Block trap counter ────────────────────────────────────────────────────

    private static final int BLOCK_TRAP_CHECK_INTERVAL = 10;
    private static final int BLOCK_TRAP_THRESHOLD      = 3;    // 3+ sides blocked = trapped

    // ── Damage counter ────────────────────────────────────────────────────────

    private static final float DAMAGE_CAP_THRESHOLD = 25.0f;   // non-mace cap
    private static final float MACE_DAMAGE_CAP      = 20.0f;   // mace cap
    /**
     * hurt refuses an over-cap hit even while this cooldown runs. The only difference is that
     * triggerDamageCounter returns early, so no counter happens.
     */
    private static final int DAMAGE_COUNTER_COOLDOWN = 200;     // 10s between counters

    // ── Rage rushdown ─────────────────────────────────────────────────────────

    private static final double RUSHDOWN_TRIGGER_RANGE = 20.0;
    /**
     * This is the movement speed attribute during the charge; tickRushdown's moveTo also passes a
     * 1.5 speed modifier on top.
     */
    private static final double RUSHDOWN_SPEED         = 0.55;
    private static final int RUSHDOWN_CHECK_INTERVAL   = 20;
    private static final int RUSHDOWN_COOLDOWN_TICKS   = 160;
    private static final int RUSHDOWN_MAX_TICKS        = 100;
    /**
     * The charge ends after 100 ticks, within 5 blocks of the target, or when no target is left.
     * The 160-tick cooldown starts in beginRushdown, so 60 ticks of it remain after a full-length
     * charge.
     */
    private static final double RUSHDOWN_STOP_RANGE    = 5.0;

    // ── Instance state ─────────────────────────────────────────────────────────

    int currentState = STATE_SLEEP;
    /**
     * Counts down for the single-state phases: wake, lift, swing, special, hard and crack. The
     * multi-phase attacks use their own counters, which count up.
     */
    private int phaseTimer = 0;
    /**
     * While positive, this stops tickIdle from rolling an attack and tickWalk from handing over to
     * idle. It drops by one each tick on every live path except the rushdown branch.
     */
    private int attackCooldown = 0;
    /**
     * False until the first hit. It gates the Hazel and golem target goals, the trap check,
     * rushdown and the follow goal.
     */
    private boolean awake = false;
    /**
     * Set before damage is applied so the crack is claimed once. hurt rolls it back if super.hurt
     * refuses the hit.
     */
    private boolean crackPlayed = false;
    /**
     * Set only when the 20-tick crack state ends. It switches on the phase-two attack cooldowns
     * and the shorter rotate cooldown.
     */
    private boolean crackLocked = false;
    /**
     * Once set, hurt refuses all damage and tick only runs the death countdown.
     */
    private boolean dying = false;
    private int deathTimer = 0;
    private boolean iFramesActive = false;
    private int iFrameTimer = 0;
    /**
     * Only the normal attack flips this, so its lifts alternate left and right. The double-swing
     * always starts on the left.
     */
    private boolean useLeftSwing = true;

    private boolean empowered = false;
    private int empowerTimer = 0;

    /**
     * -1 means no outcome has been chosen. 0 to 4 map to empower, summon, fireball, shockwave and
     * wither skulls in executeSpecialOutcome.
     */
    private int specialOutcome = -1;
    private int fireballCount = 0;
    private int fireballTimer = 0;
    /**
     * Guards tickSpecial so the switch to the end state happens once.
     */
    private boolean inSpecialEnd = false;

    /**
     * Set by the first successful unlock, so this entity calls LoreBookEvents.unlock at most once,
     * and only for the first server-side player passed to tryUnlockLore.
     */
    private boolean loreUnlocked = false;
    /**
     * Shared by the normal and hard swings. Each lift-to-swing change clears it so the swing lands
     * exactly one hit.
     */
    private boolean hitDealtThisSwing = false;

    private int fluidClearTimer = 0;

    // Double-swing state
    private boolean doubleSwingActive = false;
    private int doubleSwingPhase = 0;  // 0=lift1, 1=swing1, 2=gap, 3=lift2, 4=swing2
    /**
     * Counts up from 0 within each double-swing phase and is reset on every phase change.
     */
    private int doubleSwingTimer = 0;
    // Double-swing hit tracking: one hit at DOUBLE_SWING_HIT_TICK within each swing.
    // Both flags are reset in startDoubleSwing().
    private boolean doubleSwingHitLeft = false;
    private boolean doubleSwingHitRight = false;

    // Set when a hard swing rolls a fang line
    private boolean fangLinePending = false;

    // Rotate attack state
    private boolean rotateActive = false;
    /**
     * rotatePhase runs 0 to 5, matching the phase list above startRotateAttack.
     */
    private int rotatePhase = 0;
    private int rotateTimer = 0;
    /**
     * Checked only when tickIdle rolls the rotate slot. If it is still positive, that slot falls
     * back to a double-swing.
     */
    private int rotateCooldown = 0;
    /**
     * Counts spin ticks since the last hit round, separate from rotateTimer, so hits fall every 4
     * ticks.
     */
    private int rotate360HitTimer = 0;

    // Block trap check timer (wall-trap detection)
    private int blockTrapCooldown = 0;

    // Pull attack state
    private boolean pullActive = false;
    private int pullPhase = 0;
    private int pullTimer = 0;
    /**
     * Ensures the pull swing damages once even though the hit check runs on every later tick of
     * the swing.
     */
    private boolean pullHitDealt = false;

    // Hardmode snapshot taken at spawn; adds +20% to normal, double-swing and pull hits.
    private boolean wasHardmode = false;

    // Consecutive rotate hits; in hardmode the spin damage multiplier grows with it.
    // Reset when a rotate attack starts and ends.
    private int rotateHitCount = 0;

    // Wither skull barrage state
    private int witherSkullCount = 0;
    /**
     * The damage counter, the above-player check and special outcome 4 all share these. Any new
     * trigger restarts the count at 0, so overlapping triggers give one barrage, not two.
     */
    private int witherSkullTimer = 0;
    private boolean witherSkullFiring = false;

    // Above cheese counter cooldown
    private int aboveCheeseTimer = 0;
    /**
     * aboveCheeseTimer paces the checks; aboveCheeseCooldown pauses them after a trigger.
     */
    private int aboveCheeseCooldown = 0;

    // Block trap check
    private int blockTrapCheckTimer = 0;

    // Damage counter cooldown
    private int damageCounterCooldown = 0;

    // Rage rushdown
    private boolean rushdownActive = false;
    /**
     * rushdownTimer counts ticks into the current charge. rushdownCheckTimer paces the distance
     * check to every 20 eligible ticks.
     */
    private int rushdownTimer = 0;
    private int rushdownCooldown = 0;
    private int rushdownCheckTimer = 0;

    // Player target — Hazel and iron golems are tracked through getTarget()
    @Nullable private Player currentTarget = null;

    // ── Constructor ────────────────────────────────────────────────────────────

    public ReinforcedOssusEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // die() pays this reward itself through ExperienceOrb.award.
        this.xpReward = 750;
        // Together with checkDespawn and requiresCustomPersistence, this keeps the boss from
        // despawning when players move away.
        this.setPersistenceRequired();
        // tick sets this back to false every server tick as well.
        this.noPhysics = false;
        // Snapshot hardmode at spawn to prevent retroactive toggle exploits
        try { wasHardmode = Config.ENABLE_HARDMODE.get(); } catch (Exception e) { wasHardmode = false; }
    }

    /**
     * 650 health puts the crack threshold at 325. Full knockback resistance works together with
     * the empty push and isPushable false.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,         650.0)
                .add(Attributes.MOVEMENT_SPEED,     WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,       32.0)
                .add(Attributes.ATTACK_DAMAGE,      12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)   // cannot be knocked back
                .add(Attributes.ARMOR,              14.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // The boss can open and pass doors but does not swim. Combined with the fluid clearing in
        // tick, the paths it takes rarely include water.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(false);
        return nav;
    }

    /**
     * Lets the pathfinder plan drops of up to 10 blocks.
     */
    @Override public int getMaxFallDistance() { return 10; }
    /**
     * This no-op ignores pushes from other entities; knockback resistance covers knockback from
     * hits.
     */
    @Override public void push(double x, double y, double z) {}  // cannot be pushed
    /**
     * hurt also rejects the fire, lava and hot floor damage types explicitly.
     */
    @Override public boolean fireImmune() { return true; }       // immune to natural fire

    @Override
    protected void registerGoals() {
        // The follow goal is active only in STATE_WALK. No goal here targets players; tick scans
        // for the nearest survival player by hand.
        goalSelector.addGoal(1, new ReinforcedOssusFollowGoal(this));
        goalSelector.addGoal(2, new LookAtPlayerGoal(
                this, Player.class, 32.0f));
        // NearestAttackableTargetGoal scans on random ticks (about 1 in 10) and requires line of
        // sight. The awake check inside each predicate keeps the sleeping boss from targeting
        // Hazel or golems through this goal.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, HazelEntity.class,
                10, true, false, e -> e instanceof HazelEntity hz && hz.isAlive()
                                      && hz.isTamedByPlayer() && awake));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, IronGolem.class,
                10, true, false, g -> g.isAlive() && awake));
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Plays the boss's own step sound at 1.5 volume so it carries farther than the default.
        playSound(ModSounds.OSSUS_STEP.get(), 1.5f, 1.0f);
    }

    // ── Lore ──────────────────────────────────────────────────────────────────

    private void tryUnlockLore(Player player) {
        // Checked first, so a second unlock is never attempted once one has succeeded.
        if (loreUnlocked) return;
        // Only a ServerPlayer can be passed to LoreBookEvents.unlock; other players leave the flag
        // unset.
        if (!(player instanceof ServerPlayer sp)) return;
        loreUnlocked = true;
        LoreBookEvents.unlock(sp, "reinforcedossus");
    }

    // ── Culling ────────────────────────────────────────────────────────────────

    @Override
    public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(10.0); }

    // ── Damage override ────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // All damage logic runs on the server; on the client the hit is reported as not taken.
        if (level().isClientSide()) return false;

        // During the death countdown the boss takes no further damage, so die() cannot run twice
        // through hurt.
        if (dying) return false;

        // These are checked before the wake logic, so fire or lava cannot wake the boss.
        if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR)) {
            return false;
        }

        // This blocks all hits during the 30 ticks after waking, including hits that would trigger
        // the damage counter.
        if (iFramesActive) return false;

        // The first hit that gets through wakes the boss and is absorbed: it returns true without
        // passing damage to super.hurt, so health is unchanged.
        if (!awake) {
            awake = true;
            iFramesActive = true;
            iFrameTimer = I_FRAME_TICKS;
            setState(STATE_WAKE);
            phaseTimer = WAKE_TICKS;
            playSound(ModSounds.OSSUS_WAKE.get(), 4.0f, 1.0f);
            // A player who wakes the boss is picked up by tick's nearest-player scan. Hazel or a
            // golem has to be set as the target here.
            Entity attackerEntity = source.getEntity();
            if (attackerEntity instanceof Player attacker) {
                tryUnlockLore(attacker);
            } else if (attackerEntity instanceof HazelEntity hz && hz.isTamedByPlayer()) {
                setTarget(hz);
            } else if (attackerEntity instanceof IronGolem gol) {
                setTarget(gol);
            }
            // Returning true makes the hit look successful to the caller even though no damage was
            // applied.
            return true;
        }

        // Damage cap system:
        // Non-mace weapons: hits above 25 trigger the counter instead of dealing damage.
        // Mace: hits above 20 trigger the counter instead of dealing damage.
        // Normal mobs: uncapped — they can keep hitting forever.
        if (source.getEntity() instanceof Player attacker) {
            tryUnlockLore(attacker);

            // Only the main-hand item decides which cap applies, so a mace held in the offhand
            // counts as a non-mace hit.
            ItemStack weapon = attacker.getMainHandItem();
            boolean isMace = weapon.is(Items.MACE);

            // A mace hit of 25 triggers the counter (over 20), while the same 25 from a sword
            // passes (not over 25); 25.5 from a sword triggers it. The hit deals no damage in
            // either case.
            if (isMace && amount > MACE_DAMAGE_CAP) {
                triggerDamageCounter(attacker, amount);
                return false;
            } else if (!isMace && amount > DAMAGE_CAP_THRESHOLD) {
                triggerDamageCounter(attacker, amount);
                return false;
            }
        } else if (source.getEntity() instanceof HazelEntity hz && hz.isTamedByPlayer()) {
            setTarget(hz);
        } else if (source.getEntity() instanceof IronGolem gol) {
            setTarget(gol);
        }

        // Only one hit can claim the crack, because crackPlayed is set the moment the threshold is
        // crossed.
        boolean crossedCrack = false;
        // With 650 maximum health the threshold is 325. A 30-damage hit at 340 health would leave
        // 310, so it claims the crack.
        if (!crackPlayed && getHealth() - amount <= getMaxHealth() * 0.5f) {
            crackPlayed = true;
            crossedCrack = true;
        }

        // The damage goes through vanilla handling, which applies armour and the Resistance effect
        // kept by tick.
        boolean result = super.hurt(source, amount);
        // If vanilla refused the hit (for example during its own invulnerability ticks), the claim
        // is released so a later hit can crack.
        if (!result && crossedCrack) crackPlayed = false;
        if (result) {
            // Random hurt sound variation
            int hurtRoll = random.nextInt(3);
            SoundEvent hurtSound = hurtRoll == 0 ? ModSounds.OSSUS_HURT1.get()
                                 : hurtRoll == 1 ? ModSounds.OSSUS_HURT2.get()
                                 : ModSounds.OSSUS_HURT3.get();
            playSound(hurtSound, 3.0f, 1.0f);

            if (source.getEntity() instanceof Player player) {
                tryUnlockLore(player);
            }
            // Crack starts only after damage was applied. It does not start while the crack or
            // death state is already set; die() sets STATE_DEATH if the same hit killed the boss.
            if (crossedCrack && currentState != STATE_CRACK && currentState != STATE_DEATH) {
                triggerCrack();
            }
        }
        return result;
    }

    /** Triggered when player's weapon exceeds the damage cap threshold */
    private void triggerDamageCounter(Player attacker, float attemptedDamage) {
        // One counter per 200 ticks. The hit has already been refused by the caller, so returning
        // here only skips the effects.
        if (damageCounterCooldown > 0) return;
        damageCounterCooldown = DAMAGE_COUNTER_COOLDOWN;

        // Plays before the player branch, so the crack sound runs even when the player is null.
        playSound(ModSounds.OSSUS_CRACK.get(), 5.0f, 0.6f);

        // Launch the attacker away from Ossus
        if (attacker != null) {
            // The direction is normalised in 3D, but only x and z are used, times 3.5, with a
            // fixed 0.8 upward. A player far above the boss is pushed out more weakly.
            Vec3 dir = attacker.position().subtract(position()).normalize();
            attacker.setDeltaMovement(dir.x * 3.5, 0.8, dir.z * 3.5);
            // hasImpulse tells the game the velocity changed so it is applied to the player.
            attacker.hasImpulse = true;

            // Curses: weakness (10s), slowness (8s), blind + darkness
            attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2));   // 10s
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1)); // 8s
            attacker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0)); // 5s
            attacker.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0));  // 6s

            // Disable shields — unusable for 5s
            disableShield(attacker);

            // Set player on fire for 5s
            attacker.setRemainingFireTicks(100);

            // Reinforced Ossus consumes the power boost from the strike
            this.heal(getMaxHealth() * 0.05f);

            // Message
            if (attacker instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.literal(
                        "§4§l[Reinforced Ossus] §cInsufficient. Your weapons are beneath me."));
            }
        }

        // Shockwave from Ossus
        if (level() instanceof ServerLevel sl) {
            // The particle ring and the four skeletons appear even if the player branch was
            // skipped.
            spawnShockwaveParticles(sl);
            summonWitherSkeletons(sl, 4);
        }

        // Spawn wither skulls barrage
        witherSkullFiring = true;
        // Starts the skull barrage. tickWitherSkullFiring only advances it on tick's main path, so
        // it waits while a multi-phase attack is running.
        witherSkullCount = 0;
        witherSkullTimer = 0;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Accepts only Resistance and rejects every other effect, which makes the boss immune to
        // poison, wither and the like.
        return effect.getEffect().value() == MobEffects.DAMAGE_RESISTANCE.value();
    }

    @Override
    public void die(DamageSource source) {
        // die() may be reached more than once, for example from a kill command. This guard keeps
        // the death sequence, XP and player restore from repeating.
        if (dying) return;
        super.die(source);
        dying = true;
        deathTimer = 0;
        setState(STATE_DEATH);
        playSound(ModSounds.OSSUS_DEATH.get(), 5.0f, 1.0f);
        // Stopping navigation and zeroing speed keeps the body in place during the 100-tick death
        // countdown.
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

        if (level() instanceof ServerLevel sl) {
            // Pays the XP itself, because the empty tickDeath replaces vanilla's death handling.
            ExperienceOrb.award(sl, position(), xpReward);
            // Restore nearby players: full hp, no effects, regen+absorption
            List<Player> nearby = sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(64),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            for (Player p : nearby) {
                p.setHealth(p.getMaxHealth());
                // Removes every effect before adding fresh regeneration II (5 seconds) and
                // absorption II (30 seconds), so curses from the counter are cleared.
                p.removeAllEffects();
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 1));
            }
        }
    }

    /**
     * Left empty so vanilla's death countdown does not remove the entity; tick() discards it after
     * DEATH_TOTAL_TICKS.
     */
    @Override
    protected void tickDeath() {}

    // ── Main tick ──────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Vanilla movement, AI goals and effects run first. Everything below is server-only and
        // overrides what those did this tick.
        super.tick();
        if (level().isClientSide()) return;

        // Resets this on every server tick so no other code path can leave the boss passing
        // through blocks.
        this.noPhysics = false;

        // Keeps a permanent Resistance I effect; canBeAffected() rejects every other effect.
        if (!dying) {
            MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
            if (res == null || res.getDuration() < 5)
                addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
        }

        // This runs before the dying check, so fluids and cobwebs are also cleared during the
        // death countdown.
        fluidClearTimer++;
        if (fluidClearTimer >= FLUID_CLEAR_INTERVAL) {
            fluidClearTimer = 0;
            clearFluidsAndCobwebsNearby();
        }

        // While dying, the rest of tick is skipped: no cooldowns, attacks or targeting. The boss
        // is held still until it is discarded at tick 100.
        if (dying) {
            deathTimer++;
            setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            if (deathTimer >= DEATH_TOTAL_TICKS) discard();
            return;
        }

        // I-frames
        if (iFramesActive) {
            // Counts the wake i-frames down; tickWake also clears them at the end of the wake,
            // whichever comes first.
            iFrameTimer--;
            if (iFrameTimer <= 0) iFramesActive = false;
        }

        // Cooldowns
        if (rotateCooldown > 0) rotateCooldown--;
        // These cooldowns all count down before the exclusive attack branches, so they expire even
        // during long attacks.
        if (aboveCheeseCooldown > 0) aboveCheeseCooldown--;
        if (damageCounterCooldown > 0) damageCounterCooldown--;
        if (rushdownCooldown > 0) rushdownCooldown--;
        if (blockTrapCooldown > 0) blockTrapCooldown--;

        // Block trap escape check (when in a trap)
        tickBlockTrapCheck();

        // Above-cheese check
        tickAboveCheeseCheck();

        // Rushdown movement override
        if (rushdownActive) {
            // The rushdown branch returns before attackCooldown is decremented, so the cooldown
            // stays frozen during a charge.
            tickRushdown();
            return;
        }

        // Each multi-phase attack takes over the whole tick. Target refresh, empower countdown,
        // skull barrage and summon aggro correction wait until it ends; attackCooldown still
        // decrements.
        if (rotateActive) {
            tickRotateAttack();
            if (attackCooldown > 0) attackCooldown--;
            return;
        }
        if (pullActive) {
            tickPullAttack();
            // Pull and double-swing keep facing the target; rotate skips this so that navigation
            // steers its spin.
            LivingEntity faceTarget = resolveAnyTarget();
            if (faceTarget != null) faceTarget(faceTarget);
            if (attackCooldown > 0) attackCooldown--;
            return;
        }
        if (doubleSwingActive) {
            tickDoubleSwing();
            LivingEntity faceTarget = resolveAnyTarget();
            if (faceTarget != null) faceTarget(faceTarget);
            if (attackCooldown > 0) attackCooldown--;
            return;
        }

        // Empowered aura — 25s duration, fire particles every 20 ticks
        if (empowered) {
            // Counts down only on the main path. The particles appear when the remaining time is a
            // multiple of 20, for example at 480, 460 and so on, down to 0.
            empowerTimer--;
            if (empowerTimer <= 0) empowered = false;
            if (empowerTimer % 20 == 0) spawnFireParticles();
        }

        // Wither skull firing
        if (witherSkullFiring) {
            // Advances the shared skull barrage by one tick; five skulls take 40 main-path ticks.
            tickWitherSkullFiring();
        }

        // Summon aggro correction — scan nearby summoned wither skeletons and
        // redirect any that target Ossus onto the current player target.
        // Runs every 10 ticks to avoid per-tick overhead.
        tickFixSummonAggro();

        // Update target — nearest survival player, tamed Hazel or iron golem
        LivingEntity freshTarget = findNearestCombatTarget();
        // Only set currentTarget for players — Hazel/golem are handled via resolveAnyTarget()
        if (freshTarget instanceof Player p) {
            // The nearest combat target is recomputed every tick. A nearer Hazel or golem clears
            // currentTarget, so resolveAnyTarget then falls through to getTarget. This also runs
            // while the boss is asleep, where tickSleep keeps it still.
            currentTarget = p;
        } else {
            currentTarget = null;
            // Still set getTarget() so Hazel/golem are attacked when they are closest
            if (freshTarget != null) setTarget(freshTarget);
        }

        // Check for rushdown trigger
        tickRushdownCheck();

        // Only single-state phases are handled here. States 14 to 21 are driven by the flag
        // branches above, and any of them reaching here does nothing.
        switch (currentState) {
            case STATE_SLEEP        -> tickSleep();
            case STATE_WAKE         -> tickWake();
            case STATE_IDLE         -> tickIdle();
            case STATE_WALK         -> tickWalk();
            case STATE_LIFT_LEFT,
                 STATE_LIFT_RIGHT   -> tickLift();
            case STATE_SWING_LEFT,
                 STATE_SWING_RIGHT  -> tickSwing();
            case STATE_SPECIAL      -> tickSpecial();
            case STATE_SPECIAL_END  -> tickSpecialEnd();
            case STATE_HARD_LIFT    -> tickHardLift();
            case STATE_HARD_SWING   -> tickHardSwing();
            case STATE_CRACK        -> tickCrack();
        }

        // The decrement happens after the state switch, so a cooldown set this tick by an attack
        // ending is reduced by one straight away.
        if (attackCooldown > 0) attackCooldown--;

        // Always face target
        LivingEntity facingTarget = resolveAnyTarget();
        // The boss does not turn to face anyone while asleep or waking, so the wake animation
        // plays in the direction it already faced.
        if (facingTarget != null && currentState != STATE_SLEEP && currentState != STATE_WAKE) {
            faceTarget(facingTarget);
        }
    }

    // ── Rushdown (rage mode) ──────────────────────────────────────────────────

    private void tickRushdownCheck() {
        // A new charge can only start when the boss is awake, not already charging, off cooldown,
        // and idle or walking.
        if (rushdownActive || rushdownCooldown > 0 || !awake) return;
        if (currentState != STATE_IDLE && currentState != STATE_WALK) return;
        LivingEntity target = resolveAnyTarget();
        if (target == null) return;

        // This timer only counts on eligible ticks. It is not reset when the boss leaves idle or
        // walk, so a check can fire soon after returning.
        rushdownCheckTimer++;
        if (rushdownCheckTimer < RUSHDOWN_CHECK_INTERVAL) return;
        rushdownCheckTimer = 0;

        // distanceTo is a 3D distance, so a target high above can also count as 20 or more blocks
        // away.
        double dist = distanceTo(target);
        // From idle or walk, rushdown triggers on distance alone: a target 20 or more blocks away.
        if (dist >= RUSHDOWN_TRIGGER_RANGE) {
            beginRushdown();
        }
    }

    private void beginRushdown() {
        rushdownActive = true;
        rushdownTimer = 0;
        // The cooldown starts when the charge begins, so it overlaps the charge itself.
        rushdownCooldown = RUSHDOWN_COOLDOWN_TICKS;
        setState(STATE_RUSHDOWN);
        // Speed is raised through the attribute; the moveTo modifier in tickRushdown scales it
        // further.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(RUSHDOWN_SPEED);
        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 4.0f, 1.2f);
    }

    private void tickRushdown() {
        rushdownTimer++;
        LivingEntity target = resolveAnyTarget();
        if (target == null) { endRushdown(); return; }

        // The boss re-aims and re-paths every tick of the charge toward the target's current
        // position.
        faceTarget(target);
        getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.5);

        double dist = distanceTo(target);
        if (dist <= RUSHDOWN_STOP_RANGE) {
            endRushdown();
            return;
        }

        // Flame trail every third tick of the charge.
        if (level() instanceof ServerLevel sl && rushdownTimer % 3 == 0) {
            sl.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.0, getZ(), 5, 0.5, 0.3, 0.5, 0.02);
        }

        if (rushdownTimer >= RUSHDOWN_MAX_TICKS) {
            endRushdown();
        }
    }

    private void endRushdown() {
        rushdownActive = false;
        rushdownTimer = 0;
        // Restores walking speed before transitionToIdle sets it to 0, so the boss ends the charge
        // standing still.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        getNavigation().stop();
        transitionToIdle();
    }

    // ── Block trap check ──────────────────────────────────────────────────────

    private void tickBlockTrapCheck() {
        // Skipped before waking and during the 100-tick cooldown that follows a breakout.
        if (dying || !awake) return;
        if (blockTrapCooldown > 0) return;

        blockTrapCheckTimer++;
        if (blockTrapCheckTimer < BLOCK_TRAP_CHECK_INTERVAL) return;
        blockTrapCheckTimer = 0;

        BlockPos center = blockPosition();
        int blockedSides = 0;

        // Check 4 cardinal directions at ground level and head level
        Direction[] dirs = { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST };
        for (Direction dir : dirs) {
            BlockPos side = center.relative(dir);
            // A side counts as blocked when the block at foot level or the one above it is not
            // air. Fluids and non-solid blocks like grass also count.
            if (!level().getBlockState(side).isAir() || !level().getBlockState(side.above()).isAir()) {
                blockedSides++;
            }
        }

        // Also check ceiling
        boolean ceiling = !level().getBlockState(center.above(2)).isAir()
                || !level().getBlockState(center.above(3)).isAir();

        // For example, walls on north and south plus a block two above the feet trigger a
        // breakout, while walls on north and south alone do not.
        if (blockedSides >= BLOCK_TRAP_THRESHOLD || (blockedSides >= 2 && ceiling)) {
            breakFreeFromTrap();
            blockTrapCooldown = 100;
        }
    }

    private void breakFreeFromTrap() {
        // Break nearby blocks and knock back trappers
        BlockPos center = blockPosition();
        int radius = 3;
        // Breaks a disc of radius 3 (dx² + dz² ≤ 9) from one block below the feet to four above.
        // Only this cylinder is cleared, not the full cube.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 4; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radius * radius) continue;
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level().getBlockState(pos);
                    // Negative hardness marks unbreakable blocks, and 50 is obsidian's hardness,
                    // so blocks that hard or harder stay. destroyBlock with true drops the blocks
                    // as items.
                    if (!state.isAir()
                            && state.getDestroySpeed(level(), pos) >= 0  // can break
                            && state.getDestroySpeed(level(), pos) < 50) { // not obsidian
                        level().destroyBlock(pos, true);
                    }
                }
            }
        }
        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 5.0f, 0.7f);
        if (level() instanceof ServerLevel sl) spawnShockwaveParticles(sl);

        // Knockback trappers
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(6.0), p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        // Every survival player within 6 blocks of the hitbox is pushed outward at 2.0
        // horizontally and 0.5 up.
        for (Player p : nearby) {
            Vec3 dir = p.position().subtract(position()).normalize();
            p.setDeltaMovement(dir.x * 2.0, 0.5, dir.z * 2.0);
            p.hasImpulse = true;
        }
    }

    // ── Above cheese check ────────────────────────────────────────────────────

    private void tickAboveCheeseCheck() {
        // Unlike the trap check, this does not look at awake, so it also runs while the boss
        // sleeps.
        if (dying || aboveCheeseCooldown > 0) return;

        aboveCheeseTimer++;
        if (aboveCheeseTimer < ABOVE_CHEESE_CHECK_INTERVAL) return;
        aboveCheeseTimer = 0;

        // Check for survival players directly above (tall column)
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(ABOVE_CHEESE_XZ_RANGE, 30, ABOVE_CHEESE_XZ_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        for (Player player : nearby) {
            double yDiff = player.getY() - getY();
            // A player has to stand at least 4 blocks above the boss's feet and within 8 blocks
            // horizontally.
            if (yDiff < ABOVE_CHEESE_Y_THRESHOLD) continue;
            double dx = player.getX() - getX();
            double dz = player.getZ() - getZ();
            double xzDist = Math.sqrt(dx * dx + dz * dz);
            if (xzDist > ABOVE_CHEESE_XZ_RANGE) continue;

            // Player is above — trigger wither counter
            aboveCheeseCooldown = ABOVE_CHEESE_COOLDOWN;
            // currentTarget is usually overwritten by the next tick's nearest-target scan. The
            // skulls aim at whoever resolveAnyTarget returns at each launch.
            currentTarget = player;  // target the cheese player

            // Spawn wither skulls barrage at column
            witherSkullFiring = true;
            witherSkullCount = 0;
            witherSkullTimer = 0;

            // Break the blocks above Ossus up to the player's height
            BlockPos above = blockPosition();
            // Clears a 5×5 column from two blocks above the boss up to yDiff + 2. For a player 10
            // blocks up that is layers 2 to 12, and the same hardness rule as breakFreeFromTrap
            // applies.
            for (int y = 2; y <= (int)yDiff + 2; y++) {
                for (int bx = -2; bx <= 2; bx++) {
                    for (int bz = -2; bz <= 2; bz++) {
                        BlockPos bp = above.offset(bx, y, bz);
                        BlockState state = level().getBlockState(bp);
                        if (!state.isAir() && state.getDestroySpeed(level(), bp) >= 0
                                && state.getDestroySpeed(level(), bp) < 50) {
                            level().destroyBlock(bp, true);  // break the column
                        }
                    }
                }
            }

            playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 4.0f, 0.9f);
            if (player instanceof ServerPlayer sp) tryUnlockLore(sp);
            return;
        }
    }

    // ── Attack cooldown helper ────────────────────────────────────────────────

    /** After crack, passive attack speed is much faster (10-19 ticks instead of 20-49) */
    private int rollAttackCooldown() {
        // nextInt excludes its bound, so phase two gives 10 + 0..9 = 10 to 19 ticks and phase one
        // 20 + 0..29 = 20 to 49.
        if (crackLocked) {
            return ATTACK_COOLDOWN_MIN_P2 + random.nextInt(ATTACK_COOLDOWN_MAX_P2 - ATTACK_COOLDOWN_MIN_P2);
        }
        return ATTACK_COOLDOWN_MIN + random.nextInt(ATTACK_COOLDOWN_MAX - ATTACK_COOLDOWN_MIN);
    }

    // ── State tick methods ─────────────────────────────────────────────────────

    private void tickSleep() {
        // Pins the sleeping boss in place on every tick; the first hit in hurt is what moves it to
        // STATE_WAKE.
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickWake() {
        phaseTimer--;
        if (phaseTimer <= 0) {
            // The i-frames are ended here as well as by their own timer.
            iFramesActive = false;
            iFrameTimer = 0;
            transitionToIdle();
        }
    }

    private void tickIdle() {
        LivingEntity target = resolveAnyTarget();
        if (target == null) return;
        // While the cooldown runs, the boss stands in idle even if the target is out of reach;
        // walking starts only when the cooldown is done.
        if (attackCooldown > 0) return;

        double dist = distanceTo(target);

        // Re-approach hysteresis — only kick back into walk if clearly beyond attack range.
        // Prevents flip-flop when target hovers at ~6 blocks.
        if (dist > 6.0) {
            setState(STATE_WALK);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            return;
        }

        // Roll attack — heavily weighted toward the double-swing attack.
        // Double-swing: 8/30 ≈ 27%
        // Normal:       3/30 = 10%
        // Hard:         3/30 = 10%
        // Special-noE:  3/30 = 10%
        // Special-E:    3/30 = 10%
        // Pull:         4/30 ≈ 13%
        // Rotate/double: 6/30 = 20% (rotate if off cooldown, otherwise double-swing)
        boolean rotateReady = rotateCooldown <= 0;
        // roll 0 to 29: 0–7 double-swing, 8–10 normal, 11–13 hard, 14–16 non-empower special,
        // 17–19 full special, 20–23 pull, and 24–29 rotate or the double-swing fallback.
        int roll = random.nextInt(30);
        if (roll <= 7) {
            startDoubleSwing();                      // 27% — many consecutive swings
        } else if (roll <= 10) {
            startNormalAttack();                     // 10%
        } else if (roll <= 13) {
            startHardAttack();                       // 10%
        } else if (roll <= 16) {
            startSpecialNonEmpower();                // 10%
        } else if (roll <= 19) {
            startSpecial();                          // 10% empowered
        } else if (roll <= 23) {
            startPullAttack();                       // 13%
        } else if (rotateReady) {
            startRotateAttack();                     // 20% 360 attack
        } else {
            startDoubleSwing();                      // 20% fallback to double-swing
        }
    }

    private void tickWalk() {
        // Losing the target in walk returns to idle, which sets the speed to 0.
        LivingEntity target = resolveAnyTarget();
        if (target == null) { transitionToIdle(); return; }

        // Re-paths to the target every tick; the follow goal does the same while the state is
        // walk.
        getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);

        // Stops only when in range and the cooldown is done. Within 5 blocks with the cooldown
        // still running, the boss keeps pressing toward the target.
        if (distanceTo(target) <= NORMAL_ATK_RANGE && attackCooldown <= 0) {
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    // ── Knockback helper ───────────────────────────────────────────────────────

    private void applyKnockback(LivingEntity target, double strength, double verticalKick) {
        // Only the horizontal part of the offset sets the direction; the vertical kick is given
        // separately.
        Vec3 dir = target.position().subtract(position());
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // A target standing almost exactly above or below has no horizontal direction and gets no
        // knockback at all.
        if (len < 0.001) return;
        double dx = dir.x / len;
        double dz = dir.z / len;

        // Apply through knockback resistance if target has it (players do)
        double resistance = 0.0;
        if (target.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            resistance = target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getValue();
        }
        // Resistance 0.4 gives a 0.6 multiplier, and full resistance still gives 0.3, so heavy
        // knockback always moves the target somewhat.
        double effective = Math.max(0.3, 1.0 - resistance);

        // This replaces the target's velocity rather than adding to it.
        target.setDeltaMovement(dx * strength * effective, verticalKick * effective,
                dz * strength * effective);
        // hurtMarked makes the server send the new velocity to the client, which is what moves a
        // player.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    // ── Normal attack (Lift + Swing) ──────────────────────────────────────────

    private void startNormalAttack() {
        this.hitDealtThisSwing = false;
        // Picks the lift side from the flag and flips it, so successive normal attacks alternate
        // left and right.
        int side = useLeftSwing ? STATE_LIFT_LEFT : STATE_LIFT_RIGHT;
        useLeftSwing = !useLeftSwing;
        setState(side);
        phaseTimer = LIFT_HOLD_TICKS;
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.2f);
        getNavigation().stop();
        // The boss stands still through the whole lift and swing; tickSwing restores speed when
        // the swing ends.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickLift() {
        phaseTimer--;
        if (phaseTimer <= 0) {
            this.hitDealtThisSwing = false;
            // The swing side follows from the current lift state, so left lifts lead to left
            // swings.
            int swing = (currentState == STATE_LIFT_LEFT) ? STATE_SWING_LEFT : STATE_SWING_RIGHT;
            setState(swing);
            playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 1.0f);
            phaseTimer = SWING_TOTAL_TICKS;
        }
    }

    private void tickSwing() {
        phaseTimer--;
        // The hit lands once phaseTimer reaches 27, and the flag keeps it to one hit even though
        // the condition stays true for the rest of the swing.
        if (!hitDealtThisSwing && phaseTimer <= (SWING_TOTAL_TICKS - SWING_HIT_TICKS)) {
            hitDealtThisSwing = true;
            performNormalHit();
        }
        if (phaseTimer <= 0) {
            // The cooldown is rolled only when the swing ends, so the lift and swing time is not
            // counted against it.
            attackCooldown = rollAttackCooldown();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    private void performNormalHit() {
        LivingEntity target = resolveAnyTarget();
        // Uses the single resolved target only; unlike the hard hit, other entities nearby are not
        // struck.
        if (target == null || !(level() instanceof ServerLevel)) return;
        // Gate melee by range — survival players can run away mid-swing
        if (distanceTo(target) > NORMAL_ATK_RANGE) return;
        // The shield goes on cooldown before the damage is applied, so a raised shield cannot
        // absorb this hit.
        if (target instanceof Player p) disableShield(p);
        // The current attribute value is used, so any attack-damage modifiers also scale the 4×
        // multiplier: 12 × 4 = 48 by default.
        float base = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue();
        float damage = base * NORMAL_DAMAGE_MULT;
        // Hardmode raises 48 to 57.6 with the default attack damage.
        if (wasHardmode) damage *= 1.2f;  // 4x via mult, hardmode = 4.8x total
        target.hurt(level().damageSources().mobAttack(this), damage);
        // Empowered hits also set the target on fire for 60 ticks.
        if (empowered) target.setRemainingFireTicks(FIRE_DURATION_TICKS);
        applyKnockback(target, KNOCKBACK_BASIC, KNOCKBACK_VERTICAL_BASIC);
        playSound(ModSounds.OSSUS_HIT_NORMAL.get(), 3.0f, 1.0f);
        if (target instanceof Player player) tryUnlockLore(player);
    }

    // ── Double-swing attack ───────────────────────────────────────────────────
    // Lift → Swing (1.5× base ATK) → Gap → Lift → Swing (1.8× base ATK). Both hits
    // land on the target for a devastating combo.

    private void startDoubleSwing() {
        // Clears both hit flags and the phase counter here, so each double-swing lands exactly two
        // hits at most.
        doubleSwingActive = true;
        doubleSwingPhase = 0;
        doubleSwingTimer = 0;
        doubleSwingHitLeft = false;
        doubleSwingHitRight = false;
        // Always opens with the left lift and leaves useLeftSwing untouched.
        setState(STATE_LIFT_LEFT);
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.2f);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickDoubleSwing() {
        // The timer counts up before the phase check, so a threshold of 30 is met on the 30th tick
        // of that phase.
        doubleSwingTimer++;
        switch (doubleSwingPhase) {
            case 0 -> {
                // Lift 1
                if (doubleSwingTimer >= DOUBLE_SWING_LIFT_TICKS) {
                    doubleSwingPhase = 1;
                    doubleSwingTimer = 0;
                    setState(STATE_SWING_LEFT);
                    playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 1.0f);
                }
            }
            case 1 -> {
                // Swing 1 — hit at tick 3
                if (!doubleSwingHitLeft && doubleSwingTimer >= DOUBLE_SWING_HIT_TICK) {
                    doubleSwingHitLeft = true;
                    performDoubleSwingHit(false);
                }
                if (doubleSwingTimer >= DOUBLE_SWING_SWING_TICKS) {
                    doubleSwingPhase = 2;
                    doubleSwingTimer = 0;
                }
            }
            case 2 -> {
                // Gap — target's i-frames tick down
                if (doubleSwingTimer >= DOUBLE_SWING_GAP_TICKS) {
                    doubleSwingPhase = 3;
                    doubleSwingTimer = 0;
                    setState(STATE_LIFT_RIGHT);
                    playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.1f);
                }
            }
            case 3 -> {
                // Lift 2
                if (doubleSwingTimer >= DOUBLE_SWING_LIFT_TICKS) {
                    doubleSwingPhase = 4;
                    doubleSwingTimer = 0;
                    setState(STATE_SWING_RIGHT);
                    playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 0.95f);
                }
            }
            case 4 -> {
                // Swing 2 — hit at tick 3
                if (!doubleSwingHitRight && doubleSwingTimer >= DOUBLE_SWING_HIT_TICK) {
                    doubleSwingHitRight = true;
                    performDoubleSwingHit(true);
                }
                // Ending the second swing clears the active flag and rolls the cooldown, then
                // tick's normal path resumes next tick.
                if (doubleSwingTimer >= DOUBLE_SWING_SWING_TICKS) {
                    doubleSwingActive = false;
                    doubleSwingPhase = 0;
                    doubleSwingTimer = 0;
                    attackCooldown = rollAttackCooldown();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
                    transitionToIdle();
                }
            }
        }
    }

    private void performDoubleSwingHit(boolean isRight) {
        LivingEntity target = resolveAnyTarget();
        if (target == null || !(level() instanceof ServerLevel)) return;
        // Range gate — Ossus can punch air only if you actually walked out of range
        if (distanceTo(target) > NORMAL_ATK_RANGE) return;
        if (target instanceof Player p) disableShield(p);
        float base = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue();
        float damage = base * DOUBLE_SWING_DAMAGE_MULT;
        // Multipliers stack: 12 × 1.5 × 1.2 × 1.2 ≈ 25.9 for a hardmode second hit.
        if (isRight) damage *= 1.2f; // Slightly stronger second hit (20% bonus)
        if (wasHardmode) damage *= 1.2f;
        target.hurt(level().damageSources().mobAttack(this), damage);
        if (empowered) target.setRemainingFireTicks(FIRE_DURATION_TICKS);
        applyKnockback(target, KNOCKBACK_BASIC, KNOCKBACK_VERTICAL_BASIC);
        playSound(ModSounds.OSSUS_HIT_NORMAL.get(), 3.0f, 1.0f);
        if (target instanceof Player player) tryUnlockLore(player);
    }

    // ── Hard attack (Mace) — damage 10x base ──────────────────────────────────

    private void startHardAttack() {
        this.hitDealtThisSwing = false;
        // Clears any leftover fang flag so a new hard attack only fires a line if its own roll
        // succeeds.
        this.fangLinePending = false;
        setState(STATE_HARD_LIFT);
        phaseTimer = HARD_LIFT_TICKS;
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 4.0f, 0.8f);
        // One burst at the start; tickHardLift adds more when phaseTimer is a multiple of 8 (48,
        // 40 and so on down to 0).
        spawnHardLiftParticles();
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickHardLift() {
        phaseTimer--;
        if (phaseTimer % 8 == 0) spawnHardLiftParticles();
        if (phaseTimer <= 0) {
            this.hitDealtThisSwing = false;
            setState(STATE_HARD_SWING);
            playSound(ModSounds.OSSUS_SWING_HARD.get(), 4.0f, 1.0f);
            // The hard swing lasts 35 ticks, and its hit lands when phaseTimer reaches 27.
            phaseTimer = HARD_SWING_TOTAL;
        }
    }

    private void tickHardSwing() {
        phaseTimer--;
        if (!hitDealtThisSwing && phaseTimer <= (HARD_SWING_TOTAL - HARD_SWING_HIT)) {
            hitDealtThisSwing = true;
            performHardHit();
            // Chance for fang line
            if (random.nextFloat() < 0.4f) {
                fangLinePending = true;
            }
        }
        if (fangLinePending) {
            fangLinePending = false;
            performFangLine();
        }
        // Cooldown and speed are handled as in the normal swing, and transitionToIdle then zeroes
        // the speed.
        if (phaseTimer <= 0) {
            attackCooldown = rollAttackCooldown();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    private void performHardHit() {
        if (!(level() instanceof ServerLevel)) return;
        // The area hit strikes every eligible player, Hazel and golem in the box, not just the
        // current target.
        AABB hitBox = getBoundingBox().inflate(HARD_ATK_RANGE);
        // Heavy damage (10x base) against players
        for (Player target : level().getEntitiesOfClass(Player.class, hitBox,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            disableShield(target);
            // 12 × 10 = 120 damage with defaults. Hardmode adds nothing to this attack.
            float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            target.hurt(level().damageSources().mobAttack(this), damage);
            // Players and Hazel always burn on a hard hit, whether or not the boss is empowered;
            // golems do not.
            target.setRemainingFireTicks(FIRE_DURATION_TICKS);
            applyKnockback(target, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
            tryUnlockLore(target);
        }
        // Same damage against tamed Hazel
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class, hitBox,
                hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            float dmg = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            hazel.hurt(level().damageSources().mobAttack(this), dmg);
            hazel.setRemainingFireTicks(FIRE_DURATION_TICKS);
            applyKnockback(hazel, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
        }
        // Iron golems
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class, hitBox, g -> g.isAlive())) {
            float dmg = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            golem.hurt(level().damageSources().mobAttack(this), dmg);
            applyKnockback(golem, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
        }
        playSound(ModSounds.OSSUS_HIT_HARD.get(), 4.0f, 1.0f);
    }

    // ── Fang line — fire blown forward during hard swing ──────────────────────

    private void performFangLine() {
        if (!(level() instanceof ServerLevel sl)) return;

        // Facing direction of Ossus
        double yawRad = Math.toRadians(getYRot() + 90);
        double dirX = Math.cos(yawRad);
        double dirZ = Math.sin(yawRad);

        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 4.0f, 1.2f);

        // Draws 10 segments of flame and lava particles along the facing line. The particles are
        // only visual; damage uses the projection test below.
        for (int i = 0; i < FANG_LINE_COUNT; i++) {
            double dist = (i + 1) * FANG_LINE_SPACING;
            double fx = getX() + dirX * dist;
            double fz = getZ() + dirZ * dist;

            // Fire particle at each segment
            sl.sendParticles(ParticleTypes.FLAME, fx, getY() + 0.1, fz, 8, 0.3, 0.5, 0.3, 0.05);
            sl.sendParticles(ParticleTypes.LAVA, fx, getY() + 0.3, fz, 3, 0.2, 0.2, 0.2, 0.02);
        }

        // Damage entities along the line
        AABB lineBox = getBoundingBox().inflate(FANG_LINE_RANGE, 2.0, FANG_LINE_RANGE);
        for (Player target : level().getEntitiesOfClass(Player.class, lineBox,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            double relX = target.getX() - getX();
            double relZ = target.getZ() - getZ();
            // along is the distance in front of the boss, and lateral is the sideways distance
            // from the line. A target 6 ahead and 1 to the side is hit (1 ≤ 1.2); 6 ahead and 2 to
            // the side is not.
            double along = relX * dirX + relZ * dirZ;
            double lateral = Math.abs(relX * (-dirZ) + relZ * dirX);
            // The 0.5 minimum excludes targets level with or behind the boss.
            if (along >= 0.5 && along <= FANG_LINE_RANGE
                    && lateral <= FANG_LINE_WIDTH) {
                disableShield(target);
                target.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
                if (empowered) target.setRemainingFireTicks(FIRE_DURATION_TICKS);
                // Keeps the horizontal velocity and sets an upward pop of 0.35.
                target.setDeltaMovement(target.getDeltaMovement().x, 0.35, target.getDeltaMovement().z);
                tryUnlockLore(target);
            }
        }
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class, lineBox,
                hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            double relX = hazel.getX() - getX();
            double relZ = hazel.getZ() - getZ();
            double along = relX * dirX + relZ * dirZ;
            double lateral = Math.abs(relX * (-dirZ) + relZ * dirX);
            if (along >= 0.5 && along <= FANG_LINE_RANGE
                    && lateral <= FANG_LINE_WIDTH) {
                hazel.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
                if (empowered) hazel.setRemainingFireTicks(FIRE_DURATION_TICKS);
                hazel.setDeltaMovement(hazel.getDeltaMovement().x, 0.35, hazel.getDeltaMovement().z);
            }
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class, lineBox, g -> g.isAlive())) {
            double relX = golem.getX() - getX();
            double relZ = golem.getZ() - getZ();
            double along = relX * dirX + relZ * dirZ;
            double lateral = Math.abs(relX * (-dirZ) + relZ * dirX);
            if (along >= 0.5 && along <= FANG_LINE_RANGE
                    && lateral <= FANG_LINE_WIDTH) {
                golem.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
                golem.setDeltaMovement(golem.getDeltaMovement().x, 0.35, golem.getDeltaMovement().z);
            }
        }
    }

    // ── Pull attack (Shockwave pull + heavy swing) ────────────────────────────
    // Shockwave sucks survival players toward Ossus. 3.5s later, heavy swing.

    private void startPullAttack() {
        // Resets all pull state before the shockwave; the shockwave fires on the same tick the
        // attack starts.
        pullActive = true;
        pullPhase = 0;
        pullTimer = 0;
        pullHitDealt = false;
        // Immediately execute the pull shockwave
        executePullShockwave();
        setState(STATE_PULL_LIFT);
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 4.0f, 1.0f);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void executePullShockwave() {
        if (!(level() instanceof ServerLevel sl)) return;

        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 5.0f, 0.8f);
        // Draws 36 flames every 10° around an 8-block ring. Inward rings at radii 8, 6, 4 and 2
        // give the spiral; the 0.5 cutoff is never reached with these numbers.
        for (int i = 0; i < 36; i++) {
            double angle = Math.toRadians(i * 10);
            double px = getX() + Math.cos(angle) * PULL_SHOCKWAVE_RANGE;
            double pz = getZ() + Math.sin(angle) * PULL_SHOCKWAVE_RANGE;
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, px, getY() + 0.5, pz, 3, 0.0, 0.2, 0.0, 0.02);
            // Inward-pulling spiral effect
            for (int j = 0; j < 4; j++) {
                double r = PULL_SHOCKWAVE_RANGE - j * 2.0;
                if (r < 0.5) break;
                double ipx = getX() + Math.cos(angle) * r;
                double ipz = getZ() + Math.sin(angle) * r;
                sl.sendParticles(ParticleTypes.ENCHANT, ipx, getY() + 0.5, ipz, 2, 0.1, 0.3, 0.1, 0.1);
            }
        }

        // Pull survival players within range toward Ossus (no damage)
        for (Player player : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(PULL_SHOCKWAVE_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // Direction from player TO Ossus (pull toward self)
            Vec3 pullDir = this.position().subtract(player.position());
            double dist = pullDir.length();
            // A player practically on top of the boss is skipped, which avoids normalising a
            // near-zero vector.
            if (dist < 0.5) continue;
            pullDir = pullDir.normalize();

            // Stronger closer to Ossus
            double strength = PULL_STRENGTH * (1.0 + (PULL_SHOCKWAVE_RANGE - dist) / PULL_SHOCKWAVE_RANGE);
            // This replaces the player's velocity, with a small fixed 0.15 lift so the player does
            // not drag along the ground.
            player.setDeltaMovement(pullDir.x * strength, 0.15, pullDir.z * strength);
            player.hasImpulse = true;
            // Both flags are needed for a server-side velocity change to reach the player's
            // client.
            player.hurtMarked = true;

            tryUnlockLore(player);
        }
    }

    private void tickPullAttack() {
        pullTimer++;
        switch (pullPhase) {
            // Timings: 30 ticks of pull, 40 of pause, then the swing lands on
            // its third tick. That puts the hit 73 ticks after the shockwave, and the attack ends
            // at 85.
            case 0 -> {
                // Wait for pull to play out (1.5s)
                if (pullTimer >= PULL_LIFT_TICKS) {
                    // The pull phase ends after 30 ticks with no state change; the lift animation
                    // keeps holding through the pause.
                    pullPhase = 1;
                    pullTimer = 0;
                }
            }
            case 1 -> {
                // Pause — let players settle (no swing animation yet)
                if (pullTimer >= PULL_DELAY_TICKS) {
                    pullPhase = 2;
                    pullTimer = 0;
                    pullHitDealt = false;
                    // The swing animation starts 70 ticks after the shockwave. pullHitDealt is
                    // cleared again here in case anything set it earlier.
                    setState(STATE_PULL_SWING);
                    playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 4.0f, 1.3f);
                }
            }
            case 2 -> {
                // Swing
                if (!pullHitDealt && pullTimer >= PULL_SWING_HIT_TICK) {
                    pullHitDealt = true;
                    performPullSwingHit();
                }
                if (pullTimer >= PULL_SWING_TOTAL_TICKS) {
                    pullActive = false;
                    pullPhase = 0;
                    pullTimer = 0;
                    attackCooldown = rollAttackCooldown();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
                    transitionToIdle();
                }
            }
        }
    }

    private void performPullSwingHit() {
        if (!(level() instanceof ServerLevel)) return;
        // Any survival player in the box inflated by 5 is hit, whether the pull dragged them there
        // or not.
        AABB hitBox = getBoundingBox().inflate(5.0);
        for (Player target : level().getEntitiesOfClass(Player.class, hitBox,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            disableShield(target);
            // 12 × 2.5 = 30 with defaults, or 36 in hardmode; Hazel and golems take the same
            // amount.
            float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * PULL_SWING_DAMAGE_MULT;
            if (wasHardmode) damage *= 1.2f;  // hardmode on top of 2.5x mult
            target.hurt(level().damageSources().mobAttack(this), damage);
            if (empowered) target.setRemainingFireTicks(FIRE_DURATION_TICKS);
            applyKnockback(target, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
            tryUnlockLore(target);
        }
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class, hitBox,
                hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            float dmg = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * PULL_SWING_DAMAGE_MULT;
            if (wasHardmode) dmg *= 1.2f;
            hazel.hurt(level().damageSources().mobAttack(this), dmg);
            if (empowered) hazel.setRemainingFireTicks(FIRE_DURATION_TICKS);
            applyKnockback(hazel, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class, hitBox, g -> g.isAlive())) {
            float dmg = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * PULL_SWING_DAMAGE_MULT;
            if (wasHardmode) dmg *= 1.2f;
            golem.hurt(level().damageSources().mobAttack(this), dmg);
            applyKnockback(golem, KNOCKBACK_HEAVY, KNOCKBACK_VERTICAL_HEAVY);
        }
        playSound(ModSounds.OSSUS_HIT_HARD.get(), 4.0f, 1.1f);
    }

    // ── Rotate attack ─────────────────────────────────────────────────────────
    // Phase 0: rotatelift — raises mace with growing particle buildup (2s)
    // Phase 1: rotatespeed + gradual swings — spins at increasing speed (1.25s)
    // Phase 2: rotate360 — spins rapidly, MOVES TOWARD PLAYER, hits in AOE (5s)
    // Phase 3: rotateslow — decelerates with fading particles, no hits (2s)
    // Phase 4: pause — stays in rotateslow final position (2s)
    // Phase 5: rotatereset — mace folds back, then idle (1s)

    private void startRotateAttack() {
        rotateActive = true;
        rotatePhase = 0;
        rotateTimer = 0;
        rotate360HitTimer = 0;
        // Resets the hardmode escalation counter so each rotate attack starts with the ×1
        // multiplier.
        rotateHitCount = 0;
        setState(STATE_ROTATE_LIFT);
        playSound(ModSounds.OSSUS_LIFTROTATEFIRST.get(), 4.0f, 1.0f);
        getNavigation().stop();
        // Speed stays at 0 through the lift and speed-up phases; the spin phase sets
        // ROTATE_MOVE_SPEED.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickRotateAttack() {
        rotateTimer++;
        switch (rotatePhase) {
            case 0 -> {
                // Lift with growing particle buildup — particles start far and converge
                if (level() instanceof ServerLevel sl) {
                    // The particle count grows by one every 2 ticks and caps at 15 from tick 30,
                    // so the build-up gets visibly denser.
                    int particleCount = Math.min(rotateTimer / 2, 15);
                    for (int i = 0; i < particleCount; i++) {
                        double buildAngle = random.nextDouble() * Math.PI * 2;
                        double buildDist = 2.0 + random.nextDouble() * 6.0;
                        double fpx = getX() + Math.cos(buildAngle) * buildDist;
                        double fpz = getZ() + Math.sin(buildAngle) * buildDist;
                        double fpy = getY() + random.nextDouble() * 0.5;
                        // Particle converge inward velocity
                        double vx = (getX() - fpx) * 0.03;
                        double vz = (getZ() - fpz) * 0.03;
                        sl.sendParticles(ParticleTypes.FLAME, fpx, fpy, fpz, 1, vx, 0.08, vz, 0.01);
                        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, fpx, fpy, fpz, 1, vx, 0.08, vz, 0.01);
                    }
                }
                if (rotateTimer >= ROTATE_LIFT_TICKS) {
                    rotatePhase = 1;
                    rotateTimer = 0;
                    setState(STATE_ROTATE_SPEED);
                }
            }
            case 1 -> {
                // Gradually speeding up — 4 gradual swings
                if (rotateTimer == ROTATE_SPEED_SWING_1) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.0f);
                if (rotateTimer == ROTATE_SPEED_SWING_2) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.05f);
                if (rotateTimer == ROTATE_SPEED_SWING_3) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.1f);
                if (rotateTimer == ROTATE_SPEED_SWING_4) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.15f);
                if (rotateTimer >= ROTATE_SPEED_TICKS) {
                    rotatePhase = 2;
                    rotateTimer = 0;
                    rotate360HitTimer = 0;
                    setState(STATE_ROTATE_360);
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ROTATE_MOVE_SPEED);
                    // Gives the spin an immediate destination; tickRotateAttack picks a new one
                    // every 10 spin ticks.
                    moveTowardTargetOrRandom();
                }
            }
            case 2 -> {
                // Full 360 — hits in AOE around Ossus, MOVES toward player
                rotate360HitTimer++;
                // Periodically adjust movement toward player or random position
                if (rotateTimer % 10 == 0) {
                    moveTowardTargetOrRandom();
                }
                if (level() instanceof ServerLevel sl) {
                    // Rapid rotation visual — spin around Ossus
                    double spinAngle = (tickCount * 0.4) % (Math.PI * 2);
                    for (int i = 0; i < 4; i++) {
                        double pa = spinAngle + (Math.PI / 2) * i;
                        sl.sendParticles(ParticleTypes.FLAME,
                                getX() + Math.cos(pa) * ROTATE_360_RANGE,
                                getY() + 1.5,
                                getZ() + Math.sin(pa) * ROTATE_360_RANGE,
                                2, 0.1, 0.1, 0.1, 0.01);
                        sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
                                getX() + Math.cos(pa) * ROTATE_360_RANGE,
                                getY() + 1.0,
                                getZ() + Math.sin(pa) * ROTATE_360_RANGE,
                                1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
                // Hit rounds come every 4 ticks, 25 in total during the 100-tick spin.
                if (rotate360HitTimer >= ROTATE_360_HIT_INTERVAL) {
                    rotate360HitTimer = 0;
                    performRotate360Hit();
                    playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.2f);
                }
                if (rotateTimer >= ROTATE_360_DURATION) {
                    rotatePhase = 3;
                    rotateTimer = 0;
                    setState(STATE_ROTATE_SLOW);
                    // Stops the movement when the spin ends; the slow, pause and reset phases keep
                    // the boss in place.
                    getNavigation().stop();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                }
            }
            case 3 -> {
                // Decelerating with gradual easing — shrinking range
                if (rotateTimer == ROTATE_SLOW_SWING_1) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 1.0f);
                if (rotateTimer == ROTATE_SLOW_SWING_2) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 0.95f);
                if (rotateTimer == ROTATE_SLOW_SWING_3) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 0.9f);
                if (rotateTimer == ROTATE_SLOW_SWING_4) playSound(ModSounds.OSSUS_ROTATE.get(), 3.0f, 0.85f);
                // Residual particles — fewer and closer as the spin fades
                if (level() instanceof ServerLevel sl) {
                    // Over the 40 slow ticks, particles drop from 8 to 1 per tick and the ring
                    // shrinks from 4 to 2 blocks. At tick 20, for example, that is 4 particles at
                    // radius 3.
                    float fade = rotateTimer / (float) ROTATE_SLOW_TICKS;
                    int pc = Math.max(1, (int)((1.0f - fade) * 8));
                    double range = ROTATE_360_RANGE * (1.0 - fade * 0.5);
                    for (int i = 0; i < pc; i++) {
                        double pa = random.nextDouble() * Math.PI * 2;
                        sl.sendParticles(ParticleTypes.FLAME,
                                getX() + Math.cos(pa) * range,
                                getY() + 1.0,
                                getZ() + Math.sin(pa) * range,
                                1, 0.0, 0.02, 0.0, 0.01);
                    }
                }
                if (rotateTimer >= ROTATE_SLOW_TICKS) {
                    rotatePhase = 4;
                    rotateTimer = 0;
                }
            }
            case 4 -> {
                // Pause — stays in final position for 2s
                if (rotateTimer >= ROTATE_PAUSE_TICKS) {
                    rotatePhase = 5;
                    rotateTimer = 0;
                    setState(STATE_ROTATE_RESET);
                }
            }
            case 5 -> {
                // Reset — shorter hold then go to idle
                if (rotateTimer >= ROTATE_RESET_HOLD_TICKS) {
                    rotateActive = false;
                    rotatePhase = 0;
                    rotateTimer = 0;
                    rotateHitCount = 0;
                    // The rotate cooldown starts only when the whole 265-tick attack finishes,
                    // with the shorter value after the crack.
                    rotateCooldown = crackLocked ? ROTATE_COOLDOWN_P2 : ROTATE_COOLDOWN_P1;
                    attackCooldown = rollAttackCooldown();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
                    transitionToIdle();
                }
            }
        }
    }

    private void performRotate360Hit() {
        if (!(level() instanceof ServerLevel sl)) return;
        AABB hitBox = getBoundingBox().inflate(ROTATE_360_RANGE);
        for (Player target : level().getEntitiesOfClass(Player.class, hitBox,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // Shield interaction — a blocking player loses the shield but takes no damage
            if (isHoldingShield(target) && target.isUsingItem()) {
                disableShield(target);
                playSound(ModSounds.OSSUS_HIT_NORMAL.get(), 2.0f, 0.8f);
                continue;  // no damage while blocking
            }
            float hitDamage = ROTATE_360_DAMAGE;
            // One hardmode counter is shared by every player and Hazel struck. Each struck target
            // advances it by one and takes the multiplier for its new count: counts 1 and 2 give
            // ×1, 3 to 9 give ×2, 10 to 15 give ×3, and 16 or more give ×6 (36 damage). Two
            // targets together therefore reach the higher tiers twice as fast.
            if (wasHardmode) {
                rotateHitCount++;
                float hmMult = rotateHitCount >= 16 ? 6.0f
                             : rotateHitCount >= 10 ? 3.0f
                             : rotateHitCount >= 3 ? 2.0f : 1.0f;
                hitDamage *= hmMult;
            }
            // No knockback is applied, so targets can be hit by several rounds in a row.
            target.hurt(level().damageSources().mobAttack(this), hitDamage);
            if (empowered) target.setRemainingFireTicks(FIRE_DURATION_TICKS);
            playSound(ModSounds.OSSUS_ROTATEHIT.get(), 3.5f, 1.0f);
            tryUnlockLore(target);
        }
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class, hitBox,
                h -> h.isAlive() && h.isTamedByPlayer())) {
            float dmg = ROTATE_360_DAMAGE;
            if (wasHardmode) {
                rotateHitCount++;
                float hm = rotateHitCount >= 16 ? 6.0f : rotateHitCount >= 10 ? 3.0f : rotateHitCount >= 3 ? 2.0f : 1.0f;
                dmg *= hm;
            }
            hazel.hurt(level().damageSources().mobAttack(this), dmg);
        }
        // Golems always take the base 6 damage without escalation.
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class, hitBox, g -> g.isAlive())) {
            golem.hurt(level().damageSources().mobAttack(this), ROTATE_360_DAMAGE);
        }
        // Spawn spinning particles at impact
        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 1.5, getZ(), 6, 2.0, 0.5, 2.0, 0.0);
    }

    private void moveTowardTargetOrRandom() {
        LivingEntity target = resolveAnyTarget();
        // The destination is 4 to 7 blocks toward the target, so the spin closes in over
        // successive re-paths instead of heading straight at the target's position.
        if (target != null && distanceTo(target) > 3.0) {
            // Move toward target
            double dx = target.getX() - getX();
            double dz = target.getZ() - getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0) { dx /= len; dz /= len; }
            double speed = 4.0 + random.nextDouble() * 3.0;
            double moveX = getX() + dx * speed;
            double moveZ = getZ() + dz * speed;
            getNavigation().moveTo(moveX, getY(), moveZ, 1.2);
        } else {
            // Random direction
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 3.0 + random.nextDouble() * 5.0;
            double moveX = getX() + Math.cos(angle) * dist;
            double moveZ = getZ() + Math.sin(angle) * dist;
            getNavigation().moveTo(moveX, getY(), moveZ, 1.2);
        }
    }

    // ── Special attack (2-step hold system) ────────────────────────────────────
    // Step 1: special → plays special animation for 3s with fire particles
    // Step 2: outcome determined (including failure), special_end plays for 1s

    private void startSpecial() {
        setState(STATE_SPECIAL);
        phaseTimer = SPECIAL_HOLD_TICKS;
        inSpecialEnd = false;
        fireballCount = 0;
        fireballTimer = 0;
        // The outcome is rolled now but only carried out on the first tick of the end state.
        specialOutcome = -1;

        playSound(ModSounds.OSSUS_SPECIAL_START.get(), 4.0f, 1.0f);

        // Determine outcome — 5 outcomes including failure
        // 0 = empower, 1 = summon, 2 = fireball barrage, 3 = shockwave, 4 = wither skull barrage
        int roll = random.nextInt(10);
        specialOutcome = switch (roll) {
            case 0 -> 0;                    // empower (10%)
            case 1, 2, 3 -> 1;              // summon (30%)
            case 4, 5 -> 2;                 // fireball (20%)
            case 6, 7 -> 4;                 // wither skull barrage (20%)
            default -> 3;                    // shockwave fail (20%)
        };

        // Spawn particles based on outcome
        if (specialOutcome == 2 || specialOutcome == 4) {
            spawnSoulParticles();
        } else {
            spawnFireParticles();
        }

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void startSpecialNonEmpower() {
        setState(STATE_SPECIAL);
        phaseTimer = SPECIAL_HOLD_TICKS;
        inSpecialEnd = false;
        fireballCount = 0;
        fireballTimer = 0;
        specialOutcome = -1;

        playSound(ModSounds.OSSUS_SPECIAL_START.get(), 4.0f, 1.0f);

        // Non-empower outcomes only (no empower in this path)
        int roll = random.nextInt(4);
        // Four equally likely outcomes at 25% each, with the empower excluded.
        specialOutcome = switch (roll) {
            case 0 -> 1;  // summon
            case 1 -> 2;  // fireball
            case 2 -> 4;  // wither skull barrage
            default -> 3; // shockwave fail
        };

        if (specialOutcome == 2 || specialOutcome == 4) {
            spawnSoulParticles();
        } else {
            spawnFireParticles();
        }

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void executeSpecialOutcome() {
        // Runs server-side only; the ServerLevel is needed for summoning and the shockwave.
        if (!(level() instanceof ServerLevel sl)) return;

        switch (specialOutcome) {
            case 0 -> {
                // Empower — 25s duration, fire particles every 20 ticks
                empowered = true;
                empowerTimer = EMPOWER_TICKS;
                playSound(ModSounds.OSSUS_EMPOWER.get(), 4.0f, 1.0f);
            }
            case 1 -> {
                // Summon Wither Skeletons
                summonWitherSkeletons(sl, 3);
                playSound(ModSounds.OSSUS_SUMMON.get(), 4.0f, 1.0f);
            }
            case 2 -> {
                // Fireball barrage — starts while 2nd animation is playing
                fireballCount = 0;
                fireballTimer = 0;
                // Fireballs fired during special_end state
            }
            case 3 -> executeShockwave(sl);
            case 4 -> {
                // Wither skull barrage — 5 wither skulls in steady stream
                witherSkullFiring = true;
                witherSkullCount = 0;
                witherSkullTimer = 0;
            }
        }
    }

    private void tickSpecial() {
        phaseTimer--;
        // Repeats the tell particles when phaseTimer reaches 40, 20 and 0 of the 60-tick hold.
        if (phaseTimer % 20 == 0) {
            if (specialOutcome == 2 || specialOutcome == 4) spawnSoulParticles();
            else spawnFireParticles();
        }
        if (phaseTimer <= 0 && !inSpecialEnd) {
            inSpecialEnd = true;
            setState(STATE_SPECIAL_END);
            phaseTimer = SPECIAL_END_TICKS;
            playSound(ModSounds.OSSUS_SPECIAL_END.get(), 4.0f, 1.0f);
        }
    }

    private void tickSpecialEnd() {
        phaseTimer--;
        // Execute outcome at tick 1 of special_end
        if (phaseTimer == SPECIAL_END_TICKS - 1) {
            executeSpecialOutcome();
        }
        // Fireball barrage launched DURING special_end (started at tick 1)
        if (specialOutcome == 2 && fireballCount < 5) {
            fireballTimer--;
            if (fireballTimer <= 0) {
                launchFireball();
                fireballCount++;
                fireballTimer = FIREBALL_INTERVAL;
            }
        }
        if (phaseTimer <= 0) {
            inSpecialEnd = false;
            specialOutcome = -1;
            // Shorter cooldown after crack
            attackCooldown = this.crackLocked ? ATTACK_COOLDOWN_MAX_P2 : ATTACK_COOLDOWN_MAX;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    // ── Wither skull barrage ──────────────────────────────────────────────────
    // Fires 5 wither skulls in steady stream.

    private void tickWitherSkullFiring() {
        witherSkullTimer++;
        if (witherSkullTimer >= WITHER_SKULL_INTERVAL) {
            witherSkullTimer = 0;
            launchWitherSkull();
            witherSkullCount++;
            // Five launches close the barrage and reset the count. A target that is missing at a
            // launch tick still uses up one of the five.
            if (witherSkullCount >= WITHER_SKULL_COUNT) {
                witherSkullFiring = false;
                witherSkullCount = 0;
            }
        }
    }

    private void launchWitherSkull() {
        LivingEntity target = resolveAnyTarget();
        if (target == null || !(level() instanceof ServerLevel sl)) return;

        double spawnX = getX();
        // Skulls spawn 3.5 blocks above the boss's feet and aim at half the target's eye height,
        // so they come in on a downward angle.
        double spawnY = getY() + 3.5;  // high above
        double spawnZ = getZ();

        // Aim at target with slight random scatter
        double dx = target.getX() - spawnX + (random.nextDouble() - 0.5) * 2.0;
        double dy = target.getY() + target.getEyeHeight() * 0.5 - spawnY;
        double dz = target.getZ() - spawnZ + (random.nextDouble() - 0.5) * 2.0;

        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Normalising gives the constructor a unit direction; the zero-length check avoids
        // dividing by zero.
        if (len > 0) {
            dx /= len; dy /= len; dz /= len;
        }

        WitherSkull skull = new WitherSkull(sl, this, new Vec3(dx, dy, dz));
        skull.moveTo(spawnX, spawnY, spawnZ, 0.0f, 0.0f);
        skull.setOwner(this);
        sl.addFreshEntity(skull);
        playSound(ModSounds.OSSUS_FIREBALL.get(), 3.0f, 0.7f);
        spawnSoulParticles();
    }

    private void executeShockwave(ServerLevel sl) {
        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 5.0f, 1.0f);
        spawnShockwaveParticles(sl);
        // Every kind of entity is pushed, items and projectiles included, except other boss
        // instances. Only players can take damage.
        for (Entity e : sl.getEntitiesOfClass(Entity.class,
                getBoundingBox().inflate(SHOCKWAVE_RANGE),
                en -> en != this && en.isAlive() && !(en instanceof ReinforcedOssusEntity))) {
            // The 3D direction is normalised first, so an entity far above or below is pushed out
            // more weakly.
            Vec3 dir = e.position().subtract(position()).normalize();
            e.setDeltaMovement(dir.x * SHOCKWAVE_KNOCKBACK, 0.4, dir.z * SHOCKWAVE_KNOCKBACK);
            e.hasImpulse = true;
            if (e instanceof Player p) {
                // Holding a shield in either hand is enough here, even if it is not raised. The
                // shield is disabled and the player takes no damage or fire.
                if (isHoldingShield(p)) {
                    disableShield(p);
                } else {
                    p.hurt(sl.damageSources().mobAttack(this), SHOCKWAVE_DAMAGE);
                    p.setRemainingFireTicks(FIRE_DURATION_TICKS);
                    tryUnlockLore(p);
                }
            }
        }
    }

    // ── Fix summon aggro ──────────────────────────────────────────────────────
    // Wither skeletons summoned by Ossus may target the Ossus entity instead of
    // the real survival-player target. Every 10 ticks, scan nearby summons and
    // redirect any that target Ossus to the current player target.

    private void tickFixSummonAggro() {
        // Runs only on ticks that are a multiple of 10, and only on tick's main path.
        if (tickCount % 10 != 0) return;
        if (!(level() instanceof ServerLevel sl)) return;

        List<WitherSkeleton> skeletons = sl.getEntitiesOfClass(WitherSkeleton.class,
                getBoundingBox().inflate(20.0),
                e -> e.isAlive() && e.getTags().contains("reinforced_ossus_summon"));

        for (WitherSkeleton skel : skeletons) {
            LivingEntity mobTarget = skel.getTarget();
            // If the mob is targeting this Ossus, redirect to the correct player
            if (mobTarget instanceof ReinforcedOssusEntity) {
                skel.setTarget(null);
                if (currentTarget != null) {
                    skel.setTarget(currentTarget);
                }
            }
        }
    }

    private void summonWitherSkeletons(ServerLevel sl, int count) {
        for (int i = 0; i < count; i++) {
            // Spreads the summons evenly on a 3-block ring: four summons are 90° apart and three
            // are 120° apart.
            double angle = (2 * Math.PI / count) * i;
            WitherSkeleton mob = EntityType.WITHER_SKELETON.create(sl);
            // EntityType.create can return null, for example when the type is disabled; that slot
            // is skipped rather than failing.
            if (mob == null) continue;
            mob.moveTo(getX() + Math.cos(angle) * 3.0, getY(), getZ() + Math.sin(angle) * 3.0,
                    random.nextFloat() * 360f, 0.0f);
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_AXE));
            if (currentTarget != null) mob.setTarget(currentTarget);
            // This tag is what tickFixSummonAggro looks for, so untagged wither skeletons are
            // never redirected.
            mob.addTag("reinforced_ossus_summon");
            sl.addFreshEntity(mob);
        }
    }

    private void launchFireball() {
        LivingEntity target = resolveAnyTarget();
        if (target == null || !(level() instanceof ServerLevel sl)) return;

        double spawnX = getX();
        double spawnY = getY() + 3.0;
        double spawnZ = getZ();
        // Aims from 3 blocks above the boss at the target's feet; power 2 is the explosion
        // strength of the fireball.
        Vec3 dir = new Vec3(target.getX() - spawnX, target.getY() - spawnY, target.getZ() - spawnZ).normalize();

        LargeFireball fb = new LargeFireball(sl, this, new Vec3(dir.x, dir.y, dir.z), 2);
        fb.moveTo(spawnX, spawnY, spawnZ, 0.0f, 0.0f);
        sl.addFreshEntity(fb);
        playSound(ModSounds.OSSUS_FIREBALL.get(), 3.0f, 1.0f);
        spawnFireParticles();
    }

    private void triggerCrack() {
        crackPlayed = true;
        // Cancels any multi-phase attack so the crack state takes over at once. Their timers are
        // left as they were because each start method resets them.
        rotateActive = false; pullActive = false; doubleSwingActive = false; rushdownActive = false;
        // The cracked flag flips now, but the faster cooldowns wait for crackLocked at the end of
        // the crack state.
        entityData.set(DATA_CRACKED, true);
        setState(STATE_CRACK);
        phaseTimer = CRACK_TICKS;
        playSound(ModSounds.OSSUS_CRACK.get(), 5.0f, 1.0f);
        getNavigation().stop();
        // The boss stands still for the 20-tick crack animation.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickCrack() {
        phaseTimer--;
        if (phaseTimer <= 0) {
            crackLocked = true;
            transitionToIdle();
        }
    }

    private void transitionToIdle() {
        setState(STATE_IDLE);
        getNavigation().stop();
        // Idle always has speed 0, so the boss only moves in walk, rushdown and the rotate spin.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    // ── Utility methods ────────────────────────────────────────────────────────

    private void faceTarget(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // atan2(dz, dx) minus 90° converts the offset into Minecraft yaw. A target due south (+z)
        // gives 0°, and one due east (+x) gives −90°.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        // Setting the previous yaw as well skips the client's turn interpolation, so the body
        // snaps to the target instead of swinging round.
        yRotO = yaw;
        setYHeadRot(yaw);
    }

    /** Finds the nearest survival player */
    @Nullable
    private Player findNearestSurvivalPlayer() {
        // The search uses a box 64 blocks out on every axis and skips creative, spectator and dead
        // players.
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(64.0),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        Player nearest = null;
        double nearestDsq = Double.MAX_VALUE;
        for (Player p : players) {
            double dsq = this.distanceToSqr(p);
            if (dsq < nearestDsq) {
                nearestDsq = dsq;
                nearest = p;
            }
        }
        return nearest;
    }

    /** Returns the nearest survival player, tamed HazelEntity or IronGolem */
    @Nullable
    private LivingEntity findNearestCombatTarget() {
        LivingEntity best = findNearestSurvivalPlayer();
        // Ties go to the player, because Hazel or a golem has to be strictly closer to replace it.
        double bestDsq = best != null ? this.distanceToSqr(best) : Double.MAX_VALUE;

        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(64.0), h -> h.isAlive() && h.isTamedByPlayer())) {
            double dsq = this.distanceToSqr(hazel);
            if (dsq < bestDsq) { bestDsq = dsq; best = hazel; }
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(64.0), g -> g.isAlive())) {
            double dsq = this.distanceToSqr(golem);
            if (dsq < bestDsq) { bestDsq = dsq; best = golem; }
        }
        return best;
    }

    /** Resolves the current target: the player target first, then a valid getTarget() */
    @Nullable
    private LivingEntity resolveAnyTarget() {
        // A live player target always wins, even when getTarget holds a Hazel or golem.
        if (currentTarget != null && currentTarget.isAlive()) return currentTarget;
        LivingEntity t = getTarget();
        // getTarget is checked again on every call, so a Hazel that is no longer tamed, or a
        // player who switched to creative, is ignored.
        if (t != null && t.isAlive()) {
            if (t instanceof HazelEntity h && h.isTamedByPlayer()) return t;
            if (t instanceof IronGolem) return t;
            if (t instanceof Player p && !p.isCreative() && !p.isSpectator()) return t;
        }
        return null;
    }

    /** Checks if player is holding a shield in either hand */
    private boolean isHoldingShield(Player p) {
        // Checks only whether the shield is in hand; callers check separately whether it is
        // raised.
        return p.getMainHandItem().is(Items.SHIELD)
                || p.getOffhandItem().is(Items.SHIELD);
    }

    /** Puts shields on a 5 second (100 tick) cooldown and stops an active block */
    private void disableShield(Player p) {
        // The cooldown goes on the shield item whether or not the player has one. A player who
        // picks one up within 100 ticks finds it already unusable.
        p.getCooldowns().addCooldown(Items.SHIELD, 100);
        // Stops a block in progress so the cooldown takes effect at once; stopping is skipped
        // unless a shield is held.
        if (p.isUsingItem() && (p.getMainHandItem().is(Items.SHIELD)
                || p.getOffhandItem().is(Items.SHIELD))) {
            p.stopUsingItem();
        }
    }

    // ── Particle spawning ──────────────────────────────────────────────────────

    private void spawnFireParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Sixty flames spread about ±2 blocks horizontally and ±3 vertically around a point 4
        // blocks above the feet.
        sl.sendParticles(ParticleTypes.FLAME, getX(), getY() + 4.0, getZ(),
                60, 2.0, 3.0, 2.0, 0.08);
    }

    private void spawnSoulParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SOUL, getX(), getY() + 4.0, getZ(),
                60, 2.0, 3.0, 2.0, 0.08);
    }

    private void spawnHardLiftParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Lava particles sit higher and wider than the fire and soul bursts, as the hard-lift
        // tell.
        sl.sendParticles(ParticleTypes.LAVA, getX(), getY() + 5.0, getZ(),
                40, 2.5, 2.5, 2.5, 0.12);
    }

    private void spawnShockwaveParticles(ServerLevel sl) {
        // Puts one explosion puff every 10° on the 8-block shockwave ring, plus a low flame spread
        // across it.
        for (int i = 0; i < 36; i++) {
            double angle = Math.toRadians(i * 10);
            double px = getX() + Math.cos(angle) * SHOCKWAVE_RANGE;
            double pz = getZ() + Math.sin(angle) * SHOCKWAVE_RANGE;
            sl.sendParticles(ParticleTypes.EXPLOSION, px, getY() + 0.1, pz, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.5, getZ(),
                80, SHOCKWAVE_RANGE * 0.6, 0.5, SHOCKWAVE_RANGE * 0.6, 0.2);
    }

    // ── Save/Load ──────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the main state, phase flags and cooldowns. The multi-phase attack flags and
        // timers, the special outcome and the barrage state are not saved.
        super.addAdditionalSaveData(tag);
        // Saves the server-side state number. DATA_STATE is set again from this value on load.
        tag.putInt("ROssusState", currentState);
        tag.putBoolean("ROssusAwake", awake);
        tag.putBoolean("ROssusCracked", crackPlayed);
        tag.putBoolean("ROssusCrackLocked", crackLocked);
        tag.putBoolean("ROssusDying", dying);
        tag.putBoolean("ROssusEmpowered", empowered);
        tag.putInt("ROssusEmpowerTimer", empowerTimer);
        tag.putInt("ROssusPhaseTimer", phaseTimer);
        tag.putBoolean("ROssusLoreUnlocked", loreUnlocked);
        tag.putInt("ROssusAtkCooldown", attackCooldown);
        tag.putInt("ROssusRotateCd", rotateCooldown);
        tag.putInt("ROssusDmgCounterCd", damageCounterCooldown);
        tag.putInt("ROssusRushdownCd", rushdownCooldown);
        tag.putInt("ROssusBlockTrapCd", blockTrapCooldown);
        // Saves the hardmode setting read at spawn, so reloading keeps this boss's difficulty even
        // if the config changed since.
        tag.putBoolean("ROssusWasHardmode", wasHardmode);
        tag.putInt("ROssusRotateHitCount", rotateHitCount);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so a tag without it keeps the field's default value.
        if (tag.contains("ROssusState")) {
            currentState = tag.getInt("ROssusState");
            // The flags that drive states 14 to 21 are not saved, so restoring one of those states
            // would leave the boss stuck. They become idle instead.
            if (currentState >= STATE_ROTATE_LIFT && currentState <= STATE_RUSHDOWN) currentState = STATE_IDLE;
            // Syncs the restored state so clients load into the matching animation.
            entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("ROssusAwake")) awake = tag.getBoolean("ROssusAwake");
        if (tag.contains("ROssusLoreUnlocked")) loreUnlocked = tag.getBoolean("ROssusLoreUnlocked");
        if (tag.contains("ROssusCracked")) {
            crackPlayed = tag.getBoolean("ROssusCracked");
            // Restores the cracked animation set together with the flag.
            entityData.set(DATA_CRACKED, crackPlayed);
        }
        if (tag.contains("ROssusCrackLocked")) crackLocked = tag.getBoolean("ROssusCrackLocked");
        // A boss saved during its death countdown reloads as dying, with deathTimer back at 0, so
        // it runs the full 100 ticks again before being removed.
        if (tag.contains("ROssusDying")) dying = tag.getBoolean("ROssusDying");
        if (tag.contains("ROssusEmpowered")) empowered = tag.getBoolean("ROssusEmpowered");
        if (tag.contains("ROssusEmpowerTimer")) empowerTimer = tag.getInt("ROssusEmpowerTimer");
        if (tag.contains("ROssusPhaseTimer")) phaseTimer = tag.getInt("ROssusPhaseTimer");
        if (tag.contains("ROssusAtkCooldown")) attackCooldown = tag.getInt("ROssusAtkCooldown");
        if (tag.contains("ROssusRotateCd")) rotateCooldown = tag.getInt("ROssusRotateCd");
        if (tag.contains("ROssusDmgCounterCd")) damageCounterCooldown = tag.getInt("ROssusDmgCounterCd");
        if (tag.contains("ROssusRushdownCd")) rushdownCooldown = tag.getInt("ROssusRushdownCd");
        if (tag.contains("ROssusBlockTrapCd")) blockTrapCooldown = tag.getInt("ROssusBlockTrapCd");
        if (tag.contains("ROssusWasHardmode")) wasHardmode = tag.getBoolean("ROssusWasHardmode");
        if (tag.contains("ROssusRotateHitCount")) rotateHitCount = tag.getInt("ROssusRotateHitCount");
    }

    // ── Behavior flags ─────────────────────────────────────────────────────────

    @Override @Nullable protected SoundEvent getAmbientSound() { return null; }
    /**
     * Vanilla hurt and death sounds are turned off because hurt() and die() play their own sounds.
     */
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Override @Nullable protected SoundEvent getDeathSound() { return null; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    /**
     * Empty so the boss is never despawned for distance or peaceful difficulty.
     */
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }

    // ── GeckoLib ──────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 means animation changes snap straight to the new clip.
        registrar.add(new AnimationController<>(this, "reinforcedossus_controller", 0, this::animController));
    }

    /**
     * This runs on the client and reads only the synced values, never currentState, so the clip
     * chosen matches what the server last sent.
     */
    private PlayState animController(AnimationState<ReinforcedOssusEntity> state) {
        int s = entityData.get(DATA_STATE);
        boolean cracked = entityData.get(DATA_CRACKED);

        switch (s) {
            // Rushdown uses walk animation
            case STATE_WALK, STATE_RUSHDOWN -> state.getController().setAnimation(cracked ? ANIM_CRACK_WALK : ANIM_WALK);
            case STATE_IDLE         -> state.getController().setAnimation(cracked ? ANIM_CRACK_IDLE : ANIM_IDLE);
            case STATE_SLEEP        -> state.getController().setAnimation(cracked ? ANIM_CRACK_SLEEP : ANIM_SLEEP);
            case STATE_WAKE         -> state.getController().setAnimation(cracked ? ANIM_CRACK_WAKE : ANIM_WAKE);
            case STATE_LIFT_LEFT    -> state.getController().setAnimation(cracked ? ANIM_CRACK_LIFT_LEFT : ANIM_LIFT_LEFT);
            case STATE_LIFT_RIGHT   -> state.getController().setAnimation(cracked ? ANIM_CRACK_LIFT_RIGHT : ANIM_LIFT_RIGHT);
            case STATE_SWING_LEFT   -> state.getController().setAnimation(cracked ? ANIM_CRACK_SWING_LEFT : ANIM_SWING_LEFT);
            case STATE_SWING_RIGHT  -> state.getController().setAnimation(cracked ? ANIM_CRACK_SWING_RIGHT : ANIM_SWING_RIGHT);
            case STATE_SPECIAL      -> state.getController().setAnimation(cracked ? ANIM_CRACK_SPECIAL : ANIM_SPECIAL);
            case STATE_SPECIAL_END  -> state.getController().setAnimation(cracked ? ANIM_CRACK_SPECIAL_END : ANIM_SPECIAL_END);
            case STATE_HARD_LIFT    -> state.getController().setAnimation(cracked ? ANIM_CRACK_HARD_LIFT : ANIM_HARD_LIFT);
            case STATE_HARD_SWING   -> state.getController().setAnimation(cracked ? ANIM_CRACK_HARD_SWING : ANIM_HARD_SWING);
            case STATE_CRACK        -> state.getController().setAnimation(ANIM_CRACK);
            case STATE_DEATH        -> state.getController().setAnimation(ANIM_DEATH);
            // Rotate and pull animations
            case STATE_ROTATE_LIFT  -> state.getController().setAnimation(cracked ? ANIM_CRACK_ROTATE_LIFT : ANIM_ROTATE_LIFT);
            case STATE_ROTATE_SPEED -> state.getController().setAnimation(cracked ? ANIM_CRACK_ROTATE_SPEED : ANIM_ROTATE_SPEED);
            case STATE_ROTATE_360   -> state.getController().setAnimation(cracked ? ANIM_CRACK_ROTATE_360 : ANIM_ROTATE_360);
            case STATE_ROTATE_SLOW  -> state.getController().setAnimation(cracked ? ANIM_CRACK_ROTATE_SLOW : ANIM_ROTATE_SLOW);
            case STATE_ROTATE_RESET -> state.getController().setAnimation(cracked ? ANIM_CRACK_ROTATE_RESET : ANIM_ROTATE_RESET);
            case STATE_PULL_LIFT    -> state.getController().setAnimation(cracked ? ANIM_CRACK_PULL_HARD_LIFT : ANIM_PULL_HARD_LIFT);
            case STATE_PULL_SWING   -> state.getController().setAnimation(cracked ? ANIM_CRACK_PULL_SWING_LEFT : ANIM_PULL_SWING_LEFT);
            // Any state number without a case falls back to the idle loop of the current phase.
            default                 -> state.getController().setAnimation(cracked ? ANIM_CRACK_IDLE : ANIM_IDLE);
        }
        // CONTINUE keeps the controller running so the next state change is picked up at once.
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── Follow goal ────────────────────────────────────────────────────────────

    static class ReinforcedOssusFollowGoal extends Goal {
        private final ReinforcedOssusEntity ossus;

        ReinforcedOssusFollowGoal(ReinforcedOssusEntity o) {
            this.ossus = o;
            // Claims only the MOVE flag, so the look goal at priority 2 can still turn the head.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Active only in the walk state. Every other state, rushdown included, drives
            // navigation from tick.
            return ossus.awake
                    && !ossus.dying
                    && ossus.currentState == STATE_WALK
                    && ossus.resolveAnyTarget() != null;
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void tick() {
            LivingEntity target = ossus.resolveAnyTarget();
            if (target == null) return;
            // Repeats the moveTo that tickWalk also issues each tick, at the same 1.0 speed
            // modifier.
            ossus.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        /**
         * Stopping navigation on exit leaves no leftover path once the state changes.
         */
        @Override public void stop() { ossus.getNavigation().stop(); }
    }

    // ── Map clearing helpers ───────────────────────────────────────────────────

    private void clearFluidsAndCobwebsNearby() {
        // tick already returns early on the client, so this check only matters if the method is
        // called from elsewhere.
        if (level().isClientSide()) return;
        BlockPos center = this.blockPosition();
        int radius = 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Checks a sphere of radius 5 (dx² + dy² + dz² ≤ 25) around the block at the
                    // boss's feet.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState bs = level().getBlockState(pos);
                    Block block = bs.getBlock();
                    // The fluid-state checks also catch waterlogged blocks such as slabs and
                    // stairs, and the whole block is replaced with air, not just its water.
                    if (block == Blocks.WATER || block == Blocks.LAVA || block == Blocks.COBWEB
                            || bs.getFluidState().is(FluidTags.WATER) || bs.getFluidState().is(FluidTags.LAVA)) {
                        // Flag 3 both updates neighbours and sends the change to clients, so
                        // nearby fluids flow into the cleared space.
                        level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }
}
