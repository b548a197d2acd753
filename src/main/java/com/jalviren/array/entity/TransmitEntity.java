/*
 * Runs a three-phase boss mob animated by GeckoLib that either hunts players or, once summoned for
 * a player, fights hostile mobs near that owner. tick() holds the server-side AI and checks, in
 * order, lifetime expiry, the death sequence, a locked phase-change animation, then fleeing,
 * retreating, combat or wandering. hurt() advances the phase as health falls and freezes the boss
 * for a timed animation, refusing damage while it plays. The server writes a pose number into
 * synced data, and the client controller maps it to a named clip and restarts only when the name
 * changes. Phase, flee progress, age, friendly flag, lifetime and owner are saved.
 */
package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Animal, though breeding and food are switched off below, and implements GeoEntity so
 * GeckoLib can pull its animation controller and instance cache.
 */
public class TransmitEntity extends Animal implements GeoEntity {

    // ── GeckoLib ─────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Looping clips for steady states; every clip name here must match the string animNameFor
     * returns for the same state, because the controller compares names to decide when to switch.
     */
    private static final RawAnimation ANIM_IDLE          = RawAnimation.begin().thenLoop  ("animation.transmit.idle");
    private static final RawAnimation ANIM_WALK          = RawAnimation.begin().thenLoop  ("animation.transmit.walk");
    // playAndHold prevents the animation from looping/resetting mid-play
    private static final RawAnimation ANIM_ATTACK_LEFT   = RawAnimation.begin().thenPlayAndHold("animation.transmit.attack_left");
    private static final RawAnimation ANIM_ATTACK_RIGHT  = RawAnimation.begin().thenPlayAndHold("animation.transmit.attack_right");
    private static final RawAnimation ANIM_DAMAGE        = RawAnimation.begin().thenPlayAndHold("animation.transmit.damage");
    private static final RawAnimation ANIM_DAMAGE_IDLE   = RawAnimation.begin().thenLoop  ("animation.transmit.damageidle");
    private static final RawAnimation ANIM_DAMAGE_WALK   = RawAnimation.begin().thenLoop  ("animation.transmit.damagewalk");
    private static final RawAnimation ANIM_DAMAGE_RIGHT  = RawAnimation.begin().thenPlayAndHold("animation.transmit.damage_right");
    private static final RawAnimation ANIM_HOPELESS      = RawAnimation.begin().thenPlayAndHold("animation.transmit.hopeless");
    private static final RawAnimation ANIM_LESS_IDLE     = RawAnimation.begin().thenLoop  ("animation.transmit.lessidle");
    private static final RawAnimation ANIM_LESS_RUN      = RawAnimation.begin().thenLoop  ("animation.transmit.lessrun");
    private static final RawAnimation ANIM_DEATH         = RawAnimation.begin().thenPlayAndHold("animation.transmit.death");

    // ── Phases ────────────────────────────────────────────────────────────────
    public static final int PHASE_BOTH_ARMS = 0;
    /**
     * Phase values live in DATA_PHASE and are saved to NBT; during play they only increase, from 0
     * to 1 to 2, through beginLoseLeftArm and beginLoseRightArm.
     */
    public static final int PHASE_ONE_ARM   = 1;
    public static final int PHASE_NO_ARMS   = 2;

    // ── Animation state constants ─────────────────────────────────────────────
    public static final int ANIM_STATE_IDLE         = 0;
    /**
     * Pose numbers written to DATA_ANIM_STATE; animFor and animNameFor map each one to a clip, and
     * any unknown value falls back to idle.
     */
    public static final int ANIM_STATE_WALK         = 1;
    public static final int ANIM_STATE_ATTACK_LEFT  = 2;
    public static final int ANIM_STATE_ATTACK_RIGHT = 3;
    public static final int ANIM_STATE_DAMAGE       = 4;
    public static final int ANIM_STATE_DAMAGE_IDLE  = 5;
    public static final int ANIM_STATE_DAMAGE_WALK  = 6;
    public static final int ANIM_STATE_DAMAGE_RIGHT = 7;
    public static final int ANIM_STATE_HOPELESS     = 8;
    public static final int ANIM_STATE_LESS_IDLE    = 9;
    public static final int ANIM_STATE_LESS_RUN     = 10;
    public static final int ANIM_STATE_DEATH        = 11;

    // ── Synced data params ────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_PHASE      = SynchedEntityData.defineId(TransmitEntity.class, EntityDataSerializers.INT);
    /**
     * Only these three values reach the client; the animation controller reads DATA_ANIM_STATE, so
     * every visible pose change has to go through setAnimState.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_STATE = SynchedEntityData.defineId(TransmitEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_FRIENDLY   = SynchedEntityData.defineId(TransmitEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Constants ─────────────────────────────────────────────────────────────
    private static final double MAX_HEALTH             = 60.0;
    /**
     * Per-hit damage by phase; dealAttackDamage reads these constants directly rather than the
     * ATTACK_DAMAGE attribute, and doubles them for a friendly boss, so a one-armed friendly boss
     * hits for 12.
     */
    private static final double ATTACK_DAMAGE_NORMAL   = 3.0;
    private static final double ATTACK_DAMAGE_ONE_ARM  = 6.0;
    
    private static final double ATTACK_RANGE = 2.0;      // must get very close to hit
    private static final double ATTACK_RANGE_SQ = ATTACK_RANGE * ATTACK_RANGE; // for fast distance checks

    private static final int ATTACK_COOLDOWN   = 30;    // normal ticks between attacks (when targeting)

   
    /**
     * The animation is longer than the cooldown and startAttack needs both timers at zero, so
     * consecutive swings are 45 ticks apart, not 30.
     */
    private static final int ATTACK_ANIM_LEN   = 45;    // ticks the attack animation plays

