/*
 * A villager-based mob that drifts around the nearest survival player and is eventually swapped
 * for an Atlas entity, either at random while a player stands within 5 blocks or after it takes a
 * lethal hit. hurt() and startReveal() set the state flags, and the server-side tick() then counts
 * them toward spawnAtlas(), which creates Atlas and discards this entity. The flags are mirrored
 * into synced entity data, which the client reads through the renderer getters and the GeckoLib
 * animation controller. Two inner goals share the same flags: one holds the body still during a
 * sequence, and the other handles the tethered wandering. Progress is saved to and restored from
 * NBT, so a sequence that was in flight resumes after a reload.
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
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
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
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
 * Atlas's disguised "Villager" form, built on top of the vanilla {@link Villager}.
 * <p>
 * Behaviour layered on top of the vanilla villager:
 * <ul>
 *   <li>Tethered wander: wanders around the nearest player within
 *       {@value #TETHER_RANGE} blocks. If the player stays further away than
 *       that for {@value #TETHER_CHECK_DELAY} ticks, it walks back to them.</li>
 *   <li>Proximity-triggered reveal: while a player is within
 *       {@value #REVEAL_RANGE} blocks, there is a small chance each tick that it
 *       locks down, plays the "reveal" animation and then turns into Atlas.</li>
 *   <li>Death-trigger reveal: lethal damage from anything other than
 *       drowning / freezing / suffocation in a wall starts a death sequence
 *       that also ends with Atlas spawning.</li>
 *   <li>Respawn guard: a new fake villager that spawns within
 *       {@value #DUPLICATE_RANGE} blocks of a living one discards itself.</li>
 * </ul>
 */
public class AtlasVillagerEntity extends Villager implements GeoEntity {

    /**
     * Per-entity GeckoLib cache, handed back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // Animations
    private static final RawAnimation ANIM_IDLE   = RawAnimation.begin().thenLoop("animation.fakevillager.idle");
    /**
     * animController compares the running animation to this name string, so the two must stay
     * identical or the walk loop restarts every frame.
     */
    private static final RawAnimation ANIM_WALK   = RawAnimation.begin().thenLoop("animation.fakevillager.walk");
    /**
     * thenPlay runs the reveal once instead of looping. animController selects it whenever the
     * synced revealing flag is set.
     */
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakevillager.reveal");

    /**
     * Written only through setRevealing, so the server field and the client copy change together.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
        SynchedEntityData.defineId(AtlasVillagerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written in tick() only on ticks that find a nearest player, so with no player nearby it
     * keeps its last value.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
        SynchedEntityData.defineId(AtlasVillagerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mirrors isDying for the client through setSynchedDying.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
        SynchedEntityData.defineId(AtlasVillagerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Carries deathRotationTicks to the client, from 0 up to DEATH_ROTATION_TICKS, to drive the
     * death tilt.
     */
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
        SynchedEntityData.defineId(AtlasVillagerEntity.class, EntityDataSerializers.INT);

    /**
     * Stays on for HURT_FLASH_DURATION ticks after a normal hit, and for the whole death sequence
     * once it is lethal.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
        SynchedEntityData.defineId(AtlasVillagerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Every accessor declared above must get a default here. Reading or writing one that was never
     * defined on the builder fails at runtime.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING,   false);
        builder.define(DATA_IS_DYING,     false);
        builder.define(DATA_DEATH_TICKS,  0);
        builder.define(DATA_SHOW_HURT,    false);
    }

    /**
     * Client-side read of the synced dying flag. The plain isDying field is only maintained on the
     * server.
     */
    public boolean isDyingForRenderer()        { return entityData.get(DATA_IS_DYING); }

    /** Returns the current death-reveal tick count (0–DEATH_ROTATION_TICKS) synced from the server, for use by the renderer. */
    public int getDeathTimeForRenderer()       { return entityData.get(DATA_DEATH_TICKS); }

    /** Returns whether the reveal animation is currently playing on the server (synced so the client model can match pose). */
    public boolean isRevealingForRenderer()    { return entityData.get(DATA_IS_REVEALING); }

    /**
     * Set on the server from horizontal velocity. animController also accepts GeckoLib's own
     * isMoving as a walk cue.
     */
    public boolean isWalkingForRenderer()      { return entityData.get(DATA_IS_WALKING); }
    public boolean isShowingHurtForRenderer()  { return entityData.get(DATA_SHOW_HURT); }

