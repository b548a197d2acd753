/*
 * A disguised skeleton mob that walks toward the nearest survival player and, when killed or when
 * a close-range attack roll succeeds, either vanishes with blinding effects or plays a reveal and
 * replaces itself with an AtlasEntity. The server keeps its state in plain fields, and mirrors the
 * revealing, walking, dying and hurt flags into synched entity data for the renderer and the
 * GeckoLib controller. tick drives the hurt-flash timer, the reveal countdown, the delayed
 * hardmode effects, the despawn check and attack rolls, while two custom goals either freeze the
 * mob or path it toward its target. Most counters and flags persist through NBT.
 */
package com.jalviren.array.entity.hostile;

import com.jalviren.array.Config;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends the vanilla Skeleton, but the overrides below strip its bow use, sun burning, freezing,
 * drowning, fall damage, vanilla despawning and player interaction.
 */
public class AtlasSkeletonEntity extends Skeleton implements GeoEntity {

    /**
     * Returned by getAnimatableInstanceCache so GeckoLib can keep per-entity animation state.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * These names must match the strings checked in animController through isCurrentAnim. The
     * reveal clip plays once, while idle and walk loop.
     */
    private static final RawAnimation ANIM_IDLE   = RawAnimation.begin().thenLoop("animation.fakeskeleton.idle");
    private static final RawAnimation ANIM_WALK   = RawAnimation.begin().thenLoop("animation.fakeskeleton.walk");
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakeskeleton.reveal");

    /**
     * Written only by the server-side setters below, and read on the client through the
     * isXForRenderer getters and animController.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasSkeletonEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Each accessor needs a default registered here before get or set can be used on it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING,   false);
        builder.define(DATA_IS_DYING,     false);
        builder.define(DATA_SHOW_HURT,    false);
    }

    /**
     * These read the synched copies, so they return correct values on the client, where the plain
     * fields are never updated.
     */
    public boolean isRevealingForRenderer()    { return this.entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer()      { return this.entityData.get(DATA_IS_WALKING); }
    public boolean isDyingForRenderer()        { return this.entityData.get(DATA_IS_DYING); }
    public boolean isShowingHurtForRenderer()  { return this.entityData.get(DATA_SHOW_HURT); }
    /**
     * setRevealing and setSynchedDying update both the server field and the synched value.
     * setWalking and setSynchedHurt only touch synched data, because no server logic reads those
     * flags.
     */
    private void setRevealing(boolean v)       { this.isRevealing = v; this.entityData.set(DATA_IS_REVEALING, v); }
    private void setWalking(boolean v)         { this.entityData.set(DATA_IS_WALKING, v); }
    private void setSynchedDying(boolean v)    { this.isDying = v; this.entityData.set(DATA_IS_DYING, v); }
    private void setSynchedHurt(boolean v)     { this.entityData.set(DATA_SHOW_HURT, v); }

    /**
     * Armed when a reveal starts with hardmode enabled. The delay counts reveal ticks, and the
     * effects fire once when it reaches HARDMODE_DELAY.
     */
    private boolean hardmodeScheduled  = false;
    private int     hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false;
    private static final int HARDMODE_DELAY = 70;

    /**
     * hasSpawnedAtlas makes hurt ignore all damage and makes tick skip its normal logic once it is
     * set.
     */
    private boolean isRevealing  = false;
    private boolean isDying      = false;
    private boolean hasSpawnedAtlas = false;
    private int     revealTicks  = 0;
    private int     aliveTicks   = 0;
    private boolean loreUnlocked = false;
    private boolean scheduleHurtClear = false;
    private int     hurtClearTicks    = 0;
    private boolean wasHardmode = false;

    /**
     * attackRollTimer counts ticks up to ATTACK_ROLL_INTERVAL. attackTriggeredReveal records that
     * an attack started the reveal and is persisted.
     */
    private int    attackRollTimer      = 0;
    private boolean attackTriggeredReveal = false;

    /**
     * Ranges are in blocks and timers in ticks. At 20 ticks per second, REVEAL_ANIM_TICKS is 3.5 s
     * and DESPAWN_TICKS is 4 minutes. A player within 4 blocks is rolled for every 40 ticks at
     * 35%, so an attack takes about 114 ticks on average.
     */
    private static final double APPROACH_RANGE     = 65.0;
    private static final double ATTACK_RANGE       = 4.0;
    private static final double APPROACH_SPEED     = 0.30;
    private static final int    REVEAL_ANIM_TICKS  = 70;
    private static final int    DESPAWN_TICKS      = 4800;
    private static final float  TRANSFORM_CHANCE   = 0.5f;
    private static final int    HURT_FLASH_DURATION = 5;
    private static final int    ATTACK_ROLL_INTERVAL = 40;
    private static final float  ATTACK_ROLL_CHANCE   = 0.35f;
    private static final float  ATTACK_DAMAGE        = 6.0f;

    /**
     * No experience is dropped, and the entity is marked persistent so the level does not remove
     * it as a normal monster.
     */
    public AtlasSkeletonEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(false);
    }

