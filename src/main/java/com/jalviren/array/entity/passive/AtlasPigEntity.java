/*
 * A pig look-alike that wanders near the nearest survival player, may turn into an AtlasEntity,
 * and runs a timed death sequence when its health would reach zero. Server-side tick() drives
 * every timer, and the goals read and write the same package-private fields (isRevealing, isDying,
 * deathRevealPending, panicTicks, tether counters), so a state change in hurt() or startReveal()
 * switches which goal may run. Each state change is mirrored into synced entity data so the
 * client-side renderer and GeckoLib controller can follow it without running the server logic.
 * Both the reveal and the death paths end in spawnAtlas(), which creates the Atlas before
 * discarding the pig.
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
import net.minecraft.world.entity.animal.Pig;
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
 * FAKE ATLAS PIG — A pig disguise of Atlas. It wanders near the nearest
 * player, plays subtle pig idle animations, and has a small chance to reveal
 * itself as Atlas when a player gets close, triggering a jumpscare. If it takes
 * lethal damage, it plays a death animation (with hardmode effects when
 * enabled), and afterwards spawns a full Atlas entity — as if it had revealed itself.
 */
public class AtlasPigEntity extends Pig implements GeoEntity {

    // ── Animation cache ────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The names passed to thenLoop must match the strings checked in isCurrentAnim, or the
     * controller will re-set the idle and walk animations every frame.
     */
    private static final RawAnimation ANIM_IDLE   = RawAnimation.begin().thenLoop("animation.fakepig.idle");
    private static final RawAnimation ANIM_WALK   = RawAnimation.begin().thenLoop("animation.fakepig.walk");
    /**
     * Uses thenPlay rather than thenLoop, so the reveal clip runs once and is not restarted while
     * the reveal flag stays true.
     */
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakepig.reveal");