    // How far away it can spot players to chase/attack
    private static final double HOSTILE_AGGRO_RANGE    = 100.0;
    private static final double HOSTILE_AGGRO_RANGE_SQ = HOSTILE_AGGRO_RANGE * HOSTILE_AGGRO_RANGE;
    
 // ── Friendly mode constants ───────────────────────────────────────────────
    private static final double FRIENDLY_AGGRO_RANGE         = 12.0;   // range to seek hostile mobs
    private static final double FRIENDLY_AGGRO_RANGE_SQ      = FRIENDLY_AGGRO_RANGE * FRIENDLY_AGGRO_RANGE;
    private static final double FRIENDLY_MAX_VERTICAL_DIFF   = 4.0;    // only attack mobs within ±4 blocks vertically
    private static final double FRIENDLY_TELEPORT_DISTANCE     = 30.0;   // teleport to owner if this far away
    /**
     * 30 blocks squared is 900; distances are compared squared to skip a square root.
     */
    private static final double FRIENDLY_TELEPORT_DISTANCE_SQ = FRIENDLY_TELEPORT_DISTANCE * FRIENDLY_TELEPORT_DISTANCE;
    /**
     * Lengths in ticks of the two phase-change freezes and of the death pose before discard;
     * tickTransition and tickDying count them down once per server tick.
     */
    private static final int    DAMAGE_ANIM_TICKS      = 42;
    private static final int    HOPELESS_ANIM_TICKS    = 40;
    private static final int    DEATH_ANIM_TICKS       = 20;

    /**
     * Ticks a hostile no-arms boss spends running before it removes itself.
     */
    private static final int FLEE_DURATION = 600;

    // Despawn if left alive for this long (5 minutes)
    private static final int DESPAWN_TICKS = 20 * 60 * 5;

    // Health at which the boss loses its left arm
    private static final int PHASE_ONE_HP_THRESHOLD  = 40;
    // Health at which the boss loses its right arm
    private static final int PHASE_TWO_HP_THRESHOLD = 20;

    /**
     * NORMAL_SPEED is the base movement attribute; moveTo multipliers such as 1.6 while fleeing
     * scale whatever base is current, and tickTransition or tickFleeing lowers that base to
     * FLEE_SPEED.
     */
    private static final double NORMAL_SPEED = 0.3;
    private static final double FLEE_SPEED = 0.2;

    // ── Runtime state ─────────────────────────────────────────────────────────
    private int attackCooldown   = 0;
    /**
     * Ticks left on the current swing; counted down in tick, and when it reaches zero the pose
     * returns to the phase's idle.
     */
    private int attackAnimTimer  = 0;
    private boolean attackUsingLeft = false;   // controls which attack animation plays
    // Transition animation timer (damage/hopeless) — while > 0, the boss is locked into the animation
    private int transitionTimer  = 0;
    /**
     * Set only by the two arm-loss methods and cleared by tickTransition; while true, hurt and
     * isInvulnerableTo refuse damage and tick skips all AI.
     */
    private boolean transitioning = false;
    // Phase-two flee: after hopeless anim, the boss walks away for this many ticks
    private int  fleeTimer = 0;
    /**
     * Set once, at the end of the hopeless transition or on the first tickFleeing call, together
     * with the lower movement speed.
     */
    private boolean fleeing = false;
    /**
     * dying makes beginDeath run only once; deathTimer counts down to the discard in tickDying.
     */
    private int  deathTimer      = 0;
    private boolean dying        = false;
    /**
     * Ticks lived, saved to NBT so the count carries across reloads; a hostile boss discards
     * itself at DESPAWN_TICKS, which is 6000.
     */
    private int aliveTicks = 0;
    /**
     * Counted down only while friendly and positive; -1 or 0 leaves a friendly boss with no time
     * limit.
     */
    private int crownLifetime = -1;                               // lifetime after summoning
    @Nullable private UUID ownerUUID = null;                      // player who summoned it
    /**
     * Not saved; after a reload acquireTarget finds a target again.
     */
    @Nullable private LivingEntity currentTarget = null;   // current attack target

