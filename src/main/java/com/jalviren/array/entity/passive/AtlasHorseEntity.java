/*
 * A horse-shaped mob that wanders around the nearest non-creative, non-spectator player and,
 * either by a random roll while a player stands within 5 blocks or when a hit would take it to
 * zero health, plays a reveal sequence and is replaced by an AtlasEntity at its position. All
 * logic runs on the server in tick and hurt. These drive a countdown for the random reveal, a
 * countdown plus rotation counter for the lethal path, and an optional hardmode timer that steps
 * in time with them and sends shake packets just before the replacement spawns. Flags are mirrored
 * into synched entity data so the GeckoLib controller and the renderer getters can read them on
 * the client, and the same state is written to NBT so a sequence in progress resumes after a
 * reload. Two nested goals read the package-private flags: one freezes the horse during either
 * reveal, the other keeps it circling the player and walks it back when it strays.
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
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
 * Uses vanilla Horse for body and base attributes but turns off taming, feeding, saddling,
 * breeding, despawning and environmental harm, leaving the two reveal paths that end in spawnAtlas
 * as the way it leaves the world.
 */
public class AtlasHorseEntity extends Horse implements GeoEntity {

    /**
     * GeckoLib animation state for this instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Walk and idle loop while the reveal plays once; the walk and idle names are also compared as
     * strings in animController, so renaming one here must be matched there.
     */
    private static final RawAnimation ANIM_IDLE   = RawAnimation.begin().thenLoop("animation.fakehorse.idle");
    private static final RawAnimation ANIM_WALK   = RawAnimation.begin().thenLoop("animation.fakehorse.walk");
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakehorse.reveal");

    /**
     * Coat colour picked uniformly at random; it is synced and saved as its ordinal, so reordering
     * or inserting constants changes how stored ints are read by saves and the renderer.
     */
    public enum HorseVariant {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;
        public static HorseVariant random(RandomSource rng) {
            HorseVariant[] v = values(); return v[rng.nextInt(v.length)];
        }
    }
    /**
     * Markings picked uniformly, stored by ordinal like HorseVariant.
     */
    public enum HorseMarkings {
        NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS;
        public static HorseMarkings random(RandomSource rng) {
            HorseMarkings[] m = values(); return m[rng.nextInt(m.length)];
        }
    }

    /**
     * Synced values the client needs for animation and rendering; they are written from the
     * server-side paths in spawn, load, hurt and tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts from 0 up to DEATH_ROTATION_TICKS (20) during the death reveal, giving the renderer a
     * progress value.
     */
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_MARKINGS =
            SynchedEntityData.defineId(AtlasHorseEntity.class, EntityDataSerializers.INT);

