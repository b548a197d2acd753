/*
 * Runs a boss monster on the server as a tick-driven state machine. Each tick advances the active
 * phase: melee, chain, breath, tailwhip, burrow and dig, emerge, or death. Target tracking and the
 * combat AI run only when no phase or post-attack pause is active. setState writes the phase to a
 * server field and to synced entity data, and the client-side GeckoLib controller maps the synced
 * number to an animation clip. Every attack ends in the post-attack pause except the tailwhip,
 * which chains into a burrow. Death bypasses vanilla handling with a 50-tick sequence that drops
 * loot at tick 40.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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
 * Combines vanilla Monster behaviour with GeoEntity. The vanilla goals only wander and aim the
 * head; attacks, custom targeting and the movement-speed attribute are all driven from tick() on
 * the server.
 */
public class XerathosEntity extends Monster implements GeoEntity {

    // ═════════════════════════════════════════════════════════════════
    //  Animation triggers
    // ═════════════════════════════════════════════════════════════════
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Idle and walk loop. Every other clip except the breath loop uses thenPlayAndHold, so its
     * last frame stays on screen until the synced state changes and animController picks another
     * clip.
     */
    private static final RawAnimation ANIM_IDLE         = RawAnimation.begin().thenLoop("animation.xerathos.idle");
    private static final RawAnimation ANIM_WALK         = RawAnimation.begin().thenLoop("animation.xerathos.walk");
    private static final RawAnimation ANIM_ATTACK       = RawAnimation.begin().thenPlayAndHold("animation.xerathos.attack");
    private static final RawAnimation ANIM_CHAIN_ATTACK = RawAnimation.begin().thenPlayAndHold("animation.xerathos.chainattack");
    private static final RawAnimation ANIM_BREATH_START = RawAnimation.begin().thenPlayAndHold("animation.xerathos.dragonbreathstart");
    /**
     * Loops for the whole 60-tick loop phase, between the held start and end clips.
     */
    private static final RawAnimation ANIM_BREATH_LOOP  = RawAnimation.begin().thenLoop("animation.xerathos.dragonbreathloop");
    private static final RawAnimation ANIM_BREATH_END   = RawAnimation.begin().thenPlayAndHold("animation.xerathos.dragonbreathend");
    private static final RawAnimation ANIM_TAILWHIP     = RawAnimation.begin().thenPlayAndHold("animation.xerathos.tailwhip");
    private static final RawAnimation ANIM_BURROW       = RawAnimation.begin().thenPlayAndHold("animation.xerathos.burrow");
    private static final RawAnimation ANIM_DIG_ATTACK   = RawAnimation.begin().thenPlayAndHold("animation.xerathos.digattack");
    private static final RawAnimation ANIM_EMERGE       = RawAnimation.begin().thenPlayAndHold("animation.xerathos.emerge");
    private static final RawAnimation ANIM_DEATH        = RawAnimation.begin().thenPlayAndHold("animation.xerathos.death");

    // ═════════════════════════════════════════════════════════════════
    //  States
    // ═════════════════════════════════════════════════════════════════
    public static final int STATE_IDLE          = 0;
    /**
     * These numbers go into the synced DATA_STATE and into the saved XState tag, and
     * animController switches on them. Changing a value changes both what saved entities resume as
     * and which clip clients play.
     */
    public static final int STATE_WALK          = 1;
    public static final int STATE_ATTACK        = 2;
    public static final int STATE_CHAIN_ATTACK  = 3;
    public static final int STATE_BREATH_START  = 4;
    public static final int STATE_BREATH_LOOP   = 5;
    public static final int STATE_BREATH_END    = 6;
    public static final int STATE_TAILWHIP      = 7;
    public static final int STATE_BURROW        = 8;
    /**
     * Underground and invisible. The entity does not move until the wait ends and it teleports
     * beneath the target.
     */
    public static final int STATE_DIG_WAIT      = 9;
    public static final int STATE_DIG_ATTACK    = 10;
    public static final int STATE_DIG_PAUSE     = 11;
    public static final int STATE_EMERGE        = 12;
    public static final int STATE_EMERGE_PAUSE  = 13;
    public static final int STATE_DYING         = 14;
    /**
     * Entered when an attack or the burrow sequence finishes. tick() handles it outside
     * tickActiveAttack, and no new attack can start until it expires.
     */
    public static final int STATE_POST_ATTACK   = 15;

    /**
     * Phase number synced to clients. The client reads it through animController and
     * getStateForRenderer, because the server-side part of tick(), which advances currentState,
     * returns early on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(XerathosEntity.class, EntityDataSerializers.INT);
    /**
     * Visibility flag synced alongside the vanilla invisible flag, so the renderer can query it
     * through isInvisibleForRenderer.
     */
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE =
            SynchedEntityData.defineId(XerathosEntity.class, EntityDataSerializers.BOOLEAN);

    public int getStateForRenderer() { return this.entityData.get(DATA_STATE); }
    public boolean isInvisibleForRenderer() { return this.entityData.get(DATA_INVISIBLE); }

    /**
     * Phase changes go through here so the server field, which the AI and hurt() branch on, and
     * the synced copy, which drives client animation, stay equal.
     */
    private void setState(int state) {
        this.currentState = state;
        this.entityData.set(DATA_STATE, state);
    }

    /**
     * Sets both the synced flag and vanilla invisibility. The burrow uses it to hide the entity
     * from dig wait until it surfaces.
     */
    private void setXerathosInvisible(boolean invisible) {
        this.entityData.set(DATA_INVISIBLE, invisible);
        super.setInvisible(invisible);
    }

    /**
     * Server-side copy of the phase. tick(), hurt() and XerathosChaseGoal read it directly instead
     * of going through synced data.
     */
    private int currentState = STATE_IDLE;

    // ─── Timers ──────────────────────────────────────────────────────
    private int attackTimer;
    /**
     * Counts up from 0 during the post-attack pause until it reaches POST_ATTACK_TICKS.
     */
    private int postAttackTimer;

    // ─── Attack state ────────────────────────────────────────────────
    private boolean attackHit1;
    /**
     * One-shot guards. The timer checks use >=, so without these flags a hit would repeat on every
     * later tick of the same attack.
     */
    private boolean attackHit2;

    // ─── Breath state ────────────────────────────────────────────────
    private int breathTimer;
    /**
     * Set to BREATH_COOLDOWN when a breath starts and counted down every non-dying tick, including
     * while the breath itself runs.
     */
    private int breathCooldown;

    // ─── Tailwhip state ──────────────────────────────────────────────
    private int tailwhipTimer;
    private boolean tailwhipHit;
    /**
     * Set when a tailwhip starts. The AI only rolls for a tailwhip once this reaches zero.
     */
    private int tailwhipCooldown;

    // ─── Burrow state ────────────────────────────────────────────────
    private int burrowTimer;
    private int digWaitTimer;
    private int digAttackTimer;
    private int digPauseTimer;
    private int emergeTimer;
    private int emergePauseTimer;
    /**
     * Makes the burrow push fire once, on the first tick at or past BURROW_KNOCKBACK_TICK.
     */
    private boolean burrowKnockbackDone;
    private boolean digAttackHit;
    /**
     * Shared by every burrow entry. beginBurrow sets it, and both the chase-burrow and the random
     * mid-range burrow wait for it to reach zero.
     */
    private int burrowCooldown;
    /**
     * Target position captured when dig wait ends. It becomes the rise point for the dig attack.
     */
    @Nullable
    private Vec3 digTargetPos;
    /**
     * First holds the pre-burrow Y, used to set the underground depth. After surfacing it holds
     * the ground Y, so tickEmerge can snap back to it.
     */
    private int preBurrowY;
    /**
     * Counts consecutive ticks the target stays far enough away for a chase-burrow. Any tick that
     * fails the check resets it.
     */
    private int chaseBurrowCheckTimer;
    /**
     * Extra cooldown that applies only to the distance-triggered burrow, on top of burrowCooldown.
     */
    private int chaseBurrowCooldown;

