/*
 * A mob that looks and wanders like a sheep but never dies normally. When a player comes within
 * reveal range it may randomly freeze, or a lethal hit starts a death sequence; either way, after
 * 70 ticks it replaces itself with an AtlasEntity that targets the nearest player. Server state
 * lives in plain fields saved to NBT, and a few flags are mirrored into synched entity data so the
 * client renderer and the GeckoLib controller can read them. tick drives every timer, while two
 * goals split movement: one holds the mob still during the reveal or death, the other keeps it
 * wandering near the nearest player.
 */
package com.jalviren.array.entity.passive;

import com.jalviren.array.Config;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;

import java.lang.reflect.Field;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.EatBlockGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Sheep;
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
 * Extends Sheep for its model and base behaviour, but replaces its goals, interactions, sounds and
 * damage handling.
 */
public class AtlasSheepEntity extends Sheep implements GeoEntity {

    /**
     * The cache returned by getAnimatableInstanceCache. GeckoLib keeps this entity's animation
     * state here.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Idle and walk loop, while the reveal plays once. The names must match the strings that
     * animController passes to isCurrentAnim.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.fakesheep.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.fakesheep.walk");
    private static final RawAnimation ANIM_REVEAL = RawAnimation.begin().thenPlay("animation.fakesheep.reveal");

    /**
     * The client copy of isRevealing. The plain field is only updated on the server, because tick
     * returns early on the client.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasSheepEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasSheepEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasSheepEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts up to DEATH_ROTATION_TICKS (20) during the death sequence, so the renderer can
     * animate the fall from it.
     */
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
            SynchedEntityData.defineId(AtlasSheepEntity.class, EntityDataSerializers.INT);
    /**
     * True for HURT_FLASH_DURATION ticks after a non-lethal hit. It stays true once dying, because
     * tick skips the clear while isDying is set.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasSheepEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Past this distance from the nearest player, the wander goal counts ticks out of range and,
     * after TETHER_CHECK_DELAY ticks, walks back.
     */
    private static final double TETHER_RANGE = 10.0;
    private static final int TETHER_CHECK_DELAY = 100;
    private static final double REVEAL_RANGE = 5.0;
    /**
     * finalizeSpawn discards a new sheep if another live one sits inside its box grown by this
     * much on every axis. That is a cube, so a corner neighbour up to about 221 blocks away
     * (128·√3) still counts.
     */
    private static final double DUPLICATE_RANGE = 128.0;
    private static final double WANDER_SPEED = 0.3;
    /**
     * Base movement speed while panicTicks is positive; the wander goal swaps it with WANDER_SPEED
     * every tick.
     */
    private static final double PANIC_SPEED = 0.25;    
    private static final int PANIC_DURATION = 80;
    private static final int REVEAL_ANIM_TICKS = 70;
    private static final int DEATH_REVEAL_TOTAL = REVEAL_ANIM_TICKS;
    /**
     * Rolled once per tick while a player is within REVEAL_RANGE. On average the reveal starts
     * after about 167 ticks (1 / 0.006), roughly 8 seconds.
     */
    private static final float REVEAL_CHANCE = 0.006F;
    /**
     * Every 80 ticks there is a 1 in 3 chance of the ambient sound, so it plays about once every
     * 240 ticks on average.
     */
    private static final int AMBIENT_INTERVAL = 80;
    private static final int DEATH_ROTATION_TICKS = 20;
    private static final int HURT_FLASH_DURATION = 5;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Super must run first so the Sheep's own synched keys exist. The defaults here match the
        // plain fields' initial values.
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING, false);
        builder.define(DATA_IS_DYING, false);
        builder.define(DATA_DEATH_TICKS, 0);
        builder.define(DATA_SHOW_HURT, false);
    }

    /**
     * Renderer getters read the synched data rather than the plain fields, which stay at their
     * defaults on the client.
     */
    public boolean isDyingForRenderer() { return this.entityData.get(DATA_IS_DYING); }
    public int getDeathTimeForRenderer() { return this.entityData.get(DATA_DEATH_TICKS); }
    public boolean isRevealingForRenderer() { return this.entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer() { return this.entityData.get(DATA_IS_WALKING); }
    public boolean isShowingHurtForRenderer() { return this.entityData.get(DATA_SHOW_HURT); }

    /**
     * Keeps the server field and its synched copy in step; both reveal checks and the animation
     * depend on them agreeing.
     */
    private void setRevealing(boolean v) {
        this.isRevealing = v;
        this.entityData.set(DATA_IS_REVEALING, v);
    }

    private void setSynchedDying(boolean v) {
        this.isDying = v;
        this.entityData.set(DATA_IS_DYING, v);
    }

    /**
     * Walking has no server field: it only feeds the client animation and is recomputed each tick.
     */
    private void setWalking(boolean v) {
        this.entityData.set(DATA_IS_WALKING, v);
    }

    private void setSynchedDeathTicks(int t) {
        this.entityData.set(DATA_DEATH_TICKS, t);
    }

    private void setSynchedHurt(boolean v) {
        this.entityData.set(DATA_SHOW_HURT, v);
    }

    /**
     * Hardmode effects are armed by hurt or startReveal, counted up to HARDMODE_DELAY in tick, and
     * effectsSent makes sure the shake packets go out once.
     */
    private boolean hardmodeScheduled = false;
    private int hardmodeDelayTicks = 0;
    private boolean hardmodeEffectsSent = false;
    private static final int HARDMODE_DELAY = REVEAL_ANIM_TICKS;    
    /**
     * Package-private so the goals can read it directly; change it only through setRevealing so
     * the client stays in step.
     */
    boolean isRevealing = false;
    public boolean isDying = false;
    boolean hasSpawnedAtlas = false;

    /**
     * True from a lethal hit until spawnAtlas runs. While set, tick runs only the death branch.
     */
    boolean deathRevealPending = false;

    private int revealTicks = 0;
    private int ambientTicks = 0;
    private int deathRevealTicks = 0;
    private int deathRotationTicks = 0;
    /**
     * Set by a non-lethal hit; tick then clears DATA_SHOW_HURT after HURT_FLASH_DURATION ticks.
     */
    private boolean   scheduleHurtClear = false;
    private int hurtClearTicks = 0;
    /**
     * Saved, so a reloaded sheep does not unlock the lore book a second time.
     */
    private boolean loreUnlocked = false;

    /**
     * Both tether fields are owned by AtlasSheepTetheredWanderGoal; the entity only stores them.
     */
    int ticksOutOfRange = 0;
    boolean walkingBackToPlayer = false;

    /**
     * Set to PANIC_DURATION by a non-lethal hit and decremented once per tick in tick. While
     * positive, the wander goal switches to PANIC_SPEED and picks a new target every 12 ticks
     * instead of 40.
     */
    int panicTicks = 0;

    /**
     * No experience drop and no despawning. The Atlas spawned from it is also made persistent.
     */
    public AtlasSheepEntity(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        
        // Sheep only creates its eat-grass goal in registerGoals, which is replaced here,
        // so the private field is filled in by reflection (deobfuscated name, then SRG name).
        try {
            Field f = Sheep.class.getDeclaredField("eatBlockGoal");
            f.setAccessible(true);
            f.set(this, new EatBlockGoal(this));
        } catch (Exception e) {
            try {
                Field f = Sheep.class.getDeclaredField("f_29759_");
                f.setAccessible(true);
                f.set(this, new EatBlockGoal(this));
            } catch (Exception e2) {
                System.err.println("[AtlasSheep] Could not init eatBlockGoal: " + e2.getMessage());
            }
        }
    }

    /**
     * Left empty, so the Sheep's own server AI step does not run for this entity.
     */
    @Override protected void customServerAiStep() {}

    /**
     * Starts from the Sheep attributes, then sets health to 10 and speed to WANDER_SPEED, the
     * value the wander goal restores.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Sheep.createAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Floating and door opening let tether walk-backs cross water and doors.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Fall, suffocation, freezing and drowning never harm it; hurt also rejects these damage
     * types.
     */
    @Override public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource src) { return false; }
    @Override public boolean isInWall() { return false; }
    @Override public boolean canFreeze() { return false; }

    @Override public boolean canDrownInFluidType(FluidType type) { return false; }

    /**
     * An empty despawn check plus requiresCustomPersistence keep the sheep loaded until it
     * reveals.
     */
    @Override public void checkDespawn() {} 
    @Override public boolean requiresCustomPersistence() { return true; }

    /**
     * Replaces all Sheep goals, so there is no panic, breeding, tempting or grass eating from the
     * parent class. The reveal goal at priority 1 takes MOVE, LOOK and JUMP, which blocks the
     * wander and look goals while it runs.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AtlasSheepRevealGoal(this));
        this.goalSelector.addGoal(2, new AtlasSheepTetheredWanderGoal(this));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * Refuses every player interaction, feeding and shearing.
     */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.FAIL; }
    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public boolean readyForShearing() { return false; }

    /**
     * Keeps at most one live sheep per area. A second one spawned within the 128-block box is
     * discarded and returns spawnData without running the parent's spawn setup.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel serverLevel) {
            List<AtlasSheepEntity> nearby = serverLevel.getEntitiesOfClass(
                    AtlasSheepEntity.class,
                    this.getBoundingBox().inflate(DUPLICATE_RANGE),
                    e -> e != this && e.isAlive()
            );
            if (!nearby.isEmpty()) {
                this.discard();
                return spawnData;
            }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasSheepIsRevealing",      isRevealing);
        tag.putBoolean("AtlasSheepIsDying",          isDying);
        tag.putBoolean("AtlasSheepHasSpawned",       hasSpawnedAtlas);
        tag.putBoolean("AtlasSheepDeathRevealPending", deathRevealPending);
        tag.putInt("AtlasSheepRevealTicks",       revealTicks);
        tag.putBoolean("AtlasSheepLoreUnlocked",  loreUnlocked);
        tag.putInt("AtlasSheepDeathRevealTicks",     deathRevealTicks);
        tag.putInt("AtlasSheepDeathRotationTicks",   deathRotationTicks);
        tag.putInt("AtlasSheepPanicTicks",        panicTicks);
        tag.putBoolean("AtlasSheepHardmodeScheduled",   hardmodeScheduled);
        tag.putInt("AtlasSheepHardmodeDelayTicks",      hardmodeDelayTicks);
        tag.putBoolean("AtlasSheepHardmodeEffectsSent", hardmodeEffectsSent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is optional, so a tag that lacks one leaves that field at its default. Synched
        // copies are restored alongside the fields the renderer depends on.
        super.readAdditionalSaveData(tag);
        if (tag.contains("AtlasSheepIsRevealing"))       setRevealing(tag.getBoolean("AtlasSheepIsRevealing"));
        if (tag.contains("AtlasSheepIsDying")) {
            isDying = tag.getBoolean("AtlasSheepIsDying");
            this.entityData.set(DATA_IS_DYING, isDying);
            // The hurt flag is never cleared while dying, so a dying sheep loaded from disk shows
            // it again.
            if (isDying) this.entityData.set(DATA_SHOW_HURT, true);
        }
        if (tag.contains("AtlasSheepLoreUnlocked")) loreUnlocked = tag.getBoolean("AtlasSheepLoreUnlocked");
        if (tag.contains("AtlasSheepHasSpawned"))
            hasSpawnedAtlas = tag.getBoolean("AtlasSheepHasSpawned");
        if (tag.contains("AtlasSheepDeathRevealPending"))
            deathRevealPending = tag.getBoolean("AtlasSheepDeathRevealPending");
        if (tag.contains("AtlasSheepRevealTicks"))    revealTicks      = tag.getInt("AtlasSheepRevealTicks");
        if (tag.contains("AtlasSheepDeathRevealTicks")) deathRevealTicks = tag.getInt("AtlasSheepDeathRevealTicks");
        if (tag.contains("AtlasSheepDeathRotationTicks")) {
            deathRotationTicks = tag.getInt("AtlasSheepDeathRotationTicks");
            // Clamped to DEATH_ROTATION_TICKS, the same upper bound tick enforces.
            this.entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS));
        }
        if (tag.contains("AtlasSheepPanicTicks"))     panicTicks       = tag.getInt("AtlasSheepPanicTicks");
        if (tag.contains("AtlasSheepHardmodeScheduled"))   hardmodeScheduled   = tag.getBoolean("AtlasSheepHardmodeScheduled");
        if (tag.contains("AtlasSheepHardmodeDelayTicks"))  hardmodeDelayTicks  = tag.getInt("AtlasSheepHardmodeDelayTicks");
        if (tag.contains("AtlasSheepHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasSheepHardmodeEffectsSent");
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        if (isRevealing || hasSpawnedAtlas) return false;

        if (isDying) return false;

        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FREEZE)) return false;
        if (source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING)) return false;

        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_DISGUISE_SHEEP_HURT.get(),
                SoundSource.NEUTRAL, 1.0f, 1.0f);

        setSynchedHurt(true);

        // No invulnerability window follows a hit, so rapid hits each count.
        this.invulnerableTime = 0;

        // Knockback is a unit vector away from the attacker scaled by 0.4, plus 0.3 upward. An
        // attacker 3 blocks west and 4 blocks north gives kd = 5, so the push is (0.24, 0.3,
        // 0.32). Hits from directly above skip the normalising step and get only the upward push.
        if (source.getEntity() != null) {
            double kx = this.getX() - source.getEntity().getX();
            double kz = this.getZ() - source.getEntity().getZ();
            double kd = Math.sqrt(kx * kx + kz * kz);
            if (kd > 0) { kx /= kd; kz /= kd; }
            this.setDeltaMovement(kx * 0.4, 0.3, kz * 0.4);
            this.hasImpulse = true;
        }

        // A lethal hit does not kill the disguise: it starts the death reveal that turns into Atlas.
        if (this.getHealth() - amount <= 0.0f) {
            setSynchedDying(true);          
            deathRevealPending = true;
            deathRevealTicks   = 0;
            deathRotationTicks = 0;
            setSynchedDeathTicks(0);
            setSynchedHurt(true);

            // Lore unlocks here as well as in startReveal, so either route reveals it.
            unlockLoreForAllPlayers();
            boolean currentHardmode = Config.ENABLE_HARDMODE.get();
            if (currentHardmode) {
                level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
                hardmodeScheduled      = true;
                hardmodeDelayTicks     = 0;
                hardmodeEffectsSent    = false;
            }
            level().playSound(null, this.blockPosition(),
                    ModSounds.ATLAS_DISGUISE_SHEEP_DEATH.get(),
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Health stays just above zero and the mob turns invulnerable, so the game never
            // treats it as dead. The remove override also blocks non-discard removal until
            // spawnAtlas.
            this.setHealth(0.01f);
            this.setInvulnerable(true);
            return true;
        }

        this.setHealth(this.getHealth() - amount);
        // Stopping navigation lets the wander goal pick a new, faster-cadence target on its next
        // repick.
        panicTicks = PANIC_DURATION;
        this.getNavigation().stop();

        scheduleHurtClear = true;
        hurtClearTicks    = 0;

        return true;
    }

    // While the death reveal runs, only an explicit discard may remove the entity.
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Once Atlas has spawned, or when spawnAtlas discards it, removal goes through normally.
        if (isDying && !hasSpawnedAtlas && reason != Entity.RemovalReason.DISCARDED) return;
        super.remove(reason);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Freezes all movement during the reveal or death, including knockback applied on the
        // lethal hit.
        if (isDying || isRevealing) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }

    @Override
    public void tick() {
        // Super runs on both sides; the custom logic below is server-only. The branches return
        // early in priority order: death sequence, already spawned, reveal, then normal wandering.
        super.tick();
        if (this.level().isClientSide()) return;

        // Hurt flashes clear only when not dying; the dying state keeps the flag set for good.
        if (scheduleHurtClear && !isDying) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }

        // Both hardmodeDelayTicks and deathRevealTicks start at 0 on the lethal hit and rise once
        // per tick. Both therefore reach 70 on the same tick: the shake packets go first, then
        // Atlas spawns.
        if (deathRevealPending) {
            if (deathRotationTicks < DEATH_ROTATION_TICKS) {
                deathRotationTicks++;
                setSynchedDeathTicks(deathRotationTicks);
            }

            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }

            deathRevealTicks++;
            this.setDeltaMovement(Vec3.ZERO);
            this.getNavigation().stop();
            // hasSpawnedAtlas is set before spawnAtlas so no later tick, or the reveal branch, can
            // spawn a second Atlas.
            if (deathRevealTicks >= DEATH_REVEAL_TOTAL && !hasSpawnedAtlas) {
                hasSpawnedAtlas    = true;
                deathRevealPending = false;
                spawnAtlas();
            }
            return;
        }

        if (hasSpawnedAtlas) return;

        // The random reveal mirrors the death branch, without the death rotation count.
        if (isRevealing) {
            revealTicks++;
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

        // The panic countdown, ambient sound and reveal roll only run in the normal state.
        if (panicTicks > 0) panicTicks--;

        ambientTicks++;
        if (ambientTicks >= AMBIENT_INTERVAL) {
            ambientTicks = 0;
            if (random.nextInt(3) == 0) {
                level().playSound(null, blockPosition(),
                        ModSounds.ATLAS_DISGUISE_SHEEP.get(),
                        SoundSource.NEUTRAL, 1.0f, 0.8f + random.nextFloat() * 0.4f);
            }
        }

        Player nearest = findNearestPlayer();
        if (nearest != null) {
            double distToPlayer = this.distanceTo(nearest);
            // The reveal roll needs a non-creative, non-spectator player within 5 blocks.
            // startReveal sets isRevealing, and the early return skips the walking update for that
            // tick.
            if (!isDying && !isRevealing && distToPlayer <= REVEAL_RANGE
                    && random.nextFloat() < REVEAL_CHANCE) {
                startReveal();
                return;
            }
            Vec3 vel = this.getDeltaMovement();
            // Horizontal speed squared above 0.0001 means more than 0.01 blocks per tick. The flag
            // only updates when some player is within findNearestPlayer's range, so with nobody
            // nearby the last value stays.
            boolean moving = vel.x * vel.x + vel.z * vel.z > 0.0001;
            setWalking(moving);
        }
    }
    /**
     * Only the nearest player gets the effects: the HUD shake always, and the window shake only
     * when the screen-shaking config allows it.
     */
    private void sendHardmodeEffects() {
        Player nearest = findNearestPlayer();
        if (nearest instanceof ServerPlayer sp) {
            ModNetwork.sendAtlasHudShake(sp, true);
            if (Config.ENABLE_SCREEN_SHAKING.get()) {
                ModNetwork.sendAtlasWindowShake(sp, true);
            }
        }
    }

    /**
     * Unlocks the "atlas" lore entry for every online player on the server, not just nearby ones.
     * The flag is set before the level checks, so a failed attempt is not retried.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, "atlas");
        }
    }

    private void startReveal() {
        // A single reveal per sheep: the call is ignored if a reveal, death sequence or spawn has
        // already started.
        if (isRevealing || hasSpawnedAtlas || isDying) return;
        setRevealing(true);
        revealTicks = 0;
        // Zero base speed stops pathing during the reveal. The wander goal sets the speed again
        // only if it restarts.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();
        level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_PASSIVE_JUMPSCARE.get(),
                SoundSource.HOSTILE, 1.0f, 1.0f);
        // In hardmode the long chase sound starts at once, and the shake packets follow
        // HARDMODE_DELAY ticks later.
        boolean currentHardmode = Config.ENABLE_HARDMODE.get();
        if (currentHardmode) {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }
        unlockLoreForAllPlayers();
    }

    private void spawnAtlas() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Sixty particles scatter in a ring 0.5 to 3 blocks out and 0 to 3 blocks above the
        // sheep's feet.
        for (int i = 0; i < 60; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = 0.5 + random.nextDouble() * 2.5;
            double y     = random.nextDouble() * 3.0;
            serverLevel.sendParticles(
                    ModParticles.INVALID_SQUARE.get(),
                    getX() + Math.cos(angle) * dist, getY() + y,
                    getZ() + Math.sin(angle) * dist,
                    1, 0, 0, 0, 0.0);
        }

        AtlasEntity atlas = ModEntities.ATLAS.get().create(serverLevel);
        if (atlas == null) return;
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        // The Atlas is marked as not a first spawn and skips its own spawn chase sound, so the
        // sheep's sounds are the only ones that play at this point.
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();

        atlas.setSkipSpawnChaseSound(true);
        
        serverLevel.addFreshEntity(atlas);

        boolean hardmode = Config.ENABLE_HARDMODE.get();
        // Hardmode has already played the long chase sound, so the short one plays only in normal
        // mode.
        if (!hardmode) {
            atlas.playShortChaseSound();
        }

        Player nearest = findNearestPlayer();
        if (nearest != null) atlas.setTarget(nearest);
        // Discarding passes the remove override, since DISCARDED is the one reason it lets through
        // while dying.
        this.discard();
    }

    /**
     * Searches a box 65 blocks out on each axis for living players who are neither spectators nor
     * in creative, and returns the closest by squared distance, or null when none qualify. Tick,
     * the hardmode effects, spawnAtlas and the wander goal all use it.
     */
    @Nullable
    Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(TETHER_RANGE + 55),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller with zero transition ticks, so switches between idle, walk and
        // reveal are instant.
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Reads only synched data and GeckoLib's movement state, so it works on the client. The reveal
     * takes priority; otherwise it picks walk or idle, and calls setAnimation only when the
     * current name differs.
     */
    private PlayState animController(AnimationState<AtlasSheepEntity> state) {

        AnimationController<AtlasSheepEntity> c = state.getController();

        if (this.entityData.get(DATA_IS_REVEALING)) {
            c.setAnimation(ANIM_REVEAL); return PlayState.CONTINUE;
        }
        if (this.entityData.get(DATA_IS_WALKING) || state.isMoving()) {
            if (!isCurrentAnim(c, "animation.fakesheep.walk")) c.setAnimation(ANIM_WALK);
        } else {
            if (!isCurrentAnim(c, "animation.fakesheep.idle")) c.setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        // With no current animation it returns false, so the first frame always sets one.
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * The built-in sounds are silenced; hurt, tick and startReveal play the custom ones
     * explicitly.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()  { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()     { return null; }

    @Override public boolean isPushable()        { return false; }
    @Override public boolean shouldShowName()    { return false; }
    /**
     * No offspring, although breeding is already blocked by isFood returning false.
     */
    @Nullable @Override
    public Sheep getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    /**
     * Active for as long as any reveal or death flag is set, stopping navigation and velocity each
     * tick. Its flags keep the wander and look goals from running at the same time.
     */
    static class AtlasSheepRevealGoal extends Goal {
        private final AtlasSheepEntity sheep;

        public AtlasSheepRevealGoal(AtlasSheepEntity sheep) {
            this.sheep = sheep;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return sheep.isRevealing || sheep.isDying || sheep.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            sheep.getNavigation().stop();
            sheep.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Keeps the sheep roaming within about 10 blocks of the nearest player, and walks it back
     * after it has strayed too long.
     */
    static class AtlasSheepTetheredWanderGoal extends Goal {
        private final AtlasSheepEntity sheep;
        private int repickTimer = 0;
        /**
         * Ticks between new wander targets: 40 normally, 12 while panicking.
         */
        private static final int REPICK_INTERVAL_NORMAL = 40;   
        private static final int REPICK_INTERVAL_PANIC  = 12; 

        public AtlasSheepTetheredWanderGoal(AtlasSheepEntity sheep) {
            this.sheep = sheep;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // The inverse of the reveal goal's condition, plus a stop once Atlas has spawned.
            return !sheep.isRevealing && !sheep.isDying
                    && !sheep.hasSpawnedAtlas && !sheep.deathRevealPending;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // Restores the wander speed and picks a target at once, so the sheep starts moving on
            // its first tick.
            repickTimer = 0;
            sheep.getAttribute(Attributes.MOVEMENT_SPEED)
                    .setBaseValue(WANDER_SPEED);
            pickTarget();
        }

        @Override
        public void tick() {
            if (sheep.panicTicks > 0) {
                sheep.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PANIC_SPEED);
            } else {
                sheep.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
            }

            // Walk back towards the nearest player after staying out of tether range for a while.
            Player nearest = sheep.findNearestPlayer();
            // The counter rises only on consecutive out-of-range ticks and resets on any in-range
            // tick. After 100 such ticks the sheep heads for the player's position and the counter
            // resets, so the check repeats every 100 ticks.
            if (nearest != null) {
                double dist = sheep.distanceTo(nearest);
                if (dist > TETHER_RANGE) {
                    sheep.ticksOutOfRange++;
                } else {
                    sheep.ticksOutOfRange = 0;
                    sheep.walkingBackToPlayer = false;
                }
                if (sheep.ticksOutOfRange >= TETHER_CHECK_DELAY && !sheep.walkingBackToPlayer) {
                    if (dist > TETHER_RANGE) {
                        sheep.walkingBackToPlayer = true;
                        sheep.getNavigation().stop();
                        sheep.getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
                    }
                    sheep.ticksOutOfRange = 0;
                }
            }

            if (sheep.walkingBackToPlayer && nearest != null) {
                // The walk back ends at 7 blocks rather than 10, so the sheep does not flip
                // straight back into the out-of-range state at the tether edge. It also ends when
                // the path does.
                if (sheep.distanceTo(nearest) <= TETHER_RANGE - 3 || sheep.getNavigation().isDone()) {
                    sheep.walkingBackToPlayer = false;
                    sheep.getNavigation().stop();
                    pickTarget();
                }
            }
            // During a walk back, wander repicks are suspended so they cannot overwrite the return
            // path.
            if (sheep.walkingBackToPlayer) return;

            // A new target is chosen only when the current path has finished. In a panic this
            // gives a new point at most every 12 ticks.
            int interval = (sheep.panicTicks > 0) ? REPICK_INTERVAL_PANIC : REPICK_INTERVAL_NORMAL;
            repickTimer++;
            if (repickTimer >= interval) {
                repickTimer = 0;
                if (!sheep.getNavigation().isInProgress()) {
                    pickTarget();
                }
            }
        }

        /**
         * Centres on the player when within 10 blocks, otherwise on the sheep itself, then picks a
         * random point 2 to 10 blocks out. With the player at x = 0, z = 0, an angle of 0 and a
         * distance of 5, the target is x = 5, z = 0 at the sheep's current height.
         */
        private void pickTarget() {
            Player nearest = sheep.findNearestPlayer();
            double centerX, centerZ;
            if (nearest != null && sheep.distanceTo(nearest) <= TETHER_RANGE) {
                centerX = nearest.getX();
                centerZ = nearest.getZ();
            } else {
                centerX = sheep.getX();
                centerZ = sheep.getZ();
            }
            double angle = sheep.random.nextDouble() * Math.PI * 2;
            double dist  = 2.0 + sheep.random.nextDouble() * 8.0;
            double tx = centerX + Math.cos(angle) * dist;
            double tz = centerZ + Math.sin(angle) * dist;
            sheep.getNavigation().moveTo(tx, sheep.getY(), tz, 1.0);
        }

        @Override
        public void stop() {
            sheep.getNavigation().stop();
            repickTimer = 0;
        }
    }
}