    /**
     * Client-side accessors for the renderer; each returns the last synced value rather than the
     * server-side fields.
     */
    public boolean isDyingForRenderer()           { return entityData.get(DATA_IS_DYING); }
    public int     getDeathTimeForRenderer()      { return entityData.get(DATA_DEATH_TICKS); }
    public boolean isRevealingForRenderer()       { return entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer()         { return entityData.get(DATA_IS_WALKING); }
    public boolean isShowingHurtForRenderer()     { return entityData.get(DATA_SHOW_HURT); }
    public int     getVariantForRenderer()        { return entityData.get(DATA_VARIANT); }
    public int     getMarkingsForRenderer()       { return entityData.get(DATA_MARKINGS); }

    /**
     * setRevealing and setSynchedDying keep the plain field, which server logic and the goals
     * read, in step with the synced copy; the other setters only touch synced data.
     */
    private void setRevealing(boolean v)          { this.isRevealing = v; entityData.set(DATA_IS_REVEALING, v); }
    private void setSynchedDying(boolean v)       { this.isDying = v; entityData.set(DATA_IS_DYING, v); }
    private void setWalking(boolean v)            { entityData.set(DATA_IS_WALKING, v); }
    private void setSynchedDeathTicks(int v)      { entityData.set(DATA_DEATH_TICKS, v); }
    private void setSynchedHurt(boolean v)        { entityData.set(DATA_SHOW_HURT, v); }
    private void setVariant(HorseVariant v)       { entityData.set(DATA_VARIANT, v.ordinal()); }
    private void setMarkings(HorseMarkings m)     { entityData.set(DATA_MARKINGS, m.ordinal()); }

    /**
     * Distances are in blocks and durations in ticks; TETHER_RANGE is both the leash length and
     * the radius inside which pickTarget centres on the player.
     */
    private static final double TETHER_RANGE                = 10.0;
    private static final int    TETHER_CHECK_DELAY          = 100;
    private static final double REVEAL_RANGE                = 5.0;
    /**
     * Half-width of the box searched in finalizeSpawn, so a second live horse anywhere in that
     * 256-block cube cancels a new spawn.
     */
    private static final double DUPLICATE_RANGE             = 128.0;
    private static final double WANDER_SPEED                = 0.3;
    /**
     * Attribute base values set by the wander goal; startReveal sets the same attribute to 0.
     */
    private static final double PANIC_SPEED                 = 0.25;
    private static final int    PANIC_DURATION              = 80;
    private static final int    REVEAL_ANIM_TICKS           = 70;

    private static final int    DEATH_REVEAL_TOTAL          = 70;

    /**
     * Rolled once per server tick while a player is within REVEAL_RANGE: the chance of no reveal
     * over 100 ticks is 0.994^100, about 0.55, so a player standing close waits around 167 ticks
     * on average.
     */
    private static final float  REVEAL_CHANCE               = 0.006F;
    private static final int    AMBIENT_INTERVAL            = 80;
    private static final int    DEATH_ROTATION_TICKS        = 20;
    private static final int    HURT_FLASH_DURATION         = 5;

    /**
     * Hardmode timer shared by both reveal paths: armed in startReveal or in a lethal hurt when
     * the config is on, counted up in tick, and fired once through sendHardmodeEffects.
     */
    private boolean hardmodeScheduled  = false;
    private int     hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false; // true once we've sent the packets
    private static final int HARDMODE_DELAY =  DEATH_REVEAL_TOTAL; // matches REVEAL_ANIM_TICKS / DEATH_REVEAL_TOTAL
    /**
     * Package-private so the nested goals can read them; hasSpawnedAtlas is set just before
     * spawnAtlas and then blocks both reveal paths and all damage, while deathRevealPending marks
     * the lethal path, which tick handles before the random reveal.
     */
    boolean isRevealing       = false;
    public  boolean isDying   = false;
    boolean hasSpawnedAtlas   = false;
    boolean deathRevealPending = false;

    /**
     * Per-phase counters; revealTicks, deathRevealTicks and deathRotationTicks are saved, while
     * ambientTicks and the hurt-clear pair restart from 0 after a reload.
     */
    private int     revealTicks         = 0;
    private int     ambientTicks        = 0;
    private int     deathRevealTicks    = 0;
    private int     deathRotationTicks  = 0;
    private boolean scheduleHurtClear   = false;
    private int     hurtClearTicks      = 0;
    private boolean loreUnlocked        = false;
    private boolean variantInitialized  = false;
    /**
     * Tether state written by the wander goal; ticksOutOfRange and walkingBackToPlayer are not
     * saved, panicTicks is.
     */
    int  ticksOutOfRange               = 0;
    boolean walkingBackToPlayer         = false;
    int  panicTicks                     = 0;


    /**
     * No experience drop, and persistence is required from construction, which together with the
     * empty checkDespawn keeps the horse from despawning.
     */
    public AtlasHorseEntity(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * With 10 maximum health, a hit of 10 or more from full health goes straight to the death
     * reveal in hurt.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractHorse.createBaseHorseAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED);
    }