    // ─── Death state ─────────────────────────────────────────────────
    private boolean isDying;
    /**
     * Counts death ticks: loot drops at 40 and the entity is removed at 50.
     */
    private int deathTimer;
    private boolean deathDropped;
    /**
     * Yaw captured at death and reapplied every dying tick, so the body cannot turn during the
     * animation.
     */
    private float deathLockedYaw;

    // ─── Target ──────────────────────────────────────────────────────
    @Nullable
    private java.util.UUID trackedTargetUUID;

    // ─── Timing ──────────────────────────────────────────────────────
    private int spawnImmunityTicks = 40;
    /**
     * Limits hurt sounds to at most one per 15 ticks.
     */
    private int hurtSoundCooldown;
    private int ambientSoundTimer;
    /**
     * Ticks until the next ambient sound. It is rerolled each time a sound plays.
     */
    private int ambientSoundInterval;
    /**
     * Paces navigation requests while approaching: one request every CHASE_RECALC ticks.
     */
    private int chaseRecalcTimer;

    // ─── Lore ────────────────────────────────────────────────────────
    private boolean loreUnlocked;
    /**
     * Difficulty is read once in the constructor and then overwritten from the save. Changing the
     * config later does not affect an existing entity.
     */
    private boolean wasHardmode = false;

    // ═════════════════════════════════════════════════════════════════
    //  Constants
    // ═════════════════════════════════════════════════════════════════
    private static final double MAX_HEALTH = 1000.0;
    /**
     * Base movement speed restored when a post-attack pause ends. Attacks set the speed attribute
     * to 0.
     */
    private static final double WALK_SPEED = 0.30;
    /**
     * Written into the speed attribute on each approach tick. moveTo is called with modifier 1.0,
     * so this is the speed actually used.
     */
    private static final double CHASE_SPEED = 0.32;
    /**
     * Used to inflate the bounding box, so targets are found in a cube reaching 32 blocks past
     * each face, not in a sphere.
     */
    private static final double DETECT_RANGE = 32.0;
    /**
     * Base for the damage helpers. Melee does 8 normally or 16 in hard mode, the tailwhip 8 or 12,
     * and the dig attack always 6.4.
     */
    private static final float  ATTACK_DAMAGE = 4.0f;
    /**
     * Compared with distanceTo, both when choosing melee and when deciding whether a swing
     * connects at hit time.
     */
    private static final double MELEE_RANGE = 4.0;
    /**
     * Only limits when the AI may start a breath. The breath's own reach is the 4.5-block cone in
     * tickBreathLoop.
     */
    private static final double BREATH_RANGE = 12.0;
    private static final int    POST_ATTACK_TICKS = 15;

    /**
     * Horizontal and vertical velocity given to a melee target before scaling by its knockback
     * resistance.
     */
    private static final double BASIC_MELEE_KNOCKBACK = 1.0;
    private static final double BASIC_MELEE_VERTICAL_KB = 0.25;

    // Basic attack timing
    private static final int ATTACK_HIT_TICK = 8;
    private static final int ATTACK_TOTAL_TICKS = 10;

    // Chain attack timing
    private static final int CHAIN_HIT_1_TICK = 8;
    /**
     * The chain total is shorter than the second hit tick. tickChainAttack also waits for the
     * second hit, so the chain actually runs 14 ticks.
     */
    private static final int CHAIN_HIT_2_TICK = 14;
    private static final int CHAIN_TOTAL_TICKS = 10;

    /**
     * The tailwhip hits on tick 6 and hands over to a burrow on tick 10.
     */
    private static final int TAILWHIP_HIT_TICK = 6;
    private static final int TAILWHIP_TOTAL_TICKS = 10;

    // Breath timing
    private static final int BREATH_START_TICKS = 20;
    private static final int BREATH_LOOP_TICKS = 60;
    private static final int BREATH_END_TICKS = 10;
    private static final float BREATH_DAMAGE_PER_TICK = 1.0f;
    private static final int BREATH_DAMAGE_INTERVAL = 5;

    /**
     * Burrow phase length, 6 ticks in hard mode. The push to nearby entities happens on tick 3.
     */
    private static final int BURROW_TICKS = 10;
    private static final int BURROW_KNOCKBACK_TICK = 3;

    /**
     * Normal / hard timings: dig wait 40 / 24 ticks, underground part of the dig attack 20 / 12,
     * visible part 20 / 14.
     */
    private static final int DIG_WAIT_TICKS = 40;
    private static final int DIG_ATTACK_UNDERGROUND = 20;
    private static final int DIG_ATTACK_VISIBLE = 20;
    private static final int DIG_PAUSE_TICKS = 20;
    private static final int EMERGE_TICKS = 10;
    private static final int EMERGE_PAUSE_TICKS = 10;
    /**
     * Upward velocity added to everything caught by the dig attack.
     */
    private static final double DIG_LAUNCH_HEIGHT = 1.2;

    /**
     * The chase-burrow fires after 20 straight ticks with the target at least 15 blocks away, then
     * is locked for 100 ticks.
     */
    private static final double CHASE_BURROW_DISTANCE = 15.0;
    private static final int CHASE_BURROW_CHECK = 20;
    private static final int CHASE_BURROW_COOLDOWN = 100;

    private static final int DEATH_ANIM_TICKS = 20;
    private static final int DEATH_DROP_DELAY = 20;

    /**
     * Each cooldown is set when its attack starts and counts down once per non-dying tick.
     */
    private static final int BREATH_COOLDOWN = 200;
    private static final int BURROW_COOLDOWN = 240;
    private static final int TAILWHIP_COOLDOWN = 80;
    private static final int HURT_SOUND_COOLDOWN = 15;
    /**
     * The ambient interval is AMBIENT_MIN + nextInt(160), so 160 to 319 ticks.
     */
    private static final int AMBIENT_MIN = 160;
    private static final int AMBIENT_MAX = 320;
    private static final int CHASE_RECALC = 4;

    /**
     * Slowness duration from a tailwhip hit: 20 ticks normally and 50 in hard mode.
     */
    private static final int TAILWHIP_STUN_NORMAL = 20;
    private static final int TAILWHIP_STUN_HARD   = 50;

    // ═════════════════════════════════════════════════════════════════
    //  Difficulty helpers
    // ═════════════════════════════════════════════════════════════════
    private float getMeleeDamage() {
        // 4 × 2 = 8 normally, 4 × 4 = 16 in hard mode.
        return ATTACK_DAMAGE * (wasHardmode ? 4.0f : 2.0f);
    }

    private float getTailwhipDamage() {
        // 4 × 2 = 8 normally, 4 × 3 = 12 in hard mode.
        return ATTACK_DAMAGE * (wasHardmode ? 3.0f : 2.0f);
    }

    private int getTailwhipStunTicks() {
        return wasHardmode ? TAILWHIP_STUN_HARD : TAILWHIP_STUN_NORMAL;
    }

    private int getBurrowTicksCurrent() {
        // 10 ticks normally, 10 − 4 = 6 in hard mode.
        return wasHardmode ? BURROW_TICKS - 4 : BURROW_TICKS;
    }

    private int getDigWaitTicksCurrent() {
        // 40 ticks normally, 24 in hard mode.
        return wasHardmode ? DIG_WAIT_TICKS - 16 : DIG_WAIT_TICKS;
    }

    private int getDigAttackUndergroundTicksCurrent() {
        // 20 ticks underground normally, 12 in hard mode.
        return wasHardmode ? DIG_ATTACK_UNDERGROUND - 8 : DIG_ATTACK_UNDERGROUND;
    }

    private int getDigAttackVisibleTicksCurrent() {
        // 20 visible ticks normally, 14 in hard mode.
        return wasHardmode ? DIG_ATTACK_VISIBLE - 6 : DIG_ATTACK_VISIBLE;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Constructor
    // ═════════════════════════════════════════════════════════════════
    public XerathosEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // No vanilla XP reward. tickDying drops a 150-point orb itself.
        this.xpReward = 0;
        this.setPersistenceRequired();
        // The first ambient sound comes after 160 to 319 ticks.
        this.ambientSoundInterval = AMBIENT_MIN + this.random.nextInt(AMBIENT_MAX - AMBIENT_MIN);
        // Any exception while reading the config leaves normal mode.
        try { this.wasHardmode = Config.ENABLE_HARDMODE.get(); } catch (Exception ignored) { this.wasHardmode = false; }
    }

