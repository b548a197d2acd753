/*
 * Runs a sleeping boss mob as a server-side state machine. Its integer state is copied into synced
 * entity data so the client-side GeckoLib controller can pick a plain or cracked animation. Each
 * server tick keeps Resistance up while alive, clears nearby fluids and cobwebs, and advances the
 * death and wake-invulnerability timers. Unless a double swing is running, it then advances
 * empowerment, picks the nearest survival player, tamed Hazel or iron golem, and dispatches on the
 * current state. Idle rolls one of five moves, and each move counts down its own timer before
 * returning to idle with a cooldown. The first hit wakes it, crossing half health plays a one-time
 * crack that shortens cooldowns, and death holds the body for a fixed time before discarding it.
 */
package com.jalviren.array.entity;

import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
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
 * Hostile GeckoLib-animated monster whose combat logic all runs on the server; clients only read
 * DATA_STATE and DATA_CRACKED to choose animations.
 */
public class OssusEntity extends Monster implements GeoEntity {

    // ── GeckoLib ─────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Animations ───────────────────────────────────────────────────────────
    private static final RawAnimation ANIM_SLEEP          = RawAnimation.begin().thenLoop("animation.ossus.sleep");
    /**
     * Play-and-hold animations freeze on their last frame until the synced state changes, so lift,
     * wake and special poses last as long as their tick counters; thenPlay runs once and thenLoop
     * repeats.
     */
    private static final RawAnimation ANIM_WAKE           = RawAnimation.begin().thenPlayAndHold("animation.ossus.wake");
    private static final RawAnimation ANIM_IDLE           = RawAnimation.begin().thenLoop("animation.ossus.idle");
    private static final RawAnimation ANIM_WALK           = RawAnimation.begin().thenLoop("animation.ossus.walk");
    private static final RawAnimation ANIM_LIFT_LEFT      = RawAnimation.begin().thenPlayAndHold("animation.ossus.liftleft");
    private static final RawAnimation ANIM_LIFT_RIGHT     = RawAnimation.begin().thenPlayAndHold("animation.ossus.liftright");
    private static final RawAnimation ANIM_SWING_LEFT     = RawAnimation.begin().thenPlay("animation.ossus.swingleft");
    private static final RawAnimation ANIM_SWING_RIGHT    = RawAnimation.begin().thenPlay("animation.ossus.swingright");
    private static final RawAnimation ANIM_SPECIAL        = RawAnimation.begin().thenPlayAndHold("animation.ossus.special");
    private static final RawAnimation ANIM_SPECIAL_END    = RawAnimation.begin().thenPlay("animation.ossus.specialend");
    private static final RawAnimation ANIM_HARD_LIFT      = RawAnimation.begin().thenPlayAndHold("animation.ossus.hardlift");
    private static final RawAnimation ANIM_HARD_SWING     = RawAnimation.begin().thenPlay("animation.ossus.hardswing");
    private static final RawAnimation ANIM_CRACK          = RawAnimation.begin().thenPlay("animation.ossus.crack");
    private static final RawAnimation ANIM_DEATH          = RawAnimation.begin().thenPlayAndHold("animation.ossus.death");

    /**
     * Cracked versions of the poses above, chosen by animController once DATA_CRACKED is true; the
     * crack transition and death have no cracked version.
     */
    private static final RawAnimation ANIM_CRACK_IDLE = RawAnimation.begin().thenLoop("animation.ossus.crackidle");
    private static final RawAnimation ANIM_CRACK_SLEEP = RawAnimation.begin().thenLoop("animation.ossus.cracksleep");
    private static final RawAnimation ANIM_CRACK_WAKE = RawAnimation.begin().thenPlayAndHold("animation.ossus.crackwake");
    private static final RawAnimation ANIM_CRACK_WALK = RawAnimation.begin().thenLoop("animation.ossus.crackwalk");
    private static final RawAnimation ANIM_CRACK_LIFT_LEFT = RawAnimation.begin().thenPlayAndHold("animation.ossus.crackliftleft");
    private static final RawAnimation ANIM_CRACK_LIFT_RIGHT = RawAnimation.begin().thenPlayAndHold("animation.ossus.crackliftright");
    private static final RawAnimation ANIM_CRACK_SWING_LEFT = RawAnimation.begin().thenPlay("animation.ossus.crackswingleft");
    private static final RawAnimation ANIM_CRACK_SWING_RIGHT = RawAnimation.begin().thenPlay("animation.ossus.crackswingright");
    private static final RawAnimation ANIM_CRACK_SPECIAL = RawAnimation.begin().thenPlayAndHold("animation.ossus.crackspecial");
    private static final RawAnimation ANIM_CRACK_SPECIAL_END = RawAnimation.begin().thenPlay("animation.ossus.crackspecialend");
    private static final RawAnimation ANIM_CRACK_HARD_LIFT = RawAnimation.begin().thenPlayAndHold("animation.ossus.crackhardlift");
    private static final RawAnimation ANIM_CRACK_HARD_SWING = RawAnimation.begin().thenPlay("animation.ossus.crackhardswing");

    // ── Synced data ───────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(OssusEntity.class, EntityDataSerializers.INT);

    /**
     * Turns true at the crack and is only set back from saved data; it selects the animation set,
     * while the shorter cooldowns come from crackLocked.
     */
    private static final EntityDataAccessor<Boolean> DATA_CRACKED =
            SynchedEntityData.defineId(OssusEntity.class, EntityDataSerializers.BOOLEAN);