    /**
     * Each accessor declared above must be defined here with a default before it can be read or
     * set; variant and markings start at 0 (WHITE, NONE) until a random pick replaces them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING,   false);
        builder.define(DATA_IS_DYING,     false);
        builder.define(DATA_DEATH_TICKS,  0);
        builder.define(DATA_SHOW_HURT,    false);
        builder.define(DATA_VARIANT,      0);
        builder.define(DATA_MARKINGS,     0);
    }

    /**
     * Ground navigation that can path while floating and through doors, paired with FloatGoal at
     * priority 0 and with drowning being turned off.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);        // can path while floating in water
        nav.setCanOpenDoors(true);
        return nav;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier,
                                   DamageSource source) {
        return false; // never take fall damage
    }

    @Override
    public boolean canDrownInFluidType(FluidType fluidType) {
        return false; // swims safely in water
    }

    /**
     * Together with skipping IN_WALL damage in hurt, this keeps the horse from suffocating inside
     * blocks.
     */
    @Override
    public boolean isInWall() { return false; }

    @Override
    public boolean canFreeze() { return false; }

    @Override
    public void checkDespawn() {} // never despawns

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * Lower numbers take precedence; the reveal goal claims MOVE, LOOK and JUMP, so while it runs
     * it blocks the wander goal and both look goals, whereas the wander goal only takes MOVE and
     * the horse can still look at players while wandering.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AtlasHorseRevealGoal(this));
        this.goalSelector.addGoal(2, new AtlasHorseTetheredWanderGoal(this));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }



    /**
     * Refuses every interaction, so the horse cannot be mounted, fed or opened as a vanilla horse
     * would be.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    @Override public boolean isFood(ItemStack stack)                           { return false; }
    @Override public boolean isTamed()                                         { return false; }
    @Override public boolean isSaddleable()                                    { return false; }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // If another live horse is inside the inflated box, this one is discarded before any
        // variant is chosen and super.finalizeSpawn is skipped.
        if (level instanceof ServerLevel sl) {
            List<AtlasHorseEntity> nearby = sl.getEntitiesOfClass(AtlasHorseEntity.class,
                    getBoundingBox().inflate(DUPLICATE_RANGE), e -> e != this && e.isAlive());
            if (!nearby.isEmpty()) { discard(); return spawnData; }
        }
        // Variant and markings are rolled from the entity's own random and marked done, so
        // onAddedToLevel does not roll them again.
        setVariant(HorseVariant.random(this.random));
        setMarkings(HorseMarkings.random(this.random));
        variantInitialized = true;
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Variant choice happens on the server; the client receives it through DATA_VARIANT and
        // DATA_MARKINGS.
        if (level().isClientSide()) return;
        // Fallback when finalizeSpawn didn't pick a variant
        if (!variantInitialized) {
            variantInitialized = true;
            setVariant(HorseVariant.random(this.random));
            setMarkings(HorseMarkings.random(this.random));
        }
    }


    /**
     * Saves both reveal paths' progress, the hardmode timer and the lore flag, so a reload
     * mid-sequence neither restarts it nor unlocks lore or sends the shake twice.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasHorseIsRevealing",      isRevealing);
        tag.putBoolean("AtlasHorseIsDying",          isDying);
        tag.putBoolean("AtlasHorseHasSpawned",       hasSpawnedAtlas);
        tag.putBoolean("AtlasHorseDeathRevealPending", deathRevealPending);
        tag.putInt("AtlasHorseRevealTicks",          revealTicks);
        tag.putInt("AtlasHorseDeathRevealTicks",     deathRevealTicks);
        tag.putInt("AtlasHorseDeathRotationTicks",   deathRotationTicks);
        tag.putBoolean("AtlasHorseLoreUnlocked",     loreUnlocked);
        tag.putBoolean("AtlasHorseVariantInit",      variantInitialized);
        // Variant and markings are saved from the synced ordinals, not as enum names.
        tag.putInt("AtlasHorseVariant",  entityData.get(DATA_VARIANT));
        tag.putInt("AtlasHorseMarkings", entityData.get(DATA_MARKINGS));
        tag.putInt("AtlasHorsePanicTicks", panicTicks);
        tag.putBoolean("AtlasHorseHardmodeScheduled",   hardmodeScheduled);
        tag.putInt("AtlasHorseHardmodeDelayTicks",      hardmodeDelayTicks);
        tag.putBoolean("AtlasHorseHardmodeEffectsSent", hardmodeEffectsSent);
    }

    /**
     * Every key is optional, so a tag missing a field leaves that field at its constructor
     * default.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AtlasHorseIsRevealing"))      setRevealing(tag.getBoolean("AtlasHorseIsRevealing"));
        // A horse saved mid-death comes back dying with the red tint on, since that tint is
        // otherwise only set in hurt.
        if (tag.contains("AtlasHorseIsDying")) {
            isDying             = tag.getBoolean("AtlasHorseIsDying");
            entityData.set(DATA_IS_DYING, isDying);
            if (isDying) entityData.set(DATA_SHOW_HURT, true);
        }
        if (tag.contains("AtlasHorseHasSpawned"))       hasSpawnedAtlas      = tag.getBoolean("AtlasHorseHasSpawned");
        if (tag.contains("AtlasHorseVariantInit"))      variantInitialized   = tag.getBoolean("AtlasHorseVariantInit");
        if (tag.contains("AtlasHorseDeathRevealPending")) deathRevealPending = tag.getBoolean("AtlasHorseDeathRevealPending");
        if (tag.contains("AtlasHorseRevealTicks"))      revealTicks          = tag.getInt("AtlasHorseRevealTicks");
        if (tag.contains("AtlasHorseLoreUnlocked"))     loreUnlocked         = tag.getBoolean("AtlasHorseLoreUnlocked");
        if (tag.contains("AtlasHorseDeathRevealTicks")) deathRevealTicks     = tag.getInt("AtlasHorseDeathRevealTicks");
        // The synced copy is clamped to DEATH_ROTATION_TICKS so the renderer never sees more than
        // 20.
        if (tag.contains("AtlasHorseDeathRotationTicks")) {
            deathRotationTicks = tag.getInt("AtlasHorseDeathRotationTicks");
            entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS));
        }
        if (tag.contains("AtlasHorseVariant"))  entityData.set(DATA_VARIANT,  tag.getInt("AtlasHorseVariant"));
        if (tag.contains("AtlasHorseMarkings")) entityData.set(DATA_MARKINGS, tag.getInt("AtlasHorseMarkings"));
        if (tag.contains("AtlasHorsePanicTicks")) panicTicks = tag.getInt("AtlasHorsePanicTicks");
        if (tag.contains("AtlasHorseHardmodeScheduled"))   hardmodeScheduled   = tag.getBoolean("AtlasHorseHardmodeScheduled");
        if (tag.contains("AtlasHorseHardmodeDelayTicks"))  hardmodeDelayTicks  = tag.getInt("AtlasHorseHardmodeDelayTicks");
        if (tag.contains("AtlasHorseHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasHorseHardmodeEffectsSent");
    }


    /**
     * Handles all damage itself without calling super.hurt: health is lowered directly, and a hit
     * that would reach 0 starts the death reveal instead of killing; returning false means the hit
     * had no effect.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is resolved on the server only; the client learns the result through synced data.
        if (level().isClientSide()) return false;
        // No damage during a reveal, after the replacement has spawned, or once dying.
        if (isRevealing || hasSpawnedAtlas) return false;
        if (isDying) return false;

        // Ignore environmental damage
        if (source.is(DamageTypes.DROWN)     || source.is(DamageTypes.IN_WALL)    ||
            source.is(DamageTypes.FREEZE)     || source.is(DamageTypeTags.IS_DROWNING) ||
            source.is(DamageTypeTags.IS_FREEZING)) {
            return false;
        }

        // Hurt sound + brief red tint
        level().playSound(null, blockPosition(), ModSounds.ATLAS_DISGUISE_HORSE_HURT.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        setSynchedHurt(true);
        this.invulnerableTime = 0; // no invulnerability window between hits

        // Knockback away from attacker
        if (source.getEntity() != null) {
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0) { dx /= len; dz /= len; }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;
        }

        // Uses the raw amount with no armour step: with 4 health left, a hit of 4 gives 0 and
        // starts the death path, while a hit of 3.5 leaves 0.5 and only panics.
        if (this.getHealth() - amount <= 0.0F) {
            // ── Death ──
            setSynchedDying(true);
            // These fields arm the death reveal that tick counts down; the tint stays on because
            // the hurt-clear step in tick is skipped while dying.
            deathRevealPending = true;
            deathRevealTicks   = 0;
            deathRotationTicks = 0;
            setSynchedDeathTicks(0);
            setSynchedHurt(true);
            // Lore unlocks as the death starts, not when the replacement appears.
            unlockLoreForAllPlayers();

            // Hardmode is read from config at this moment; the long chase sound plays now and the
            // shake packets follow after HARDMODE_DELAY ticks.
            boolean currentHardmode = Config.ENABLE_HARDMODE.get();
            if (currentHardmode) {
                level().playSound(null, getX(), getY(), getZ(), ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
                hardmodeScheduled   = true;
                hardmodeDelayTicks  = 0;
                hardmodeEffectsSent = false;
            }

            level().playSound(null, blockPosition(), ModSounds.ATLAS_DISGUISE_HORSE_DEATH.get(),
                    SoundSource.NEUTRAL, 1.0F, 1.0F);

            // Keep alive so death animation plays; lock it down
            this.setHealth(0.01F);
            // Health stays just above zero so vanilla death never runs, and the isDying check
            // above rejects every later hit.
            this.setInvulnerable(true);
            return true;
        }

        // ── Normal hit (not lethal) — enter panic mode ────────────────────
        this.setHealth(this.getHealth() - amount);
        // Panic lasts 80 ticks and each further hit resets it rather than adding to it; while it
        // is above 0 the wander goal repicks targets more often.
        panicTicks = PANIC_DURATION;
        getNavigation().stop(); // interrupt current path

        // tick clears the tint after HURT_FLASH_DURATION ticks, and a new hit restarts that count
        // from 0.
        scheduleHurtClear = true;
        hurtClearTicks    = 0;
        return true;
    }

    /**
     * While the death reveal runs, removal is ignored for every reason except DISCARDED, so the
     * horse stays until spawnAtlas discards it; the discard in finalizeSpawn is unaffected because
     * the horse is not dying then.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (isDying && !hasSpawnedAtlas && reason != Entity.RemovalReason.DISCARDED) return;
        super.remove(reason);
    }


    /**
     * Cancels all movement, knockback included, while dying or revealing; the reveal goal and tick
     * also stop navigation.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (isDying || isRevealing) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }



    /**
     * Runs in a fixed order on the server: hurt-tint clear, then the death reveal, then the random
     * reveal, and normal behaviour only when neither is active; the first two return early, so
     * panic, ambient sound and reveal rolls pause during them.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // Clear red hurt tint after a few ticks
        if (scheduleHurtClear && !isDying) {
            // Skipped while dying so the death keeps the tint; a hit at tick T clears it at T+5.
            if (++hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }

        // ── Death reveal (hit to 0 HP) ───────────────────────────────────
        if (deathRevealPending) {
            // The rotation counter stops at 20 and syncs each step, while the reveal itself runs
            // for DEATH_REVEAL_TOTAL (70) ticks.
            if (deathRotationTicks < DEATH_ROTATION_TICKS) {
                deathRotationTicks++;
                setSynchedDeathTicks(deathRotationTicks);
            }
            // send hardmode effects once the delay has passed
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                // Both counters start at 0 in hurt and step together, so with hardmode on the
                // shake goes out on tick 70, just before spawnAtlas in the same tick.
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }
            deathRevealTicks++;
            // Clears the knockback impulse from the lethal hit and any path each tick.
            this.setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            // hasSpawnedAtlas is set before spawnAtlas so no later tick can spawn a second
            // replacement.
            if (deathRevealTicks >= DEATH_REVEAL_TOTAL && !hasSpawnedAtlas) {
                hasSpawnedAtlas      = true;
                deathRevealPending   = false;
                spawnAtlas();
            }
            return; // skip all normal AI once death reveal is arming
        }

        // ── Normal reveal animation (jumpscare) ──────────────────────────
        if (hasSpawnedAtlas) return;
        if (isRevealing) {
            // revealTicks and the hardmode timer both start at 0 in startReveal, so as on the
            // death path the shake is sent on tick 70 right before the replacement spawns.
            revealTicks++;
            // send hardmode effects after the jumpscare anim
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }
            if (revealTicks >= REVEAL_ANIM_TICKS) {
                hasSpawnedAtlas = true;
                spawnAtlas();
            }
            return;
        }

        // ── Panic countdown ───────────────────────────────────────────────
        if (panicTicks > 0) panicTicks--;

        // ambient creak
        ambientTicks++;
        // Every 80 ticks there is a one-in-three roll for a creak with pitch 0.8 to 1.2, about one
        // creak per 240 ticks on average.
        if (ambientTicks >= AMBIENT_INTERVAL) {
            ambientTicks = 0;
            if (random.nextInt(3) == 0) {
                level().playSound(null, blockPosition(), ModSounds.ATLAS_DISGUISE_HORSE.get(),
                        SoundSource.NEUTRAL, 1.0F, 0.8F + random.nextFloat() * 0.4F);
            }
        }

        // every-tick reveal chance while a player is close
        Player nearest = findNearestPlayer();
        // Nothing below runs without an eligible player in range, so the walking flag keeps its
        // last value when none is near.
        if (nearest != null) {
            double distToPlayer = this.distanceTo(nearest);
            // REVEAL_RANGE is measured as true distance, unlike the 65-block box that
            // findNearestPlayer searches.
            if (!isDying && !isRevealing && distToPlayer <= REVEAL_RANGE && random.nextFloat() < REVEAL_CHANCE) {
                startReveal();
                // Returning skips the walking update for this tick; the reveal animation takes
                // priority in animController.
                return;
            }
            // walk/idle animation state
            Vec3 vel = getDeltaMovement();
            // Horizontal speed squared above 1.0E-4, meaning more than 0.01 blocks per tick,
            // counts as walking.
            setWalking(vel.x * vel.x + vel.z * vel.z > 1.0E-4);
        }
    }



    /**
     * Sends the hardmode shake packets to the nearest player.
     * Called once after the jumpscare or death delay completes.
     */
    private void sendHardmodeEffects() {
        // Targets the single nearest player found now, who may differ from the one who set off the
        // reveal; with no eligible server player nothing is sent.
        Player nearest = findNearestPlayer();
        if (!(nearest instanceof ServerPlayer sp)) return;
        ModNetwork.sendAtlasHudShake(sp, true);
        // HUD shake is sent whenever this runs; window shake also needs its own config switch.
        if (Config.ENABLE_SCREEN_SHAKING.get()) {
            ModNetwork.sendAtlasWindowShake(sp, true);
        }
    }

    /**
     * loreUnlocked is set before the level checks, so the unlock is tried at most once per horse,
     * and the saved flag keeps it that way across reloads.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        // Unlocks for every player online on the server, not just those near the horse.
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, "atlas");
        }
    }

    /**
     * The guard makes repeat calls do nothing once a reveal, death or replacement is under way.
     */
    private void startReveal() {
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        setRevealing(true);
        revealTicks = 0;
        // Zero base speed stops the wander goal's motion, and travel also zeroes movement while
        // revealing.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        getNavigation().stop();
        level().playSound(null, getX(), getY(), getZ(),
                ModSounds.ATLAS_PASSIVE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        // Mirrors the hardmode arming in hurt so both paths share one timer.
        if (Config.ENABLE_HARDMODE.get()) {
            level().playSound(null, getX(), getY(), getZ(), ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
        unlockLoreForAllPlayers();
    }

    /** Spawns a real Atlas at our exact position and removes self. */
    private void spawnAtlas() {
        if (!(level() instanceof ServerLevel sl)) return;

        // 60 particles at random points in a ring 0.5 to 3 blocks out and 0 to 3 blocks up, each
        // sent with count 1 and no spread.
        for (int i = 0; i < 60; i++) {
            double angle  = random.nextDouble() * Math.PI * 2.0;
            double dist   = 0.5 + random.nextDouble() * 2.5;
            double height = random.nextDouble() * 3.0;
            sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    getX() + Math.cos(angle) * dist, getY() + height, getZ() + Math.sin(angle) * dist,
                    1, 0, 0, 0, 0.0);
        }

        // The replacement takes this position and facing, is kept persistent and skips its own
        // spawn chase sound, so the chase sound is chosen here instead.
        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        // If the entity type creates nothing, the method returns before discard.
        if (atlas == null) return;
        atlas.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setSkipSpawnChaseSound(true);
        sl.addFreshEntity(atlas);

        // short chase sound only outside hardmode
        boolean isHardmode = Config.ENABLE_HARDMODE.get();
        if (!isHardmode) {
            atlas.playShortChaseSound();
        }
        // hardmode: the long chase sound was already played when the reveal/death started

        Player nearest = findNearestPlayer();
        // Targets the nearest eligible player, if any, then discards self; remove lets DISCARDED
        // through even while dying.
        if (nearest != null) atlas.setTarget(nearest);
        discard();
    }

    /**
     * Searches a box 65 blocks out on each axis, so its corners reach farther than 65; among
     * living, non-spectator, non-creative players it keeps the one with the smallest squared
     * distance, or returns null.
     */
    @Nullable
    Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(65.0),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * One controller with no transition ticks drives all three animations through animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Runs on the client from synced data: reveal wins over everything, otherwise walk if the
     * server flag is set or GeckoLib sees movement, else idle.
     */
    private PlayState animController(AnimationState<AtlasHorseEntity> state) {
        AnimationController<AtlasHorseEntity> c = state.getController();
        if (entityData.get(DATA_IS_REVEALING)) {
            c.setAnimation(ANIM_REVEAL); return PlayState.CONTINUE;
        }
        if (entityData.get(DATA_IS_WALKING) || state.isMoving()) {
            // setAnimation is only called when the current animation's name differs from the
            // wanted one.
            if (!isCurrentAnim(c, "animation.fakehorse.walk")) c.setAnimation(ANIM_WALK);
        } else {
            if (!isCurrentAnim(c, "animation.fakehorse.idle")) c.setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        // No current animation counts as not matching, so the first frame sets one.
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }


    /**
     * Vanilla horse sounds are silenced; hurt, death and ambient sounds are played directly in
     * hurt and tick.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                              { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source)              { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                                { return null; }
    @Override public boolean isPushable()                                                   { return false; }
    @Override public boolean shouldShowName()                                               { return false; }
    @Nullable @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }


    /**
     * Active during either reveal path; it re-checks canUse each tick and, holding MOVE, LOOK and
     * JUMP, stops navigation and motion so no lower-priority goal moves or turns the horse.
     */
    static class AtlasHorseRevealGoal extends Goal {
        private final AtlasHorseEntity horse;
        public AtlasHorseRevealGoal(AtlasHorseEntity horse) {
            this.horse = horse;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse() {
            return horse.isRevealing || horse.isDying || horse.deathRevealPending;
        }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            horse.getNavigation().stop();
            horse.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Keeps the horse wandering in a 2 to 10 block ring around the nearest player within
     * TETHER_RANGE and walks it back after it has been out of range too long, sharing
     * ticksOutOfRange, walkingBackToPlayer and panicTicks with the horse.
     */
    static class AtlasHorseTetheredWanderGoal extends Goal {
        private final AtlasHorseEntity horse;
        private int repickTimer = 0;
        private static final int REPICK_INTERVAL_NORMAL = 40;
        private static final int REPICK_INTERVAL_PANIC  = 12;

        public AtlasHorseTetheredWanderGoal(AtlasHorseEntity horse) {
            this.horse = horse;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }
        /**
         * Stops as soon as any reveal or death state appears, and stop then halts navigation.
         */
        @Override public boolean canUse() {
            return !horse.isRevealing && !horse.isDying && !horse.hasSpawnedAtlas && !horse.deathRevealPending;
        }
        @Override public boolean canContinueToUse() { return canUse(); }

        /**
         * Resets speed to wander pace before choosing a first target.
         */
        @Override public void start() {
            repickTimer = 0;
            horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            pickTarget();
        }

        @Override public void tick() {
            // Apply speed based on panic state
            if (horse.panicTicks > 0) {
                horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PANIC_SPEED);
            } else {
                horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            }

            // Tether check
            Player nearest = horse.findNearestPlayer();
            if (nearest != null) {
                double dist = horse.distanceTo(nearest);
                if (dist > TETHER_RANGE) {
                    horse.ticksOutOfRange++;
                } else {
                    horse.ticksOutOfRange = 0;
                    horse.walkingBackToPlayer = false;
                }
                // Tether: the counter grows on each goal update while the player is more than 10
                // blocks away. When it reaches 100 it resets, and if the player is still out of
                // range the horse paths straight to them. It resumes orbiting once within 7
                // blocks or when that path ends, and the gap between 7 and 10 keeps it from
                // flipping back and forth at the border.
                if (horse.ticksOutOfRange >= TETHER_CHECK_DELAY && !horse.walkingBackToPlayer) {
                    if (dist > TETHER_RANGE) {
                        horse.walkingBackToPlayer = true;
                        horse.getNavigation().stop();
                        // Paths straight to the player's position at speed modifier 1.0.
                        horse.getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
                    }
                    horse.ticksOutOfRange = 0;
                }
            }

            // Return to orbit once close enough, or once the walk-back path has ended
            if (horse.walkingBackToPlayer && nearest != null
                    && (horse.distanceTo(nearest) <= 7.0 || horse.getNavigation().isDone())) {
                // Clearing the flag and picking a fresh orbit point hands control back to the
                // normal repick cycle.
                horse.walkingBackToPlayer = false;
                horse.getNavigation().stop();
                pickTarget();
            }

            // While walking back, the repick below would replace the path to the player, so it is
            // skipped.
            if (horse.walkingBackToPlayer) return;

            // Pick new target periodically — faster when panicking
            int interval = horse.panicTicks > 0 ? REPICK_INTERVAL_PANIC : REPICK_INTERVAL_NORMAL;
            // With the normal interval of 40 there is at most one new target per 40 updates, 12
            // during panic, and none while the current path is still running.
            if (++repickTimer >= interval) {
                repickTimer = 0;
                if (!horse.getNavigation().isInProgress()) pickTarget();
            }
        }

        /**
         * Centres on the player when within TETHER_RANGE, otherwise on the horse itself; an angle
         * of 0 and a draw of 0.5 give dist 6 and a target 6 blocks east of the centre, at the
         * horse's own Y.
         */
        private void pickTarget() {
            Player nearest = horse.findNearestPlayer();
            double centerX = horse.getX();
            double centerZ = horse.getZ();
            if (nearest != null && horse.distanceTo(nearest) <= TETHER_RANGE) {
                centerX = nearest.getX();
                centerZ = nearest.getZ();
            }
            // Random point 2–10 blocks from the center
            double angle = horse.random.nextDouble() * Math.PI * 2.0;
            double dist  = 2.0 + horse.random.nextDouble() * 8.0;
            double tx = centerX + Math.cos(angle) * dist;
            double tz = centerZ + Math.sin(angle) * dist;
            horse.getNavigation().moveTo(tx, horse.getY(), tz, 1.0);
        }

        /**
         * Halts the current path and resets the repick count so the next start begins fresh.
         */
        @Override public void stop() {
            horse.getNavigation().stop();
            repickTimer = 0;
        }
    }

}
