/*
 * A cow-like mob that wanders near the nearest survival-mode player and eventually turns into an
 * AtlasEntity. The change starts either from a random roll when a player is within 5 blocks or
 * from a hit that would kill it. All logic runs on the server. tick() advances the reveal or
 * death-reveal counters and mirrors the state into synched data, which the client renderer and the
 * GeckoLib animation controller read. The two nested goals read the entity's package-private flags
 * to decide whether to wander or freeze. When the hardmode config is on, each path also plays a
 * long chase sound, and after a delay it sends shake packets to the nearest player.
 */
package com.jalviren.array.entity.passive;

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

import net.minecraft.core.particles.SimpleParticleType;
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
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Extends vanilla Cow for its body, physics and attributes, and implements GeoEntity so GeckoLib
 * animates it through registerControllers and the cache below.
 */
public class AtlasCowEntity extends Cow implements GeoEntity {

    /**
     * One animation cache per entity instance, handed to GeckoLib through
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Idle and walk loop while the reveal clip plays once; isCurrentAnim compares against these
     * same key strings, so renaming one here means renaming it there too.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.fakecow.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.fakecow.walk");
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakecow.reveal");

    /**
     * These values are written only on the server and are sent to clients, where the renderer
     * getters and animController read them; each one needs a matching define in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasCowEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasCowEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasCowEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Carries deathRotationTicks, capped at DEATH_ROTATION_TICKS, so clients only ever see 0 to
     * 20.
     */
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
            SynchedEntityData.defineId(AtlasCowEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasCowEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Distances are in blocks and durations in server ticks; for example, TETHER_CHECK_DELAY of
     * 100 means the cow must stay more than 10 blocks away for 100 consecutive goal ticks before
     * it walks back.
     */
    private static final double TETHER_RANGE              = 10.0;
    private static final int    TETHER_CHECK_DELAY        = 100;
    private static final double REVEAL_RANGE              = 5.0;
    private static final double DUPLICATE_RANGE           = 128.0;
    private static final double WANDER_SPEED              = 0.3;
    /**
     * Panic changes the base speed and shortens the wander goal's repick interval from 40 to 12
     * ticks.
     */
    private static final double PANIC_SPEED               = 0.25;
    private static final int    PANIC_DURATION            = 80;
    private static final int    REVEAL_ANIM_TICKS         = 70;
    /**
     * A random reveal and a death reveal therefore both last 70 ticks before spawnAtlas runs.
     */
    private static final int    DEATH_REVEAL_TOTAL        = REVEAL_ANIM_TICKS;
    /**
     * Rolled once per server tick while a player is within REVEAL_RANGE; 0.006 per tick gives an
     * expected wait of about 167 ticks, or roughly an 11% chance within any 20 ticks.
     */
    private static final float  REVEAL_CHANCE             = 0.006f;
    private static final int    AMBIENT_INTERVAL          = 80;
    private static final int    DEATH_ROTATION_TICKS      = 20;
    private static final int    HURT_FLASH_DURATION       = 5;

    /**
     * super runs first so Cow's own entries are defined; every flag starts false and the death
     * counter at 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {

        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING,   false);
        builder.define(DATA_IS_WALKING,     false);
        builder.define(DATA_IS_DYING,       false);
        builder.define(DATA_DEATH_TICKS,    0);
        builder.define(DATA_SHOW_HURT,      false);
    }

    /**
     * The renderer must use these getters because on the client the plain fields such as isDying
     * are never updated: hurt and tick return early there.
     */
    public boolean  isDyingForRenderer()        { return entityData.get(DATA_IS_DYING); }
    public int      getDeathTimeForRenderer()   { return entityData.get(DATA_DEATH_TICKS); }
    public boolean  isRevealingForRenderer()    { return entityData.get(DATA_IS_REVEALING); }
    public boolean  isWalkingForRenderer()      { return entityData.get(DATA_IS_WALKING); }
    public boolean  isShowingHurtForRenderer()  { return entityData.get(DATA_SHOW_HURT); }

    /**
     * The first two setters keep the server-side field and its synched copy in step; the other
     * three have no mirrored field and only write synched data.
     */
    private void setRevealing(boolean v)         { isRevealing = v;                  entityData.set(DATA_IS_REVEALING,   v); }
    private void setSynchedDying(boolean v)      { isDying = v;                      entityData.set(DATA_IS_DYING,       v); }
    private void setWalking(boolean v)           {                                   entityData.set(DATA_IS_WALKING,     v); }
    private void setSynchedDeathTicks(int v)     {                                   entityData.set(DATA_DEATH_TICKS,    v); }
    private void setSynchedHurt(boolean v)       {                                   entityData.set(DATA_SHOW_HURT,      v); }

    /**
     * Set up when a reveal or death starts with hardmode on. hardmodeDelayTicks then counts in
     * tick until it reaches HARDMODE_DELAY, and hardmodeEffectsSent makes sendHardmodeEffects run
     * only once.
     */
    private boolean hardmodeScheduled = false;
    private int hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false;
    private static final int HARDMODE_DELAY = 70;
    /**
     * Package-private or public so the nested goal classes can read it directly.
     */
    boolean isRevealing         = false;

    public boolean  isDying      = false;

    /**
     * Set immediately before spawnAtlas; once true, hurt ignores damage, tick does nothing more,
     * and remove() no longer blocks removal.
     */
    boolean  hasSpawnedAtlas    = false;
    boolean  deathRevealPending = false;
    private   int     revealTicks        = 0;
    private   int     ambientTicks       = 0;
    private boolean loreUnlocked       = false;
    private boolean wasHardmode        = false;
    /**
     * Tether and panic state for AtlasCowTetheredWanderGoal; hurt sets panicTicks to
     * PANIC_DURATION and tick counts it down by one per tick.
     */
    int     ticksOutOfRange    = 0;
    boolean walkingBackToPlayer = false;
    int     panicTicks         = 0;

    /**
     * deathRevealTicks counts to DEATH_REVEAL_TOTAL, while deathRotationTicks stops at
     * DEATH_ROTATION_TICKS and feeds the synched death counter.
     */
    private   int     deathRevealTicks   = 0;
    private   int     deathRotationTicks = 0;

    /**
     * hurt turns the synched hurt flag on and schedules its clearing; tick turns it off after
     * HURT_FLASH_DURATION ticks, unless the cow is dying, in which case it stays on.
     */
    private   boolean scheduleHurtClear  = false;
    private   int     hurtClearTicks     = 0;

    /**
     * No experience reward, and persistence is required; together with the empty checkDespawn this
     * keeps the cow from despawning.
     */
    public AtlasCowEntity(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Cow's attributes with 10 max health and a base speed of 0.3; startReveal later sets the base
     * speed to 0, and the wander goal switches it between 0.3 and 0.25.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Cow.createAttributes()
                .add(Attributes.MAX_HEALTH,      10.0)
                .add(Attributes.MOVEMENT_SPEED,  WANDER_SPEED);
    }

    /**
     * Ground navigation that can path through water and doors; FloatGoal at priority 0 keeps the
     * cow swimming.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Switches off fall damage, suffocation, freezing, drowning and despawning; hurt also filters
     * the drown, wall and freeze damage types as a second check.
     */
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
    @Override public boolean isInWall()                       { return false; }
    @Override public boolean canFreeze()                      { return false; }
    @Override public boolean canDrownInFluidType(FluidType t) { return false; }
    @Override public void    checkDespawn()                   { }
    @Override public boolean requiresCustomPersistence()      { return true; }

    /**
     * Lower numbers win. The reveal goal claims MOVE, LOOK and JUMP, so while it is active neither
     * the wander goal nor the two look goals can run.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new AtlasCowRevealGoal(this));
        goalSelector.addGoal(2, new AtlasCowTetheredWanderGoal(this));
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));

    }

    /**
     * Always FAIL, so right-clicking does nothing; together with isFood returning false, this
     * stops milking, feeding and breeding.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    /**
     * Keeps one living copy per area. If another living AtlasCowEntity is inside this one's
     * bounding box grown by 128 blocks on every side, this one is discarded, and super's spawn
     * setup is skipped.
     */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance diff,
                                        MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel serverLevel) {
            List<AtlasCowEntity> nearby = serverLevel.getEntitiesOfClass(
                    AtlasCowEntity.class,
                    this.getBoundingBox().inflate(DUPLICATE_RANGE),
                    e -> e != this && e.isAlive()
            );
            if (!nearby.isEmpty()) { this.discard(); return spawnData; }
        }
        return super.finalizeSpawn(level, diff, reason, spawnData);
    }

    /**
     * Saves the reveal, death, lore, panic and hardmode state so that a sequence in progress
     * resumes after a reload; the walking flag and the hurt-flash timer are not saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasCowIsRevealing",        isRevealing);
        tag.putBoolean("AtlasCowIsDying",            isDying);
        tag.putBoolean("AtlasCowHasSpawned",         hasSpawnedAtlas);
        tag.putBoolean("AtlasCowDeathRevealPending", deathRevealPending);
        tag.putInt("AtlasCowRevealTicks",      revealTicks);
        tag.putInt("AtlasCowDeathRevealTicks", deathRevealTicks);
        tag.putBoolean("AtlasCowLoreUnlocked",        loreUnlocked);
        tag.putInt("AtlasCowDeathRotationTicks", deathRotationTicks);
        tag.putInt("AtlasCowPanicTicks",        panicTicks);
        tag.putBoolean("AtlasCowHardmodeScheduled",   hardmodeScheduled);
        tag.putInt("AtlasCowHardmodeDelayTicks",      hardmodeDelayTicks);
        tag.putBoolean("AtlasCowHardmodeEffectsSent", hardmodeEffectsSent);
    }

    /**
     * Each key is read only if present, so older saves keep the field defaults. A dying cow gets
     * its hurt flag turned back on, and the death counter is clamped to 20 before it is synched.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AtlasCowIsRevealing"))        setRevealing(tag.getBoolean("AtlasCowIsRevealing"));
        if (tag.contains("AtlasCowIsDying")) {
            isDying = tag.getBoolean("AtlasCowIsDying");
            entityData.set(DATA_IS_DYING, isDying);
            if (isDying) entityData.set(DATA_SHOW_HURT, true);
        }
        if (tag.contains("AtlasCowHasSpawned"))         hasSpawnedAtlas    = tag.getBoolean("AtlasCowHasSpawned");
        if (tag.contains("AtlasCowDeathRevealPending")) deathRevealPending = tag.getBoolean("AtlasCowDeathRevealPending");
        if (tag.contains("AtlasCowRevealTicks"))        revealTicks        = tag.getInt("AtlasCowRevealTicks");
        if (tag.contains("AtlasCowDeathRevealTicks"))   deathRevealTicks   = tag.getInt("AtlasCowDeathRevealTicks");
        if (tag.contains("AtlasCowLoreUnlocked"))         loreUnlocked        = tag.getBoolean("AtlasCowLoreUnlocked");
        if (tag.contains("AtlasCowDeathRotationTicks")) {
            deathRotationTicks = tag.getInt("AtlasCowDeathRotationTicks");
            entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS));
        }
        if (tag.contains("AtlasCowPanicTicks"))         panicTicks         = tag.getInt("AtlasCowPanicTicks");
        if (tag.contains("AtlasCowHardmodeScheduled"))   hardmodeScheduled   = tag.getBoolean("AtlasCowHardmodeScheduled");
        if (tag.contains("AtlasCowHardmodeDelayTicks"))  hardmodeDelayTicks  = tag.getInt("AtlasCowHardmodeDelayTicks");
        if (tag.contains("AtlasCowHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasCowHardmodeEffectsSent");
    }

    /**
     * Replaces vanilla damage handling entirely: super.hurt is never called, so health is reduced
     * here by hand and the vanilla death path is never reached. Damage is refused on the client,
     * during a reveal, after the spawn, while dying, and for drowning, in-wall or freezing damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) return false;
        if (isRevealing || hasSpawnedAtlas) return false;
        if (isDying) return false;

        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FREEZE) || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FREEZING)) return false;

        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_DISGUISE_COW_HURT.get(),
                SoundSource.NEUTRAL, 1.0f, 1.0f);

        setSynchedHurt(true);

        // Clearing the invulnerability window lets every following hit register at once.
        this.invulnerableTime = 0;

        // Knockback is a horizontal unit vector pointing away from the attacker, times 0.4, plus a
        // 0.3 upward push. For example, a cow at x=3 hit from x=0 with equal z gets dx=3, dist=3
        // and a velocity of (0.4, 0.3, 0); when dist is 0 only the upward push remains.
        if (source.getEntity() != null) {
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);

            if (dist > 0.0) {
                dx /= dist;
                dz /= dist;
            }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;
        }

        // A lethal hit, for example 10 damage at 10 health, starts the death reveal instead of
        // killing. Health is left at 0.01 and the cow is made invulnerable, so vanilla death never
        // runs, and tick later spawns the Atlas.
        if (this.getHealth() - amount <= 0.0f) {
            setSynchedDying(true);
            deathRevealPending = true;
            deathRevealTicks   = 0;
            deathRotationTicks = 0;
            setSynchedDeathTicks(0);
            setSynchedHurt(true);
            wasHardmode = Config.ENABLE_HARDMODE.get();
            unlockLoreForAllPlayers();
            if (wasHardmode) {
                level().playSound(null, getX(), getY(), getZ(), ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
                hardmodeScheduled   = true;
                hardmodeDelayTicks = 0;
                hardmodeEffectsSent = false;
            }
            level().playSound(null, blockPosition(),
                    ModSounds.ATLAS_DISGUISE_COW_DEATH.get(),
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            setHealth(0.01F);
            setInvulnerable(true);
            return true;
        }

        // A non-lethal hit panics the cow for 80 ticks; stopping navigation lets the wander goal
        // choose a new path at the shorter panic interval.
        this.setHealth(this.getHealth() - amount);

        this.panicTicks = PANIC_DURATION;
        this.getNavigation().stop();

        scheduleHurtClear = true;
        hurtClearTicks    = 0;

        return true;
    }

    /**
     * While the death reveal is pending, every removal reason except DISCARDED, KILLED for
     * example, is ignored; spawnAtlas removes the cow with discard(), which gets through.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (isDying && !hasSpawnedAtlas && reason != Entity.RemovalReason.DISCARDED) return;
        super.remove(reason);
    }

    /**
     * Holds the cow still during a reveal or death, which also cancels the knockback given by the
     * lethal hit.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (isDying || isRevealing) {
            setDeltaMovement(Vec3.ZERO);
        } else {
            super.travel(travelVector);
        }
    }

    /**
     * Server-side state machine run after vanilla ticking: first the hurt flash, then the death
     * reveal, then the random reveal, then normal behaviour; each of the first two branches
     * returns early so that later phases do not run.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // Skipped while dying, so a lethal hit keeps the hurt flag on.
        if (scheduleHurtClear && !isDying) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }
        // Death reveal: the rotation counter reaches 20 while the cow is held in place, and at 70
        // ticks the Atlas spawns.
        if (deathRevealPending) {
            if (deathRotationTicks < DEATH_ROTATION_TICKS) {
                deathRotationTicks++;
                setSynchedDeathTicks(deathRotationTicks);
            }
            // With hardmode on, both counters reach 70 on the same tick, so the shake packets go
            // out just before spawnAtlas in that tick.
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }
            deathRevealTicks++;
            setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            if (deathRevealTicks >= DEATH_REVEAL_TOTAL && !hasSpawnedAtlas) {
                hasSpawnedAtlas    = true;
                deathRevealPending = false;
                spawnAtlas();
            }
            return;
        }
        // If spawnAtlas could not create the Atlas, the cow is not discarded; it stays here with
        // this flag set and does nothing more.
        if (hasSpawnedAtlas) return;

        // Random reveal: the same 70-tick countdown and hardmode delay as the death branch, but
        // without freezing motion here, since travel and the reveal goal already do that.
        if (isRevealing) {
            revealTicks++;
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }

            if (revealTicks >= REVEAL_ANIM_TICKS) { hasSpawnedAtlas = true; spawnAtlas(); }
            return;
        }
        // The vanilla ambient sound is switched off; instead, every 80 ticks there is a
        // one-in-three chance of the custom sound at a pitch between 0.8 and 1.2.
        if (panicTicks > 0) panicTicks--;
        ambientTicks++;
        if (ambientTicks >= AMBIENT_INTERVAL) {
            ambientTicks = 0;
            if (random.nextInt(3) == 0)
                level().playSound(null, blockPosition(),
                        ModSounds.ATLAS_DISGUISE_COW.get(),
                        SoundSource.NEUTRAL, 1.0f, 0.8f + random.nextFloat() * 0.4f);
        }
        // The reveal roll only happens within 5 blocks of the nearest eligible player. The walking
        // flag is only updated when some player is inside the 65-block search; otherwise it keeps
        // its last value.
        Player target = findNearestPlayer();
        if (target != null) {
            double dist = this.distanceTo(target);
            if (!isDying && !isRevealing && dist <= REVEAL_RANGE && random.nextFloat() < REVEAL_CHANCE) {
                startReveal();
                return;
            }

            Vec3 vel = this.getDeltaMovement();
            // Counts as walking when horizontal speed is above 0.01 blocks per tick, since 0.01
            // squared is 0.0001.
            boolean moving = (vel.x * vel.x + vel.z * vel.z) > 0.0001;
            setWalking(moving);
        }
    }

    /**
     * Only the nearest eligible player is shaken: the HUD shake always, and the window shake only
     * when its own config option is on.
     */
    private void sendHardmodeEffects() {
        Player nearest = findNearestPlayer();
        if (nearest instanceof ServerPlayer sp) {
            ModNetwork.sendAtlasHudShake(sp, true);
            if (Config.ENABLE_SCREEN_SHAKING.get())
                ModNetwork.sendAtlasWindowShake(sp, true);
        }
    }

    /**
     * Runs once per cow, because loreUnlocked is saved. It unlocks the "atlas" entry for every
     * player on the server, not only nearby ones; the flag is set before the level checks, so a
     * failed lookup is not retried.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers())
            LoreBookEvents.unlock(sp, "atlas");
    }

    /**
     * Does nothing if a reveal, death or spawn has already begun. Otherwise it freezes the cow by
     * setting its base speed to 0 and plays the jumpscare; with hardmode on, it also plays the
     * long chase sound at volume 5, which carries much further, and starts the hardmode delay.
     */
    private void startReveal() {
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        wasHardmode = Config.ENABLE_HARDMODE.get();
        unlockLoreForAllPlayers();
        setRevealing(true);
        revealTicks = 0;
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();
        level().playSound(null, getX(), getY(), getZ(),
                ModSounds.ATLAS_PASSIVE_JUMPSCARE.get(),
                SoundSource.HOSTILE, 1.0f, 1.0f);

        if (wasHardmode) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(),
                    SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
    }

    /**
     * Sends 60 particles in a ring 0.5 to 3 blocks out and up to 3 blocks high, then places an
     * Atlas at the cow's position and rotation. The Atlas skips its own spawn chase sound; when
     * hardmode is off it plays the short one, because hardmode already played the long one. The
     * current config value is read here, not wasHardmode.
     */
    private void spawnAtlas() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        for (int i = 0; i < 60; i++) {
            double angle  = random.nextDouble() * Math.PI * 2;
            double radius = 0.5 + random.nextDouble() * 2.5;
            double px = getX() + Math.cos(angle) * radius;
            double py = getY() + random.nextDouble() * 3.0;
            double pz = getZ() + Math.sin(angle) * radius;

            serverLevel.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    px, py, pz, 1, 0, 0, 0, 0);
        }
        AtlasEntity atlas = ModEntities.ATLAS.get().create(serverLevel);
        if (atlas == null) return;

        atlas.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setSkipSpawnChaseSound(true);
        serverLevel.addFreshEntity(atlas);

        boolean hardmode = Config.ENABLE_HARDMODE.get();
        if (!hardmode) {
            atlas.playShortChaseSound();
        }

        // The Atlas targets the nearest eligible player, if there is one, and discard() then
        // removes the cow past the guard in remove().
        Player nearest = findNearestPlayer();
        if (nearest != null) atlas.setTarget(nearest);
        this.discard();
    }

    /**
     * Searches the bounding box grown by 65 blocks on each axis, which is a cube, so corner
     * players can be further away than 65. It skips dead, spectator and creative players, compares
     * squared distances, and returns null when none is found.
     */
    @Nullable
    Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(65.0),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest  = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * One controller with zero transition ticks, so clips switch instantly.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Runs on the client from synched data, and the reveal clip overrides everything else. The cow
     * counts as walking if either the server flag or GeckoLib's own motion check says so, and idle
     * or walk is only set when not already playing, so a loop is never restarted.
     */
    private PlayState animController(AnimationState<AtlasCowEntity> state) {
        AnimationController<AtlasCowEntity> c = state.getController();
        if (entityData.get(DATA_IS_REVEALING)) {
            c.setAnimation(ANIM_REVEAL);
            return PlayState.CONTINUE;
        }
        boolean walking = entityData.get(DATA_IS_WALKING) || state.isMoving();
        if (!walking) {
            if (!isCurrentAnim(c, "animation.fakecow.idle")) c.setAnimation(ANIM_IDLE);
        } else {
            if (!isCurrentAnim(c, "animation.fakecow.walk")) c.setAnimation(ANIM_WALK);
        }
        return PlayState.CONTINUE;
    }

    /**
     * Returns false before any clip has been set, so the first call always picks one.
     */
    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Vanilla sounds are switched off; every sound comes from explicit playSound calls elsewhere
     * in this class.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                                         { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)      { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                                           { return null; }
    /**
     * Other entities cannot push it, and no name is rendered.
     */
    @Override public boolean isPushable()      { return false; }
    @Override public boolean shouldShowName()  { return false; }

    /**
     * Never produces offspring.
     */
    @Nullable @Override
    public Cow getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    /**
     * Freezes the cow whenever it is revealing or dying; its three flags block every
     * lower-priority goal.
     */
    static class AtlasCowRevealGoal extends Goal {

        private final AtlasCowEntity cow;

        public AtlasCowRevealGoal(AtlasCowEntity entity) {
            this.cow = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() { return cow.isRevealing || cow.isDying || cow.deathRevealPending; }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        /**
         * Stops the path and zeroes motion every tick, in addition to travel().
         */
        @Override
        public void tick() {
            cow.getNavigation().stop();
            cow.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Normal movement: keeps choosing random points near the nearest player and walks back after a
     * long time out of range.
     */
    static class AtlasCowTetheredWanderGoal extends Goal {

        private final AtlasCowEntity cow;
        private int repickTimer = 0;
        private static final int REPICK_INTERVAL_NORMAL = 40;
        private static final int REPICK_INTERVAL_PANIC  = 12;

        public AtlasCowTetheredWanderGoal(AtlasCowEntity entity) {
            this.cow = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * Stops as soon as any reveal or death state begins, which lets the reveal goal take over.
         */
        @Override
        public boolean canUse() {
            return !cow.isRevealing && !cow.isDying && !cow.hasSpawnedAtlas
                    && !cow.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        /**
         * Restores the wander speed, which startReveal sets to 0, and picks a first destination at
         * once.
         */
        @Override
        public void start() {
            repickTimer = 0;
            cow.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            pickTarget();
        }

        /**
         * Base speed follows panicTicks every tick.
         */
        @Override
        public void tick() {
            if (cow.panicTicks > 0) {
                cow.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PANIC_SPEED);
            } else {
                cow.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            }

            // Counts consecutive ticks beyond 10 blocks; being within range resets the count and
            // ends any walk back. After 100 ticks out of range it paths to the player's position
            // and resets the count. With no player in the search box, none of this state changes.
            Player nearestForTether = cow.findNearestPlayer();
            if (nearestForTether != null) {
                double dist = cow.distanceTo(nearestForTether);
                if (dist > TETHER_RANGE) cow.ticksOutOfRange++;
                else { cow.ticksOutOfRange = 0; cow.walkingBackToPlayer = false; }

                if (cow.ticksOutOfRange >= TETHER_CHECK_DELAY && !cow.walkingBackToPlayer) {
                    if (dist > TETHER_RANGE) {
                        cow.walkingBackToPlayer = true;
                        cow.getNavigation().stop();
                        cow.getNavigation().moveTo(
                                nearestForTether.getX(),
                                nearestForTether.getY(),
                                nearestForTether.getZ(), 1.0);
                    }
                    cow.ticksOutOfRange = 0;
                }
            }

            if (cow.walkingBackToPlayer && nearestForTether != null) {
                // The walk back ends within 7 blocks, inside the 10-block tether, so it does not
                // immediately retrigger. It also ends when the path does.
                if (cow.distanceTo(nearestForTether) <= 7.0 || cow.getNavigation().isDone()) {
                    cow.walkingBackToPlayer = false;
                    cow.getNavigation().stop();
                    pickTarget();
                }
            }

            // While walking back, no new random target is picked, so the return path is not
            // replaced.
            if (cow.walkingBackToPlayer) return;

            // Repicks every 40 ticks, or every 12 while panicking, but only if no path is in
            // progress.
            int interval = cow.panicTicks > 0 ? REPICK_INTERVAL_PANIC : REPICK_INTERVAL_NORMAL;
            repickTimer++;
            if (repickTimer >= interval) {
                repickTimer = 0;
                if (!cow.getNavigation().isInProgress()) pickTarget();
            }
        }

        /**
         * Centres on the player when within 10 blocks, otherwise on the cow itself, then picks a
         * point 2 to 10 blocks away in a random direction at the cow's own height. For example,
         * angle 0 and distance 5 give (centerX + 5, centerZ).
         */
        private void pickTarget() {
            Player nearest = cow.findNearestPlayer();
            double centerX, centerZ;

            if (nearest != null && cow.distanceTo(nearest) <= TETHER_RANGE) {
                centerX = nearest.getX();
                centerZ = nearest.getZ();
            } else {
                centerX = cow.getX();
                centerZ = cow.getZ();
            }

            double angle = cow.random.nextDouble() * Math.PI * 2;
            double dist  = 2.0 + cow.random.nextDouble() * 8.0;
            double tx = centerX + Math.cos(angle) * dist;
            double tz = centerZ + Math.sin(angle) * dist;
            cow.getNavigation().moveTo(tx, cow.getY(), tz, 1.0);
        }

        /**
         * Clears the path and the repick timer so that the next start begins fresh.
         */
        @Override
        public void stop() {
            cow.getNavigation().stop();
            repickTimer = 0;
        }
    }
}