    // ── Synced data ────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasPigEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Each flag below mirrors server state for the client: tick() returns early on the client, so
     * these values are the only way the renderer sees walking, dying, death progress or the hurt
     * flash.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasPigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasPigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
            SynchedEntityData.defineId(AtlasPigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasPigEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Registers every accessor with its default; get or set on an accessor not defined here would
     * fail, so a new synced value needs a matching define call.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING, false);
        builder.define(DATA_IS_DYING, false);
        builder.define(DATA_DEATH_TICKS, 0);
        builder.define(DATA_SHOW_HURT, false);
    }

    /**
     * Renderer-side getters read only the synced copies, not the plain fields, because the plain
     * fields are updated only on the server.
     */
    public boolean isDyingForRenderer() { return this.entityData.get(DATA_IS_DYING); }
    public int getDeathTimeForRenderer() { return this.entityData.get(DATA_DEATH_TICKS); }
    public boolean isRevealingForRenderer() { return this.entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer() { return this.entityData.get(DATA_IS_WALKING); }
    public boolean isShowingHurtForRenderer() { return this.entityData.get(DATA_SHOW_HURT); }

    /**
     * setRevealing and setSynchedDying update both the server field and its synced copy; the other
     * setters touch only synced data, since their state is not otherwise kept in a field.
     */
    private void setRevealing(boolean val) { isRevealing = val; this.entityData.set(DATA_IS_REVEALING, val); }
    private void setSynchedDying(boolean val) { isDying = val; this.entityData.set(DATA_IS_DYING, val); }
    private void setWalking(boolean val) { this.entityData.set(DATA_IS_WALKING, val); }
    private void setSynchedDeathTicks(int val) { this.entityData.set(DATA_DEATH_TICKS, val); }
    private void setSynchedHurt(boolean val) { this.entityData.set(DATA_SHOW_HURT, val); }

    // ── Hardmode death effects ─────────────────────────────────────────────
    private boolean hardmodeScheduled = false;
    /**
     * Counts ticks since the hardmode sound started; sendHardmodeEffects fires once, when it
     * reaches HARDMODE_DELAY, and hardmodeEffectsSent stops it repeating.
     */
    private int hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false;
    /**
     * Equal to REVEAL_ANIM_TICKS and DEATH_REVEAL_TOTAL, so the delayed effects and spawnAtlas run
     * on the same tick. For example, after death both counters reach 70 together, and the effects
     * are sent just before the Atlas appears.
     */
    private static final int HARDMODE_DELAY = 70;

    // ── Reveal / death state ───────────────────────────────────────────────
    boolean isRevealing = false;
    /**
     * Public and package-visible fields here are read directly by the goal classes and remove(),
     * so changing them outside the setters skips the synced copy.
     */
    public boolean isDying = false;
    boolean hasSpawnedAtlas = false;
    boolean deathRevealPending = false;  // true during the death anim while waiting to spawn Atlas
    /**
     * Counts up from startReveal; the Atlas spawns when it reaches REVEAL_ANIM_TICKS.
     */
    private int revealTicks = 0;
    /**
     * Counts toward AMBIENT_INTERVAL for the idle sound; not saved, so it restarts from zero after
     * a reload.
     */
    private int ambientTicks = 0;
    private int deathRevealTicks = 0;
    /**
     * Capped at DEATH_ROTATION_TICKS and copied to DATA_DEATH_TICKS each tick, so the renderer
     * sees 1 to 20 during the death sequence.
     */
    private int deathRotationTicks = 0;

    /**
     * Set by a non-lethal hit, so that tick() turns DATA_SHOW_HURT off again after
     * HURT_FLASH_DURATION ticks.
     */
    private boolean scheduleHurtClear = false;
    private int hurtClearTicks = 0;
    /**
     * Saved to NBT so the lore unlock runs at most once per pig, even across a reload between
     * reveal and death.
     */
    private boolean loreUnlocked = false;

    // ── Tethering ──────────────────────────────────────────────────────────
    private static final double TETHER_RANGE = 10.0;
    /**
     * The pig must be beyond TETHER_RANGE for this many consecutive goal ticks before it walks
     * back; one tick within range resets the count.
     */
    private static final int TETHER_CHECK_DELAY = 100;
    /**
     * Shared with AtlasPigTetheredWanderGoal, which increments and clears these counters; only
     * panicTicks is saved.
     */
    int ticksOutOfRange = 0;
    boolean walkingBackToPlayer = false;
    int panicTicks = 0;

    // ── Reveal chance ──────────────────────────────────────────────────────
    private static final double REVEAL_RANGE = 5.0;
    /**
     * The search box is inflated by this amount on every side, so any other living AtlasPig inside
     * that box blocks a new spawn.
     */
    private static final double DUPLICATE_RANGE = 128.0;
    /**
     * Used both as the base movement speed attribute and the value the wander goal restores;
     * PANIC_SPEED replaces it while panicTicks is above zero.
     */
    private static final double WANDER_SPEED = 0.30;
    private static final double PANIC_SPEED = 0.25;
    private static final int PANIC_DURATION = 80;
    private static final int REVEAL_ANIM_TICKS = 70;
    private static final int DEATH_REVEAL_TOTAL = 70;
    /**
     * Rolled once per server tick while a player is within REVEAL_RANGE. At 0.006 per tick the
     * expected wait is about 167 ticks, and over 100 ticks in range the chance of at least one
     * reveal is about 45 percent.
     */
    private static final float REVEAL_CHANCE = 0.006f;
    /**
     * Every 80 ticks one roll of nextInt(3) decides the idle sound, so the sound plays on average
     * once every 240 ticks.
     */
    private static final int AMBIENT_INTERVAL = 80;
    private static final int DEATH_ROTATION_TICKS = 20;
    /**
     * The hurt flash from a non-lethal hit lasts this many server ticks before tick() clears it.
     */
    private static final int HURT_FLASH_DURATION = 5;

    // ── Construction ───────────────────────────────────────────────────────
    public AtlasPigEntity(EntityType<? extends Pig> type, Level level) {
        // No experience is dropped, and the pig is flagged persistent so normal despawning does
        // not remove it.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Starts from the vanilla pig attributes and overrides health to 10 and base speed to
     * WANDER_SPEED.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Pig.createAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Floating lets paths cross water, which matches the FloatGoal at priority 0, and door
        // opening lets paths pass through doors.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * These overrides remove fall damage, suffocation checks, freezing, drowning and despawning,
     * so the pig only leaves the world through the death or reveal sequence or discard.
     */
    @Override public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) { return false; }
    @Override public boolean isInWall() { return false; }
    @Override public boolean canFreeze() { return false; }
    @Override public boolean canDrownInFluidType(FluidType type) { return false; }
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }

    // ── Goals ──────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // AtlasPigRevealGoal holds MOVE, LOOK and JUMP at priority 1, so while it runs the wander
        // goal (MOVE) and both look goals (LOOK) are blocked and the pig stays frozen.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AtlasPigRevealGoal(this));
        this.goalSelector.addGoal(2, new AtlasPigTetheredWanderGoal(this));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * Interaction always fails and no item counts as food, so vanilla pig interactions such as
     * saddling and food-based breeding do not apply.
     */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.FAIL; }
    @Override public boolean isFood(ItemStack stack) { return false; }

    // ── Spawn finalization ─────────────────────────────────────────────────
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                         MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Reject if another living AtlasPig is within duplicate range
        if (level instanceof ServerLevel sl) {
            // Only on a server level: any other living AtlasPig in the inflated box makes this new
            // pig discard itself and return without vanilla spawn setup. discard uses the
            // DISCARDED reason, which remove() always lets through.
            List<AtlasPigEntity> nearby = sl.getEntitiesOfClass(AtlasPigEntity.class,
                    getBoundingBox().inflate(DUPLICATE_RANGE),
                    e -> e != this && e.isAlive());
                if (!nearby.isEmpty()) {
                    this.discard();
                    return spawnData;
                }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // ── NBT save / load ────────────────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the reveal, death, panic, lore and hardmode state so a sequence that is running
        // resumes after a reload; walking, hurt-clear and tether counters are not saved and
        // restart from their defaults.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasPigIsRevealing", isRevealing);
        tag.putBoolean("AtlasPigIsDying", isDying);
        tag.putBoolean("AtlasPigHasSpawned", hasSpawnedAtlas);
        tag.putBoolean("AtlasPigDeathRevealPending", deathRevealPending);
        tag.putInt("AtlasPigRevealTicks", revealTicks);
        tag.putInt("AtlasPigDeathRevealTicks", deathRevealTicks);
        tag.putInt("AtlasPigDeathRotationTicks", deathRotationTicks);
        tag.putBoolean("AtlasPigLoreUnlocked", loreUnlocked);
        tag.putInt("AtlasPigPanicTicks", panicTicks);
        tag.putBoolean("AtlasPigHardmodeScheduled", hardmodeScheduled);
        tag.putInt("AtlasPigHardmodeDelayTicks", hardmodeDelayTicks);
        tag.putBoolean("AtlasPigHardmodeEffectsSent", hardmodeEffectsSent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is optional, so older saves without a key keep the field's default; the synced
        // values are restored here as well so clients see the state right after loading.
        if (tag.contains("AtlasPigIsRevealing")) setRevealing(tag.getBoolean("AtlasPigIsRevealing"));
        // A pig that was dying is loaded with the hurt flash on, matching the state hurt() sets at
        // death, because the clear timer never runs while dying.
        if (tag.contains("AtlasPigIsDying")) { isDying = tag.getBoolean("AtlasPigIsDying"); this.entityData.set(DATA_IS_DYING, isDying); if (isDying) this.entityData.set(DATA_SHOW_HURT, true); }
        if (tag.contains("AtlasPigHasSpawned")) hasSpawnedAtlas = tag.getBoolean("AtlasPigHasSpawned");
        if (tag.contains("AtlasPigLoreUnlocked")) this.loreUnlocked = tag.getBoolean("AtlasPigLoreUnlocked");
        if (tag.contains("AtlasPigDeathRevealPending")) deathRevealPending = tag.getBoolean("AtlasPigDeathRevealPending");
        if (tag.contains("AtlasPigRevealTicks")) revealTicks = tag.getInt("AtlasPigRevealTicks");
        if (tag.contains("AtlasPigDeathRevealTicks")) deathRevealTicks = tag.getInt("AtlasPigDeathRevealTicks");
        // Clamped to DEATH_ROTATION_TICKS so the renderer never gets a death tick count above 20,
        // even if a larger counter was stored.
        if (tag.contains("AtlasPigDeathRotationTicks")) { deathRotationTicks = tag.getInt("AtlasPigDeathRotationTicks"); this.entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS)); }
        if (tag.contains("AtlasPigPanicTicks")) panicTicks = tag.getInt("AtlasPigPanicTicks");
        if (tag.contains("AtlasPigHardmodeScheduled")) hardmodeScheduled = tag.getBoolean("AtlasPigHardmodeScheduled");
        if (tag.contains("AtlasPigHardmodeDelayTicks")) hardmodeDelayTicks = tag.getInt("AtlasPigHardmodeDelayTicks");
        if (tag.contains("AtlasPigHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasPigHardmodeEffectsSent");
    }

    // ── Damage ─────────────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is handled only on the server, and the pig cannot be hurt while revealing, after
        // the Atlas has spawned, or during the death sequence.
        if (this.level().isClientSide()) return false;
        if (isRevealing || hasSpawnedAtlas) return false;
        if (isDying) return false;

        // Environment-based damage (drowning, suffocation, freezing) is ignored.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING)) {
            // Ignored damage returns false before any sound, flash or knockback, so drowning, wall
            // and freezing sources leave no visible effect.
            return false;
        }

        // Play hurt sound
        this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_DISGUISE_PIG_HURT.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);

        // Turns on the hurt flash. Clearing invulnerableTime means every later hit is processed at
        // once, with no vanilla pause between hits.
        this.entityData.set(DATA_SHOW_HURT, true);
        this.invulnerableTime = 0;

        // Knockback points horizontally away from the attacker. For an attacker 3 blocks to the
        // west, kx = 3 normalises to 1 and the push is (0.4, 0.3, 0). If both stand at the same x
        // and z, kdist is 0, the zero vector is kept, and only the upward 0.3 applies.
        if (source.getEntity() != null) {
            double kx = this.getX() - source.getEntity().getX();
            double kz = this.getZ() - source.getEntity().getZ();
            double kdist = Math.sqrt(kx * kx + kz * kz);
            if (kdist > 0) { kx /= kdist; kz /= kdist; }
            this.setDeltaMovement(kx * 0.4, 0.3, kz * 0.4);
            this.hasImpulse = true;
            }

        // Health is reduced by the raw amount here rather than through vanilla damage handling.
        // For example, at 10 health a 4-damage hit leaves 6 and causes fleeing, and a later
        // 6-damage hit reaches 0 and starts the death sequence.
        if (this.getHealth() - amount <= 0) {
            // Die
            isDying = true;
            this.entityData.set(DATA_IS_DYING, true);
            deathRevealPending = true;
            deathRevealTicks = 0;
            deathRotationTicks = 0;
            this.setSynchedDeathTicks(0);
            this.setSynchedHurt(true);
            this.unlockLoreForAllPlayers(); // Unlock Atlas lorebook page

            // Start hardmode sound immediately when pig dies (if hardmode enabled)
            boolean currentHardmode = Config.ENABLE_HARDMODE.get(); // Read value as a normal Java boolean
            // Hardmode starts the long chase sound at the moment of death and schedules the
            // delayed effects, which tick() sends HARDMODE_DELAY ticks later.
            if (currentHardmode) {
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
                hardmodeScheduled = true;
                hardmodeDelayTicks = 0;
                hardmodeEffectsSent = false;
            }

            // Play death sound
            this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_DISGUISE_PIG_DEATH.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
            
            // Cancel death so we can play death animation
        this.setHealth(0.01f);
        // Health is set to 0.01 rather than 0 so the entity stays alive through the
        // DEATH_REVEAL_TOTAL ticks of the death animation, and invulnerability blocks other damage
        // paths meanwhile.
        this.setInvulnerable(true);
            return true;
        } else {
            // Flee
            this.setHealth(this.getHealth() - amount);
            // A non-lethal hit starts PANIC_DURATION ticks of panic, which the wander goal uses
            // for its speed and faster repick interval. Stopping navigation makes the goal pick a
            // new target soon.
            panicTicks = PANIC_DURATION;
            this.getNavigation().stop();
            scheduleHurtClear = true;
            hurtClearTicks = 0;
            return true;
            }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // While the death sequence runs and no Atlas exists yet, every removal reason except
        // DISCARDED is ignored, so only discard() can end the pig before spawnAtlas has run.
        if (isDying && !hasSpawnedAtlas && reason != Entity.RemovalReason.DISCARDED) return;
        super.remove(reason);
    }

    // ── Ticking ────────────────────────────────────────────────────────────

    @Override
    public void travel(Vec3 travelVector) {
        // Motion is zeroed every travel call while dying or revealing, in addition to the goal and
        // tick() stopping navigation, so knockback or pushing cannot move it.
        if (isDying || isRevealing) { this.setDeltaMovement(Vec3.ZERO); return; }
        super.travel(travelVector);
    }

    @Override
    public void tick() {
        // super.tick runs on both sides for vanilla behaviour; everything after it runs only on
        // the server, which then pushes results to clients through synced data.
        super.tick();
        if (this.level().isClientSide()) return;

        // The flash is cleared only when not dying, so a pig that dies during the flash keeps it
        // on for the whole death animation.
        if (scheduleHurtClear && !isDying) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks = 0;
                this.setSynchedHurt(false);
            }
        }

        // The death branch returns at its end, so panic, ambient sound, reveal checks and the
        // walking flag are all skipped until the Atlas spawns.
        if (deathRevealPending) {
            if (deathRotationTicks < DEATH_ROTATION_TICKS) {
                deathRotationTicks++;
                this.setSynchedDeathTicks(deathRotationTicks);
            }

            // Delayed hardmode effects (screen shake) — sound already started at death
            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }

            // The Atlas spawns on the tick this counter reaches DEATH_REVEAL_TOTAL, so 70 server
            // ticks after the lethal hit.
            deathRevealTicks++;
            this.setDeltaMovement(Vec3.ZERO);
            this.getNavigation().stop();

            if (deathRevealTicks >= DEATH_REVEAL_TOTAL && !hasSpawnedAtlas) {
                hasSpawnedAtlas = true;
                deathRevealPending = false;
                spawnAtlas();
            }
            return;
        }

        // Once the Atlas has been spawned nothing else runs, which also covers the short window
        // before the discard takes effect.
        if (hasSpawnedAtlas) return;

        // During a reveal, revealTicks is incremented before the hardmode check, so with hardmode
        // both counters reach 70 on the same tick and the effects are sent just before spawnAtlas.
        if (isRevealing) {
                revealTicks++;

                // ── Delayed hardmode effects start HARDMODE_DELAY ticks after reveal ──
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

        // ── Panic timer ──────────────────────────────────────────────────────────
        if (panicTicks > 0) panicTicks--;

        // ── Ambient pig idle sounds on normal conditions.
        ambientTicks++;
        // The interval counter keeps running even when the one-in-three roll fails, so the chances
        // stay evenly spaced every 80 ticks. Pitch is randomised between 0.8 and 1.2.
        if (ambientTicks >= AMBIENT_INTERVAL) {
            ambientTicks = 0;
            // Play a subtle pig sound with a one-in-three chance
            if (this.random.nextInt(3) == 0) {
                this.level().playSound(null, this.blockPosition(), ModSounds.ATLAS_DISGUISE_PIG.get(), SoundSource.NEUTRAL, 1.0f, 0.8f + this.random.nextFloat() * 0.4f);
            }
        }

        // ── Check reveal conditions ──────────────────────────────────────────────
            Player nearest = findNearestPlayer();
            // Checks only the nearest player; a reveal start returns at once, so the walking flag
            // is not updated on that tick.
            if (nearest != null) {
                double distToPlayer = this.distanceTo(nearest);

                // Reveal when a player gets close — 0.6% chance per tick
                if (!isDying && !isRevealing && distToPlayer <= REVEAL_RANGE && this.random.nextFloat() < REVEAL_CHANCE) {
                startReveal();
                return;
                }

            // Walking means horizontal speed squared above 0.0001, that is faster than 0.01 blocks
            // per tick. The flag is updated only while some player is found, so with no player
            // nearby it keeps its last value.
            Vec3 vel = this.getDeltaMovement();
            boolean moving = vel.x * vel.x + vel.z * vel.z > 0.0001;
            this.setWalking(moving);
        }
    }

    /** Triggers hardmode client effects (HUD shake, and window shake if enabled) for the nearest player. */
    private void sendHardmodeEffects() {
        // Only the single nearest player found by findNearestPlayer gets the effects, and only if
        // it is a ServerPlayer; with nobody in range nothing is sent.
        Player nearest = findNearestPlayer();
        if (nearest instanceof ServerPlayer sp) {
            // Always send HUD shake component
            ModNetwork.sendAtlasHudShake(sp, true);
            // Only send window shake if screen shaking is enabled
            if (Config.ENABLE_SCREEN_SHAKING.get()) {
                ModNetwork.sendAtlasWindowShake(sp, true);
            }
        }
    }

    /**
     * The flag is set before the server check, so a second call does nothing. Every player on the
     * server gets the page, not only those near the pig.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (this.level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                LoreBookEvents.unlock(sp, "atlas");
            }
        }
    }

    /**
     * The guard stops a second reveal, and stops a reveal during death or after the Atlas has
     * spawned. Setting base speed to 0 stops movement even if a path is still held.
     */
    private void startReveal() {
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        this.setRevealing(true);
        this.revealTicks = 0;
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();

        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_PASSIVE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0f, 1.0f);

        // Start hardmode sound at reveal start if hardmode enabled
        boolean currentHardmode = Config.ENABLE_HARDMODE.get();
        if (currentHardmode) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
            hardmodeScheduled = true;
            hardmodeDelayTicks = 0;
            hardmodeEffectsSent = false;
        }

        this.unlockLoreForAllPlayers(); // Unlock Atlas lorebook page
    }

    /**
     * Sixty particles are placed at a random angle, 0.5 to 3 blocks out horizontally and 0 to 3
     * blocks up, so they fill a short cylinder around the pig.
     */
    private void spawnAtlas() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        // Particles first
        for (int i = 0; i < 60; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            double dist = 0.5 + this.random.nextDouble() * 2.5;
            double h = this.random.nextDouble() * 3.0;
            sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    this.getX() + Math.cos(angle) * dist,
                    this.getY() + h,
                    this.getZ() + Math.sin(angle) * dist,
                    1, 0, 0, 0, 0);
        }

        // Spawn Atlas first (silently), then discard the pig — if Atlas fails to spawn, the pig stays
        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        // If the Atlas cannot be created the method returns before discard, so the pig stays in
        // the world.
        if (atlas == null) { return; }

        // The Atlas takes the pig's exact position and rotation, so the swap appears to happen in
        // place.
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setSkipSpawnChaseSound(true); // the short chase sound is handled below
        sl.addFreshEntity(atlas);

        // Without hardmode, play the short chase sound (hardmode already started the long one)
        boolean hardmode = Config.ENABLE_HARDMODE.get();
        // Hardmode already started the long chase sound at death or reveal, so the short one plays
        // only without hardmode.
        if (!hardmode) {
            atlas.playShortChaseSound();
        }

        // Immediately chase the nearest player within 65 blocks
        Player nearest = findNearestPlayer();
        // The Atlas targets the same nearest survival player the pig used; with nobody in range it
        // spawns with no target.
        if (nearest != null) {
            atlas.setTarget(nearest);
        }

        // NOW kill the pig — Atlas exists in the world
        this.discard();
    }

    /** Find the nearest alive, non-spectator, non-creative player within 65 blocks. */
    @Nullable
    Player findNearestPlayer() {
        // The search uses a box reaching 65 blocks in each direction, not a sphere, so a player
        // near a box corner can be farther than 65 blocks away. Dead, spectator and creative
        // players are filtered out. Squared distances are compared to avoid square roots; on a tie
        // the first player in the list wins.
        List<Player> players = this.level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(65.0),
                player -> player.isAlive() && !player.isSpectator() && !player.isCreative());
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < bestDistance) { bestDistance = d; best = p; }
        }
        return best;
    }

    // ── GeckoLib ───────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller with a transition time of 0, so switches between idle, walk and reveal
        // happen at once.
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Runs on the client and reads only synced data: reveal overrides everything, and otherwise
     * either the synced walking flag or GeckoLib's own movement check selects walk over idle.
     */
    private PlayState animController(AnimationState<AtlasPigEntity> state) {
        var c = state.getController();
        if (this.entityData.get(DATA_IS_REVEALING)) { c.setAnimation(ANIM_REVEAL); return PlayState.CONTINUE; }

        boolean walking = this.entityData.get(DATA_IS_WALKING) || state.isMoving();
        // An animation is set only when it is not already current, so a looping idle or walk is
        // not re-set every frame.
        if (!walking) { if (!isCurrentAnim(c, "animation.fakepig.idle")) c.setAnimation(ANIM_IDLE); return PlayState.CONTINUE; }
        if (!isCurrentAnim(c, "animation.fakepig.walk")) c.setAnimation(ANIM_WALK);
        return PlayState.CONTINUE;
    }

    /**
     * Returns false when nothing is playing yet, so the first call always sets an animation.
     */
    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── Sounds ──────────────────────────────────────────────────────────────
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    /**
     * Returning null silences the vanilla pig sounds; hurt() and tick() play the custom sounds
     * with explicit volume and pitch instead.
     */
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    // ── Misc ───────────────────────────────────────────────────────────────
    @Override public boolean isPushable() { return false; }
    /**
     * No name tag is shown, and breeding returns no offspring.
     */
    @Override public boolean shouldShowName() { return false; }
    @Override @Nullable public Pig getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    // ── Goals ──────────────────────────────────────────────────────────────

    static class AtlasPigRevealGoal extends Goal {
        /**
         * Freezes the pig for as long as it is revealing, dying or waiting for the death spawn, by
         * stopping navigation and motion every goal tick.
         */
        private final AtlasPigEntity pig;
        public AtlasPigRevealGoal(AtlasPigEntity entity) {
            this.pig = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        /**
         * canContinueToUse repeats this check, so the goal ends as soon as none of the three
         * states holds.
         */
        @Override public boolean canUse() { return pig.isRevealing || pig.isDying || pig.deathRevealPending; }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            pig.getNavigation().stop();
            pig.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Keeps the pig wandering near the nearest player, walks it back after it has spent too long
     * beyond TETHER_RANGE, and repicks targets faster while panicking.
     */
    static class AtlasPigTetheredWanderGoal extends Goal {
        private final AtlasPigEntity pig;
        private int repickTimer = 0;
        /**
         * Goal ticks between repick attempts: 40 normally, 12 while panicking, so a hit pig
         * changes direction more often.
         */
        private static final int REPICK_INTERVAL_NORMAL = 40;
        private static final int REPICK_INTERVAL_PANIC = 12;

        public AtlasPigTetheredWanderGoal(AtlasPigEntity entity) {
            this.pig = entity;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // The goal stops in any reveal or death state, which lets AtlasPigRevealGoal hold the
            // MOVE flag.
            return !pig.isRevealing && !pig.isDying && !pig.hasSpawnedAtlas && !pig.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() {
            repickTimer = 0;
            // Restores the normal wander speed, since startReveal sets the base speed to 0, and
            // picks a first target at once.
            pig.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            pickTarget();
        }

        @Override
        public void tick() {
            // Speed: panic or normal
            if (pig.panicTicks > 0) {
                // Speed is set again on every goal tick, so panic speed ends on the first tick
                // after panicTicks reaches zero in tick().
                pig.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PANIC_SPEED);
            } else {
                pig.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            }

            // ── Tethering ────────────────────────────────────────────────────────
            Player nearest = pig.findNearestPlayer();
            // For example, a player 12 blocks away adds one per tick, and after 100 such ticks in
            // a row the walk-back starts; coming within 10 blocks clears the count and any
            // walk-back.
            if (nearest != null) {
                double dist = pig.distanceTo(nearest);
                if (dist > TETHER_RANGE) {
                    pig.ticksOutOfRange++;
                } else {
                    pig.ticksOutOfRange = 0;
                    pig.walkingBackToPlayer = false;
                }

                // A new walk-back starts only when none is running; the counter is reset so a
                // failed walk-back must wait another TETHER_CHECK_DELAY ticks.
                if (pig.ticksOutOfRange >= TETHER_CHECK_DELAY && !pig.walkingBackToPlayer) {
                    if (dist > TETHER_RANGE) {
                        pig.walkingBackToPlayer = true;
                        pig.getNavigation().stop();
                    // Navigates to the player's position at the time of the check, not following
                    // later movement; reaching within 7 blocks or finishing the path ends the
                    // walk-back.
                    pig.getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
                        pig.ticksOutOfRange = 0;
                    }
                }
            }

            if (pig.walkingBackToPlayer) {
                // The walk back ends inside 7 blocks, which leaves 3 blocks of slack so it does
                // not flip at the 10-block edge, or when the path ends. While no player is found,
                // the pig stays in this mode and skips repicking.
                if (nearest != null && (pig.distanceTo(nearest) <= TETHER_RANGE - 3.0 || pig.getNavigation().isDone())) {
                    pig.walkingBackToPlayer = false;
                    pig.getNavigation().stop();
                    pickTarget();
                }
                return;
            }

            // Repicking happens only when the current path has finished, so the interval sets how
            // soon a new target follows a finished walk.
            int interval = pig.panicTicks > 0 ? REPICK_INTERVAL_PANIC : REPICK_INTERVAL_NORMAL;
            repickTimer++;
            if (repickTimer >= interval) {
                repickTimer = 0;
                if (!pig.getNavigation().isInProgress()) pickTarget();
            }
        }

        /**
         * Targets are centred on the nearest player only while that player is within TETHER_RANGE;
         * otherwise they are centred on the pig, and tethering must bring it back first.
         */
        private void pickTarget() {
            Player nearest = pig.findNearestPlayer();
            double centerX, centerZ;
            if (nearest != null && pig.distanceTo(nearest) <= TETHER_RANGE) {
                centerX = nearest.getX();
                centerZ = nearest.getZ();
            } else {
                centerX = pig.getX();
                centerZ = pig.getZ();
            }

            // A random angle and a distance of 2 to 10 blocks give the target. For angle 0 and
            // distance 5, the target is centre x plus 5 at the same z.
            double angle = pig.random.nextDouble() * 2 * Math.PI;
            double dist = 2.0 + pig.random.nextDouble() * 8.0;
            double tx = centerX + Math.cos(angle) * dist;
            double tz = centerZ + Math.sin(angle) * dist;
            // The pig's own Y is used as the target height, and the navigator finds a reachable
            // spot near that point.
            pig.getNavigation().moveTo(tx, pig.getY(), tz, 1.0);
        }

        @Override
        public void stop() {
            // Stopping navigation here means a path started while wandering does not keep going
            // once a reveal or death state takes over.
            pig.getNavigation().stop();
            repickTimer = 0;
        }
    }
}