    /**
     * MOVEMENT_SPEED here is only the starting value. The state machine rewrites its base value as
     * phases change.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation with doors disabled, so paths neither open nor pass through doors.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanPassDoors(false);
        return nav;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Synced data
    // ═════════════════════════════════════════════════════════════════
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both keys must be defined here before setState or setXerathosInvisible touch them. The
        // defaults are idle and visible.
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_IDLE);
        builder.define(DATA_INVISIBLE, false);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Fall damage immunity and other physical invulnerabilities
    // ═════════════════════════════════════════════════════════════════
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false; // Immune to fall damage
    }

    @Override
    public int getMaxFallDistance() {
        // A large allowed drop lets pathfinding take long falls. They cost nothing because fall
        // damage is ignored.
        return 100;
    }

    /**
     * Left empty so the entity is removed only by tickDying after its 50-tick sequence, not by the
     * vanilla death timer.
     */
    @Override
    protected void tickDeath() {
        // Skip the vanilla death animation; tickDying handles the death sequence instead.
    }

    @Override
    public boolean fireImmune() {
        // Fire immunity. tick() also clears any burning the entity still picks up.
        return true;
    }

    /**
     * While dying, health can be zero, yet callers of this method see a live entity until
     * tickDying removes it.
     */
    @Override
    public boolean isDeadOrDying() {
        // Not treated as dead while the death animation is playing.
        return this.isDying ? false : super.isDeadOrDying();
    }

    /**
     * Empty, so the entity is never despawned by distance. Persistence is also forced in the
     * constructor and by requiresCustomPersistence.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Goals
    // ═════════════════════════════════════════════════════════════════
    @Override
    protected void registerGoals() {
        // The chase goal acts only while currentState is WALK and a vanilla target is set.
        // tickCombatAI requests the approach path itself. Stroll and look-around run when the
        // chase goal is idle.
        this.goalSelector.addGoal(1, new XerathosChaseGoal(this));
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));
        // The vanilla target is set only for living, tamed HazelEntity instances, checked at
        // random interval 10 with line of sight required. Players are not in the vanilla target
        // list; findNearestCombatTarget finds them instead.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, HazelEntity.class, 10, true, false,
                (entity) -> entity instanceof HazelEntity hazel && hazel.isAlive() && hazel.isTamedByPlayer()));
        // Living iron golems are the second vanilla target choice.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false,
                (g) -> g.isAlive()));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the render culling box by 10 blocks per side, so the model stays drawn when its
        // hitbox leaves view.
        return this.getBoundingBox().inflate(10.0);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Lore
    // ═════════════════════════════════════════════════════════════════
    private void tryUnlockLore(Player player) {
        // Only a ServerPlayer can trigger the unlock, and the flag is set before the call, so the
        // unlock happens at most once per entity.
        if (!loreUnlocked && player instanceof ServerPlayer sp) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "xerathos");
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Burrow-state check
    // ═════════════════════════════════════════════════════════════════
    private boolean isInBurrowSequence() {
        // Covers all six phases from burrow to emerge pause. hurt() refuses damage in any of them.
        return currentState == STATE_BURROW || currentState == STATE_DIG_WAIT
                || currentState == STATE_DIG_ATTACK || currentState == STATE_DIG_PAUSE
                || currentState == STATE_EMERGE || currentState == STATE_EMERGE_PAUSE;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Damage
    // ═════════════════════════════════════════════════════════════════
    private static final double BASIC_MELEE_KB_RESIST_FACTOR = 0.3; // Minimum knockback strength against resistant targets

    /**
     * Replaces the target's velocity with a push straight away on the horizontal plane. Example:
     * resistance 0 gives 1.0 outward and 0.25 up. Resistance 0.8 gives 1 − 0.8 = 0.2, raised to
     * the 0.3 floor, so 0.3 outward and 0.075 up.
     */
    private void applyBasicMeleeKnockback(LivingEntity target) {
        Vec3 dir = target.position().subtract(this.position());
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Avoids dividing by a near-zero length when the two entities share x and z.
        if (len < 0.001) return;
        double dx = dir.x / len;
        double dz = dir.z / len;

        double resistance = 0.0;
        // Entities without this attribute count as resistance 0.
        if (target.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            resistance = target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getValue();
        }

        // Scale the base knockback by how resistant the target is,
        // never going below BASIC_MELEE_KB_RESIST_FACTOR.
        double effective = Math.max(BASIC_MELEE_KB_RESIST_FACTOR, 1.0 - resistance);

        target.setDeltaMovement(
                dx * BASIC_MELEE_KNOCKBACK * effective,
                BASIC_MELEE_VERTICAL_KB * effective,
                dz * BASIC_MELEE_KNOCKBACK * effective);
        // hurtMarked makes the server send the new velocity to clients.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    /**
     * Damage is refused outright while dying or burrowed; otherwise vanilla hurt decides. Only a
     * successful server-side hit plays the hurt sound and records the attacker. A player becomes
     * only trackedTargetUUID, while Hazel and golems also become the vanilla target.
     * refreshTrackedTarget may overwrite the UUID on the next tick with whoever is nearest.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isDying) return false;

        // Invulnerability during entire burrow sequence
        if (isInBurrowSequence()) return false;

        boolean result = super.hurt(source, amount);

        if (result && !this.level().isClientSide()) {
            playHurtSound();

            Entity attackerEntity = source.getEntity();
            if (attackerEntity instanceof Player p) {
                this.trackedTargetUUID = p.getUUID();
                tryUnlockLore(p);
            } else if (attackerEntity instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
                this.setTarget(hazel);
                this.trackedTargetUUID = hazel.getUUID();
            } else if (attackerEntity instanceof IronGolem golem) {
                this.setTarget(golem);
                this.trackedTargetUUID = golem.getUUID();
            }

            // If die() already ran inside super.hurt, isDying is set and this does nothing.
            // Otherwise the death starts here.
            if (this.getHealth() <= 0.0f && !isDying) {
                beginDeath();
            }
        }