    public TransmitEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        // Experience granted when killed.
        this.xpReward = 5;
    }

    // ── Attributes ────────────────────────────────────────────────────────────
    public static AttributeSupplier.Builder createAttributes() {
        // FOLLOW_RANGE matches the 100-block player search in findNearestValidPlayer, and
        // STEP_HEIGHT 1.0 lets it walk up full blocks.
        return Animal.createMobAttributes()
            .add(Attributes.MAX_HEALTH,         MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED,     NORMAL_SPEED)
            .add(Attributes.FOLLOW_RANGE,       HOSTILE_AGGRO_RANGE) // boss senses from 100 blocks
            .add(Attributes.ATTACK_DAMAGE,      ATTACK_DAMAGE_NORMAL)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    // ── Synced data ───────────────────────────────────────────────────────────
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are both arms, idle pose and hostile; setCrownSummoned or saved data may turn
        // on the friendly flag afterward.
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE,      PHASE_BOTH_ARMS);
        builder.define(DATA_ANIM_STATE, ANIM_STATE_IDLE);
        builder.define(DATA_FRIENDLY,   false);
    }

    public int  getPhase()     { return entityData.get(DATA_PHASE); }
    private void setPhase(int p) { entityData.set(DATA_PHASE, p); }

    public int  getAnimState() { return entityData.get(DATA_ANIM_STATE); }
    private void setAnimState(int s) { entityData.set(DATA_ANIM_STATE, s); }

    public boolean isFriendly() { return entityData.get(DATA_FRIENDLY); }
    public void setFriendly(boolean f) { entityData.set(DATA_FRIENDLY, f); }

    /**
     * Turns a freshly spawned boss into an owner's ally. A positive lifetimeTicks starts the
     * countdown in tick. Zero or negative leaves it with no time limit, because the countdown only
     * runs while crownLifetime > 0 and the age-based despawn applies only to hostile bosses.
     */
    public void setCrownSummoned(Player owner, int lifetimeTicks) {
        this.setFriendly(true);
        this.crownLifetime = lifetimeTicks;
        this.ownerUUID = owner.getUUID();
        this.setPersistenceRequired(); // don't despawn
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    @Override
    protected PathNavigation createNavigation(Level level) {
        // setCanFloat lets paths cross water, while FloatGoal keeps the boss at the surface.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        return nav;
    }

    // ── Goals ─────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // The handmade intelligence is all in tick(), not goals
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The stroll goal supplies a hostile boss's idle movement; tick's own moveTo calls replace
        // its path whenever the boss chases, flees or follows, and tickWander only picks the walk
        // or idle pose from that motion.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // ── Breeding / food (not used) ────────────────────────────────────────────
    @Nullable @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    /**
     * No offspring and no food item, so breeding never starts.
     */
    @Override public boolean isFood(ItemStack stack) { return false; }

    // ── Validity ──────────────────────────────────────────────────────────────
    @Override public boolean removeWhenFarAway(double d) {
        return false; // Boss never despawns naturally
    }

    /**
     * Together with removeWhenFarAway, this leaves despawning to the timers in tick.
     */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean canBeLeashed() { return false; }

    /**
     * Keeps the name tag hidden even when the entity has a custom name.
     */
    public boolean shouldShowName() { return false; }
    public boolean isCustomNameVisible() { return false; }

    // ── Damage gate ───────────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is resolved on the server only; the client copy never changes health here.
        if (this.level().isClientSide()) return false;
        
        // A friendly boss ignores any damage whose causing entity is its owner, including the
        // owner's projectiles, since getEntity returns the shooter.
        if (isFriendly() && ownerUUID != null && source.getEntity() != null) {
            UUID attacker = source.getEntity().getUUID();
            if (attacker.equals(ownerUUID)) return false;
        }

        // Creative/admin kill commands and bypass-invulnerability work
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Kill commands and invulnerability-bypassing damage skip super.hurt and the dying and
            // transition gates and go straight to the death sequence.
            Player killer = source.getEntity() instanceof Player p ? p : null;
            beginDeath(killer);
            return true;
        }
        // After death starts we ignore everything
        if (dying) return false;
        // During transitions (damage/hopeless animations) we are invulnerable
        if (transitioning) return false;

        // Phase checks run only when the hit landed and left the boss alive; a hit that reaches
        // zero health goes through die instead.
        boolean result = super.hurt(source, amount);
        if (result && this.getHealth() > 0 && !dying) {
            playHurtSound();
            checkPhaseTransition();
        }
        return result;
    }

    // ── Hurt sound ────────────────────────────────────────────────────────────
    private void playHurtSound() {
        this.level().playSound(null, this.blockPosition(), ModSounds.TRANSMIT_HURT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    // ── Phase transitions ─────────────────────────────────────────────────────
    private void checkPhaseTransition() {
        // The else-if lets one hit advance at most one phase. A phase-zero boss at 45 HP hit down
        // to 15 enters phase one and is raised to 40. Only a later hit, after the transition ends,
        // can reach phase two.
        int phase = getPhase();
        float hp  = this.getHealth();

        if (phase == PHASE_BOTH_ARMS && hp <= PHASE_ONE_HP_THRESHOLD) {
            beginLoseLeftArm();
        } else if (phase == PHASE_ONE_ARM && hp <= PHASE_TWO_HP_THRESHOLD) {
            beginLoseRightArm();
        }
    }

    /**
     * Health is raised to the threshold after the phase changes. A 60 HP boss hit for 50 ends at
     * 40 HP in phase one, so one big hit cannot skip a phase.
     */
    private void beginLoseLeftArm() {
        setPhase(PHASE_ONE_ARM);
        transitioning  = true;
        transitionTimer = DAMAGE_ANIM_TICKS;
        setAnimState(ANIM_STATE_DAMAGE);
        // Navigation is stopped so the freeze starts from rest; tickTransition keeps stopping it
        // every tick after.
        getNavigation().stop();
        // Clamp health to the phase threshold
        if (this.getHealth() < PHASE_ONE_HP_THRESHOLD) this.setHealth(PHASE_ONE_HP_THRESHOLD);
        
        // Passing null as the player sends the sound to every nearby client.
        this.level().playSound(null, this.blockPosition(), ModSounds.TRANSMIT_DAMAGE.get(), SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /**
     * Loses the second arm: enters phase two with the 40-tick hopeless pose. For example, a
     * 25-damage hit at 35 HP in phase one leaves 10, which is raised to 20 here. Whether the boss
     * then flees is decided when tickTransition finishes.
     */
    private void beginLoseRightArm() {
        setPhase(PHASE_NO_ARMS);
        transitioning   = true;
        transitionTimer = HOPELESS_ANIM_TICKS;
        setAnimState(ANIM_STATE_HOPELESS);
        getNavigation().stop();
        // Damage that would have gone below PHASE_TWO_HP_THRESHOLD is discarded.
        if (this.getHealth() < PHASE_TWO_HP_THRESHOLD) this.setHealth(PHASE_TWO_HP_THRESHOLD);
        
        this.level().playSound(null, this.blockPosition(), ModSounds.TRANSMIT_HOPELESS.get(), SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    private void beginDeath() {
        beginDeath(null);
    }

    /**
     * Starts the 20-tick death sequence once; later calls return at the guard. Health is forced to
     * zero and motion cleared so the frozen body stays put. Lore is unlocked only when a player
     * kills a hostile boss.
     */
    private void beginDeath(@Nullable Player killer) {
        if (dying) return;
        dying     = true;
        deathTimer = DEATH_ANIM_TICKS;
        setAnimState(ANIM_STATE_DEATH);
        this.setHealth(0.0F);
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        // Death sound
        this.level().playSound(null,
            this.blockPosition(),
            ModSounds.TRANSMIT_DEATH.get(),
            SoundSource.HOSTILE, 1.5F, 1.0F);
      
        if (killer != null && !isFriendly()) {
            unlockLoreForKiller(killer);
        }
    }

    /**
     * super.die is called last; it posts the death event and awards loot, experience and kill
     * credit. Removal happens only through tickDying's discard after DEATH_ANIM_TICKS, and the
     * empty tickDeath keeps vanilla death handling from also removing the body.
     */
    @Override
    public void die(DamageSource source) {
        // The killer is the causing entity, so a player's arrow still counts as a player kill.
        Player killer = source.getEntity() instanceof Player p ? p : null;
        beginDeath(killer);
        super.die(source);
    }

    // ── Death animation intercept ─────────────────────────────────────────────
    @Override
    protected void tickDeath() {
        // We control death entirely in tick(), don't let vanilla do anything
    }

    // ── Invulnerability check ─────────────────────────────────────────────────
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Mirrors hurt's gates for callers that ask isInvulnerableTo first: kill damage is never
        // reported as blocked, while transitions and dying block everything else.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false; // Admin kills work
        }
        if (transitioning || dying) return true;
        return super.isInvulnerableTo(source);
    }

    // ── Ambient / hurt sounds (suppress vanilla ones, use ours) ───────────────
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)  { return null; }
    /**
     * Vanilla sounds are nulled; hurt, phase and death sounds are played explicitly so each plays
     * once at its chosen volume.
     */
    @Nullable @Override protected SoundEvent getDeathSound()                 { return null; }
    @Nullable @Override protected SoundEvent getAmbientSound()               { return null; }

    // ── NBT persistence ───────────────────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // readAdditionalSaveData checks each key with contains, so a save missing a key keeps that
        // field's default.
        tag.putInt("TransmitPhase",       getPhase());
        tag.putInt("TransmitFleeTimer",   fleeTimer);
        tag.putBoolean("TransmitFleeing",  fleeing);
        tag.putInt("TransmitAliveTicks", aliveTicks);
        tag.putBoolean("TransmitFriendly", isFriendly());
        tag.putInt("TransmitCrownLifetime", crownLifetime);
        // Omitted when null; a missing key on load leaves ownerUUID null, which disables owner
        // immunity, teleporting and following.
        if (ownerUUID != null) tag.putUUID("TransmitOwner", ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("TransmitPhase"))       setPhase(tag.getInt("TransmitPhase"));
        if (tag.contains("TransmitFleeTimer"))   fleeTimer = tag.getInt("TransmitFleeTimer");
        if (tag.contains("TransmitFleeing"))     fleeing   = tag.getBoolean("TransmitFleeing");
        if (tag.contains("TransmitAliveTicks"))  aliveTicks = tag.getInt("TransmitAliveTicks");
        if (tag.contains("TransmitFriendly"))    setFriendly(tag.getBoolean("TransmitFriendly"));
        if (tag.contains("TransmitCrownLifetime")) crownLifetime = tag.getInt("TransmitCrownLifetime");
        if (tag.contains("TransmitOwner"))       ownerUUID = tag.getUUID("TransmitOwner");

        // Attack, transition and death timers are not written, so the pose is rebuilt from the
        // phase; a boss saved mid-transition resumes in the phase's idle pose with transitioning
        // false.
        int phase = getPhase();
        if (phase == PHASE_BOTH_ARMS)  setAnimState(ANIM_STATE_IDLE);
        else if (phase == PHASE_ONE_ARM) setAnimState(ANIM_STATE_DAMAGE_IDLE);
        else if (phase == PHASE_NO_ARMS) setAnimState(ANIM_STATE_LESS_IDLE);
    }

    // ── Spawn ─────────────────────────────────────────────────────────────────
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                         MobSpawnType spawnType, @Nullable SpawnGroupData groupData) {
        // No extra setup; the defaults from defineSynchedData stand.
        return super.finalizeSpawn(level, difficulty, spawnType, groupData);
    }

  
    /**
     * Needs a server level and a ServerPlayer killer; creative and spectator players are skipped.
     */
    private void unlockLoreForKiller(Player killer) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        if (killer instanceof ServerPlayer sp) {
            // Creative and spectator players don't unlock lore
            if (!sp.isCreative() && !sp.isSpectator()) {
                LoreBookEvents.unlock(sp, "transmit");
            }
        }
    }
    // ═════════════════════════════════════════════════════════════════════════
    // Server-side tick — handmade AI
    // ═════════════════════════════════════════════════════════════════════════
    @Override
    public void tick() {
        // super.tick runs first on both sides so vanilla movement and physics still happen; the AI
        // below runs on the server only.
        super.tick();
        if (this.level().isClientSide()) return;

       
        // Order matters: expiry is checked first, but both expiry branches are skipped while dying
        // so the death pose can finish; dying and transitioning then return before any AI runs.
        aliveTicks++;
 // ── Crown-summoned boss: count down lifetime ───────────────────────────
        if (isFriendly() && crownLifetime > 0) {
            // For example, setCrownSummoned with 1200 gives 1200 ticks, and on the tick the count
            // reaches 0 the boss is discarded without dying, so no drops or lore.
            crownLifetime--;
            if (crownLifetime <= 0 && !dying) {
                // Time's up — despawn
                this.discard();
                return;
            }
        } else if (!isFriendly() && aliveTicks >= DESPAWN_TICKS && !dying) {
            // Normal summoned boss despawn timer (only if not crown-summoned)
            this.discard();
            return;
        }

        // ── Death sequence ────────────────────────────────────────────────────
        if (dying) {
            tickDying();
            return;
        }

        // ── Transition animation — freeze in place ────────────────────────────
        if (transitioning) {
            tickTransition();
            return;
        }

        // The cooldown ticks down in every phase that gets this far, including phase two, where it
        // goes unused.
        if (attackCooldown > 0) attackCooldown--;
        
        // ── Friendly mode teleport to owner if too far ────────────────────
        if (isFriendly()) {
            // Runs before the phase branches, so a friendly boss also catches up with a distant
            // owner during the no-arms retreat.
            checkOwnerTeleport();
        }

        // ── Phase 2 — flee from players, never attack ────────────────────────
        int phase = getPhase();
        // Phase two returns here, so no target is acquired and startAttack never runs without
        // arms.
        if (phase == PHASE_NO_ARMS) {
            if (isFriendly()) {
                tickFriendlyRetreat();   // retreat to owner
            } else {
                tickFleeing();
            }
            return;
        }

        // ── Attack animation — runs the timer but doesn't block navigation ───
        if (attackAnimTimer > 0) {
            tickAttackAnimation();
            // Don't return here — let navigation continue so it doesn't freeze
        }

        // ── AI: find and fight nearest valid target ──────────────────────────
        acquireTarget();
        if (currentTarget != null) {
            tickCombat();
        } else {
            tickWander();
        }

    }
    
    /**
     * getPlayerByUUID searches this level's players, so an owner who is offline or in another
     * level leaves the boss where it is.
     */
    private void checkOwnerTeleport() {
        if (ownerUUID == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        
        Player owner = sl.getPlayerByUUID(ownerUUID);
        if (owner == null) return;
        
        double distSq = this.distanceToSqr(owner);
        if (distSq > FRIENDLY_TELEPORT_DISTANCE_SQ) {
            teleportToOwner(owner);
        }
    }

    /**
     * Places the boss at a random point 3 blocks from the owner, at the owner's height; an angle
     * of 0 puts it at owner X + 3 with the same Z.
     */
    private void teleportToOwner(Player owner) {
        // Teleport a few blocks away from the owner in a random direction
        double angle = random.nextDouble() * Math.PI * 2.0;
        double offsetX = Math.cos(angle) * 3.0;
        double offsetZ = Math.sin(angle) * 3.0;
        
        double targetX = owner.getX() + offsetX;
        double targetY = owner.getY();
        double targetZ = owner.getZ() + offsetZ;
        
        this.teleportTo(targetX, targetY, targetZ);
        
        // Reset navigation and target after teleport
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        // The old path and target belong to the far-away position, so both are dropped and
        // acquireTarget searches again around the new spot.
        currentTarget = null;
    }

    

    // ── Dying sequence ────────────────────────────────────────────────────────
    private void tickDying() {
        // Zeroed every tick so knockback or other impulses don't slide the body during the 20-tick
        // pose.
        setDeltaMovement(Vec3.ZERO);
        deathTimer--;
        if (deathTimer <= 0) {
            this.discard();
        }
    }

    // ── Transition sequence ───────────────────────────────────────────────────
    private void tickTransition() {
        // Boss is locked in place during the damage/hopeless animation
        setDeltaMovement(getDeltaMovement().multiply(0.5, 1.0, 0.5)); // bleed horizontal speed
        // Stopping every tick keeps the stroll goal from starting a new path during the freeze.
        getNavigation().stop();
        transitionTimer--;
        // When the timer ends, the pose switches to the new phase's idle. A hostile boss entering
        // phase two also begins its 600-tick flee here, while a friendly one retreats to its owner
        // through tickFriendlyRetreat.
        if (transitionTimer <= 0) {
            transitioning = false;
            int phase = getPhase();
            if (phase == PHASE_ONE_ARM)  setAnimState(ANIM_STATE_DAMAGE_IDLE);
            else if (phase == PHASE_NO_ARMS) {
                setAnimState(ANIM_STATE_LESS_IDLE);
             // Boss flees after losing both arms
                if (!isFriendly()) {  // <-- Only flee if not crown-summoned
                    fleeing   = true;
                    fleeTimer = FLEE_DURATION;
                    AttributeInstance attr = getAttribute(Attributes.MOVEMENT_SPEED);
                    // FLEE_SPEED is 0.2, down from the 0.30 base speed.
                    if (attr != null) attr.setBaseValue(FLEE_SPEED);
                }
            }
        }
    }

    // ── Attack animation ──────────────────────────────────────────────────────
    private void tickAttackAnimation() {
        // Phase two has no branch because it never swings.
        attackAnimTimer--;
        if (attackAnimTimer <= 0) {
            // Return to appropriate idle/walk after attack
            int phase = getPhase();
            if (phase == PHASE_BOTH_ARMS)  setAnimState(ANIM_STATE_IDLE);
            else if (phase == PHASE_ONE_ARM) setAnimState(ANIM_STATE_DAMAGE_IDLE);
        }
    }

    // ── Deal attack damage ────────────────────────────────────────────────────
    private void dealAttackDamage() {
        // Damage is applied the moment the swing starts, with a looser reach than ATTACK_RANGE_SQ:
        // the swing begins within 2 blocks (4 squared) but still lands up to about 2.45 blocks (6
        // squared).
        if (currentTarget == null || !currentTarget.isAlive()) return;
        if (distanceToSqr(currentTarget) > 6.0) return;

        DamageSource src = this.damageSources().mobAttack(this);
        int phase = getPhase();
        // Phase zero deals 3 and phase one deals 6; friendly mode doubles these to 6 and 12.
        double damage = (phase == PHASE_ONE_ARM) ? ATTACK_DAMAGE_ONE_ARM : ATTACK_DAMAGE_NORMAL;
        if (isFriendly()) {
            damage *= 2.0;
        }
        currentTarget.hurt(src, (float) damage);
        
    }

    // ── Target acquisition ────────────────────────────────────────────────────
    private void acquireTarget() {
        // Keep current target if still valid
        if (currentTarget != null) {
            // A kept target is dropped when dead, removed or out of range: 12 blocks plus the
            // vertical rules for a friendly boss, 100 blocks for a hostile one. A player who turns
            // creative after being targeted stays the target, because that filter runs only in the
            // new search.
            if (!currentTarget.isAlive() || currentTarget.isRemoved()) {
                currentTarget = null;
            } else if (isFriendly()) {
                if (distanceToSqr(currentTarget) > FRIENDLY_AGGRO_RANGE_SQ || !isValidFriendlyTarget(currentTarget)) {
                    currentTarget = null;
                }
            } else {
                if (distanceToSqr(currentTarget) > HOSTILE_AGGRO_RANGE_SQ) {
                    currentTarget = null;
                }
            }
        }

        if (currentTarget != null) return;

        if (isFriendly()) {
            // Friendly: find nearest hostile mob
            LivingEntity nearestHostile = findNearestHostileMob();
            if (nearestHostile != null) currentTarget = nearestHostile;
        } else {
            // Hostile: find nearest player
            Player nearestPlayer = findNearestValidPlayer();
            if (nearestPlayer != null) currentTarget = nearestPlayer;
        }
    }

    /**
     * Linear scan for the closest living player who is neither creative nor spectator and is
     * strictly within 100 blocks; null when none qualifies. Used both for hunting and for choosing
     * whom to flee from.
     */
    @Nullable
    private Player findNearestValidPlayer() {
        Player closest = null;
        double closestDistSq = HOSTILE_AGGRO_RANGE_SQ;

        for (Player p : this.level().players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double distSq = p.distanceToSqr(this);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = p;
            }
        }
        return closest;
    }

    @Nullable
    private LivingEntity findNearestHostileMob() {
        LivingEntity closest = null;
        double closestDistSq = FRIENDLY_AGGRO_RANGE_SQ;

        // The box is a cube inflated by 12 on every axis, so it narrows the candidates cheaply;
        // the loop below then keeps only mobs strictly closer than 12 blocks, which excludes the
        // cube's corners.
        List<LivingEntity> nearby = this.level().getEntitiesOfClass(
            LivingEntity.class,
            this.getBoundingBox().inflate(FRIENDLY_AGGRO_RANGE),
            e -> e.isAlive()
                && !e.isRemoved()
                && e != this  // Don't target self
                && !(e instanceof Player)  // Don't target players
                && !(e instanceof TransmitEntity)  // Don't target other Transmit entities
                && !isBrokenArrayEntity(e)  // Don't target Broken Array's own entities
                && isHostileMob(e)
                && isValidFriendlyTarget(e)
        );

        for (LivingEntity e : nearby) {
            double distSq = e.distanceToSqr(this);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = e;
            }
        }
        return closest;
    }    
    
    /**
     * Rejects mobs more than 4 blocks above or below. When neither the target's block nor the
     * boss's block can see the sky, the limit tightens to 2, so a mob 3 blocks below under cover
     * is skipped.
     */
    private boolean isValidFriendlyTarget(LivingEntity target) {
        double yDiff = Math.abs(target.getY() - this.getY());
        if (yDiff > FRIENDLY_MAX_VERTICAL_DIFF) return false;
        
        if (!this.level().canSeeSky(target.blockPosition()) && !this.level().canSeeSky(this.blockPosition())) {
            if (yDiff > 2.0) return false;
        }
        return true;
    }

    /**
     * Matches by registry namespace, so every entity registered under that namespace is spared.
     */
    private boolean isBrokenArrayEntity(LivingEntity e) {
        String entityId = EntityType.getKey(e.getType()).toString();
        return entityId.startsWith("brokenarray:");
    }

    /**
     * Monster covers most vanilla hostiles; the Enemy check also admits hostile mobs that don't
     * extend Monster.
     */
    private boolean isHostileMob(LivingEntity e) {
        return e instanceof Monster 
            || e instanceof Enemy;
    }
    
    // ── Combat tick ───────────────────────────────────────────────────────────
    private void tickCombat() {
        if (currentTarget == null) return;

        // Stop-and-swing: within 2 blocks it halts and attacks once both timers are clear.
        // Otherwise it re-paths when the path ends or every 10 ticks, so a moving target is
        // tracked without recomputing a path each tick.
        double distSq = this.distanceToSqr(currentTarget);
        
        // Always look at target
        this.getLookControl().setLookAt(currentTarget, 30.0F, 30.0F);

        if (distSq <= ATTACK_RANGE_SQ) {
            // Close enough — STOP moving and attack
            getNavigation().stop();
            
            // Attack if off cooldown and not already attacking
            if (attackCooldown <= 0 && attackAnimTimer <= 0) {
                startAttack();
            }
            
            // Set idle animation while waiting for cooldown
            if (getAnimState() != ANIM_STATE_ATTACK_LEFT && 
                getAnimState() != ANIM_STATE_ATTACK_RIGHT &&
                getAnimState() != ANIM_STATE_DAMAGE_RIGHT) {
                setIdleAnimForPhase();
            }
        } else {
            // Too far — move toward target
            if (getNavigation().isDone() || (tickCount % 10 == 0)) {
                getNavigation().moveTo(currentTarget, 1.0);
            }
            setWalkAnimForPhase();
        }
    }

    /**
     * Starts both timers, picks the pose and deals damage in the same tick. In phase zero the arm
     * is chosen at random; in phase one the damage_right clip serves as the one-armed swing.
     */
    private void startAttack() {
        int    phase        = getPhase();
        attackCooldown      = ATTACK_COOLDOWN;
        attackAnimTimer     = ATTACK_ANIM_LEN;

        if (phase == PHASE_BOTH_ARMS) {
            // Randomly choose left or right arm attack
            attackUsingLeft = random.nextBoolean();
            setAnimState(attackUsingLeft ? ANIM_STATE_ATTACK_LEFT : ANIM_STATE_ATTACK_RIGHT);
        } else if (phase == PHASE_ONE_ARM) {
            // Only right arm remains
            attackUsingLeft = false;
            setAnimState(ANIM_STATE_DAMAGE_RIGHT); // damage_right anim used as attack for 1-armed
        }
        // No attack anim for phase 2 (already fleeing)

        // Deal damage at the moment the arm swings forward (deal immediately)
        dealAttackDamage();
    }

    // ── Wandering / misc movement ──────────────────────────────────────────────
    private void tickWander() {
        // A friendly boss with an owner follows; otherwise only the pose is updated to match
        // whatever the stroll goal is doing.
        if (isFriendly() && ownerUUID != null) {
            // Friendly: follow owner
            tickFollowOwner();
        } else {
            // Hostile: normal wander logic
            setWalkOrIdleForMovement();
        }
    }

    /**
     * Three distance bands. Beyond 8 blocks (64 squared) it paths at 1.1 and re-paths every 20
     * ticks. Between 4 and 8 blocks it paths at 0.9 every 30 ticks. Within 4 blocks it stops and
     * idles while acquireTarget keeps scanning for hostiles.
     */
    private void tickFollowOwner() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        
        Player owner = sl.getPlayerByUUID(ownerUUID);
        if (owner == null) {
            setWalkOrIdleForMovement();
            return;
        }

        double distSq = this.distanceToSqr(owner);
        if (distSq > 64.0) { // 8 block radius
            // Too far — move toward owner
            if (getNavigation().isDone() || (tickCount % 20 == 0)) {
                getNavigation().moveTo(owner, 1.1);
            }
            setWalkAnimForPhase();
        } else if (distSq > 16.0) { // 4 block distance — follow closely
            // Close down the gap
            if (getNavigation().isDone() || (tickCount % 30 == 0)) {
                getNavigation().moveTo(owner, 0.9);
            }
            setWalkAnimForPhase();
        } else {
            // Close to owner — stay nearby, look out for threats
            getNavigation().stop();
            setIdleAnimForPhase();
        }
    }

    /**
     * Counts as moving only with an active path and a squared horizontal speed above 0.001, so a
     * stalled path doesn't leave the walk pose playing.
     */
    private void setWalkOrIdleForMovement() {
        boolean moving = !getNavigation().isDone()
            && getDeltaMovement().horizontalDistanceSqr() > 0.001;
        if (moving) {
            setWalkAnimForPhase();
        } else {
            setIdleAnimForPhase();
        }
    }

    /**
     * Phase zero takes the default branch in both pose helpers.
     */
    private void setIdleAnimForPhase() {
        int desired = switch (getPhase()) {
            case PHASE_ONE_ARM -> ANIM_STATE_DAMAGE_IDLE;
            case PHASE_NO_ARMS -> ANIM_STATE_LESS_IDLE;
            default            -> ANIM_STATE_IDLE;
        };
        if (getAnimState() != desired) setAnimState(desired);
    }

    private void setWalkAnimForPhase() {
        int desired = switch (getPhase()) {
            case PHASE_ONE_ARM -> ANIM_STATE_DAMAGE_WALK;
            case PHASE_NO_ARMS -> ANIM_STATE_LESS_RUN;
            default            -> ANIM_STATE_WALK;
        };
        if (getAnimState() != desired) setAnimState(desired);
    }
    
    // ── Phase-two flee tick ───────────────────────────────────────────────────
    private void tickFleeing() {
        // Covers a boss that reaches phase two without the flag set, such as one saved
        // mid-transition; the flag, the timer and the lower speed are set only once.
        if (!fleeing) {
            fleeing   = true;
            fleeTimer = FLEE_DURATION;
            // Lower base movement speed while fleeing
            AttributeInstance attr = getAttribute(Attributes.MOVEMENT_SPEED);
            if (attr != null) attr.setBaseValue(FLEE_SPEED);
        }

        fleeTimer--;
        // The timer is saved, so a reloaded boss continues the same 600-tick count; at zero it is
        // discarded rather than killed.
        if (fleeTimer <= 0) {
            // Fleeing complete — despawn after running away
            this.discard();
            return;
        }

        // Run away from nearest player
        Player nearest = findNearestValidPlayer();
        // Aims at a point 12 blocks straight away from the nearest player at the current height,
        // re-pathing when the path ends or every 15 ticks. A player due east at the same height
        // gives awayDir (-1,0,0), so the goal is 12 blocks west. The look point is 4 blocks back
        // along awayDir, which lies toward that player.
        if (nearest != null) {
            Vec3 awayDir = this.position().subtract(nearest.position()).normalize();
            double targetX = this.getX() + awayDir.x * 12.0;
            double targetZ = this.getZ() + awayDir.z * 12.0;
            double targetY = this.getY();
            if (getNavigation().isDone() || (tickCount % 15 == 0)) {
                getNavigation().moveTo(targetX, targetY, targetZ, 1.6);
            }
            // Look in the direction away from player
            double lookX = this.getX() - awayDir.x * 4.0;
            double lookZ = this.getZ() - awayDir.z * 4.0;
            this.getLookControl().setLookAt(lookX, this.getEyeY(), lookZ);
        } else {
            // No player nearby — wander
            if (getNavigation().isDone() || (tickCount % 40 == 0)) {
                double angle  = random.nextDouble() * Math.PI * 2.0;
                double dx = Math.cos(angle) * 12.0;
                double dz = Math.sin(angle) * 12.0;
                getNavigation().moveTo(this.getX() + dx, this.getY(), this.getZ() + dz, 1.6);
            }
        }
        // Playing _run animation
        setAnimState(ANIM_STATE_LESS_RUN);
    }
    
    /**
     * No-arms behaviour for a friendly boss: it never fights or flees, only moves to within 5
     * blocks (25 squared) of its owner and idles there; with no owner in this level it idles in
     * place.
     */
    private void tickFriendlyRetreat() {
        if (!(this.level() instanceof ServerLevel sl)) {
            setIdleAnimForPhase();
            return;
        }
        
        Player owner = ownerUUID != null ? sl.getPlayerByUUID(ownerUUID) : null;
        if (owner == null) {
            setIdleAnimForPhase();
            return;
        }

        double distSq = this.distanceToSqr(owner);
        if (distSq > 25.0) { // 5 blocks
            if (getNavigation().isDone() || (tickCount % 20 == 0)) {
                getNavigation().moveTo(owner, 1.0);
            }
            setAnimState(ANIM_STATE_LESS_RUN);
        } else {
            getNavigation().stop();
            setIdleAnimForPhase();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches clips instantly. The handler resets the controller
        // only when the desired name differs from the current one, so play-and-hold clips are not
        // restarted while their state persists.
        controllers.add(new AnimationController<>(this, "main_controller", 0, state -> {
            AnimationController<TransmitEntity> ctrl = state.getController();
            int s = getAnimState();

            RawAnimation desired = animFor(s);
            String       desiredName  = animNameFor(s);

            if (!isCurrentAnim(ctrl, desiredName)) {
                ctrl.forceAnimationReset();
                ctrl.setAnimation(desired);
            }
            return PlayState.CONTINUE;
        }));
    }

    /**
     * animFor and animNameFor must list the same states with matching names, or isCurrentAnim
     * would never match and the clip would restart every frame.
     */
    private RawAnimation animFor(int state) {
        return switch (state) {
            case ANIM_STATE_WALK         -> ANIM_WALK;
            case ANIM_STATE_ATTACK_LEFT  -> ANIM_ATTACK_LEFT;
            case ANIM_STATE_ATTACK_RIGHT -> ANIM_ATTACK_RIGHT;
            case ANIM_STATE_DAMAGE       -> ANIM_DAMAGE;
            case ANIM_STATE_DAMAGE_IDLE  -> ANIM_DAMAGE_IDLE;
            case ANIM_STATE_DAMAGE_WALK  -> ANIM_DAMAGE_WALK;
            case ANIM_STATE_DAMAGE_RIGHT -> ANIM_DAMAGE_RIGHT;
            case ANIM_STATE_HOPELESS     -> ANIM_HOPELESS;
            case ANIM_STATE_LESS_IDLE    -> ANIM_LESS_IDLE;
            case ANIM_STATE_LESS_RUN     -> ANIM_LESS_RUN;
            case ANIM_STATE_DEATH        -> ANIM_DEATH;
            default                      -> ANIM_IDLE;
        };
    }

    private String animNameFor(int state) {
        return switch (state) {
            case ANIM_STATE_WALK         -> "animation.transmit.walk";
            case ANIM_STATE_ATTACK_LEFT  -> "animation.transmit.attack_left";
            case ANIM_STATE_ATTACK_RIGHT -> "animation.transmit.attack_right";
            case ANIM_STATE_DAMAGE       -> "animation.transmit.damage";
            case ANIM_STATE_DAMAGE_IDLE  -> "animation.transmit.damageidle";
            case ANIM_STATE_DAMAGE_WALK  -> "animation.transmit.damagewalk";
            case ANIM_STATE_DAMAGE_RIGHT -> "animation.transmit.damage_right";
            case ANIM_STATE_HOPELESS     -> "animation.transmit.hopeless";
            case ANIM_STATE_LESS_IDLE    -> "animation.transmit.lessidle";
            case ANIM_STATE_LESS_RUN     -> "animation.transmit.lessrun";
            case ANIM_STATE_DEATH        -> "animation.transmit.death";
            default                      -> "animation.transmit.idle";
        };
    }

    /**
     * Null before the first clip is set; that counts as not current, so the first setAnimation
     * happens.
     */
    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
    
}