    // Synced so the client can pick the right animation
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both keys get their defaults here, so a freshly spawned entity renders asleep and
        // uncracked until the server sends a change.
        super.defineSynchedData(builder);
        builder.define(DATA_STATE,   STATE_SLEEP);
        builder.define(DATA_CRACKED, false);
    }

    /**
     * Reads the synced copy because currentState is only maintained on the server; tick returns
     * early on the client.
     */
    public int getStateForRenderer() {
        return this.entityData.get(DATA_STATE);
    }

    /**
     * Single path for state changes in the tick logic: it updates the field that tick dispatches
     * on and the synced value clients animate from, so logic and animation stay in step.
     */
    private void setState(int state) {
        this.currentState = state;
        this.entityData.set(DATA_STATE, state);
    }

    // ── States ────────────────────────────────────────────────────────────────
    public static final int STATE_SLEEP       = 0;
    /**
     * These ids are also the synced DATA_STATE values and the saved OssusState tag, so renumbering
     * changes both which animation plays and how existing saves load.
     */
    public static final int STATE_WAKE        = 1;
    public static final int STATE_IDLE        = 2;
    public static final int STATE_WALK        = 3;
    public static final int STATE_LIFT_LEFT   = 4;
    public static final int STATE_LIFT_RIGHT  = 5;
    public static final int STATE_SWING_LEFT  = 6;
    public static final int STATE_SWING_RIGHT = 7;
    public static final int STATE_SPECIAL     = 8;
    public static final int STATE_SPECIAL_END = 9;
    public static final int STATE_HARD_LIFT   = 10;
    public static final int STATE_HARD_SWING  = 11;
    public static final int STATE_CRACK       = 12;
    public static final int STATE_DEATH       = 13;

    // ── Animation lengths (ticks) ─────────────────────────────────────────────
    private static final int LIFT_HOLD_TICKS     = 30;
    /**
     * phaseTimer restarts at SWING_TOTAL_TICKS and counts down; the hit lands once it has fallen
     * by SWING_HIT_TICKS, which is the third swing tick (30 down to 27).
     */
    private static final int SWING_HIT_TICKS     = 3;
    private static final int SWING_TOTAL_TICKS   = 30;
    private static final int HARD_LIFT_TICKS     = 50;
    private static final int HARD_SWING_HIT      = 8;
    private static final int HARD_SWING_TOTAL    = 35;
    private static final int SPECIAL_HOLD_TICKS  = 60;
    private static final int SPECIAL_END_TICKS   = 20;
    private static final int WAKE_TICKS          = 30;
    private static final int CRACK_TICKS         = 20;

    /**
     * Ticks the body stays after die before discard, about five seconds at 20 ticks per second.
     */
    private static final int DEATH_TOTAL_TICKS   = 100;
    private static final int I_FRAME_TICKS       = 30;
    private static final int FLUID_CLEAR_INTERVAL = 20;
    /**
     * Bounds for rollAttackCooldown; the MAX values also serve as the fixed pause after a special
     * ends.
     */
    private static final int ATTACK_COOLDOWN_MIN = 20;
    private static final int ATTACK_COOLDOWN_MAX = 50;

    /**
     * Used once crackLocked is set, roughly halving the wait between moves.
     */
    private static final int ATTACK_COOLDOWN_MIN_P2 = 10;
    private static final int ATTACK_COOLDOWN_MAX_P2 = 20;

    /**
     * Empowerment lasts 500 ticks; while it lasts, normal, double-swing and fang-line hits also
     * set 60 ticks of fire. Hard hits and the shockwave ignite players and Hazels whether
     * empowered or not.
     */
    private static final int EMPOWER_TICKS       = 500;
    private static final int FIRE_DURATION_TICKS = 60;
    private static final int FIREBALL_INTERVAL   = 10;

    /**
     * Ranges are in blocks. NORMAL_ATK_RANGE is tested with a center-to-center distanceTo, while
     * HARD_ATK_RANGE and SHOCKWAVE_RANGE inflate the bounding box, so those areas are boxes rather
     * than spheres.
     */
    private static final double NORMAL_ATK_RANGE  = 5.0;
    private static final double HARD_ATK_RANGE    = 7.0;
    private static final double SHOCKWAVE_RANGE   = 8.0;
    private static final float  SHOCKWAVE_DAMAGE  = 3.0f;
    private static final double SHOCKWAVE_KNOCKBACK = 2.5;
    /**
     * These values are written into the base MOVEMENT_SPEED attribute; navigation is called with a
     * 1.0 multiplier, so the attribute alone sets the pace.
     */
    private static final double WALK_SPEED        = 0.28;  // heavy lumbering walk
    private static final double CHASE_SPEED       = 0.26;  // slow & imposing chase

    // Damage multipliers
    private static final float NORMAL_DAMAGE_MULT = 2.0f;
    /**
     * Multipliers scale the ATTACK_DAMAGE attribute (base 10): a single swing deals 20 and a hard
     * hit 50, before the target's armor and effects.
     */
    private static final float HARD_DAMAGE_MULT   = 5.0f;

    // ── Double swing (normal attack, 40% when close) ──────────────────────────
    private static final int   DOUBLE_SWING_LIFT_TICKS  = 30; // lift left hand up
    /**
     * One double swing lasts 30 + 20 + 6 + 30 + 20 = 106 ticks, with each hit on the third tick of
     * its swing phase.
     */
    private static final int   DOUBLE_SWING_SWING_TICKS = 20; // swing down left
    private static final int   DOUBLE_SWING_GAP_TICKS   = 6;  // tiny pause between swings
    private static final int   DOUBLE_SWING_HIT_TICK    = 3;  // damage lands 3 ticks after swing starts
    private static final float DOUBLE_SWING_DAMAGE_MULT = 1.5f;

    // ── Fang line (hard attack, random effect) ─────────────────────────────────
    private static final int    FANG_LINE_COUNT    = 10;
    /**
     * Fang-line particles sit at 1.5, 3.0 … 15.0 blocks ahead (10 × 1.5), but hits are tested out
     * to FANG_LINE_RANGE and within FANG_LINE_WIDTH of the center line. FANG_LINE_DAMAGE is flat
     * and ignores ATTACK_DAMAGE.
     */
    private static final double FANG_LINE_SPACING  = 1.5;
    private static final double FANG_LINE_WIDTH    = 1.2;
    private static final float  FANG_LINE_DAMAGE   = 8.0f;
    private static final double FANG_LINE_RANGE    = 20.0;

    // ── Fields ────────────────────────────────────────────────────────────────
    int currentState = STATE_SLEEP;
    /**
     * Countdown for the timed states: each start method sets it, and the matching tick method
     * decrements it once per tick and acts when it reaches zero.
     */
    private int phaseTimer = 0;
    /**
     * Decremented every tick in tick(); tickIdle picks no move while it is positive, and tickWalk
     * keeps chasing until it reaches zero.
     */
    private int attackCooldown = 0;
    private boolean awake = false;
    private boolean crackPlayed = false;
    private boolean crackLocked = false;  // crack stage locks cooldown to fast range
    private boolean dying = false;
    private int deathTimer = 0;
    /**
     * Set only by the waking hit; cleared by its own countdown in tick or when tickWake finishes,
     * both after 30 ticks.
     */
    private boolean iFramesActive = false;
    private int iFrameTimer = 0;
    private boolean useLeftSwing = true;
    private boolean empowered = false;
    private int empowerTimer = 0;
    /**
     * Chosen special effect: -1 none, 0 empower, 1 summon, 2 ghast fireballs, 3 shockwave. It is
     * reset to -1 when the special end finishes.
     */
    private int specialOutcome = -1;
    private int fireballCount = 0;
    private int fireballTimer = 0;
    private boolean inSpecialEnd = false;
    /**
     * Makes the lore unlock fire once per entity, for the first server player to hit it; it is
     * saved so a reload does not repeat it.
     */
    private boolean loreUnlocked = false;
    /**
     * Keeps the single-swing and hard-swing hit to one per swing, because the hit condition stays
     * true for the rest of the countdown.
     */
    private boolean hitDealtThisSwing = false;
    private int fluidClearTimer = 0;

    // ── Double swing state ────────────────────────────────────────────────────
    private boolean doubleSwingActive    = false;
    /**
     * doubleSwingTimer counts up within a phase and resets to 0 at every phase change.
     */
    private int     doubleSwingPhase     = 0;    // 0=lift1, 1=swing1, 2=gap, 3=lift2, 4=swing2
    private int     doubleSwingTimer     = 0;
    private boolean doubleSwingHitLeft   = false;
    private boolean doubleSwingHitRight  = false;

    // ── Fang line state ───────────────────────────────────────────────────────
    private boolean fangLinePending = false;

    /**
     * Recomputed by findNearestCombatTarget on every tick outside a double swing, from distance
     * alone. It is separate from the vanilla mob target set through setTarget or the target goals.
     */
    @Nullable private LivingEntity currentTarget = null;

    // ── Constructor ───────────────────────────────────────────────────────────
    public OssusEntity(EntityType<? extends Monster> type, Level level) {
        // Required persistence, together with the checkDespawn and requiresCustomPersistence
        // overrides, keeps the boss loaded as a persistent mob.
        super(type, level);
        this.xpReward = 500;
        this.setPersistenceRequired();
        this.noPhysics = false;
    }

    /**
     * Knockback resistance 1.0 blocks all knockback. MOVEMENT_SPEED starts at WALK_SPEED, but the
     * state machine rewrites the base value and drops it to 0 for sleep, idle and every attack.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,           300.0)
                .add(Attributes.MOVEMENT_SPEED,       WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,         32.0)
                .add(Attributes.ATTACK_DAMAGE,         10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR,                10.0);
    }

    /**
     * Ground navigation that can open and pass doors; it only moves the body when tickWalk or the
     * follow goal requests a path.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Lets the pathfinder route over drops of up to 10 blocks.
     */
    @Override
    public int getMaxFallDistance() {
        return 10;
    }

    /**
     * The follow goal only runs in STATE_WALK. LookAtPlayerGoal turns toward players within 32
     * blocks, but tick's faceTarget overwrites body and head yaw whenever there is a target
     * outside sleep and wake.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new OssusFollowGoal(this));
        this.goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 32.0f));

        // Target tamed Hazels and iron golems once awake
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this, HazelEntity.class, 10, true, false,
                e -> e instanceof HazelEntity hazel && hazel.isAlive() && hazel.isTamedByPlayer() && awake));

        // Both target goals scan on a random interval of 10, require line of sight and check
        // awake, so a sleeping Ossus gains no vanilla target from them.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false,
                g -> g.isAlive() && awake));
    }

    /**
     * Played on every step in place of the block's own step sound.
     */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(ModSounds.OSSUS_STEP.get(), 1.5f, 1.0f);
    }

    /**
     * Together with the fire damage-type check in hurt, fire, lava and hot floors cannot damage
     * it.
     */
    @Override
    public boolean fireImmune() { return true; }

    /**
     * Used by client rendering: inflating by 10 keeps the large model drawn while its smaller
     * hitbox is just off-screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Expand the culling hitbox by 10 blocks in every direction (x, y, z)
        return this.getBoundingBox().inflate(10.0);
    }

    // ── Damage ────────────────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is resolved only on the server; the client call reports no effect.
        if (level().isClientSide()) return false;
        if (dying) return false;
        // Heat damage is dropped before the wake check, so standing in fire or lava does not wake
        // a sleeping Ossus.
        if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) ||
                source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR)) return false;
        // Rejects every hit during the 30 ticks after waking, before any target or crack logic
        // runs.
        if (iFramesActive) return false;

        // First hit ever — wake, take this hit for free
        if (!awake) {
            // The waking hit never reaches super.hurt, so it deals no damage and cannot queue the
            // crack; returning true still reports the hit as applied.
            awake = true;
            iFramesActive = true;
            iFrameTimer = I_FRAME_TICKS;
            setState(STATE_WAKE);
            phaseTimer = WAKE_TICKS;
            playSound(ModSounds.OSSUS_WAKE.get(), 4.0f, 1.0f);
            // Only a tamed Hazel or a golem becomes the vanilla target here. A player attacker
            // just triggers the lore unlock, because the state machine finds the nearest player by
            // itself.
            var attackerEntity = source.getEntity();
            if (attackerEntity instanceof Player attacker) {
                tryUnlockLore(attacker);
            } else if (attackerEntity instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
                setTarget(hazel);
            } else if (attackerEntity instanceof IronGolem golem) {
                setTarget(golem);
            }
            return true;
        }

        // When hit by Hazel or IronGolem redirect target to them
        var attackerEntity = source.getEntity();
        // Once awake, a tamed Hazel or golem that hits Ossus replaces the vanilla target;
        // currentTarget still follows proximity.
        if (attackerEntity instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
            setTarget(hazel);
        } else if (attackerEntity instanceof IronGolem golem) {
            setTarget(golem);
        }

        // Check crack trigger before calling super
        boolean shouldCrack = false;
        // Uses health minus the raw amount, before super.hurt applies armor and Resistance, so the
        // crack can be queued a little before real health reaches half. Example: max 300, health
        // 160, a 12-point hit gives 148 ≤ 150, so the crack is queued even if armor reduces the
        // real loss. Setting crackPlayed here limits the queueing to one hit.
        if (!crackPlayed && (this.getHealth() - amount) <= this.getMaxHealth() * 0.5f) {
            crackPlayed = true;
            shouldCrack = true;
        }

        // super.hurt applies armor, Resistance and the vanilla damage rules, and returns false
        // when the hit is ignored; the sound, lore and crack steps run only on true.
        boolean result = super.hurt(source, amount);
        if (result) {
            // Picks one of three hurt sounds with equal odds; the vanilla hurt sound is silenced
            // because getHurtSound returns null.
            int roll = random.nextInt(3);
            SoundEvent hurtSound = roll == 0 ? ModSounds.OSSUS_HURT1.get()
                    : roll == 1 ? ModSounds.OSSUS_HURT2.get()
                    : ModSounds.OSSUS_HURT3.get();
            playSound(hurtSound, 3.0f, 1.0f);

            // ── Lore unlock on hit ────────────────────────────────────────
            if (source.getEntity() instanceof Player attacker) {
                tryUnlockLore(attacker);
            }

            // A lethal hit runs die inside super.hurt, which sets STATE_DEATH first, so the death
            // check keeps the crack from replacing the death state.
            if (shouldCrack && currentState != STATE_CRACK && currentState != STATE_DEATH) {
                triggerCrack();
            }
        }
        return result;
    }

    /**
     * Only Resistance can be applied to Ossus; every other effect is rejected.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Compares the underlying effect objects of the holders, so any Resistance instance passes
        // whatever its level or duration; every other effect is refused.
        if (effect.getEffect().value() == MobEffects.DAMAGE_RESISTANCE.value()) {
            return true; // resistance allowed — in fact we'll apply it ourselves
        }
        return false;
    }

    /**
     * A player that is not a ServerPlayer is ignored without using up the one-time flag.
     */
    private void tryUnlockLore(Player player) {
        if (loreUnlocked) return;
        if (player instanceof ServerPlayer sp) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "ossus");
        }
    }

    // ── Death ─────────────────────────────────────────────────────────────────
    @Override
    public void die(DamageSource cause) {
        // Guards against a second die call; dying also makes hurt return false, so the body takes
        // no further damage.
        if (dying) return;
        // super.die runs first, so the vanilla death handling happens before the state switches to
        // STATE_DEATH.
        super.die(cause);
        dying = true;
        deathTimer = 0;
        setState(STATE_DEATH);
        playSound(ModSounds.OSSUS_DEATH.get(), 5.0f, 1.0f);
        getNavigation().stop();
        // Zeroing the speed attribute keeps the follow goal or any leftover path from moving the
        // body during the death animation.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // died with 500 XP
        if (level() instanceof ServerLevel sl)
            ExperienceOrb.award(sl, position(), xpReward);

        // Drops one ember core one block above the body with a 20-tick pickup delay. It pops up at
        // 0.5 with a random sideways push of at most 0.15 on each horizontal axis.
        ItemStack emberCore = new ItemStack(ModItems.OSSUS_EMBER_CORE.get());
        ItemEntity itemEntity = new ItemEntity(level(), getX(), getY() + 1.0, getZ(), emberCore);
        itemEntity.setPickUpDelay(20);
        itemEntity.setDeltaMovement((random.nextDouble() - 0.5) * 0.3, 0.5, (random.nextDouble() - 0.5) * 0.3);
        level().addFreshEntity(itemEntity);

        System.out.println("[Ossus] Death triggered");
    }

    /**
     * Left empty so the vanilla death countdown does not remove the entity; tick discards it after
     * DEATH_TOTAL_TICKS, letting the held death animation play out.
     */
    @Override
    protected void tickDeath() {}

    // ── Main tick ─────────────────────────────────────────────────────────────
    @Override
    public void tick() {
        // super.tick runs on both sides so movement and animation update on the client; everything
        // after the next line is server-only.
        super.tick();
        if (level().isClientSide()) return;

        // Keep Ossus permanently resistant while alive / not dying
        if (!dying) {
            MobEffectInstance currentResistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
            // Reapplies Resistance I (amplifier 0) for 200 ticks, hidden and not ambient, whenever
            // fewer than 5 ticks remain, so it does not lapse while alive; canBeAffected is what
            // lets it apply.
            if (currentResistance == null || currentResistance.getDuration() < 5) {
                // Refreshed whenever it is about to run out so it's always on
                addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
            }
        }

        // Clear water/lava/cobwebs nearby every 20 ticks
        fluidClearTimer++;
        // Runs every 20 ticks in every state, sleep and dying included, because it comes before
        // the dying early return.
        if (fluidClearTimer >= FLUID_CLEAR_INTERVAL) {
            fluidClearTimer = 0;
            clearFluidsAndCobwebsNearby();
        }

        // While dying, the state machine is skipped and the body is held still; discard after 100
        // ticks removes it.
        if (dying) {
            deathTimer++;
            setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            if (deathTimer >= DEATH_TOTAL_TICKS) discard();
            return;
        }

        // Counts down the wake invulnerability; it only runs after the dying check, and hurt
        // already refuses damage while dying.
        if (iFramesActive) {
            iFrameTimer--;
            if (iFrameTimer <= 0) iFramesActive = false;
        }

        // ── Double swing: runs instead of the state machine ───────────────
        if (doubleSwingActive) {
            // The double swing takes over the tick: state dispatch, the empowerment countdown and
            // the target search are skipped. Hits therefore use the target chosen before the swing
            // began, and the empower timer pauses for the whole sequence.
            tickDoubleSwing();
            // Still face target during double swing
            if (currentTarget != null) faceTarget(currentTarget);
            if (attackCooldown > 0) attackCooldown--;
            return;
        }

        // Fire empower tick
        if (empowered) {
            // With empowerTimer starting at 500, fire particles appear every 20 ticks (480, 460, …
            // 0) until it expires.
            empowerTimer--;
            if (empowerTimer <= 0) {
                empowered = false;
                System.out.println("[Ossus] Fire empowerment expired");
            }
            if (empowerTimer % 20 == 0) spawnFireParticles();
        }

        // Refreshed before dispatch so every state handler sees this tick's nearest target; null
        // when nothing qualifies within 64 blocks.
        currentTarget = findNearestCombatTarget();

        // STATE_DEATH has no case because dying returned earlier; an id with no case does nothing
        // here and the entity stays in that state.
        switch (currentState) {
            case STATE_SLEEP       -> tickSleep();
            case STATE_WAKE        -> tickWake();
            case STATE_IDLE        -> tickIdle();
            case STATE_WALK        -> tickWalk();
            case STATE_LIFT_LEFT, STATE_LIFT_RIGHT -> tickLift();
            case STATE_SWING_LEFT, STATE_SWING_RIGHT -> tickSwing();
            case STATE_SPECIAL     -> tickSpecial();
            case STATE_SPECIAL_END -> tickSpecialEnd();
            case STATE_HARD_LIFT   -> tickHardLift();
            case STATE_HARD_SWING  -> tickHardSwing();
            case STATE_CRACK       -> tickCrack();
        }

        // The cooldown counts down in every state, walking included, so time spent chasing uses it
        // up.
        if (attackCooldown > 0) attackCooldown--;
        // Body and head turn to the target every tick, which is also how the hard swing's fang
        // line is aimed; sleep and wake keep their pose.
        if (currentTarget != null && currentState != STATE_SLEEP && currentState != STATE_WAKE) {
            faceTarget(currentTarget);
        }
    }

    /** Rolls attack cooldown — shorter range once the crack has locked in. */
    private int rollAttackCooldown() {
        // nextInt excludes its bound: after the crack, 10 + [0, 10) gives 10 to 19 ticks;
        // otherwise 20 + [0, 30) gives 20 to 49.
        if (crackLocked) return ATTACK_COOLDOWN_MIN_P2 + random.nextInt(ATTACK_COOLDOWN_MAX_P2 - ATTACK_COOLDOWN_MIN_P2);
        return ATTACK_COOLDOWN_MIN + random.nextInt(ATTACK_COOLDOWN_MAX - ATTACK_COOLDOWN_MIN);
    }

    // ── Sleep ─────────────────────────────────────────────────────────────────
    private void tickSleep() {
        // Forces speed to zero on every tick so the sleeping body stays put.
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    // ── Wake ──────────────────────────────────────────────────────────────────
    private void tickWake() {
        // Counts down the 30-tick wake animation, then goes to idle with speed 0.
        phaseTimer--;
        if (phaseTimer <= 0) {
            // Wake finished: drop the i-frames granted on waking
            iFramesActive = false;
            iFrameTimer = 0;
            transitionToIdle();
        }
    }

    // ── Idle ──────────────────────────────────────────────────────────────────
    private void tickIdle() {
        // Without a target, idle does nothing and speed stays 0, so Ossus stands still.
        if (currentTarget == null) return;
        if (attackCooldown > 0) return; // wait out cooldown before picking a new action

        double dist = distanceTo(currentTarget);

        // Walks only beyond NORMAL_ATK_RANGE + 1 = 6 blocks, against tickWalk's 5-block stop, so
        // it does not flip between states at the edge. A target between 5 and 6 blocks is attacked
        // from where Ossus stands.
        if (dist > NORMAL_ATK_RANGE + 1.0) {
            setState(STATE_WALK);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            return;
        }

        // Out of 20 rolls: 0–7 double swing (40%), 8–10 single swing, 11–13 hard attack, 14–16
        // special without empower, 17–19 full special (15% each). Every option stops movement, and
        // the cooldown is set only when the move ends.
        int roll = random.nextInt(20);

        if (roll <= 7) {
            startDoubleSwing();
        } else if (roll <= 10) {
            startNormalAttack();
        } else if (roll <= 13) {
            startHardAttack();
        } else if (roll <= 16) {
            startSpecialNonEmpower();
        } else {
            startSpecial();
        }
    }

    // ── Walk ──────────────────────────────────────────────────────────────────
    private void tickWalk() {
        // Losing the target drops back to idle with speed 0.
        if (currentTarget == null) { transitionToIdle(); return; }

        double dist = distanceTo(currentTarget);
        // Requests a new path every tick toward the target's current position; the follow goal
        // makes the same request.
        getNavigation().moveTo(currentTarget.getX(), currentTarget.getY(), currentTarget.getZ(), 1.0);

        // Stopping needs both range and an elapsed cooldown, so while the cooldown runs Ossus
        // keeps closing in.
        if (dist <= NORMAL_ATK_RANGE && attackCooldown <= 0) {
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    // ── Normal attack ─────────────────────────────────────────────────────────
    private void startNormalAttack() {
        // Clears the hit flag and alternates hands, so each single swing uses the opposite side
        // from the previous one. The double swing always starts left and does not touch this flag.
        hitDealtThisSwing = false;
        setState(useLeftSwing ? STATE_LIFT_LEFT : STATE_LIFT_RIGHT);
        useLeftSwing = !useLeftSwing;
        phaseTimer = LIFT_HOLD_TICKS;
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.2f);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    /**
     * After the 30-tick held lift, switches to the swing on the same side and restarts the timer
     * for it.
     */
    private void tickLift() {
        phaseTimer--;
        if (phaseTimer <= 0) {
            hitDealtThisSwing = false;
            setState(currentState == STATE_LIFT_LEFT ? STATE_SWING_LEFT : STATE_SWING_RIGHT);
            playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 1.0f);
            phaseTimer = SWING_TOTAL_TICKS;
        }
    }

    private void tickSwing() {
        phaseTimer--;
        // hitWindow = 30 - 3 = 27; the first decrement brings phaseTimer to 29, so the hit fires
        // on the third tick, at 27, once per swing.
        int hitWindow = SWING_TOTAL_TICKS - SWING_HIT_TICKS;
        if (!hitDealtThisSwing && phaseTimer <= hitWindow) {
            hitDealtThisSwing = true;
            performNormalHit();
        }
        // After the full 30 swing ticks, rolls a fresh cooldown and returns to idle.
        if (phaseTimer <= 0) {
            attackCooldown = rollAttackCooldown();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    private void performNormalHit() {
        // The hit is skipped, not delayed, if the target moved beyond 5 blocks during the lift.
        if (currentTarget == null ||
                !(level() instanceof ServerLevel) ||
                distanceTo(currentTarget) > NORMAL_ATK_RANGE) return;

        // The shield is disabled before damage is applied, so a raised shield is lowered and does
        // not block this hit.
        if (currentTarget instanceof Player p) disableShield(p);
        // getValue includes attribute modifiers, so with the base of 10 this is 20; mobAttack
        // marks it as melee damage from this entity.
        float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * NORMAL_DAMAGE_MULT;
        currentTarget.hurt(level().damageSources().mobAttack(this), damage);
        if (empowered) currentTarget.setRemainingFireTicks(FIRE_DURATION_TICKS);
        playSound(ModSounds.OSSUS_HIT_NORMAL.get(), 3.0f, 1.0f);
        System.out.println("[Ossus] Normal hit for " + damage);
    }

    // ── Double swing (normal attack ×40%, only when close) ────────────────────
    /**
     * Sequence: lift left → swing left → tiny gap → lift right → swing right
     * Both swings deal 1.5× base attack damage. Right swing hits harder (1.5 × 1.2 extra).
     * Each hit only lands if the target is still within range at the moment of the hit.
     */
    private void startDoubleSwing() {
        // Starts tickDoubleSwing, which owns the tick until phase 4 finishes; the lift-left state
        // only drives the animation here, and tickLift does not run for it.
        doubleSwingActive   = true;
        doubleSwingPhase    = 0;
        doubleSwingTimer    = 0;
        doubleSwingHitLeft  = false;
        doubleSwingHitRight = false;
        setState(STATE_LIFT_LEFT);
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.2f);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    /**
     * The timer counts up from 0 in each phase, and each branch advances at >= its length.
     * Example: phase 1 starts at 0, the next tick makes it 1, the hit comes at 3, and phase 2
     * starts when it reaches 20.
     */
    private void tickDoubleSwing() {
        doubleSwingTimer++;
        switch (doubleSwingPhase) {
            case 0 -> { // lift left
                if (doubleSwingTimer >= DOUBLE_SWING_LIFT_TICKS) {
                    doubleSwingPhase = 1;
                    doubleSwingTimer = 0;
                    setState(STATE_SWING_LEFT);
                    playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 1.0f);
                }
            }
            case 1 -> { // swing left — hit lands at tick 3
                // doubleSwingHitLeft keeps the >= check from hitting again on ticks 4 to 19.
                if (!doubleSwingHitLeft && doubleSwingTimer >= DOUBLE_SWING_HIT_TICK) {
                    doubleSwingHitLeft = true;
                    performDoubleSwingHit(false);
                }
                if (doubleSwingTimer >= DOUBLE_SWING_SWING_TICKS) {
                    doubleSwingPhase = 2;
                    doubleSwingTimer = 0;
                }
            }
            case 2 -> { // tiny gap
                if (doubleSwingTimer >= DOUBLE_SWING_GAP_TICKS) {
                    doubleSwingPhase = 3;
                    doubleSwingTimer = 0;
                    setState(STATE_LIFT_RIGHT);
                    playSound(ModSounds.OSSUS_HARDLIFT.get(), 3.0f, 1.1f);
                }
            }
            case 3 -> { // lift right
                if (doubleSwingTimer >= DOUBLE_SWING_LIFT_TICKS) {
                    doubleSwingPhase = 4;
                    doubleSwingTimer = 0;
                    setState(STATE_SWING_RIGHT);
                    playSound(ModSounds.OSSUS_SWING_NORMAL.get(), 3.0f, 0.95f);
                }
            }
            case 4 -> { // swing right — hit lands at tick 3
                if (!doubleSwingHitRight && doubleSwingTimer >= DOUBLE_SWING_HIT_TICK) {
                    doubleSwingHitRight = true;
                    performDoubleSwingHit(true);
                }
                // Ends like a single swing: fresh cooldown, walk speed, then idle.
                if (doubleSwingTimer >= DOUBLE_SWING_SWING_TICKS) {
                    doubleSwingActive = false;
                    doubleSwingPhase  = 0;
                    doubleSwingTimer  = 0;
                    attackCooldown    = rollAttackCooldown();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
                    transitionToIdle();
                }
            }
        }
    }

    /**
     * Performs one double-swing hit. Left swing = base attack damage × DOUBLE_SWING_DAMAGE_MULT.
     * Right swing = left swing damage × 1.2 extra.
     * Target validity is checked at the exact moment of the hit.
     */
    private void performDoubleSwingHit(boolean isRight) {
        // Uses the target captured before the swing began, because the target search is skipped
        // while the double swing runs.
        if (currentTarget == null ||
                !(level() instanceof ServerLevel) ||
                distanceTo(currentTarget) > NORMAL_ATK_RANGE) return;

        if (currentTarget instanceof Player p) disableShield(p);

        float base = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue();
        // With a base of 10, the left swing deals 10 × 1.5 = 15 and the right swing 10 × 1.5 × 1.2
        // = 18.
        float damage = isRight
                ? base * DOUBLE_SWING_DAMAGE_MULT * 1.2f
                : base * DOUBLE_SWING_DAMAGE_MULT;

        currentTarget.hurt(level().damageSources().mobAttack(this), damage);
        if (empowered) currentTarget.setRemainingFireTicks(FIRE_DURATION_TICKS);
        playSound(ModSounds.OSSUS_HIT_NORMAL.get(), 3.0f, 1.0f);
        System.out.println("[Ossus] Double swing hit (" + (isRight ? "R" : "L") + ") for " + damage);
    }

    // ── Hard attack ───────────────────────────────────────────────────────────
    private void startHardAttack() {
        // Clears both flags so an earlier swing cannot suppress this hit or fire a leftover fang
        // line.
        hitDealtThisSwing = false;
        fangLinePending   = false;
        setState(STATE_HARD_LIFT);
        phaseTimer = HARD_LIFT_TICKS;
        playSound(ModSounds.OSSUS_HARDLIFT.get(), 4.0f, 0.8f);
        spawnHardLiftParticles();
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickHardLift() {
        phaseTimer--;
        // Counting down from 50, the timer hits multiples of 8 at 48, 40, … 8, 0, adding seven
        // particle bursts to the one from startHardAttack.
        if (phaseTimer % 8 == 0) spawnHardLiftParticles();
        if (phaseTimer <= 0) {
            hitDealtThisSwing = false;
            setState(STATE_HARD_SWING);
            playSound(ModSounds.OSSUS_SWING_HARD.get(), 4.0f, 1.0f);
            phaseTimer = HARD_SWING_TOTAL;
        }
    }

    private void tickHardSwing() {
        phaseTimer--;
        // hitWindow = 35 - 8 = 27, reached on the eighth tick of the swing.
        int hitWindow = HARD_SWING_TOTAL - HARD_SWING_HIT;
        if (!hitDealtThisSwing && phaseTimer <= hitWindow) {
            hitDealtThisSwing = true;
            performHardHit();
            // ── Random fang line effect (40% chance) ──────────────────────
            if (random.nextFloat() < 0.4f) {
                fangLinePending = true;
            }
        }
        // The pending flag is cleared on the same tick it is set, so the fang line fires together
        // with the hard hit, along the current facing.
        if (fangLinePending) {
            fangLinePending = false;
            performFangLine();
        }
        if (phaseTimer <= 0) {
            attackCooldown = rollAttackCooldown();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    private void performHardHit() {
        if (!(level() instanceof ServerLevel)) return;
        // The hard hit is an area attack: it ignores currentTarget and hits every survival player
        // in the box 7 blocks around the bounding box, disabling shields and setting 60 fire ticks
        // on each.
        List<Player> targets = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(HARD_ATK_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        for (Player target : targets) {
            disableShield(target);
            float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            target.hurt(level().damageSources().mobAttack(this), damage);
            target.setRemainingFireTicks(FIRE_DURATION_TICKS);
        }

        // Hit Hazel on impact
        List<HazelEntity> hazels = level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(HARD_ATK_RANGE),
                h -> h.isAlive() && h.isTamedByPlayer());
        // Tamed Hazels take the same 50 damage and fire; golems below take the damage without
        // fire.
        for (HazelEntity hazel : hazels) {
            float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            hazel.hurt(level().damageSources().mobAttack(this), damage);
            hazel.setRemainingFireTicks(FIRE_DURATION_TICKS);
        }

        // Hit IronGolems on impact
        List<IronGolem> golems = level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(HARD_ATK_RANGE),
                g -> g.isAlive());
        for (IronGolem golem : golems) {
            float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue() * HARD_DAMAGE_MULT;
            golem.hurt(level().damageSources().mobAttack(this), damage);
        }

        // The sound plays even when nothing was in range; the log counts only players.
        playSound(ModSounds.OSSUS_HIT_HARD.get(), 4.0f, 1.0f);
        System.out.println("[Ossus] Hard hit — targets: " + targets.size());
    }

    /**
     * Fang line: a line of fire particles extending in the direction Ossus currently faces.
     * Players, tamed Hazels and iron golems in the line are damaged and thrown into the air;
     * players and Hazels are also set ablaze while Ossus is empowered.
     */
    private void performFangLine() {
        // Particles and hits both need the server level, so the client does nothing.
        if (!(level() instanceof ServerLevel sl)) return;

        // Direction Ossus faces
        double yawRad = Math.toRadians(getYRot() + 90.0f);
        // Turns yaw into a unit x/z direction, the reverse of faceTarget: yaw 0 gives an angle of
        // 90° and direction (0, 1), pointing toward +z.
        double dirX   = Math.cos(yawRad);
        double dirZ   = Math.sin(yawRad);

        // Spawn fire particles along the line
        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 4.0f, 1.2f);
        // Visual line only; the particles end at 15 blocks while the hit test reaches 20.
        for (int i = 0; i < FANG_LINE_COUNT; i++) {
            double dist  = (i + 1) * FANG_LINE_SPACING;
            double fx    = getX() + dirX * dist;
            double fy    = getY();
            double fz    = getZ() + dirZ * dist;
            sl.sendParticles(ParticleTypes.FLAME, fx, fy + 0.1, fz, 8, 0.3, 0.5, 0.3, 0.05);
            sl.sendParticles(ParticleTypes.LAVA,  fx, fy + 0.3, fz, 3, 0.2, 0.2, 0.2, 0.02);
        }

        // Hit entities in the line
        List<Player> inLine = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(FANG_LINE_RANGE, 2.0, FANG_LINE_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        for (Player p : inLine) {
            double relX   = p.getX() - getX();
            double relZ   = p.getZ() - getZ();
            // Projects the offset onto the facing (forward) and onto its perpendicular (sideways,
            // as an absolute value). Example facing +z: a player at relX 1, relZ 10 gives forward
            // 10 and sideways 1, inside the 1.2 width, so they are hit.
            double forward = relX * dirX + relZ * dirZ; // how far along the line
            double sideways= Math.abs(relX * (-dirZ) + relZ * (dirX)); // perpendicular distance
            // Skips anything behind or within half a block ahead, beyond 20 blocks, or more than
            // 1.2 blocks off the line; the box query only prefilters, and vertically only within 2
            // blocks.
            if (forward < 0.5 || forward > FANG_LINE_RANGE || sideways > FANG_LINE_WIDTH) continue;
            disableShield(p);
            p.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
            if (empowered) p.setRemainingFireTicks(FIRE_DURATION_TICKS);
            // Launch them into the air
            Vec3 cur = p.getDeltaMovement();
            // Replaces only the vertical velocity with 0.35 and keeps the horizontal motion.
            p.setDeltaMovement(cur.x, 0.35, cur.z);
            System.out.println("[Ossus] Fang line hit " + p.getName().getString());
        }

        // Hit Hazel and IronGolems too
        for (HazelEntity h : level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(FANG_LINE_RANGE, 2.0, FANG_LINE_RANGE),
                hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            // Same line test as for players; Hazels are not shield-disabled.
            double relX = h.getX() - getX(), relZ = h.getZ() - getZ();
            double forward = relX * dirX + relZ * dirZ;
            double sideways = Math.abs(relX * (-dirZ) + relZ * dirX);
            if (forward < 0.5 || forward > FANG_LINE_RANGE || sideways > FANG_LINE_WIDTH) continue;
            h.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
            if (empowered) h.setRemainingFireTicks(FIRE_DURATION_TICKS);
            Vec3 cur = h.getDeltaMovement();
            h.setDeltaMovement(cur.x, 0.35, cur.z);
        }

        // Golems take the flat damage and the launch but no fire.
        for (IronGolem g : level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(FANG_LINE_RANGE, 2.0, FANG_LINE_RANGE),
                go -> go.isAlive())) {
            double relX = g.getX() - getX(), relZ = g.getZ() - getZ();
            double forward = relX * dirX + relZ * dirZ;
            double sideways = Math.abs(relX * (-dirZ) + relZ * dirX);
            if (forward < 0.5 || forward > FANG_LINE_RANGE || sideways > FANG_LINE_WIDTH) continue;
            g.hurt(level().damageSources().mobAttack(this), FANG_LINE_DAMAGE);
            Vec3 cur = g.getDeltaMovement();
            g.setDeltaMovement(cur.x, 0.35, cur.z);
        }
    }

    // ── Special — full (with empower chance) ─────────────────────────────────
    /**
     * Rolls an outcome including a 1/8 chance for empower.
     * Used from the normal idle roll (15% slot).
     */
    private void startSpecial() {
        // Resets the fireball counters and the outcome so leftovers from a previous special cannot
        // carry over.
        setState(STATE_SPECIAL);
        phaseTimer = SPECIAL_HOLD_TICKS;
        inSpecialEnd = false;
        fireballCount = 0;
        fireballTimer = 0;
        specialOutcome = -1;
        playSound(ModSounds.OSSUS_SPECIAL_START.get(), 4.0f, 1.0f);

        // Out of 8 rolls: 0 empower (1/8), 1–3 summon (3/8), 4 ghast fireballs (1/8), 5–7
        // shockwave (3/8). The outcome is only chosen here; it takes effect in tickSpecialEnd.
        int roll = random.nextInt(8);
        specialOutcome = switch (roll) {
            case 0      -> 0;   // empower
            case 1, 2, 3 -> 1;  // summon
            case 4      -> 2;   // ghast mode
            default     -> 3;   // shockwave
        };

        // Soul particles signal the ghast outcome in advance; the other outcomes show flames.
        if (specialOutcome == 2) spawnSoulParticles();
        else spawnFireParticles();

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        System.out.println("[Ossus] Special (full) outcome=" + specialOutcome);
    }

    /**
     * Rolls an outcome WITHOUT empower — used for the non-empower forced slot (15%).
     * Chooses between summon, ghast, or shockwave.
     */
    private void startSpecialNonEmpower() {
        setState(STATE_SPECIAL);
        phaseTimer = SPECIAL_HOLD_TICKS;
        inSpecialEnd = false;
        fireballCount = 0;
        fireballTimer = 0;
        specialOutcome = -1;
        playSound(ModSounds.OSSUS_SPECIAL_START.get(), 4.0f, 1.0f);

        // Summon, ghast and shockwave are 1/3 each, so empower can only come from startSpecial.
        int roll = random.nextInt(3); // 0-2 = outcomes 1, 2, 3 only
        specialOutcome = switch (roll) {
            case 0 -> 1;  // summon
            case 1 -> 2;  // ghast
            default -> 3; // shockwave
        };

        if (specialOutcome == 2) spawnSoulParticles();
        else spawnFireParticles();

        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        System.out.println("[Ossus] Special (no empower) outcome=" + specialOutcome);
    }

    /**
     * Called from tickSpecialEnd on the first special-end tick. An outcome of -1, as after a
     * reload mid-special, matches no case and does nothing.
     */
    private void executeSpecialOutcome() {
        if (!(level() instanceof ServerLevel sl)) return;
        switch (specialOutcome) {
            case 0 -> { // empower — fire
                empowered = true;
                empowerTimer = EMPOWER_TICKS;
                playSound(ModSounds.OSSUS_EMPOWER.get(), 4.0f, 1.0f);
                System.out.println("[Ossus] Fire empowerment active");
            }
            case 1 -> { // summon wither skeletons
                summonWitherSkeletons(sl, 3);
                playSound(ModSounds.OSSUS_SUMMON.get(), 4.0f, 1.0f);
            }
            // Ghast mode only resets the counters; tickSpecialEnd launches the fireballs on this
            // tick and later ones.
            case 2 -> { // ghast mode
                fireballCount = 0;
                fireballTimer = 0;
            }
            case 3 -> { // shockwave
                executeShockwave(sl);
            }
        }
    }

    private void tickSpecial() {
        phaseTimer--;
        // Particle bursts at phaseTimer 40, 20 and 0 of the 60-tick hold.
        if (phaseTimer % 20 == 0) {
            if (specialOutcome == 2) spawnSoulParticles();
            else spawnFireParticles();
        }
        // inSpecialEnd blocks a repeat transition; it is cleared when the end phase finishes.
        if (phaseTimer <= 0 && !inSpecialEnd) {
            inSpecialEnd = true;
            setState(STATE_SPECIAL_END);
            phaseTimer = SPECIAL_END_TICKS;
            playSound(ModSounds.OSSUS_SPECIAL_END.get(), 4.0f, 1.0f);
        }
    }

    private void tickSpecialEnd() {
        phaseTimer--;
        // SPECIAL_END_TICKS is 20 and the first decrement makes it 19, so the outcome runs once,
        // on the first end tick.
        if (phaseTimer == 19) executeSpecialOutcome();
        // fireballTimer starts at 0, so the first fireball launches on the first end tick, then
        // one every 10 ticks while fewer than 5 have been launched and the state lasts.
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
            // The post-special pause is fixed at the MAX value, 50 ticks or 20 once crack-locked,
            // rather than rolled.
            attackCooldown = crackLocked ? ATTACK_COOLDOWN_MAX_P2 : ATTACK_COOLDOWN_MAX; // brief post-special pause
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            transitionToIdle();
        }
    }

    private void executeShockwave(ServerLevel sl) {
        playSound(ModSounds.OSSUS_SHOCKWAVE.get(), 5.0f, 1.0f);
        spawnShockwaveParticles(sl);
        // The box query 8 blocks around the bounding box catches every live entity except Ossus
        // entities, items and other mobs included. All of them are knocked back, but only players,
        // tamed Hazels and golems take damage.
        List<Entity> nearby = sl.getEntitiesOfClass(Entity.class,
                getBoundingBox().inflate(SHOCKWAVE_RANGE),
                e -> e != this && e.isAlive() && !(e instanceof OssusEntity));
        for (Entity entity : nearby) {
            // Pushes 2.5 horizontally away from Ossus and 0.4 upward; hasImpulse makes the server
            // send the new velocity to clients.
            Vec3 dir = entity.position().subtract(position()).normalize();
            entity.setDeltaMovement(dir.x * SHOCKWAVE_KNOCKBACK, 0.4, dir.z * SHOCKWAVE_KNOCKBACK);
            entity.hasImpulse = true;
            if (entity instanceof Player player) {
                // A shield in either hand, raised or not, absorbs the damage and fire: the shield
                // goes on cooldown and the player is still knocked back.
                if (isHoldingShield(player)) {
                    disableShield(player); // shield blocks the hit, just knocks back
                    continue;
                }
                player.hurt(sl.damageSources().mobAttack(this), SHOCKWAVE_DAMAGE);
                player.setRemainingFireTicks(FIRE_DURATION_TICKS);
            } else if (entity instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
                hazel.hurt(sl.damageSources().mobAttack(this), SHOCKWAVE_DAMAGE);
                hazel.setRemainingFireTicks(FIRE_DURATION_TICKS);
            } else if (entity instanceof IronGolem golem) {
                golem.hurt(sl.damageSources().mobAttack(this), SHOCKWAVE_DAMAGE);
            }
        }
        System.out.println("[Ossus] Shockwave hit " + nearby.size() + " entities");
    }

    private void summonWitherSkeletons(ServerLevel sl, int count) {
        for (int i = 0; i < count; i++) {
            // Spreads count mobs evenly on a 3-block circle; with 3 they land at 0°, 120° and
            // 240°, each facing a random yaw.
            double angle  = (2 * Math.PI / count) * i;
            double offset = 3.0;
            double ox = Math.cos(angle) * offset;
            double oz = Math.sin(angle) * offset;
            WitherSkeleton mob = EntityType.WITHER_SKELETON.create(sl);
            if (mob != null) {
                mob.moveTo(getX() + ox, getY(), getZ() + oz, random.nextFloat() * 360f, 0);
                mob.setItemSlot(EquipmentSlot.MAINHAND,
                        new ItemStack(Items.STONE_AXE));
                // The summons start with the current nearest target as their own.
                if (currentTarget != null) mob.setTarget(currentTarget);
                sl.addFreshEntity(mob);
            }
        }
        System.out.println("[Ossus] Summoned " + count + " Wither Skeletons");
    }

    private void launchFireball() {
        if (currentTarget == null) return;
        if (!(level() instanceof ServerLevel sl)) return;
        double startX = getX();
        // Launches from 3 blocks above the feet toward the target's feet. The normalized direction
        // becomes the fireball's movement vector, and 2 its explosion power.
        double startY = getY() + 3.0;
        double startZ = getZ();
        Vec3 dir = new Vec3(currentTarget.getX() - startX,
                currentTarget.getY() - startY,
                currentTarget.getZ() - startZ).normalize();
        LargeFireball fireball = new LargeFireball(
                sl, this, new Vec3(dir.x, dir.y, dir.z), 2);
        // moveTo replaces the spawn position the constructor set.
        fireball.moveTo(startX, startY, startZ, 0, 0);
        sl.addFreshEntity(fireball);
        playSound(ModSounds.OSSUS_FIREBALL.get(), 3.0f, 1.0f);
        spawnFireParticles();
    }

    // ── Crack ─────────────────────────────────────────────────────────────────
    private void triggerCrack() {
        crackPlayed = true;
        // Cancelling the double swing is required: otherwise tick would keep running it and never
        // reach tickCrack.
        doubleSwingActive = false;
        this.entityData.set(DATA_CRACKED, true); // Visual only
        setState(STATE_CRACK);
        phaseTimer = CRACK_TICKS;
        playSound(ModSounds.OSSUS_CRACK.get(), 5.0f, 1.0f);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        System.out.println("[Ossus] Crack triggered at half health");
    }

    /**
     * crackLocked takes effect only after the 20-tick crack animation, so cooldowns shorten from
     * the next move on; the interrupted move is not resumed.
     */
    private void tickCrack() {
        phaseTimer--;
        if (phaseTimer <= 0) {
            crackLocked = true; // lock into crack cooldown for the rest of the fight
            transitionToIdle();
        }
    }

    /**
     * Shared end of every move: idle with zero speed, so Ossus stands until tickIdle chooses to
     * walk or attack.
     */
    private void transitionToIdle() {
        setState(STATE_IDLE);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void faceTarget(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // atan2 gives the angle from +x, and subtracting 90 converts it to yaw, where 0 faces +z.
        // Example: a target straight along +z gives atan2(1, 0) = 90°, so yaw is 0. Setting yRotO
        // as well skips interpolation, so the turn is instant.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw); yRotO = yaw; setYHeadRot(yaw);
    }

    // ── Target helpers ────────────────────────────────────────────────────────
    @Nullable
    private Player findNearestSurvivalPlayer() {
        // Searches a 64-block sphere; creative, spectator and dead players are skipped.
        return level().getNearestPlayer(getX(), getY(), getZ(), 64.0,
                p -> p instanceof Player pl && !pl.isSpectator() && !pl.isCreative() && pl.isAlive());
    }

    // Nearest survival player, tamed Hazel or iron golem
    @Nullable
    private LivingEntity findNearestCombatTarget() {
        LivingEntity nearest = findNearestSurvivalPlayer();
        // Squared distances avoid square roots. With no player the start value is MAX_VALUE, so
        // any Hazel or golem wins; strict < keeps the player on a tie.
        double nearestDsq = nearest != null ? distanceToSqr(nearest) : Double.MAX_VALUE;

        // Also consider Hazels and IronGolems
        for (HazelEntity hazel : level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(64.0),
                h -> h.isAlive() && h.isTamedByPlayer())) {
            double d = distanceToSqr(hazel);
            if (d < nearestDsq) { nearestDsq = d; nearest = hazel; }
        }
        for (IronGolem golem : level().getEntitiesOfClass(IronGolem.class,
                getBoundingBox().inflate(64.0), g -> g.isAlive())) {
            double d = distanceToSqr(golem);
            if (d < nearestDsq) { nearestDsq = d; nearest = golem; }
        }
        return nearest;
    }

    /**
     * Holding is enough, not raising: a shield in either hand qualifies.
     */
    private boolean isHoldingShield(Player player) {
        return player.getMainHandItem().is(Items.SHIELD)
                || player.getOffhandItem().is(Items.SHIELD);
    }

    /**
     * Puts the shield item on a 100-tick cooldown even when it is not in use; a raised shield in
     * either hand is also lowered, so the damage that follows is not blocked.
     */
    private void disableShield(Player player) {
        player.getCooldowns().addCooldown(Items.SHIELD, 100);
        if (player.isUsingItem() && (player.getMainHandItem().is(Items.SHIELD)
                || player.getOffhandItem().is(Items.SHIELD))) {
            player.stopUsingItem();
        }
    }

    // ── Particles ─────────────────────────────────────────────────────────────
    private void spawnFireParticles() {
        // Broadcasts 60 flames from the server, spread ±2, ±3, ±2 around a point 4 blocks above
        // the feet.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.FLAME,
                getX(), getY() + 4.0, getZ(), 60, 2.0, 3.0, 2.0, 0.08);
    }

    private void spawnSoulParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SOUL,
                getX(), getY() + 4.0, getZ(), 60, 2.0, 3.0, 2.0, 0.08);
    }

    /**
     * Lava bursts 5 blocks up with a 2.5 spread, shown at the start of the hard lift and during
     * it.
     */
    private void spawnHardLiftParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.LAVA,
                getX(), getY() + 5.0, getZ(), 40, 2.5, 2.5, 2.5, 0.12);
    }

    /**
     * Places 36 explosion puffs at 10° steps on the 8-block ring to outline the shockwave radius,
     * plus flames across the ground inside it.
     */
    private void spawnShockwaveParticles(ServerLevel sl) {
        for (int i = 0; i < 36; i++) {
            double angle = Math.toRadians(i * 10);
            double px = getX() + Math.cos(angle) * SHOCKWAVE_RANGE;
            double pz = getZ() + Math.sin(angle) * SHOCKWAVE_RANGE;
            sl.sendParticles(ParticleTypes.EXPLOSION,
                    px, getY() + 0.1, pz, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.FLAME,
                getX(), getY() + 0.5, getZ(), 80, SHOCKWAVE_RANGE * 0.6, 0.5, SHOCKWAVE_RANGE * 0.6, 0.2);
    }

    // ── NBT ───────────────────────────────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the state and progress flags. Double-swing progress, i-frames, target, special
        // outcome and fireball counters are not written, so a reload resets them to their field
        // defaults.
        super.addAdditionalSaveData(tag);
        tag.putInt("OssusState", currentState);
        tag.putBoolean("OssusAwake", awake);
        tag.putBoolean("OssusCracked", crackPlayed);
        tag.putBoolean("OssusCrackLocked", crackLocked);
        tag.putBoolean("OssusDying", dying);
        tag.putBoolean("OssusEmpowered", empowered);
        tag.putInt("OssusEmpowerTimer", empowerTimer);
        tag.putInt("OssusPhaseTimer", phaseTimer);
        // idempotency markers
        tag.putBoolean("OssusLoreUnlocked", loreUnlocked);
        // cooldown
        tag.putInt("OssusAtkCooldown", attackCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only if present, so saves without them keep the defaults. The loaded
        // state and crack flag are pushed into synced data so clients animate correctly after a
        // reload.
        super.readAdditionalSaveData(tag);
        if (tag.contains("OssusState"))          { currentState = tag.getInt("OssusState"); this.entityData.set(DATA_STATE, currentState); }
        if (tag.contains("OssusAwake"))          awake          = tag.getBoolean("OssusAwake");
        if (tag.contains("OssusLoreUnlocked"))  loreUnlocked   = tag.getBoolean("OssusLoreUnlocked");
        if (tag.contains("OssusCracked"))        { crackPlayed = tag.getBoolean("OssusCracked"); this.entityData.set(DATA_CRACKED, crackPlayed); }
        if (tag.contains("OssusCrackLocked"))    crackLocked    = tag.getBoolean("OssusCrackLocked");
        if (tag.contains("OssusDying"))          dying          = tag.getBoolean("OssusDying");
        if (tag.contains("OssusEmpowered"))      empowered      = tag.getBoolean("OssusEmpowered");
        if (tag.contains("OssusEmpowerTimer"))   empowerTimer   = tag.getInt("OssusEmpowerTimer");
        if (tag.contains("OssusPhaseTimer"))     phaseTimer     = tag.getInt("OssusPhaseTimer");
        if (tag.contains("OssusAtkCooldown"))    attackCooldown = tag.getInt("OssusAtkCooldown");
    }

    // ── Sounds ────────────────────────────────────────────────────────────────
    @Override @Nullable protected SoundEvent getAmbientSound()             { return null; }
    /**
     * Null silences the vanilla sounds; hurt, die and playStepSound play their own.
     */
    @Nullable                protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable                protected SoundEvent getDeathSound()          { return null; }

    // ── Misc ──────────────────────────────────────────────────────────────────
    @Override public boolean isPushable()       { return false; }
    @Override public boolean shouldShowName()   { return false; }
    /**
     * Empty, so the usual despawn check does not run for this entity.
     */
    @Override public void checkDespawn()        {}
    @Override public boolean requiresCustomPersistence() { return true; }

    // ── GeckoLib ──────────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 switches animations as soon as the synced state changes.
        registrar.add(new AnimationController<>(this, "ossus_controller", 0, this::animController));
    }

    /**
     * Reads only synced data, so it works on the client, where the tick state machine does not
     * run.
     */
    private PlayState animController(AnimationState<OssusEntity> state) {
        int s = this.entityData.get(DATA_STATE);
        boolean cracked = this.entityData.get(DATA_CRACKED); // Get current visual status

        switch (s) {
            case STATE_SLEEP -> state.getController().setAnimation(cracked ? ANIM_CRACK_SLEEP : ANIM_SLEEP);
            case STATE_WAKE -> state.getController().setAnimation(cracked ? ANIM_CRACK_WAKE : ANIM_WAKE);
            case STATE_IDLE -> state.getController().setAnimation(cracked ? ANIM_CRACK_IDLE : ANIM_IDLE);
            case STATE_WALK -> state.getController().setAnimation(cracked ? ANIM_CRACK_WALK : ANIM_WALK);
            case STATE_LIFT_LEFT -> state.getController().setAnimation(cracked ? ANIM_CRACK_LIFT_LEFT : ANIM_LIFT_LEFT);
            case STATE_LIFT_RIGHT -> state.getController().setAnimation(cracked ? ANIM_CRACK_LIFT_RIGHT : ANIM_LIFT_RIGHT);
            case STATE_SWING_LEFT -> state.getController().setAnimation(cracked ? ANIM_CRACK_SWING_LEFT : ANIM_SWING_LEFT);
            case STATE_SWING_RIGHT -> state.getController().setAnimation(cracked ? ANIM_CRACK_SWING_RIGHT : ANIM_SWING_RIGHT);
            case STATE_SPECIAL -> state.getController().setAnimation(cracked ? ANIM_CRACK_SPECIAL : ANIM_SPECIAL);
            case STATE_SPECIAL_END -> state.getController().setAnimation(cracked ? ANIM_CRACK_SPECIAL_END : ANIM_SPECIAL_END);
            case STATE_HARD_LIFT -> state.getController().setAnimation(cracked ? ANIM_CRACK_HARD_LIFT : ANIM_HARD_LIFT);
            case STATE_HARD_SWING -> state.getController().setAnimation(cracked ? ANIM_CRACK_HARD_SWING : ANIM_HARD_SWING);
            // The crack transition and death have one version each; after the crack, the other
            // states use cracked animations because triggerCrack set DATA_CRACKED.
            case STATE_CRACK -> state.getController().setAnimation(ANIM_CRACK); // Fixed transition animation
            case STATE_DEATH -> state.getController().setAnimation(ANIM_DEATH);
            // Unknown ids fall back to idle.
            default -> state.getController().setAnimation(cracked ? ANIM_CRACK_IDLE : ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── Goals ─────────────────────────────────────────────────────────────────
    static class OssusFollowGoal extends Goal {
        /**
         * Moves toward Ossus's own currentTarget rather than the vanilla target.
         */
        private final OssusEntity ossus;

        OssusFollowGoal(OssusEntity entity) {
            this.ossus = entity;
            // The MOVE flag keeps other movement goals from running alongside this one.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        /**
         * Runs only in STATE_WALK while awake and not dying; canContinueToUse repeats the check,
         * so the goal stops once the state leaves WALK.
         */
        @Override public boolean canUse() {
            return ossus.awake && !ossus.dying &&
                    ossus.currentState == STATE_WALK &&
                    ossus.currentTarget != null;
        }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public void tick() {
            if (ossus.currentTarget == null) return;
            ossus.getNavigation().moveTo(
                    ossus.currentTarget.getX(),
                    ossus.currentTarget.getY(),
                    ossus.currentTarget.getZ(), 1.0);
        }

        /**
         * Halts any path when the goal ends.
         */
        @Override public void stop() { ossus.getNavigation().stop(); }
    }

    /**
     * Spherical sweep of radius 5 around the block position: of the 11³ = 1331 offsets, only those
     * with dx² + dy² + dz² ≤ 25 are checked.
     */
    private void clearFluidsAndCobwebsNearby() {
        if (level().isClientSide()) return;
        BlockPos center = this.blockPosition();
        int radius = 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx*dx + dy*dy + dz*dz <= radius*radius) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        BlockState bstate = level().getBlockState(pos);
                        Block block = bstate.getBlock();
                        // Matches water and lava blocks, cobwebs, and any block whose fluid state
                        // is water or lava, so a waterlogged block is removed entirely, not just
                        // drained.
                        if (block == Blocks.WATER || block == Blocks.LAVA
                                || block == Blocks.COBWEB
                                || bstate.getFluidState().is(FluidTags.WATER)
                                || bstate.getFluidState().is(FluidTags.LAVA)) {
                            // Flag 3 updates neighbors and sends the change to clients.
                            level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }
}