    /**
     * Updates the field that server logic and the goals read, and the synced copy the client
     * reads. The other setters touch only synced data.
     */
    private void setRevealing(boolean v)       { this.isRevealing = v;  entityData.set(DATA_IS_REVEALING, v); }
    private void setSynchedDying(boolean v)    { this.isDying = v;      entityData.set(DATA_IS_DYING,     v); }
    private void setWalking(boolean v)         { entityData.set(DATA_IS_WALKING, v); }
    private void setSynchedDeathTicks(int v)   { entityData.set(DATA_DEATH_TICKS, v); }
    private void setSynchedHurt(boolean v)     { entityData.set(DATA_SHOW_HURT, v); }

    /**
     * Used for the out-of-range counter, for resetting the walk-back state, and for choosing
     * pickTarget's centre.
     */
    private static final double TETHER_RANGE = 10.0;
    /**
     * 100 ticks is about 5 seconds at 20 ticks per second.
     */
    private static final int    TETHER_CHECK_DELAY = 100;
    /**
     * Compared with distanceTo, a straight-line distance in blocks, before each reveal roll in
     * tick().
     */
    private static final double REVEAL_RANGE = 5.0;
    /**
     * The box is inflated by 128 along every axis, so the duplicate check covers a cube rather
     * than a sphere.
     */
    private static final double DUPLICATE_RANGE = 128.0;
    /**
     * Also the base MOVEMENT_SPEED attribute from createAttributes. The wander goal writes it back
     * every tick when no panic is active.
     */
    private static final double WANDER_SPEED = 0.3;
    private static final double PANIC_SPEED = 0.25;
    /**
     * Ticks of panic after a non-lethal hit, about 4 seconds. Counted down once per idle tick.
     */
    private static final int    PANIC_DURATION = 80;
    /**
     * The reveal spawns Atlas on the tick revealTicks reaches 70, about 3.5 seconds after
     * startReveal.
     */
    private static final int    REVEAL_ANIM_TICKS = 70;
    /**
     * The death reveal spawns Atlas on the tick deathRevealTicks reaches 70.
     */
    private static final int    DEATH_REVEAL_TOTAL = 70;
    /**
     * Rolled once per idle tick while a player is within REVEAL_RANGE. The chance of no reveal in
     * one second is 0.994^20 ≈ 0.887, so roughly 11% per second, or about 167 ticks on average.
     */
    private static final float  REVEAL_CHANCE = 0.006F;
    /**
     * Every 80 ticks there is a 1-in-3 roll, so the ambient sound plays about once every 240 ticks
     * on average.
     */
    private static final int    AMBIENT_INTERVAL = 80;
    /**
     * The tilt counter stops at 20 while the death reveal keeps running to DEATH_REVEAL_TOTAL.
     */
    private static final int    DEATH_ROTATION_TICKS = 20;
    private static final int    HURT_FLASH_DURATION = 5;
    /**
     * This matches both sequence lengths. On tick 70, the delay counter reaches 70 in the same
     * pass, before the spawn check, so the shake packets go out just before spawnAtlas.
     */
    private static final int    HARDMODE_DELAY = 70;

    /**
     * Set by hurt() or startReveal() when hardmode is on. Counted in tick() until
     * sendHardmodeEffects fires once.
     */
    private boolean hardmodeScheduled = false;
    private int hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false;

    /**
     * Package-private so the inner goals can read it directly. Change it through setRevealing to
     * keep the client in sync.
     */
    boolean isRevealing = false;
    /** Set when the villager takes lethal damage. Blocks the proximity reveal. */
    public  boolean isDying      = false;
    /**
     * Set just before spawnAtlas runs. It makes tick() return early and makes hurt() refuse all
     * damage from then on.
     */
    boolean hasSpawnedAtlas    = false;
    /** Set when the death reveal begins; Atlas spawns after DEATH_REVEAL_TOTAL ticks. */
    boolean deathRevealPending = false;
    /**
     * Counts reveal ticks toward REVEAL_ANIM_TICKS. It is reset only by startReveal.
     */
    private int revealTicks = 0;
    /**
     * Not saved, so the ambient cycle restarts from 0 after a reload.
     */
    private int ambientTicks = 0;
    private int deathRevealTicks = 0; // ticks since death-reveal trigger
    /**
     * Incremented only while below DEATH_ROTATION_TICKS, so its value stays within 0–20.
     */
    private int deathRotationTicks = 0;
    /**
     * Makes unlockLoreForAllPlayers act at most once per villager, even though both the reveal
     * path and the death path call it.
     */
    private boolean loreUnlocked = false;
    /**
     * Set by a non-lethal hit. tick() clears the synced hurt flag after HURT_FLASH_DURATION ticks.
     * Neither field is saved.
     */
    private boolean scheduleHurtClear = false;
    private int hurtClearTicks = 0;

    /**
     * Owned by the wander goal, which increments, resets and tests it against TETHER_CHECK_DELAY.
     * Not saved.
     */
    int ticksOutOfRange = 0;
    /**
     * True while the goal is steering back toward the player. It suppresses the random repicks
     * until it is cleared.
     */
    boolean walkingBackToPlayer = false;