    /**
     * Starts from the skeleton attribute set and overrides health to 20 and base speed to
     * APPROACH_SPEED.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Skeleton.createAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, APPROACH_SPEED);
    }

    /**
     * Ground navigation that can float in water and path through doors.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Vanilla despawning is disabled here. Removal is handled in tick by the aliveTicks counter
     * instead.
     */
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }

    /**
     * A reveal sets base speed to 0, and attributes are saved with the entity, so this restores
     * the approach speed each time the entity is added on the server. A still-revealing skeleton
     * stays frozen anyway through travel and the reveal goal.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!this.level().isClientSide()) {
            this.setNoGravity(false);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
        }
    }

    /**
     * The reveal goal claims MOVE, LOOK and JUMP at priority 1, so while it runs the approach and
     * look goals, which need those flags, cannot run.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AtlasSkeletonRevealGoal(this));
        this.goalSelector.addGoal(2, new AtlasSkeletonApproachGoal(this));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * These overrides make the skeleton immune to freezing, drowning and sunlight, and stop it
     * firing bows. reassessWeaponGoal is left empty so the base class never installs its bow or
     * melee goals. Interacting with the entity always fails.
     */
    @Override protected void customServerAiStep() {}
    @Override public boolean canFreeze() { return false; }
    @Override public boolean canDrownInFluidType(FluidType type) { return false; }
    @Override public boolean canFireProjectileWeapon(ProjectileWeaponItem item) { return false; }
    @Override public boolean isSunBurnTick() { return false; }
    public void reassessWeaponGoal() {}
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.FAIL; }

    /**
     * Enforces one living instance per area. If another living AtlasSkeletonEntity is inside this
     * box inflated by 128 blocks, the new one is discarded and the spawn data is returned without
     * running the vanilla setup.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel sl) {
            List<AtlasSkeletonEntity> nearby = sl.getEntitiesOfClass(AtlasSkeletonEntity.class,
                    this.getBoundingBox().inflate(128),
                    e -> e != this && e.isAlive());
            if (!nearby.isEmpty()) { this.discard(); return spawnData; }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    /**
     * Falls never damage this mob.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    /**
     * isNoGravity always reports false, whatever setNoGravity stored, so the mob always falls.
     */
    @Override public boolean isInWall()   { return false; }
    @Override public boolean isNoGravity() { return false; }

    /**
     * The hurt-flash and walking flags are not saved, so they reset to false on reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasSkeletonIsRevealing", isRevealing);
        tag.putBoolean("AtlasSkeletonIsDying",     isDying);
        tag.putBoolean("AtlasSkeletonHasSpawned",  hasSpawnedAtlas);
        tag.putInt("AtlasSkeletonAliveTicks",  aliveTicks);
        tag.putBoolean("AtlasSkeletonLoreUnlocked", loreUnlocked);
        tag.putInt("AtlasSkeletonRevealTicks", revealTicks);
        tag.putInt("AtlasSkeletonAttackRoll",  attackRollTimer);
        tag.putBoolean("AtlasSkeletonAttackReveal", attackTriggeredReveal);
        tag.putBoolean("AtlasSkeletonHardmodeScheduled", hardmodeScheduled);
        tag.putInt("AtlasSkeletonHardmodeDelay", hardmodeDelayTicks);
        tag.putBoolean("AtlasSkeletonHardmodeSent", hardmodeEffectsSent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys keep their defaults. Only the revealing and dying states are pushed back to
        // synched data on load.
        if (tag.contains("AtlasSkeletonIsRevealing")) setRevealing(tag.getBoolean("AtlasSkeletonIsRevealing"));
        // Sets the field and the synched value directly, which matches what setSynchedDying does.
        if (tag.contains("AtlasSkeletonIsDying")) {
            isDying = tag.getBoolean("AtlasSkeletonIsDying");
            this.entityData.set(DATA_IS_DYING, isDying);
        }
        if (tag.contains("AtlasSkeletonLoreUnlocked")) loreUnlocked = tag.getBoolean("AtlasSkeletonLoreUnlocked");
        if (tag.contains("AtlasSkeletonHasSpawned"))   hasSpawnedAtlas     = tag.getBoolean("AtlasSkeletonHasSpawned");
        if (tag.contains("AtlasSkeletonAliveTicks"))   aliveTicks          = tag.getInt("AtlasSkeletonAliveTicks");
        if (tag.contains("AtlasSkeletonRevealTicks"))  revealTicks         = tag.getInt("AtlasSkeletonRevealTicks");
        if (tag.contains("AtlasSkeletonAttackRoll"))   attackRollTimer     = tag.getInt("AtlasSkeletonAttackRoll");
        if (tag.contains("AtlasSkeletonAttackReveal")) attackTriggeredReveal = tag.getBoolean("AtlasSkeletonAttackReveal");
        if (tag.contains("AtlasSkeletonHardmodeScheduled")) hardmodeScheduled = tag.getBoolean("AtlasSkeletonHardmodeScheduled");
        if (tag.contains("AtlasSkeletonHardmodeDelay"))     hardmodeDelayTicks = tag.getInt("AtlasSkeletonHardmodeDelay");
        if (tag.contains("AtlasSkeletonHardmodeSent"))      hardmodeEffectsSent = tag.getBoolean("AtlasSkeletonHardmodeSent");
    }

    /**
     * Handles damage entirely itself and never calls the vanilla hurt, so the vanilla death and
     * armor handling never run here. Once a reveal has started or hasSpawnedAtlas is set, every
     * hit is ignored.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        if (isRevealing || hasSpawnedAtlas) return false;

        // Environmental damage from drowning, freezing and suffocating inside blocks is rejected,
        // matching the immunity overrides.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL) ||
                source.is(DamageTypes.FREEZE) ||
                source.is(DamageTypeTags.IS_DROWNING) ||
                source.is(DamageTypeTags.IS_FREEZING)) return false;

        this.level().playSound(null, this.blockPosition(),
                ModSounds.ATLAS_DISGUISE_SKELETON_HURT.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);

        // Starts the hurt flash. Clearing invulnerableTime lets rapid hits each land without the
        // vanilla invulnerability window.
        setSynchedHurt(true);
        this.invulnerableTime = 0;
        // Knocks the mob away from the attacker horizontally. For an attacker 3 blocks to the
        // west, dx=3 and dz=0, which normalizes to (1,0), giving a velocity of (0.4, 0.3, 0). If
        // both stand at the same spot, dist is 0 and only the upward 0.3 applies.
        if (source.getEntity() != null) {
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) { dx /= dist; dz /= dist; }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;
        }

        // With 20 health, a hit of 20 leaves 0 and counts as lethal. hasSpawnedAtlas is set first
        // so that further hits are ignored. One half of lethal hits leads to the reveal and the
        // other half to the kill effects and immediate removal.
        if (this.getHealth() - amount <= 0) {
            setSynchedDying(true);
            this.scheduleHurtClear = true;
            this.hurtClearTicks = 0;

            wasHardmode = Config.ENABLE_HARDMODE.get();
            hasSpawnedAtlas = true;

            if (this.random.nextFloat() < TRANSFORM_CHANCE)
                spawnAtlasWithReveal(source);
            else { applyKillEffects(source); this.discard(); }

            return true;
        }

        // A non-lethal hit lowers health by the raw amount, and the flash timer restarts at 0 on
        // every hit.
        this.setHealth(this.getHealth() - amount);
        this.scheduleHurtClear = true;
        this.hurtClearTicks = 0;
        return true;
    }

    /**
     * Runs once per entity through the loreUnlocked flag. It unlocks the "atlas" entry for every
     * player online on the server, not only nearby ones.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (sl.getServer() == null) return;

        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, "atlas");
        }
    }

    /**
     * The reveal path for a lethal hit. It does not go through startReveal, whose guard would
     * reject it because isDying and hasSpawnedAtlas are already true. It clears hasSpawnedAtlas so
     * the reveal branch of tick can count down, while isRevealing keeps hurt ignoring damage.
     */
    private void spawnAtlasWithReveal(DamageSource source) {
        wasHardmode = Config.ENABLE_HARDMODE.get();

        unlockLoreForAllPlayers();

        setRevealing(true);
        revealTicks     = 0;
        hasSpawnedAtlas = false;

        // A health of 0.01 keeps the entity alive, since a positive health value counts as alive,
        // and the invulnerable flag covers the 70-tick reveal.
        this.setHealth(0.01f);
        this.setInvulnerable(true);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        this.getNavigation().stop();

        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_HOSTILE_JUMPSCARE.get(),
                SoundSource.HOSTILE, 1.0F, 1.0F);

        // In hardmode the long chase sound starts now and the HUD effects are armed. spawnAtlas
        // then skips the short chase sound.
        if (wasHardmode) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
    }

    /**
     * The killer is the player behind the damage source, or otherwise the nearest survival player
     * within range. With neither, nothing happens, including the sound. Blindness lasts 2 s and
     * nausea 5 s, both with hidden particles.
     */
    private void applyKillEffects(DamageSource source) {
        Player killer = null;
        if (source.getEntity() instanceof Player p) killer = p;
        if (killer == null) killer = findNearestPlayer();
        if (killer == null) return;
        killer.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,  40, 0, false, false));
        killer.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false));
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ATLAS_HEARTBEAT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * While dying or revealing, all movement input is discarded and velocity is zeroed each travel
     * step.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (isDying || isRevealing) { this.setDeltaMovement(Vec3.ZERO); return; }
        super.travel(travelVector);
    }

    /**
     * All logic below runs on the server only, and the client just renders the synched flags.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        // A hit at tick t sets the counter to 0, so the flash clears on the fifth tick after it. A
        // new hit restarts the count.
        if (scheduleHurtClear) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }

        // Both counters start at 0 when the reveal begins and advance together. At tick 70 the
        // hardmode effects are sent just before spawnAtlas in the same tick. The early return
        // skips the despawn, attack and walking logic during the reveal.
        if (isRevealing) {
            revealTicks++;
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }

            // If spawnAtlas returns before discarding, revealTicks stays at or above 70, so it is
            // called again on the next tick.
            if (revealTicks >= REVEAL_ANIM_TICKS) { hasSpawnedAtlas = true; spawnAtlas(); }
            return;
        }

        if (hasSpawnedAtlas) return;

        // After 4800 ticks, the mob is removed only if no survival player is within range.
        // Otherwise the counter drops to 4780, so the check repeats every 20 ticks.
        aliveTicks++;
        if (aliveTicks >= DESPAWN_TICKS) {
            boolean survivalNearby = !this.level()
                    .getEntitiesOfClass(Player.class,
                            this.getBoundingBox().inflate(APPROACH_RANGE),
                            p -> p.isAlive() && !p.isSpectator() && !p.isCreative())
                    .isEmpty();
            if (!survivalNearby) { this.discard(); return; }
            aliveTicks = DESPAWN_TICKS - 20;
        }

        // A successful roll damages the player and starts the reveal, and the return skips the
        // walking update for that tick.
        attackRollTimer++;
        if (attackRollTimer >= ATTACK_ROLL_INTERVAL) {
            attackRollTimer = 0;
            Player nearest = findNearestPlayer();
            if (nearest != null) {
                double dist = this.distanceTo(nearest);
                if (dist <= ATTACK_RANGE && this.random.nextFloat() < ATTACK_ROLL_CHANCE) {
                    triggerAttack(nearest);
                    return;
                }
            }
        }

        // The walking flag only changes while a player is in range, and otherwise keeps its last
        // value. The threshold of 0.0001 on squared horizontal velocity means a speed above 0.01
        // blocks per tick.
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            Vec3 vel = this.getDeltaMovement();
            boolean moving = vel.x * vel.x + vel.z * vel.z > 0.0001;
            setWalking(moving);
        }
    }

    /**
     * Only server players are attacked. Their invulnerableTime is cleared so the 6 damage always
     * applies, and then the reveal starts.
     */
    private void triggerAttack(Player target) {
        if (!(target instanceof ServerPlayer sp)) return;
        target.invulnerableTime = 0;
        target.hurt(this.damageSources().mobAttack(this), ATTACK_DAMAGE);

        attackTriggeredReveal = true;
        startReveal();
    }

    /**
     * The shake goes only to the nearest survival player within range. The HUD shake is always
     * sent, and the window shake only when the screen-shaking config allows it.
     */
    private void sendHardmodeEffects() {

        Player nearest = findNearestPlayer();
        if (!(nearest instanceof ServerPlayer sp)) return;

        ModNetwork.sendAtlasHudShake(sp, true);

        if (Config.ENABLE_SCREEN_SHAKING.get()) {
            ModNetwork.sendAtlasWindowShake(sp, true);
        }
    }

    /**
     * The guard allows only one reveal. Unlike spawnAtlasWithReveal, it leaves health and
     * invulnerability alone, relying on hurt to ignore damage while revealing.
     */
    private void startReveal() {
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        wasHardmode = Config.ENABLE_HARDMODE.get();
        unlockLoreForAllPlayers();
        setRevealing(true);
        revealTicks = 0;
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        this.getNavigation().stop();
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_HOSTILE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        if (wasHardmode) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
    }

    /**
     * Sends 60 particles at random angles, 0.5 to 3.0 blocks out horizontally and 0 to 3 blocks
     * above the feet.
     */
    private void spawnAtlas() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        for (int i = 0; i < 60; i++) {
            double angle  = random.nextDouble() * Math.PI * 2;
            double dist   = 0.5 + random.nextDouble() * 2.5;
            double height = random.nextDouble() * 3.0;
            sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    this.getX() + Math.cos(angle) * dist,
                    this.getY() + height,
                    this.getZ() + Math.sin(angle) * dist,
                    1, 0, 0, 0, 0);
        }

        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        if (atlas == null) return;

        // The Atlas takes this mob's position and rotation. Its own spawn chase sound is disabled
        // because the chase audio is already chosen here or at reveal time.
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();

        // Suppress the Atlas's own spawn chase sound; the chase sound is handled below instead.
        atlas.setSkipSpawnChaseSound(true);

        sl.addFreshEntity(atlas);

        boolean hardmode = Config.ENABLE_HARDMODE.get();

        if (!hardmode) {
            // Non-hardmode: play the short chase sound here.
            atlas.playShortChaseSound();
        }

        // The Atlas is aimed at the nearest survival player if there is one, and the skeleton
        // removes itself only after the Atlas has been added.
        Player nearest = findNearestPlayer();
        if (nearest != null) atlas.setTarget(nearest);

        this.discard();
    }

    /**
     * Searches a cube inflated by APPROACH_RANGE, so players in its corners can be up to about
     * 112.6 blocks away. It compares squared distances and returns null when the cube holds no
     * living survival player.
     */
    @Nullable
    private Player findNearestPlayer() {
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(APPROACH_RANGE),
                player -> player.isAlive() && !player.isSpectator() && !player.isCreative());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * A single controller with a transition time of 0, driven each frame by animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * The synched reveal flag takes priority over movement. Walking is true if the server flag or
     * GeckoLib's own movement check says so. Idle and walk are set only when they are not already
     * playing, so a looping clip is not restarted every frame.
     */
    private PlayState animController(AnimationState<AtlasSkeletonEntity> state) {
        AnimationController<AtlasSkeletonEntity> c = state.getController();
        if (this.entityData.get(DATA_IS_REVEALING)) { c.setAnimation(ANIM_REVEAL); return PlayState.CONTINUE; }
        boolean walking = this.entityData.get(DATA_IS_WALKING) || state.isMoving();
        if (!walking) {
            if (!isCurrentAnim(c, "animation.fakeskeleton.idle")) c.setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }
        if (!isCurrentAnim(c, "animation.fakeskeleton.walk")) c.setAnimation(ANIM_WALK);
        return PlayState.CONTINUE;
    }

    /**
     * Returns false when nothing is playing, which makes the caller start the requested animation.
     */
    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Vanilla sounds are disabled. The hurt sound is played manually in hurt.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                        { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource damageSource)  { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                          { return null; }

    /**
     * Other entities cannot push it, and its name is never shown.
     */
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }

    /**
     * Active for as long as the mob is revealing or dying. Each tick it cancels any path and
     * zeroes velocity, alongside the same freeze in travel.
     */
    static class AtlasSkeletonRevealGoal extends Goal {
        private final AtlasSkeletonEntity entity;
        public AtlasSkeletonRevealGoal(AtlasSkeletonEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse()         { return entity.isRevealing || entity.isDying; }
        @Override public boolean canContinueToUse(){ return canUse(); }
        @Override public void tick() {
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Chases the nearest survival player at the base approach speed, repathing periodically and
     * stopping when close.
     */
    static class AtlasSkeletonApproachGoal extends Goal {
        private final AtlasSkeletonEntity entity;
        private Player target = null;
        private int recalcTimer = 0;
        private static final int    RECALC_INTERVAL = 10;
        private static final double STOP_RANGE      = 2.0;

        public AtlasSkeletonApproachGoal(AtlasSkeletonEntity e) {
            this.entity = e;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Caches the nearest player as the target. That player must be within APPROACH_RANGE by
         * true distance, which is tighter than the cube search.
         */
        @Override
        public boolean canUse() {
            if (entity.isRevealing || entity.isDying || entity.hasSpawnedAtlas) return false;
            this.target = entity.findNearestPlayer();
            if (this.target == null) return false;
            return entity.distanceTo(target) <= APPROACH_RANGE;
        }

        /**
         * Keeps the cached target rather than picking the nearest player again. The chase
         * continues while that player is alive and within range.
         */
        @Override
        public boolean canContinueToUse() {
            if (entity.isRevealing || entity.isDying || entity.hasSpawnedAtlas) return false;
            if (this.target == null || !this.target.isAlive()) return false;
            return entity.distanceTo(target) <= APPROACH_RANGE;
        }

        /**
         * Restores the base speed, which a reveal may have set to 0.
         */
        @Override
        public void start() {
            this.recalcTimer = 0;
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
        }

        /**
         * The mob turns to face the target every tick, but repaths only every 10 ticks (0.5 s).
         * Beyond 2 blocks it moves with a multiplier of 1.0 on the 0.30 base speed, and within 2
         * blocks it stops.
         */
        @Override
        public void tick() {
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30.0F, 30.0F);
            double dist = entity.distanceTo(target);
            recalcTimer++;
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                if (dist > STOP_RANGE)
                    entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0D);
                else
                    entity.getNavigation().stop();
            }
        }

        /**
         * Clears the target so canUse must pick one again before the goal can restart.
         */
        @Override
        public void stop() { this.target = null; this.recalcTimer = 0; entity.getNavigation().stop(); }
    }
}