        return result;
    }

    /**
     * super.die is not called, so vanilla death handling is skipped. The sequence started by
     * beginDeath handles the drops and removal.
     */
    @Override
    public void die(DamageSource source) {
        if (!isDying) {
            beginDeath();
        }
    }

    private void playHurtSound() {
        // At most one hurt sound per 15 ticks. getHurtSound returns null, so this is the only hurt
        // sound.
        if (hurtSoundCooldown > 0) return;
        hurtSoundCooldown = HURT_SOUND_COOLDOWN;
        // Picks one of three variants with equal odds.
        SoundEvent sound = switch (this.random.nextInt(3)) {
            case 0 -> ModSounds.XERATHOS_HURT1.get();
            case 1 -> ModSounds.XERATHOS_HURT2.get();
            default -> ModSounds.XERATHOS_HURT3.get();
        };
        this.level().playSound(null, this.blockPosition(), sound, SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Save / load
    // ═════════════════════════════════════════════════════════════════
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Phase timers other than deathTimer, and digTargetPos, are not written. A phase loaded
        // mid-sequence resumes with its timer at zero.
        compound.putInt("XState", currentState);
        compound.putBoolean("XLore", loreUnlocked);
        compound.putInt("BurrowCD", burrowCooldown);
        compound.putInt("BreathCD", breathCooldown);
        compound.putInt("TailCD", tailwhipCooldown);
        compound.putInt("ChaseBurrowCD", chaseBurrowCooldown);
        compound.putInt("PreBurrowY", preBurrowY);
        compound.putBoolean("XDying", isDying);
        compound.putInt("XDeathTimer", deathTimer);
        // Keeps the difficulty the entity was created with across reloads.
        compound.putBoolean("XHardmode", wasHardmode);
        // The key is present only when a target was tracked; the reader checks it with hasUUID.
        if (trackedTargetUUID != null) compound.putUUID("XTarget", trackedTargetUUID);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        // Each key is read only if present, so missing keys keep the constructor defaults.
        if (compound.contains("XState")) {
            this.currentState = compound.getInt("XState");
            this.entityData.set(DATA_STATE, this.currentState);
        }
        if (compound.contains("XLore")) this.loreUnlocked = compound.getBoolean("XLore");
        if (compound.contains("BurrowCD")) this.burrowCooldown = compound.getInt("BurrowCD");
        if (compound.contains("BreathCD")) this.breathCooldown = compound.getInt("BreathCD");
        if (compound.contains("TailCD")) this.tailwhipCooldown = compound.getInt("TailCD");
        if (compound.contains("ChaseBurrowCD")) this.chaseBurrowCooldown = compound.getInt("ChaseBurrowCD");
        if (compound.hasUUID("XTarget")) this.trackedTargetUUID = compound.getUUID("XTarget");
        if (compound.contains("PreBurrowY")) this.preBurrowY = compound.getInt("PreBurrowY");
        if (compound.contains("XDying")) this.isDying = compound.getBoolean("XDying");
        if (compound.contains("XDeathTimer")) this.deathTimer = compound.getInt("XDeathTimer");
        // Loot drops at deathTimer 40. A save taken at 45 restores deathDropped as true, leaving
        // only the removal at 50. A save taken at 38 restores false, and the drop happens on
        // reaching 40.
        this.deathDropped = this.isDying && this.deathTimer >= 40;
        if (compound.contains("XHardmode")) this.wasHardmode = compound.getBoolean("XHardmode");

        // A saved dying flag wins over the saved state. Invisibility is not saved, so it follows
        // the state: hidden while burrowed, in dig wait and in the dig attack, whose timer
        // restarts before it surfaces, and visible otherwise.
        if (this.isDying) {
            setState(STATE_DYING);
            setXerathosInvisible(false);
        } else {
            setXerathosInvisible(currentState == STATE_DIG_WAIT
                    || currentState == STATE_DIG_ATTACK);
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Tick
    // ═════════════════════════════════════════════════════════════════
    @Override
    public void tick() {
        // Runs on both sides. Everything after the side check is server-only.
        super.tick();

        if (this.level().isClientSide()) return;

        // Returns before cooldowns, death handling and AI, so none of them advance during the
        // first 40 ticks.
        if (spawnImmunityTicks > 0) {
            spawnImmunityTicks--;
            return;
        }

        // Immune to fire
        if (this.isOnFire()) {
            this.clearFire();
        }

        if (wasHardmode && !isDying) {
            net.minecraft.world.effect.MobEffectInstance res = this.getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
            if (res == null || res.getDuration() < 5 || res.getAmplifier() != 0) {
                this.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
            }
        }

        // A dying entity skips cooldowns, attacks and AI entirely.
        if (isDying) {
            tickDying();
            return;
        }

        // Cooldowns drop before the phase dispatch, so they also run down during attacks and
        // pauses.
        if (hurtSoundCooldown > 0) hurtSoundCooldown--;
        if (breathCooldown > 0) breathCooldown--;
        if (burrowCooldown > 0) burrowCooldown--;
        if (tailwhipCooldown > 0) tailwhipCooldown--;
        if (chaseBurrowCooldown > 0) chaseBurrowCooldown--;

        // Tick active attack sequences
        if (tickActiveAttack()) {
            return; // One of the active attack states is processing
        }

        // Post-attack pause
        if (currentState == STATE_POST_ATTACK) {
            tickPostAttack();
            return;
        }

        // Ambient sounds
        tickAmbientSound();

        // Refresh tracked target
        refreshTrackedTarget();

        // AI decision
        tickCombatAI();
    }

    /** Ticks any active attack/burrow/breath state. Returns true if one was active. */
    private boolean tickActiveAttack() {
        // IDLE, WALK, POST_ATTACK and DYING fall through to false. DYING never gets here, because
        // tick() branches on isDying first.
        return switch (currentState) {
            case STATE_ATTACK        -> { tickAttack(); yield true; }
            case STATE_CHAIN_ATTACK  -> { tickChainAttack(); yield true; }
            case STATE_BREATH_START  -> { tickBreathStart(); yield true; }
            case STATE_BREATH_LOOP   -> { tickBreathLoop(); yield true; }
            case STATE_BREATH_END    -> { tickBreathEnd(); yield true; }
            case STATE_TAILWHIP      -> { tickTailwhip(); yield true; }
            case STATE_BURROW        -> { tickBurrow(); yield true; }
            case STATE_DIG_WAIT      -> { tickDigWait(); yield true; }
            case STATE_DIG_ATTACK    -> { tickDigAttack(); yield true; }
            case STATE_DIG_PAUSE     -> { tickDigPause(); yield true; }
            case STATE_EMERGE        -> { tickEmerge(); yield true; }
            case STATE_EMERGE_PAUSE  -> { tickEmergePause(); yield true; }
            default -> false;
        };
    }

    // ═════════════════════════════════════════════════════════════════
    //  Post-attack pause — freezes entity for POST_ATTACK_TICKS after
    //  any attack/burrow sequence before Xerathos can act again.
    // ═════════════════════════════════════════════════════════════════
    private void enterPostAttack() {
        // Stops navigation and zeroes speed so the entity stands still. tickPostAttack restores
        // WALK_SPEED when the pause ends.
        setState(STATE_POST_ATTACK);
        postAttackTimer = 0;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickPostAttack() {
        postAttackTimer++;

        // Keep facing the target during the pause
        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        // After 15 ticks it returns to idle, and the combat AI picks the next move on the
        // following tick.
        if (postAttackTimer >= POST_ATTACK_TICKS) {
            setState(STATE_IDLE);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Combat AI
    // ═════════════════════════════════════════════════════════════════
    private void tickCombatAI() {
        // Checks run in order: chase-burrow, approach, mid-range burrow, breath, melee. A branch
        // that starts a phase returns. The approach branch does not, so a burrow or breath roll
        // can still happen on a walking tick.
        LivingEntity target = resolveTrackedTarget();
        if (target == null) {
            // With no target it goes idle. The speed attribute keeps whatever value it last had.
            setState(STATE_IDLE);
            return;
        }

        double dist = this.distanceTo(target);

        // Far away chase-burrow
        if (dist >= CHASE_BURROW_DISTANCE && chaseBurrowCooldown <= 0 && burrowCooldown <= 0) {
            chaseBurrowCheckTimer++;
            if (chaseBurrowCheckTimer >= CHASE_BURROW_CHECK) {
                chaseBurrowCheckTimer = 0;
                chaseBurrowCooldown = CHASE_BURROW_COOLDOWN;
                beginBurrow();
                return;
            }
        } else {
            chaseBurrowCheckTimer = 0;
        }

        // Approach
        if (dist > MELEE_RANGE) {
            setState(STATE_WALK);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            
            chaseRecalcTimer++;
            if (chaseRecalcTimer >= CHASE_RECALC) {
                chaseRecalcTimer = 0;
                this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            }
            
            faceEntity(target);
        }

        // Mid-range burrow (rare)
        if (dist > 10.0 && burrowCooldown <= 0 && this.random.nextInt(60) == 0) {
            beginBurrow();
            return;
        }

        // Long-range breath (about 12 blocks)
        if (dist <= BREATH_RANGE && dist > MELEE_RANGE && breathCooldown <= 0 && this.random.nextInt(40) == 0) {
            beginBreath();
            return;
        }

        // Melee (up to 4 blocks)
        if (dist <= MELEE_RANGE) {
            if (tailwhipCooldown <= 0 && this.random.nextInt(6) == 0) {
                beginTailwhip();
                return;
            }
            if (this.random.nextInt(3) == 0) {
                beginChainAttack();
            } else {
                beginAttack();
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Basic Attack (10 ticks, 1 hit at tick 8)
    // ═════════════════════════════════════════════════════════════════
    private void beginAttack() {
        // Stops and roots the entity for the swing. The range check happens later, at hit time.
        setState(STATE_ATTACK);
        attackTimer = 0;
        attackHit1 = false;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_ATTACK.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    private void tickAttack() {
        attackTimer++;

        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        // t may be null. hitTarget ignores a null or out-of-range target, so the swing still
        // completes.
        if (!attackHit1 && attackTimer >= ATTACK_HIT_TICK) {
            attackHit1 = true;
            hitTarget(t);
        }

        // Leaves on tick 10 into the post-attack pause.
        if (attackTimer >= ATTACK_TOTAL_TICKS) {
            enterPostAttack();
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Chain Attack (2 hits at ticks 8 and 14)
    // ═════════════════════════════════════════════════════════════════
    private void beginChainAttack() {
        setState(STATE_CHAIN_ATTACK);
        attackTimer = 0;
        attackHit1 = false;
        attackHit2 = false;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_ATTACK.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    private void tickChainAttack() {
        attackTimer++;

        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        if (!attackHit1 && attackTimer >= CHAIN_HIT_1_TICK) {
            attackHit1 = true;
            hitTarget(t);
        }
        if (!attackHit2 && attackTimer >= CHAIN_HIT_2_TICK) {
            attackHit2 = true;
            hitTarget(t);
        }

        // Also requires attackHit2, so the exit happens on tick 14, when the second hit lands, not
        // on tick 10.
        if (attackTimer >= CHAIN_TOTAL_TICKS && attackHit2) {
            enterPostAttack();
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Tailwhip  (10 ticks, knockback + shield disable + slowness)
    // ═════════════════════════════════════════════════════════════════
    private void beginTailwhip() {
        // Starts the tailwhip cooldown immediately, so the next tailwhip is possible 80 ticks
        // after this one starts.
        setState(STATE_TAILWHIP);
        tailwhipTimer = 0;
        tailwhipHit = false;
        tailwhipCooldown = TAILWHIP_COOLDOWN;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_TAILWHIP.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    private void tickTailwhip() {
        tailwhipTimer++;

        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        if (!tailwhipHit && tailwhipTimer >= TAILWHIP_HIT_TICK) {
            tailwhipHit = true;
            // The whip reaches 5 blocks, one more than the claw range.
            if (t != null && this.distanceTo(t) <= 5.0) {
                // Puts shields on a 100-tick cooldown for players, whether or not the damage goes
                // through.
                if (t instanceof ServerPlayer sp) sp.getCooldowns().addCooldown(net.minecraft.world.item.Items.SHIELD, 100);
                // Liveness is read before the hit, so onPlayerKilled fires only when this hit is
                // the one that kills.
                boolean alive = t.isAlive();
                boolean hit = t.hurt(this.level().damageSources().mobAttack(this), getTailwhipDamage());
                // Slowness at amplifier 255 is added only when the damage landed.
                if (hit) t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, getTailwhipStunTicks(), 255, false, false));
                // Knockback is added to the current velocity even if the damage was blocked. The
                // vertical push is always 0.3.
                Vec3 knock = t.position().subtract(this.position()).normalize();
                t.setDeltaMovement(t.getDeltaMovement().add(knock.x * 1.2, 0.3, knock.z * 1.2));
                t.hurtMarked = true;

                this.level().playSound(null, t.blockPosition(),
                        ModSounds.XERATHOS_WHIP_HIT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);

                if (t instanceof Player p) tryUnlockLore(p);
                if (alive && !t.isAlive() && t instanceof ServerPlayer sp) {
                    onPlayerKilled(sp);
                }
            }
        }

        // Goes straight into a burrow instead of the post-attack pause. beginBurrow resets
        // burrowCooldown to 240 even if it had not run out.
        if (tailwhipTimer >= TAILWHIP_TOTAL_TICKS) {
            beginBurrow(); // Transition directly into burrowing
        }
    }

    /** Apply damage + basic melee knockback to a melee target. */
    private void hitTarget(@Nullable LivingEntity target) {
        if (target != null && this.distanceTo(target) <= MELEE_RANGE) {
            boolean alive = target.isAlive();
            boolean hit = target.hurt(this.level().damageSources().mobAttack(this), getMeleeDamage());
            if (hit) applyBasicMeleeKnockback(target);
            this.level().playSound(null, target.blockPosition(),
                    ModSounds.XERATHOS_CLAW_HIT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            if (target instanceof Player p) tryUnlockLore(p);
            if (alive && !target.isAlive() && target instanceof ServerPlayer sp) {
                onPlayerKilled(sp);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Dragon Breath — includes post-attack pause after breath end
    // ═════════════════════════════════════════════════════════════════
    private void beginBreath() {
        // The 200-tick cooldown starts here and keeps running through the 90-tick breath and the
        // 15-tick pause. That leaves 95 ticks before the next breath can be rolled.
        setState(STATE_BREATH_START);
        breathTimer = 0;
        breathCooldown = BREATH_COOLDOWN;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_BREATH_START.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * Faces the target for 20 ticks, then switches to the loop and resets breathTimer for it.
     */
    private void tickBreathStart() {
        breathTimer++;

        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        if (breathTimer >= BREATH_START_TICKS) {
            setState(STATE_BREATH_LOOP);
            breathTimer = 0;

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.XERATHOS_BREATH_LOOP.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    private void tickBreathLoop() {
        breathTimer++;

        LivingEntity t = resolveTrackedTarget();
        if (t != null) faceEntity(t);

        if (this.level() instanceof ServerLevel sl) {
            // The horizontal parts come from the current look. The vertical part is replaced by a
            // sweep that starts slightly upward and ends pointing down.
            Vec3 look = this.getLookAngle();
            Vec3 breathOrigin = this.position().add(0, 3.0, 0);
                    
            // Example: tick 1 gives 0.3 − 0.8/60 ≈ 0.287, tick 30 gives −0.1 and tick 60 gives
            // −0.5. With a level look along +X, the normalised direction ends near (0.894,
            // −0.447).
            double progress = breathTimer / (double) BREATH_LOOP_TICKS; // 0→1 over loop
            double yAimOffset = 0.3 - (progress * 0.8); 
            
            Vec3 breathDir = new Vec3(look.x, yAimOffset, look.z).normalize();

            // Nine particle points 0.5 blocks apart reach 4.5 blocks, the same reach as the damage
            // cone. The spread grows from 0.15 to 0.55 along the way.
            for (int i = 1; i <= 9; i++) {
                double dist = i * 0.5;
                double px = breathOrigin.x + breathDir.x * dist;
                double py = breathOrigin.y + breathDir.y * dist;
                double pz = breathOrigin.z + breathDir.z * dist;

                double spread = 0.1 + i * 0.05;
                sl.sendParticles(ParticleTypes.DRAGON_BREATH, px, py, pz,
                        3, spread, spread * 0.5, spread, 0.001);
                
                // Even steps add two more particles at a random offset to thicken the stream.
                if (i % 2 == 0) {
                    sl.sendParticles(ParticleTypes.DRAGON_BREATH, 
                            px + (this.random.nextDouble() - 0.5) * spread, 
                            py + (this.random.nextDouble() - 0.5) * spread * 0.5, 
                            pz + (this.random.nextDouble() - 0.5) * spread, 
                            2, spread * 0.5, spread * 0.3, spread * 0.5, 0.0);
                }
            }

            // Damage applied to all targets in a cone from breathOrigin based on breathDir
            if (breathTimer % BREATH_DAMAGE_INTERVAL == 0) {
                double breathRange = 4.5; // Matches the particle range
                applyBreathDamageToAll(sl, breathOrigin, breathDir, breathRange);
            }
        }

        // After 60 loop ticks the end phase starts, with its own 10-tick timer.
        if (breathTimer >= BREATH_LOOP_TICKS) {
            setState(STATE_BREATH_END);
            breathTimer = 0;
            this.level().playSound(null, this.blockPosition(),
                    ModSounds.XERATHOS_BREATH_END.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    /**
     * Candidates come from the bounding box grown by 5.5 blocks, using the same groups and filters
     * as targeting. Only those that pass the cone test take dragon-breath damage, and only players
     * can unlock lore.
     */
    private void applyBreathDamageToAll(ServerLevel sl, Vec3 breathOrigin, Vec3 breathDir, double breathRange) {
        for (Player p : sl.getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(breathRange + 1), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            if (isInBreathCone(p, breathOrigin, breathDir, breathRange)) {
                p.hurt(sl.damageSources().dragonBreath(), BREATH_DAMAGE_PER_TICK);
                tryUnlockLore(p);
            }
        }
        for (HazelEntity h : sl.getEntitiesOfClass(HazelEntity.class,
                this.getBoundingBox().inflate(breathRange + 1), hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            if (isInBreathCone(h, breathOrigin, breathDir, breathRange)) {
                h.hurt(sl.damageSources().dragonBreath(), BREATH_DAMAGE_PER_TICK);
            }
        }
        for (IronGolem g : sl.getEntitiesOfClass(IronGolem.class,
                this.getBoundingBox().inflate(breathRange + 1), go -> go.isAlive())) {
            if (isInBreathCone(g, breathOrigin, breathDir, breathRange)) {
                g.hurt(sl.damageSources().dragonBreath(), BREATH_DAMAGE_PER_TICK);
            }
        }
    }

    /**
     * Aims at the target's mid-height and accepts distances from 1 to 4.5 blocks from the mouth
     * point. The cosine must exceed 0.6, about 53 degrees, which works because breathDir is
     * normalised. Example: a target 2 blocks ahead with its centre 2.1 below the mouth has
     * direction (0.690, −0.724). At loop tick 60 the dot is 0.941, a hit; at tick 1 it is 0.463, a
     * miss.
     */
    private boolean isInBreathCone(LivingEntity target, Vec3 breathOrigin, Vec3 breathDir, double breathRange) {
        Vec3 toTarget = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(breathOrigin);
        double distance = toTarget.length();
        if (distance > breathRange || distance < 1.0) return false;
        Vec3 toTargetNorm = toTarget.normalize();
        double dot = breathDir.x * toTargetNorm.x + breathDir.y * toTargetNorm.y + breathDir.z * toTargetNorm.z;
        return dot > 0.6;
    }

    /**
     * Ten ticks of the held end clip, then the post-attack pause.
     */
    private void tickBreathEnd() {
        breathTimer++;
        if (breathTimer >= BREATH_END_TICKS) {
            // Transition to post-attack pause
            enterPostAttack();
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Burrow — Invulnerability + Post-Attack Pause
    // ═════════════════════════════════════════════════════════════════
    private void beginBurrow() {
        // Shared entry for the chase-burrow, the random mid-range burrow and the tailwhip
        // follow-up. Invulnerability starts with this state.
        setState(STATE_BURROW);
        burrowTimer = 0;
        burrowKnockbackDone = false;
        burrowCooldown = BURROW_COOLDOWN;

        // The int cast truncates toward zero, so 64.7 becomes 64 but -12.7 becomes -12. The dig
        // goes 3 blocks below this Y; the rise replaces it with the ground at the target.
        preBurrowY = (int) this.getY();

        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_BURROW.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * Pushes nearby entities on tick 3. At tick 10, or 6 in hard mode, it turns invisible and
     * enters dig wait.
     */
    private void tickBurrow() {
        burrowTimer++;

        if (!burrowKnockbackDone && burrowTimer >= BURROW_KNOCKBACK_TICK) {
            burrowKnockbackDone = true;
            if (this.level() instanceof ServerLevel sl) applyBurrowKnockbackToAll(sl);
        }

        if (burrowTimer >= getBurrowTicksCurrent()) {
            setXerathosInvisible(true);
            setState(STATE_DIG_WAIT);
            digWaitTimer = 0;

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.XERATHOS_DIG_RUMBLE.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        }
    }

    /**
     * Adds an outward push with no damage. The direction is normalised in 3D, so a height
     * difference shrinks the horizontal part. An entity 1 block out at the same height gets 0.8;
     * one that is 1 out and 1 up gets about 0.566. The vertical add is always 0.3.
     */
    private void applyBurrowKnockbackToAll(ServerLevel sl) {
        double radius = 3.0;
        for (Player p : sl.getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(radius), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            Vec3 push = p.position().subtract(this.position()).normalize();
            p.setDeltaMovement(p.getDeltaMovement().add(push.x * 0.8, 0.3, push.z * 0.8));
            p.hurtMarked = true;
        }
        for (HazelEntity h : sl.getEntitiesOfClass(HazelEntity.class,
                this.getBoundingBox().inflate(radius), hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            Vec3 push = h.position().subtract(this.position()).normalize();
            h.setDeltaMovement(h.getDeltaMovement().add(push.x * 0.8, 0.3, push.z * 0.8));
            h.hurtMarked = true;
        }
        for (IronGolem g : sl.getEntitiesOfClass(IronGolem.class,
                this.getBoundingBox().inflate(radius), go -> go.isAlive())) {
            Vec3 push = g.position().subtract(this.position()).normalize();
            g.setDeltaMovement(g.getDeltaMovement().add(push.x * 0.8, 0.3, push.z * 0.8));
            g.hurtMarked = true;
        }
    }

    /**
     * The entity stays where it burrowed. Every 10 ticks, smoke rises in a 2-block square around
     * the target's current spot.
     */
    private void tickDigWait() {
        digWaitTimer++;

        if (this.level() instanceof ServerLevel sl && digWaitTimer % 10 == 0) {
            LivingEntity t = resolveTrackedTarget();
            if (t != null) {
                for (int i = 0; i < 5; i++) {
                    sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            t.getX() + (this.random.nextDouble() - 0.5) * 2.0,
                            t.getY(),
                            t.getZ() + (this.random.nextDouble() - 0.5) * 2.0,
                            1, 0.0, 0.05, 0.0, 0.0);
                }
            }
        }

        // At the end of the wait, if there is a target, the entity moves under it. With no target
        // it stays put and the dig attack starts there.
        if (digWaitTimer >= getDigWaitTicksCurrent()) {
            LivingEntity t = resolveTrackedTarget();
            if (t != null) {
                // The rise point is fixed here from the target's position at this tick. Movement
                // after this does not change where it surfaces.
                digTargetPos = new Vec3(t.getX(), t.getY(), t.getZ());
                // Three blocks under where it burrowed, floored at one above the minimum build
                // height. Pre-burrow Y 64 gives 61. Pre-burrow Y −62 in a world whose floor is −64
                // gives max(−65, −63) = −63.
                int undergroundY = Math.max(preBurrowY - 3, this.level().getMinBuildHeight() + 1);
                this.teleportTo(t.getX(), undergroundY, t.getZ());
                // Pushes the new position to clients at once instead of waiting for the next
                // movement sync.
                forceTeleportPacket();
            }
            setState(STATE_DIG_ATTACK);
            digAttackTimer = 0;
            digAttackHit = false;
        }
    }

    /**
     * Normal timing: surfaces on tick 20, hits on tick 25, ends on tick 40. Hard mode: 12, 17 and
     * 26.
     */
    private void tickDigAttack() {
        digAttackTimer++;

        int undergroundTicks = getDigAttackUndergroundTicksCurrent();
        int visibleTicks = getDigAttackVisibleTicksCurrent();

        // The equality test makes the surfacing step run once, on exactly the tick the underground
        // part ends.
        if (digAttackTimer == undergroundTicks) {
            setXerathosInvisible(false);

            if (digTargetPos != null) {
                // Rises on the ground found at or below the target's Y. That height becomes the
                // new preBurrowY, so tickEmerge keeps the entity there.
                preBurrowY = findSurfaceY(BlockPos.containing(digTargetPos).getX(),
                        BlockPos.containing(digTargetPos).getZ(),
                        BlockPos.containing(digTargetPos).getY(), this.level().getMinBuildHeight());
                this.teleportTo(digTargetPos.x, preBurrowY, digTargetPos.z);
                forceTeleportPacket();
            }

            this.level().playSound(null, this.blockPosition(),
                    ModSounds.XERATHOS_DIG_ATTACK.get(), SoundSource.HOSTILE, 4.0f, 1.0f);

            // Thirty explosion particles spread over a 3-by-3 area at the rise point.
            if (this.level() instanceof ServerLevel sl) {
                for (int i = 0; i < 30; i++) {
                    sl.sendParticles(ParticleTypes.EXPLOSION,
                            this.getX() + (this.random.nextDouble() - 0.5) * 3.0,
                            this.getY() + 0.5,
                            this.getZ() + (this.random.nextDouble() - 0.5) * 3.0,
                            1, 0.0, 0.3, 0.0, 0.0);
                }
            }
        }

        // The area hit fires once, five ticks after surfacing.
        if (!digAttackHit && digAttackTimer >= undergroundTicks + 5) {
            digAttackHit = true;
            applyDigAttackToAll();
        }

        if (digAttackTimer >= (undergroundTicks + visibleTicks)) {
            setState(STATE_DIG_PAUSE);
            digPauseTimer = 0;
        }
    }

    /**
     * Hits everything in the usual target groups inside a box grown by 5 blocks, with no facing
     * check. Each takes 6.4 damage and 1.2 upward velocity, with a hit sound at its position. The
     * launch is added even if the damage was blocked.
     */
    private void applyDigAttackToAll() {
        double radius = 5.0;
        for (Player p : level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(radius), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            p.hurt(this.level().damageSources().mobAttack(this), getDigAttackDamage());
            p.setDeltaMovement(p.getDeltaMovement().add(0, DIG_LAUNCH_HEIGHT, 0));
            p.hurtMarked = true;
            level().playSound(null, p.blockPosition(),
                    ModSounds.XERATHOS_DIG_HIT.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            tryUnlockLore(p);
        }
        for (HazelEntity h : level().getEntitiesOfClass(HazelEntity.class,
                this.getBoundingBox().inflate(radius), hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            h.hurt(this.level().damageSources().mobAttack(this), getDigAttackDamage());
            h.setDeltaMovement(h.getDeltaMovement().add(0, DIG_LAUNCH_HEIGHT, 0));
            h.hurtMarked = true;
            level().playSound(null, h.blockPosition(),
                    ModSounds.XERATHOS_DIG_HIT.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }
        for (IronGolem g : level().getEntitiesOfClass(IronGolem.class,
                this.getBoundingBox().inflate(radius), go -> go.isAlive())) {
            g.hurt(this.level().damageSources().mobAttack(this), getDigAttackDamage());
            g.setDeltaMovement(g.getDeltaMovement().add(0, DIG_LAUNCH_HEIGHT, 0));
            g.hurtMarked = true;
            level().playSound(null, g.blockPosition(),
                    ModSounds.XERATHOS_DIG_HIT.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }
    }

    private float getDigAttackDamage() {
        // 4 × 1.6 = 6.4, the same in either difficulty.
        return ATTACK_DAMAGE * 1.6f;
    }

    /**
     * Twenty ticks of the held dig clip, still invulnerable, then emerge.
     */
    private void tickDigPause() {
        digPauseTimer++;
        if (digPauseTimer >= DIG_PAUSE_TICKS) {
            setState(STATE_EMERGE);
            emergeTimer = 0;
            this.level().playSound(null, this.blockPosition(),
                    ModSounds.XERATHOS_EMERGE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    /**
     * On the first emerge tick, corrects Y once if the entity is more than a block from
     * preBurrowY. The whole sequence from burrow to post-attack takes 10 + 40 + 40 + 20 + 10 + 10
     * = 130 ticks normally, or 6 + 24 + 26 + 20 + 10 + 10 = 96 in hard mode.
     */
    private void tickEmerge() {
        emergeTimer++;
        if (emergeTimer == 1 && Math.abs(this.getY() - preBurrowY) > 1.0) {
            this.teleportTo(this.getX(), preBurrowY, this.getZ());
            forceTeleportPacket();
        }
        if (emergeTimer >= EMERGE_TICKS) {
            setState(STATE_EMERGE_PAUSE);
            emergePauseTimer = 0;
        }
    }

    /**
     * Last invulnerable phase. hurt() accepts damage again once the post-attack pause begins.
     */
    private void tickEmergePause() {
        emergePauseTimer++;
        if (emergePauseTimer >= EMERGE_PAUSE_TICKS) {
            // Transition to post-attack pause
            enterPostAttack();
        }
    }

    /**
     * Scans down from searchFromY for the first spot with air at feet and head and a solid block
     * below. The start is capped two below the build top so the head check stays in the world; the
     * bottom stays one above the minimum so the floor check does too. Example: a target hovering
     * at Y 70 over grass topped at 63 returns 64.
     */
    private int findSurfaceY(int x, int z, int searchFromY, int minY) {
        int worldMin = this.level().getMinBuildHeight();
        int worldMax = this.level().getMaxBuildHeight();

        searchFromY = Math.min(searchFromY, worldMax - 2);
        minY = Math.max(minY, worldMin + 1);

        for (int y = searchFromY; y >= minY; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos head = new BlockPos(x, y + 1, z);
            BlockPos floor = new BlockPos(x, y - 1, z);
            if (this.level().getBlockState(feet).isAir()
                    && this.level().getBlockState(head).isAir()
                    && this.level().getBlockState(floor).isSolid()) {
                return y;
            }
        }

        // If no spot fits, uses the WORLD_SURFACE heightmap of the column, kept above the minimum
        // build height.
        if (this.level() instanceof ServerLevel sl) {
            int hmY = sl.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z);
            return Math.max(hmY, worldMin + 1);
        }
        // Fallback for a non-server level. The only caller runs in the server-side part of tick(),
        // so it is not reached from there.
        return Math.max(searchFromY, worldMin + 1);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Death
    // ═════════════════════════════════════════════════════════════════
    private void beginDeath() {
        // Freezes the entity where it stands: records the yaw to hold, stops moving and forces the
        // model visible.
        isDying = true;
        deathTimer = 0;
        deathDropped = false;
        this.deathLockedYaw = this.getYRot();

        setState(STATE_DYING);
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setXerathosInvisible(false);

        this.level().playSound(null, this.blockPosition(),
                ModSounds.XERATHOS_DEATH.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    private void tickDying() {
        // Ensure entity is visible for the death animation
        if (isInvisibleForRenderer()) {
            setXerathosInvisible(false);
        }

        // Keeps the vanilla death counter at zero every tick, so the vanilla tilt-over does not
        // play on top of the custom animation.
        this.deathTime = 0;

        deathTimer++;

        // Lock rotation for the death animation
        this.setYRot(deathLockedYaw);
        // Rotation, previous rotation, body yaw and head yaw are all pinned and pitch is zeroed,
        // so nothing turns or interpolates during the death clip.
        this.yRotO = deathLockedYaw;
        this.yBodyRot = deathLockedYaw;
        this.yBodyRotO = deathLockedYaw;
        this.yHeadRot = deathLockedYaw;
        this.yHeadRotO = deathLockedYaw;
        this.setXRot(0.0f);
        this.xRotO = 0.0f;

        // Particle effects during the death animation
        if (this.level() instanceof ServerLevel sl && deathTimer % 4 == 0) {
            // Every 4th tick, five dragon-breath particles within a 3-block square and up to 2
            // blocks high.
            for (int i = 0; i < 5; i++) {
                sl.sendParticles(ParticleTypes.DRAGON_BREATH,
                        this.getX() + (this.random.nextDouble() - 0.5) * 3.0,
                        this.getY() + this.random.nextDouble() * 2.0,
                        this.getZ() + (this.random.nextDouble() - 0.5) * 3.0,
                        1, 0.0, 0.05, 0.0, 0.02);
            }
        }

        // Drop loot
        if (!deathDropped && deathTimer >= 40) {
            // Drops once at tick 40: a 150-point experience orb and one WYRMBITE item that cannot
            // be picked up for 20 ticks.
            deathDropped = true;

            // Drop XP
            this.level().addFreshEntity(new net.minecraft.world.entity.ExperienceOrb(
                    this.level(), this.getX(), this.getY() + 0.5, this.getZ(), 150));

            // Drop Wyrmbite
            ItemStack wyrmbite = new ItemStack(ModItems.WYRMBITE.get());
            ItemEntity wyrmbiteItem = new ItemEntity(level(),
                    this.getX(), this.getY() + 1.0, this.getZ(), wyrmbite);
            // A small random horizontal toss of up to 0.15 each way, and 0.4 upward.
            wyrmbiteItem.setDeltaMovement(
                    (this.random.nextDouble() - 0.5) * 0.3, 0.4,
                    (this.random.nextDouble() - 0.5) * 0.3);
            wyrmbiteItem.setPickUpDelay(20);
            level().addFreshEntity(wyrmbiteItem);
        }

        // Remove after the death sequence (50 ticks total)
        if (deathTimer >= 50) {
            // Removed as killed at tick 50, ten ticks after the drop.
            this.remove(RemovalReason.KILLED);
        }
    }

    private void onPlayerKilled(ServerPlayer player) {
        // Growl at the victim's position, pitched down to 0.8.
        this.level().playSound(null, player.blockPosition(),
                ModSounds.XERATHOS_GROWL.get(), SoundSource.HOSTILE, 4.0f, 0.8f);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Target resolution
    // ═════════════════════════════════════════════════════════════════
    private void refreshTrackedTarget() {
        // The nearest valid entity in range always wins. With none in range, a tracked UUID
        // survives only if it belongs to a listed player who is alive and not in creative or
        // spectator, wherever they are. A Hazel or golem UUID is dropped, because getPlayer finds
        // only players.
        LivingEntity nearest = findNearestCombatTarget(DETECT_RANGE);
        if (nearest != null) {
            this.trackedTargetUUID = nearest.getUUID();
            return;
        }
        if (this.trackedTargetUUID != null && this.level().getServer() != null) {
            ServerPlayer sp = this.level().getServer().getPlayerList().getPlayer(this.trackedTargetUUID);
            if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) return;
            this.trackedTargetUUID = null;
        }
    }

    @Nullable
    LivingEntity resolveTrackedTarget() {
        LivingEntity nearest = findNearestCombatTarget(DETECT_RANGE);
        if (nearest != null) {
            this.trackedTargetUUID = nearest.getUUID();
            return nearest;
        }
        if (this.trackedTargetUUID != null && this.level().getServer() != null) {
            ServerPlayer sp = this.level().getServer().getPlayerList().getPlayer(this.trackedTargetUUID);
            if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) return sp;
            this.trackedTargetUUID = null;
        }
        return null;
    }

    @Nullable
    private LivingEntity findNearestCombatTarget(double range) {
        LivingEntity nearest = null;
        double nearestD = Double.MAX_VALUE;

        for (Player p : this.level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(range), pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }

        for (HazelEntity h : this.level().getEntitiesOfClass(HazelEntity.class,
                this.getBoundingBox().inflate(range), hz -> hz.isAlive() && hz.isTamedByPlayer())) {
            double d = this.distanceToSqr(h);
            if (d < nearestD) { nearestD = d; nearest = h; }
        }

        for (IronGolem g : this.level().getEntitiesOfClass(IronGolem.class,
                this.getBoundingBox().inflate(range), go -> go.isAlive())) {
            double d = this.distanceToSqr(g);
            if (d < nearestD) { nearestD = d; nearest = g; }
        }
        return nearest;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Helpers
    // ═════════════════════════════════════════════════════════════════
    private void faceEntity(Entity t) {
        // Converts the x/z offset to Minecraft yaw, where 0 faces +Z. A target due +Z gives atan2
        // 90° minus 90 = 0; due +X gives −90. Setting yRotO too stops clients interpolating the
        // turn. Pitch and body yaw are left alone.
        double dx = t.getX() - this.getX();
        double dz = t.getZ() - this.getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
    }

    private void forceTeleportPacket() {
        if (this.level() instanceof ServerLevel sl) {
            // Sends a teleport packet to every client tracking the entity, so the jump shows at
            // once.
            sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Sounds
    // ═════════════════════════════════════════════════════════════════
    private void tickAmbientSound() {
        // Runs only on idle or walk ticks. Picks the idle or growl sound with equal odds and
        // rerolls the 160–319 tick interval.
        ambientSoundTimer++;
        if (ambientSoundTimer >= ambientSoundInterval) {
            ambientSoundTimer = 0;
            ambientSoundInterval = AMBIENT_MIN + this.random.nextInt(AMBIENT_MAX - AMBIENT_MIN);
            this.level().playSound(null, this.blockPosition(),
                    this.random.nextBoolean() ? ModSounds.XERATHOS_IDLE.get() : ModSounds.XERATHOS_GROWL.get(),
                    SoundSource.HOSTILE, 2.5f, 1.0f);
        }
    }

    /**
     * The vanilla sound hooks all return null, so only the sounds this class plays itself are
     * heard.
     */
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    // ═════════════════════════════════════════════════════════════════
    //  GeckoLib
    // ═════════════════════════════════════════════════════════════════
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller, with no transition time between clips.
        registrar.add(new AnimationController<>(this, "xerathos_controller", 0, this::animController));
    }

    /** Tracks the last animation state we explicitly set, so we only call setAnimation on change. */
    private int lastAnimState = -1;

    /**
     * Reads the synced state, since only the server-side tick advances currentState. Dig wait
     * keeps the burrow clip, dig pause the dig clip and emerge pause the emerge clip. Post-attack
     * and unknown numbers show idle.
     */
    private PlayState animController(AnimationState<XerathosEntity> state) {
        int animState = this.entityData.get(DATA_STATE);
        AnimationController<?> ctrl = state.getController();

        // Only set the animation when the synced state changes, so an animation
        // isn't restarted every frame.
        if (animState != lastAnimState) {
            // lastAnimState starts at −1, so the first frame always sets a clip.
            lastAnimState = animState;
            switch (animState) {
                case STATE_IDLE         -> ctrl.setAnimation(ANIM_IDLE);
                case STATE_WALK         -> ctrl.setAnimation(ANIM_WALK);
                case STATE_ATTACK       -> ctrl.setAnimation(ANIM_ATTACK);
                case STATE_CHAIN_ATTACK -> ctrl.setAnimation(ANIM_CHAIN_ATTACK);
                case STATE_BREATH_START -> ctrl.setAnimation(ANIM_BREATH_START);
                case STATE_BREATH_LOOP  -> ctrl.setAnimation(ANIM_BREATH_LOOP);
                case STATE_BREATH_END   -> ctrl.setAnimation(ANIM_BREATH_END);
                case STATE_TAILWHIP     -> ctrl.setAnimation(ANIM_TAILWHIP);
                case STATE_BURROW       -> ctrl.setAnimation(ANIM_BURROW);
                case STATE_DIG_WAIT     -> ctrl.setAnimation(ANIM_BURROW);
                case STATE_DIG_ATTACK   -> ctrl.setAnimation(ANIM_DIG_ATTACK);
                case STATE_DIG_PAUSE    -> ctrl.setAnimation(ANIM_DIG_ATTACK);
                case STATE_EMERGE       -> ctrl.setAnimation(ANIM_EMERGE);
                case STATE_EMERGE_PAUSE -> ctrl.setAnimation(ANIM_EMERGE);
                case STATE_DYING        -> ctrl.setAnimation(ANIM_DEATH);
                case STATE_POST_ATTACK  -> ctrl.setAnimation(ANIM_IDLE);
                default                 -> ctrl.setAnimation(ANIM_IDLE);
            }
        }

        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    /**
     * Holds the MOVE and LOOK flags while the entity walks toward its vanilla target, which blocks
     * the stroll and look-around goals. Its tick only aims the head, since tickCombatAI issues the
     * path.
     */
    static class XerathosChaseGoal extends Goal {
        private final XerathosEntity owner;

        XerathosChaseGoal(XerathosEntity owner) {
            this.owner = owner;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Reads the server field directly. Any phase other than WALK ends the goal.
            if (owner.currentState != STATE_WALK) return false;
            LivingEntity t = owner.getTarget();
            // Excludes creative and spectator players, as the custom targeting does.
            if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
            return t != null && t.isAlive();
        }

        @Override public boolean canContinueToUse() { return this.canUse(); }
        @Override public void start() {}
        @Override public void tick() {
            LivingEntity t = owner.getTarget();
            // Turns the head toward the target at up to 30 degrees per tick on each axis.
            if (t != null) owner.getLookControl().setLookAt(t, 30f, 30f);
        }
        /**
         * Stops navigation when the goal ends, such as when an attack phase replaces WALK.
         */
        @Override public void stop() { owner.getNavigation().stop(); }
    }
}