    /**
     * Written by hurt(), counted down in tick(), and read by the wander goal to pick the speed and
     * the repick interval.
     */
    int panicTicks = 0;

    /**
     * Every instance uses the plains villager type. The profession is forced to none so it never
     * shows a trade profession.
     */
    public AtlasVillagerEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level, VillagerType.PLAINS);
        // No experience drops. The entity normally leaves through discard in spawnAtlas rather
        // than a vanilla death.
        this.xpReward = 0;
        this.setPersistenceRequired();
        // Force NONE profession.
        this.setVillagerData(this.getVillagerData().setProfession(VillagerProfession.NONE));
    }

    /**
     * Starts from the vanilla villager attributes and overrides two of them. With 10 health, a
     * single hit of 10 or more takes the death path at once.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Villager.createAttributes()
            .add(Attributes.MAX_HEALTH, 10.0)
            .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED);
    }

    /**
     * Ground navigation that may float on water and path through doors.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Returning false skips all fall damage, so a fall can never start the death sequence.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    /**
     * Never reporting itself as inside a wall means no suffocation checks. hurt() also ignores
     * IN_WALL damage separately.
     */
    @Override public boolean isInWall()                     { return false; }
    @Override public boolean canFreeze()                    { return false; }

    @Override
    public boolean canDrownInFluidType(FluidType fluidType) { return false; }
    /**
     * Despawning is disabled. Together with setPersistenceRequired, the entity stays until
     * spawnAtlas discards it.
     */
    @Override public void    checkDespawn()                 {}
    @Override public boolean requiresCustomPersistence()    { return true; }

    /**
     * Movement therefore comes only from the goals added in registerGoals.
     */
    @Override protected void customServerAiStep() {
        // no-op: skips the vanilla villager brain
    }

    /**
     * Lower numbers win. The reveal goal claims MOVE, LOOK and JUMP, so while it is active it
     * blocks the wander goal and both look goals.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));

        this.goalSelector.addGoal(1, new AtlasVillagerRevealGoal(this));

        this.goalSelector.addGoal(2, new AtlasVillagerTetheredWanderGoal(this));

        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * Refuses every interaction, so no trading screen opens.
     */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    /**
     * Can still be hit, which is how the death reveal starts.
     */
    @Override public boolean isAttackable()         { return true; }

    /**
     * Returning false keeps other mobs from picking it as a target.
     */
    @Override public boolean canBeSeenAsEnemy()     { return false; }

    /**
     * Guards against a second disguise. A new one that finds another living one nearby removes
     * itself before any vanilla spawn setup.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                         MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel serverLevel) {
            // Entities are gathered in the bounding box grown by 128 blocks, excluding this entity
            // and anything already dead.
            List<AtlasVillagerEntity> nearby = serverLevel.getEntitiesOfClass(
                AtlasVillagerEntity.class,
                this.getBoundingBox().inflate(DUPLICATE_RANGE),
                e -> e != this && e.isAlive()
            );
            if (!nearby.isEmpty()) {
                // Returns the incoming spawn data unchanged and skips super.finalizeSpawn, since
                // the entity is already discarded.
                this.discard();
                return spawnData;
            }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    /**
     * Saves the sequence flags and counters so a reveal or death sequence resumes after a reload.
     * The hurt-clear timer, ambient timer and tether state are not saved and start from their
     * defaults.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasVillagerIsRevealing", isRevealing);
        tag.putBoolean("AtlasVillagerIsDying", isDying);
        tag.putBoolean("AtlasVillagerHasSpawned", hasSpawnedAtlas);
        tag.putBoolean("AtlasVillagerDeathRevealPending", deathRevealPending);
        tag.putBoolean("AtlasVillagerLoreUnlocked", loreUnlocked);
        tag.putInt("AtlasVillagerRevealTicks", revealTicks);
        tag.putInt("AtlasVillagerDeathRevealTicks", deathRevealTicks);
        tag.putInt("AtlasVillagerDeathRotationTicks", deathRotationTicks);
        tag.putInt("AtlasVillagerPanicTicks", panicTicks);
        tag.putBoolean("AtlasVillagerHardmodeScheduled", hardmodeScheduled);
        tag.putInt("AtlasVillagerHardmodeDelayTicks", hardmodeDelayTicks);
        tag.putBoolean("AtlasVillagerHardmodeEffectsSent", hardmodeEffectsSent);
    }

    /**
     * Each key is read only if present, so a tag missing a key leaves that field at its default.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Goes through setRevealing so the client pose and animation come back along with the
        // server field.
        if (tag.contains("AtlasVillagerIsRevealing"))        setRevealing(tag.getBoolean("AtlasVillagerIsRevealing"));
        // A villager saved while dying also gets its hurt flag restored, matching the way hurt()
        // keeps that flag on for the whole death sequence.
        if (tag.contains("AtlasVillagerIsDying"))            { isDying = tag.getBoolean("AtlasVillagerIsDying");         entityData.set(DATA_IS_DYING, isDying); if (isDying) entityData.set(DATA_SHOW_HURT, true); }
        if (tag.contains("AtlasVillagerHasSpawned"))         hasSpawnedAtlas = tag.getBoolean("AtlasVillagerHasSpawned");
        if (tag.contains("AtlasVillagerLoreUnlocked"))       loreUnlocked = tag.getBoolean("AtlasVillagerLoreUnlocked");
        if (tag.contains("AtlasVillagerDeathRevealPending")) deathRevealPending = tag.getBoolean("AtlasVillagerDeathRevealPending");
        if (tag.contains("AtlasVillagerRevealTicks"))        revealTicks = tag.getInt("AtlasVillagerRevealTicks");
        if (tag.contains("AtlasVillagerDeathRevealTicks"))   deathRevealTicks = tag.getInt("AtlasVillagerDeathRevealTicks");
        if (tag.contains("AtlasVillagerDeathRotationTicks")) {
            deathRotationTicks = tag.getInt("AtlasVillagerDeathRotationTicks");
            // Restore synced death ticks so dying villagers saved mid-kill-anim resume correctly
            entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS));
        }
        if (tag.contains("AtlasVillagerPanicTicks"))         panicTicks = tag.getInt("AtlasVillagerPanicTicks");
        if (tag.contains("AtlasVillagerHardmodeScheduled"))  hardmodeScheduled = tag.getBoolean("AtlasVillagerHardmodeScheduled");
        if (tag.contains("AtlasVillagerHardmodeDelayTicks")) hardmodeDelayTicks = tag.getInt("AtlasVillagerHardmodeDelayTicks");
        if (tag.contains("AtlasVillagerHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasVillagerHardmodeEffectsSent");
    }

    /**
     * Replaces vanilla damage handling entirely. super.hurt is never called, so the amount comes
     * straight off health with no armor or cooldown processing from the vanilla path.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // All state changes happen on the server. Clients only read the synced flags.
        if (this.level().isClientSide()) return false;
        // No damage can land once a reveal is playing or Atlas has been spawned.
        if (isRevealing || hasSpawnedAtlas) return false;
        // After a lethal hit the death sequence cannot be interrupted or restarted.
        if (isDying) return false;
        // Drowning, suffocation and freezing are ignored here, so they can never start the death
        // reveal.
        if (source.is(DamageTypes.DROWN) ||
            source.is(DamageTypes.IN_WALL) ||
            source.is(DamageTypes.FREEZE)  ||
            source.is(DamageTypeTags.IS_DROWNING)        ||
            source.is(DamageTypeTags.IS_FREEZING))       return false;
        // Passing null as the player sends the sound to everyone nearby, including the attacker.
        this.level().playSound(null, this.blockPosition(),
            ModSounds.ATLAS_DISGUISE_VILLAGER_HURT.get(),
            SoundSource.NEUTRAL, 1.0f, 1.0f);

        // Set the hurt flag immediately (synced to renderer)
        setSynchedHurt(true);
        // Clears the vanilla invulnerability counter so each later hit is handled at once.
        this.invulnerableTime = 0;

        // Stagger-knockback directly away from the attacker
        if (source.getEntity() != null) {
            // Horizontal vector from the attacker to the villager.
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            // If the attacker shares the villager's x and z, dist is 0 and the normalisation is
            // skipped. The push is then straight up at 0.3.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) { dx /= dist; dz /= dist; }
            // Example: an attacker 3 blocks to the west gives dx = 3, dz = 0, which normalises to
            // (1, 0). The velocity becomes (0.4, 0.3, 0).
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            // Mark the velocity change so it gets applied and synced.
            this.hasImpulse = true;
        }

        // Lethal when the hit would take health to zero or below. At 10 health, a hit of 10 starts
        // the death sequence, while a hit of 4 leaves 6 and only triggers a panic.
        if (this.getHealth() - amount <= 0.0f) {
            // Once dying, travel() zeroes movement, so the knockback applied above never actually
            // moves the body.
            setSynchedDying(true);
            deathRevealPending = true;
            deathRevealTicks = 0;
            deathRotationTicks = 0;
            setSynchedDeathTicks(0);
            // Keep the hurt flag on for the whole death sequence.
            setSynchedHurt(true);
            // Runs at the moment of the lethal hit, so lore is granted even if the sequence never
            // reaches the spawn.
            unlockLoreForAllPlayers();
            // The config is read at hit time, so changing it mid-sequence does not cancel effects
            // already scheduled.
            boolean currentHardmode = Config.ENABLE_HARDMODE.get();
            if (currentHardmode) {
                // Long chase horn now; hardmode effects follow after a delay
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(),
                    SoundSource.HOSTILE, 5.0f, 1.0f);
                // tick() counts this delay up to HARDMODE_DELAY and then sends the shake packets.
                hardmodeScheduled   = true;
                hardmodeDelayTicks  = 0;
                hardmodeEffectsSent = false;
            }
            this.level().playSound(null, this.blockPosition(),
                ModSounds.ATLAS_DISGUISE_VILLAGER_DEATH.get(),
                SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Set health to near-zero (not actual death) so tick() keeps running
            // and the death-reveal sequence can complete. The 'discard()' in
            // spawnAtlas() removes the entity; the remove() guard below blocks
            // any other removal mid-sequence.
            this.setHealth(0.01f);
            this.setInvulnerable(true); // no further damage during death animation
            // Returning true reports the hit as landed.
            return true;
        }

        // The non-lethal path. Health is lowered directly because super.hurt is bypassed.
        this.setHealth(this.getHealth() - amount);
        // Starts an 80-tick panic, during which the wander goal uses the panic speed and repicks
        // every 12 ticks.
        panicTicks = PANIC_DURATION;
        // With the current path cleared, the goal's next repick finds no navigation in progress
        // and chooses a fresh point.
        this.getNavigation().stop();
        // HURT stays active until scheduleHurtClear fires (HURT_FLASH_DURATION ticks)
        scheduleHurtClear = true;
        // Restarts the flash timer, so repeated hits each get a full HURT_FLASH_DURATION.
        hurtClearTicks = 0;
        return true;
    }

    // Death-skip overrides
    @Override
    public void remove(RemovalReason reason) {
        // While in the death-reveal sequence, suppress any removal other than
        // discard — spawnAtlas() will discard() us itself once the animation completes.
        if (isDying && !hasSpawnedAtlas && reason != RemovalReason.DISCARDED) return;
        // Removal goes through normally before a lethal hit, after Atlas has spawned, or when the
        // reason is a discard.
        super.remove(reason);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Freeze all movement during death / reveal sequences.
        if (isDying || isRevealing) {
            // Zeroing velocity along with skipping travel keeps gravity and knockback from moving
            // the body during either sequence.
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }

    /**
     * After the vanilla tick, the server handles at most one phase per tick, in order: the death
     * reveal, a finished spawn, the proximity reveal, then idle behaviour.
     */
    @Override
    public void tick() {
        super.tick();
        // The client only animates from synced data. None of the timers below run there.
        if (level().isClientSide()) return;

        // HURT flash timer — clears the hurt flag after a few ticks
        if (scheduleHurtClear && !isDying) {
            // Pre-increment means the flag clears on the fifth tick after the hit. While dying,
            // this block is skipped, so the flag stays on.
            if (++hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks = 0;
                setSynchedHurt(false);
            }
        }

        // The death phase takes precedence over everything else, so no reveal roll or ambient
        // sound happens while dying.
        if (deathRevealPending) {
            // Drive the death-tilt animation from server (syncs to client)
            if (deathRotationTicks < DEATH_ROTATION_TICKS) {
                // The client receives the counter values 1 through 20, one per tick, then no
                // further updates.
                setSynchedDeathTicks(++deathRotationTicks);
            }
            // Hardmode shake effects fire after a delay
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                // The same delay counter is used for both the death and reveal paths. Only one of
                // them can be running.
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }
            // Counted after the hardmode check, so on tick 70 the shake packets are sent before
            // Atlas spawns.
            deathRevealTicks++;
            setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            if (deathRevealTicks >= DEATH_REVEAL_TOTAL && !hasSpawnedAtlas) {
                // The flags are set before the call so the spawn is attempted once. Later ticks
                // then return at the hasSpawnedAtlas check.
                hasSpawnedAtlas = true;
                deathRevealPending = false;
                spawnAtlas();
            }
            // Skips the idle logic, including the reveal roll.
            return;
        }

        // Reached only if spawnAtlas returned without discarding. The entity then stays inert.
        if (hasSpawnedAtlas) return;

        if (isRevealing) {
            // Counted first, so the 70th pass through this block is the one that spawns.
            revealTicks++;
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }
            // Example: startReveal sets revealTicks to 0, and tick 70 spawns Atlas, about 3.5
            // seconds later.
            if (revealTicks >= REVEAL_ANIM_TICKS) {
                hasSpawnedAtlas = true;
                spawnAtlas();
            }
            // A reveal in progress blocks the panic countdown, the ambient sounds and further
            // rolls.
            return;
        }

        // Tick down the panic burst (speed is applied in the wander goal)
        if (panicTicks > 0) panicTicks--;

        // The counter resets every 80 ticks whether or not the 1-in-3 roll plays a sound.
        ambientTicks++;
        if (ambientTicks >= AMBIENT_INTERVAL) {
            ambientTicks = 0;
            // Pitch is uniform between 0.8 and 1.2.
            if (random.nextInt(3) == 0) {
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.ATLAS_DISGUISE_VILLAGER.get(),
                    SoundSource.NEUTRAL,
                    1.0f, 0.8f + random.nextFloat() * 0.4f);
            }
        }

        // Only survival or adventure players are considered. Without one there is no reveal roll
        // and no walk-state update.
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            // A real distance, not squared, so it compares directly with REVEAL_RANGE in blocks.
            double distToPlayer = this.distanceTo(nearest);

            // Random reveal while a player is close
            if (!isDying && !isRevealing && distToPlayer <= REVEAL_RANGE
                    && random.nextFloat() < REVEAL_CHANCE) {
                // Returns before the walk update, so the walk flag keeps its previous value on the
                // reveal tick.
                startReveal();
                return;
            }

            // Walk state
            Vec3 vel = this.getDeltaMovement();
            // The squared horizontal speed must exceed 1.0E-4, which means more than 0.01 blocks
            // per tick, to count as walking.
            boolean moving = (vel.x * vel.x + vel.z * vel.z) > 1.0E-4;
            setWalking(moving);
        }
    }

    /** Sends the hardmode HUD / window shake packets to the nearest player. */
    private void sendHardmodeEffects() {
        // Targets the same player set as findNearestPlayer. If there is none, nothing is sent and
        // hardmodeEffectsSent stays true, so there is no retry.
        Player nearest = findNearestPlayer();
        if (nearest instanceof ServerPlayer sp) {
            // The window shake is sent only when the separate screen-shaking config is also on.
            ModNetwork.sendAtlasHudShake(sp, true);
            if (Config.ENABLE_SCREEN_SHAKING.get()) {
                ModNetwork.sendAtlasWindowShake(sp, true);
            }
        }
    }

    /** Unlocks Atlas lore for all online players, once per villager. */
    private void unlockLoreForAllPlayers() {
        // The flag is set before the level checks, so even a call on a non-server level uses up
        // the single unlock.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        for (ServerPlayer sp :
                serverLevel.getServer().getPlayerList().getPlayers()) {
            // Reaches every player on the server, not only those near the villager.
            LoreBookEvents.unlock(sp, "atlas");
        }
    }

    // Reveal handling
    private void startReveal() {
        // Guards against a double start from a repeated roll or a reveal arriving after a lethal
        // hit.
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        setRevealing(true);
        revealTicks = 0;
        // Zero base speed stops movement. The wander goal would restore WANDER_SPEED only by
        // running again, and canUse forbids that while revealing.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        getNavigation().stop();
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
            ModSounds.ATLAS_VILLAGER_EXPLODE.get(),
            SoundSource.HOSTILE, 1.0f, 1.0f);
        // Same hardmode scheduling as the lethal path in hurt().
        boolean currentHardmode = Config.ENABLE_HARDMODE.get();
        if (currentHardmode) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_CHASE_LONG.get(),
                SoundSource.HOSTILE, 5.0f, 1.0f);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
        // Lore is granted at the start of the reveal, not when Atlas appears.
        unlockLoreForAllPlayers();
    }

    /**
     * Runs on the server only. It spawns the particle burst, creates and places Atlas, then
     * discards this villager. If Atlas cannot be created, it returns before the discard.
     */
    private void spawnAtlas() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Burst of invalid_square particles to signal the disguise is gone
        for (int i = 0; i < 60; i++) {
            // Each of the 60 particles lands at a random angle, 0.5–3 blocks out horizontally and
            // 0–3 blocks above the feet, for a rough cylinder.
            double angle  = random.nextDouble() * Math.PI * 2;
            double dist   = 0.5 + random.nextDouble() * 2.5;
            double yOff   = random.nextDouble() * 3.0; // 0 – 3 blocks tall
            serverLevel.sendParticles(ModParticles.INVALID_SQUARE.get(),
                this.getX() + Math.cos(angle) * dist,
                this.getY() + yOff,
                this.getZ() + Math.sin(angle) * dist,
                1, 0.0, 0.0, 0.0, 0.0);
        }

        // May return null, in which case nothing else happens and this entity is not discarded.
        AtlasEntity atlas = ModEntities.ATLAS.get().create(serverLevel);
        if (atlas == null) return;
        // Atlas takes over this villager's exact position and facing.
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        // Not a first spawn, and skip Atlas's own spawn chase sound
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setSkipSpawnChaseSound(true);
        // Added before the sound and target calls that follow.
        serverLevel.addFreshEntity(atlas);

        // Outside hardmode, play the short chase horn (hardmode already played the long one).
        boolean hardmode = Config.ENABLE_HARDMODE.get();
        // With hardmode on, the long chase horn already played when the sequence began.
        if (!hardmode) {
            atlas.playShortChaseSound();
        }

        Player nearest = findNearestPlayer();
        // Atlas targets the nearest eligible player, if any, at the moment of the swap.
        if (nearest != null) atlas.setTarget(nearest);

        // The DISCARDED reason passes the guard in remove().
        discard();
    }

    /**
     * Returns the closest alive, non-spectator, non-creative player within 65 blocks.
     */
    @Nullable
    Player findNearestPlayer() {
        // Candidates are players whose boxes meet the villager's box grown by 65 in every axis,
        // filtered to living players that are neither spectators nor in creative mode.
        List<Player> players = level().getEntitiesOfClass(
            Player.class,
            this.getBoundingBox().inflate(65.0),
            p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Squared distances avoid a square root. A strict less-than keeps the first player
            // found when distances tie.
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    // GeckoLib geo
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller with zero transition ticks, so animation changes snap without
        // blending.
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Picks one animation per frame from synced data, in priority order: reveal, then walk, then
     * idle.
     */
    private PlayState animController(AnimationState<AtlasVillagerEntity> state) {
        AnimationController<AtlasVillagerEntity> c = state.getController();

        // Dying has no separate clip here. The renderer reads the dying and death-tick values
        // itself.
        if (entityData.get(DATA_IS_REVEALING)) {
            c.setAnimation(ANIM_REVEAL);
            return PlayState.CONTINUE;
        }
        if (entityData.get(DATA_IS_WALKING) || state.isMoving()) {
            // Sets the loop only when it is not already running, so repeated frames do not restart
            // it.
            if (!isCurrentAnim(c, "animation.fakevillager.walk")) c.setAnimation(ANIM_WALK);
            return PlayState.CONTINUE;
        }
        if (!isCurrentAnim(c, "animation.fakevillager.idle")) c.setAnimation(ANIM_IDLE);
        return PlayState.CONTINUE;
    }

    /**
     * With no current animation the answer is false, so the first frame always sets one.
     */
    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // Silence the vanilla villager ambient/hurt/death sounds.
    @Nullable @Override
    protected SoundEvent getAmbientSound()                            { return null; }
    @Nullable @Override
    protected SoundEvent getHurtSound(DamageSource damageSource)      { return null; }
    @Nullable @Override
    protected SoundEvent getDeathSound()                              { return null; }

    // Looks-normal helpers
    @Override public boolean    isPushable()       { return false; }
    /**
     * Hides any nametag display so it looks like an ordinary villager.
     */
    @Override public boolean    shouldShowName()   { return false; }

    /**
     * Returning null gives it no breeding offspring.
     */
    @Override
    public Villager getBreedOffspring(ServerLevel level,
                                      AgeableMob otherParent) {
        return null;
    }

    // -----------------------------------------------------------------------
    // Reveal goal  (priority 1)
    // -----------------------------------------------------------------------

    static class AtlasVillagerRevealGoal extends Goal {
        private final AtlasVillagerEntity villager;

        public AtlasVillagerRevealGoal(AtlasVillagerEntity villager) {
            this.villager = villager;
            // Claiming MOVE, LOOK and JUMP at priority 1 shuts out the wander and look goals for
            // as long as canUse holds.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Active during a reveal and during the death sequence. deathRevealPending is cleared
            // only in the tick that spawns Atlas.
            return villager.isRevealing || villager.isDying || villager.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() {
            // Stays running until the flags clear, which happens only when the entity is being
            // replaced.
            return canUse();
        }

        @Override
        public void tick() {
            // Hold the villager still for the entire reveal / death animation
            // by stopping the nav path and zeroing delta movement.
            villager.getNavigation().stop();
            // Stopping navigation and zeroing velocity here repeats what tick() and travel() do,
            // covering the goal-selector pass as well.
            villager.setDeltaMovement(Vec3.ZERO);
        }
    }

    // -----------------------------------------------------------------------
    // Tethered wander — keeps the villager near its player (priority 2)
    // -----------------------------------------------------------------------

    static class AtlasVillagerTetheredWanderGoal extends Goal {
        private final AtlasVillagerEntity villager;
        /**
         * Ticks since the last repick. Reset when the goal starts or stops.
         */
        private int repickTimer = 0;
        private static final int REPICK_INTERVAL        = 40;  // ~2 s normal idle wander
        private static final int REPICK_INTERVAL_PANIC  = 12;  // ~0.6 s when fleeing

        public AtlasVillagerTetheredWanderGoal(AtlasVillagerEntity villager) {
            this.villager = villager;
            // Claims only MOVE, so the look goals can still run alongside it.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // The exact opposite of the reveal goal's condition, plus a check for a finished
            // spawn.
            return !villager.isRevealing && !villager.isDying && !villager.hasSpawnedAtlas && !villager.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repickTimer = 0;
            // Restores the normal speed, since a panic may have left the attribute at PANIC_SPEED.
            villager.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            pickTarget();
        }

        @Override
        public void tick() {
            // Apply the panic or normal wander speed every tick.
            if (villager.panicTicks > 0) {
                // Panic is signalled only by panicTicks, which hurt() sets and tick() counts down.
                villager.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PANIC_SPEED);
            } else {
                villager.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            }

            Player nearest = villager.findNearestPlayer();

            // ── Tether logic ────────────────────────────────────────────────
            if (nearest != null) {
                // Measured fresh each tick from the player chosen by findNearestPlayer.
                double dist = villager.distanceTo(nearest);

                if (dist > TETHER_RANGE) {
                    villager.ticksOutOfRange++;
                } else {
                    villager.ticksOutOfRange = 0;
                    // Coming back within TETHER_RANGE ends any walk-back at once and restarts the
                    // patience counter.
                    villager.walkingBackToPlayer = false;
                }

                // The counter keeps rising while the villager walks back, but it cannot retrigger
                // until walkingBackToPlayer is cleared by coming within TETHER_RANGE or by the
                // walk-back path ending. 100 ticks is about 5 seconds at 20 ticks per second.
                if (villager.ticksOutOfRange >= TETHER_CHECK_DELAY && !villager.walkingBackToPlayer) {
                    if (dist > TETHER_RANGE) {
                        // Blocks the idle repicks until the villager gets back or the path ends.
                        villager.walkingBackToPlayer = true;
                        villager.getNavigation().stop();
                        // Navigate toward the player, not a random point
                        villager.getNavigation().moveTo(
                            nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
                    }
                    // Reset on every trigger, so another attempt needs a fresh 100 ticks out of
                    // range.
                    villager.ticksOutOfRange = 0;
                }
            }

            // Arrived back at player, or the walk-back path ended — resume normal wandering
            if (villager.walkingBackToPlayer && nearest != null
                    && (villager.distanceTo(nearest) <= 7.0 || villager.getNavigation().isDone())) {
                // Stopping first lets pickTarget replace the walk-back path with a normal wander
                // point.
                villager.walkingBackToPlayer = false;
                villager.getNavigation().stop();
                pickTarget();
            }

            // Skips the repick timer while heading back, so a random point cannot override the
            // walk-back.
            if (villager.walkingBackToPlayer) return;

            // ── Normal idle wander ──────────────────────────────────────────
            int interval = villager.panicTicks > 0 ? REPICK_INTERVAL_PANIC : REPICK_INTERVAL;
            // Example: with no panic, a repick is considered every 40 ticks. During a panic, every
            // 12 ticks.
            repickTimer++;
            if (repickTimer >= interval) {
                repickTimer = 0;
                // An unfinished path is left alone. The timer has already reset, so the next check
                // is a full interval later.
                if (!villager.getNavigation().isInProgress()) pickTarget();
            }
        }

        /**
         * Picks a random point on a ring around the player when that player is within
         * TETHER_RANGE, otherwise around the villager's own position.
         */
        private void pickTarget() {
            Player nearest = villager.findNearestPlayer();
            double centerX, centerZ;

            if (nearest != null && villager.distanceTo(nearest) <= TETHER_RANGE) {
                centerX = nearest.getX();
                centerZ = nearest.getZ();
            } else {
                centerX = villager.getX();
                centerZ = villager.getZ();
            }

            double angle = villager.random.nextDouble() * Math.PI * 2;
            // The ring runs 2–10 blocks from the centre. Example: angle 0 and distance 5 around a
            // player at x = 100 gives a target at x = 105 with the same z.
            double dist  = 2.0 + villager.random.nextDouble() * 8.0;
            double tx = centerX + Math.cos(angle) * dist;
            double tz = centerZ + Math.sin(angle) * dist;
            // Uses the villager's own Y. The path to that x and z is worked out by the ground
            // navigation.
            villager.getNavigation().moveTo(tx, villager.getY(), tz, 1.0);
        }

        @Override
        public void stop() {
            // Clears the path when a sequence takes over, so no wander movement is left running.
            villager.getNavigation().stop();
            repickTimer = 0;
        }
    }
}
