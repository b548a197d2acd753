/*
 * Runs a hostile mob that passes as an ordinary zombie: it walks toward the nearest survival
 * player and takes hits. On a lethal hit, or on a random roll at close range, it either vanishes
 * with effects on the player or plays a timed reveal and then replaces itself with an AtlasEntity.
 * tick(), hurt() and two custom goals share the flags isRevealing, isDying and hasSpawnedAtlas,
 * which decide what may run each tick. Four synced booleans copy that state to clients, where the
 * GeckoLib controller and the renderer getters read it.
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
import net.minecraft.world.entity.monster.Zombie;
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
 * Extends Zombie for its attributes and entity plumbing, then overrides most zombie behaviour: no
 * sun burning, water conversion, freezing, baby form, door breaking, natural despawn or vanilla
 * sounds.
 */
public class AtlasZombieEntity extends Zombie implements GeoEntity {

    /**
     * Per-instance animation cache that GeckoLib needs, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.fakezombie.idle");

    private static final RawAnimation ANIM_WALK =
            RawAnimation.begin().thenLoop("animation.fakezombie.walk");

    /**
     * Plays once instead of looping; on the server the reveal lasts REVEAL_ANIM_TICKS ticks.
     */
    private static final RawAnimation ANIM_REVEAL =
            RawAnimation.begin().thenPlay("animation.fakezombie.reveal");

    /**
     * Written only on the server through the private setters; clients read them through the
     * renderer getters and animController.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasZombieEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasZombieEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasZombieEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasZombieEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Used both as the radius of the cube searched for players and as the approach goal's
     * straight-line cutoff, so a player in a corner of the cube can be found yet rejected by the
     * goal.
     */
    private static final double APPROACH_RANGE       = 65.0;
    private static final double ATTACK_RANGE         = 4.0;
    /**
     * Base movement speed, set again when the entity is added to a level and when the approach
     * goal starts, because a reveal sets it to zero.
     */
    private static final double APPROACH_SPEED       = 0.30;

    /**
     * At 20 ticks per second this is 3.5 seconds between the start of the reveal and spawnAtlas.
     */
    private static final int REVEAL_ANIM_TICKS       = 70;

    /**
     * 20 * 60 * 4 = 4800 ticks, four minutes of ticks outside a reveal.
     */
    private static final int    DESPAWN_TICKS            = 20 * 60 * 4;
    /**
     * Chance that a lethal hit starts the reveal; otherwise the entity vanishes after
     * applyKillEffects.
     */
    private static final float TRANSFORM_CHANCE           = 0.5F;

    /**
     * Number of server ticks the synced hurt flag stays on after a hit.
     */
    private static final int HURT_FLASH_DURATION     = 5;

    /**
     * Every 40 ticks, with the nearest player within ATTACK_RANGE, a 0.35 roll fires
     * triggerAttack, about once every 40 / 0.35 ≈ 114 ticks on average while in range.
     */
    private static final int   ATTACK_ROLL_INTERVAL  = 40;
    private static final float ATTACK_ROLL_CHANCE    = 0.35F;
    private static final float ATTACK_DAMAGE         = 6.0F;

    /**
     * Calls super so Zombie's own entries are registered too, then adds the four flags, all false.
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
     * These read the synced copies, so they are valid on the client, where the private fields stay
     * at their defaults.
     */
    public boolean isRevealingForRenderer()   { return entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer()     { return entityData.get(DATA_IS_WALKING);   }
    public boolean isDyingForRenderer()       { return entityData.get(DATA_IS_DYING);     }
    public boolean isShowingHurtForRenderer() { return entityData.get(DATA_SHOW_HURT);    }

    /**
     * Sets the server field and its synced copy together; walking and hurt have no server field,
     * only the synced entry.
     */
    private void setRevealing(boolean v) {
        this.isRevealing = v;
        entityData.set(DATA_IS_REVEALING, v);
    }

    private void setWalking(boolean v) {
        entityData.set(DATA_IS_WALKING, v);
    }

    private void setSynchedDying(boolean v) {
        this.isDying = v;
        entityData.set(DATA_IS_DYING, v);
    }

    private void setSynchedHurt(boolean v) {
        entityData.set(DATA_SHOW_HURT, v);
    }

    private boolean   hardmodeScheduled  = false;
    private int       hardmodeDelayTicks = 0;
    private boolean   hardmodeEffectsSent = false;
    /**
     * Matches REVEAL_ANIM_TICKS. Both counters start at 0 and rise in the same tick branch, so on
     * the 70th reveal tick sendHardmodeEffects runs first and spawnAtlas right after.
     */
    private static final int HARDMODE_DELAY = 70;

    /**
     * Server-side state: isRevealing covers the countdown, isDying marks a lethal hit, and
     * hasSpawnedAtlas stops all further damage and the normal tick logic.
     */
    private boolean isRevealing     = false;
    private boolean isDying         = false;
    private boolean hasSpawnedAtlas = false;
    private int     revealTicks     = 0;

    /**
     * Counts only ticks outside a reveal and before hasSpawnedAtlas; it drives the despawn check.
     */
    private int     aliveTicks          = 0;

    /**
     * Saved with the entity so the lore unlock happens at most once for it, even across reloads.
     */
    private boolean loreUnlocked        = false;

    private boolean scheduleHurtClear   = false;
    private int     hurtClearTicks      = 0;

    private boolean wasHardmode         = false;

    private int     attackRollTimer     = 0;
    private boolean attackTriggeredReveal = false;


    /**
     * No experience drop. Persistence is required so vanilla despawn rules never remove it;
     * removal goes through tick, hurt, finalizeSpawn and spawnAtlas instead.
     */
    public AtlasZombieEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(false);
    }

    /**
     * Zombie's attribute set with health raised to 20 and speed set to APPROACH_SPEED.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH,      20.0D)
                .add(Attributes.MOVEMENT_SPEED,  APPROACH_SPEED);
    }

    /**
     * Ground navigation that can swim and path through doors it can open; canBreakDoors stays
     * false.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Empty so vanilla distance-based despawning never runs.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * Left empty, so no superclass logic in this hook runs.
     */
    @Override
    protected void customServerAiStep() {}

    @Override
    public boolean canFreeze() { return false; }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    protected boolean convertsInWater() { return false; }

    /**
     * Server-side reset on every add, including loads. A speed of 0 saved mid-reveal comes back as
     * 0.30, while travel() still holds the entity still as long as isRevealing is set.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            this.setNoGravity(false);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
            this.setBaby(false);
        }
    }


    /**
     * super.registerGoals is not called, so none of the vanilla zombie attack or target goals
     * exist. The reveal goal claims MOVE, LOOK and JUMP and so blocks the approach goal, which
     * needs MOVE and LOOK. The look goals fill in when neither of them is running.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new AtlasZombieRevealGoal(this));
        goalSelector.addGoal(2, new AtlasZombieApproachGoal(this));
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    @Override protected boolean isSunSensitive() { return false; }
    @Override public boolean isBaby()            { return false; }
    @Override public boolean canBreakDoors()     { return false; }

    /**
     * Every right-click interaction is refused.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Only one disguised zombie may exist within 128 blocks
        if (level instanceof ServerLevel sl) {
            // The box is this entity's bounds grown 128 blocks per side, a cube rather than a
            // sphere. The filter leaves out this entity and any dead ones.
            List<AtlasZombieEntity> nearby = sl.getEntitiesOfClass(
                    AtlasZombieEntity.class,
                    this.getBoundingBox().inflate(128.0),
                    e -> e != this && e.isAlive());
            if (!nearby.isEmpty()) {
                // Returning here skips super.finalizeSpawn, so a rejected spawn never gets the
                // zombie's usual spawn setup.
                this.discard();
                return spawnData;
            }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier,
                                   DamageSource damageSource) {
        return false;
    }
    /**
     * isNoGravity always answers false, whatever setNoGravity stored.
     */
    @Override public boolean isInWall()      { return false; }
    @Override public boolean isNoGravity()   { return false; }


    /**
     * The hardmode counters and the hurt flash timer are not written; on load they are rebuilt
     * from the revealing flag and the reveal counter.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasZombieIsRevealing",  isRevealing);
        tag.putBoolean("AtlasZombieIsDying",      isDying);
        tag.putBoolean("AtlasZombieHasSpawned",   hasSpawnedAtlas);
        tag.putInt(    "AtlasZombieAliveTicks",   aliveTicks);
        tag.putBoolean("AtlasZombieLoreUnlocked", loreUnlocked);
        tag.putInt(    "AtlasZombieRevealTicks",  revealTicks);
        tag.putInt(    "AtlasZombieAttackRoll",   attackRollTimer);
        tag.putBoolean("AtlasZombieAttackReveal", attackTriggeredReveal);
    }

    /**
     * Each key is read only if present, so a tag without a key keeps that field's default.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Hardmode scheduling is worked out again from the config as it is now, not from the saved
        // state; hardmodeEffectsSent is not saved and stays false.
        if (tag.contains("AtlasZombieIsRevealing")) { setRevealing(tag.getBoolean("AtlasZombieIsRevealing")); hardmodeScheduled = isRevealing && Config.ENABLE_HARDMODE.get(); }
        if (tag.contains("AtlasZombieIsDying")) { isDying = tag.getBoolean("AtlasZombieIsDying");           entityData.set(DATA_IS_DYING, isDying); }
        if (tag.contains("AtlasZombieLoreUnlocked")) loreUnlocked = tag.getBoolean("AtlasZombieLoreUnlocked");
        if (tag.contains("AtlasZombieHasSpawned"))   hasSpawnedAtlas = tag.getBoolean("AtlasZombieHasSpawned");
        if (tag.contains("AtlasZombieAliveTicks"))   aliveTicks   = tag.getInt("AtlasZombieAliveTicks");
        // The delay counter resumes from revealTicks, because both counters advance together
        // during a reveal.
        if (tag.contains("AtlasZombieRevealTicks")) { revealTicks = tag.getInt("AtlasZombieRevealTicks"); hardmodeDelayTicks = revealTicks; }
        if (tag.contains("AtlasZombieAttackRoll"))   attackRollTimer = tag.getInt("AtlasZombieAttackRoll");
        if (tag.contains("AtlasZombieAttackReveal")) attackTriggeredReveal = tag.getBoolean("AtlasZombieAttackReveal");
    }


    /**
     * Health is changed directly and super.hurt is never called, so vanilla armour, knockback and
     * death handling do not apply; vanilla hurt and death sounds are null anyway.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) return false;


        // During a reveal, or once hasSpawnedAtlas is set, all damage is ignored.
        if (isRevealing || hasSpawnedAtlas) return false;

        if (source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING))
            return false;

        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_DISGUISE_ZOMBIE_HURT.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);

        setSynchedHurt(true);
        // Cleared so the vanilla post-hit cooldown never absorbs the next hit.
        invulnerableTime = 0;

        // Knockback pushes away from the attacker horizontally at 0.40 with a 0.30 lift. With an
        // attacker 3 blocks west, dx=3 and dz=0, so hLen=3 and the motion is (0.40, 0.30, 0). If
        // the attacker is straight above, hLen is 0 and only the lift applies.
        if (source.getEntity() != null) {
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double hLen = Math.sqrt(dx * dx + dz * dz);
            if (hLen > 0.0) { dx /= hLen; dz /= hLen; }
            this.setDeltaMovement(dx * 0.40, 0.30, dz * 0.40);
            this.hasImpulse = true;
        }

        // With 20 health and 7-damage hits, health goes 13, then 6, then 6-7=-1, so the third hit
        // is lethal. Health is never set to 0, so vanilla death never runs.
        if (getHealth() - amount <= 0.0F) {
            setSynchedDying(true);
            scheduleHurtClear = true;
            hurtClearTicks    = 0;

            // Setting hasSpawnedAtlas at once makes later hits fail. On the reveal branch
            // spawnAtlasWithReveal sets it back to false and relies on isRevealing, until tick
            // sets it again before spawnAtlas.
            boolean hardmode = Config.ENABLE_HARDMODE.get();
            this.wasHardmode     = hardmode;
            this.hasSpawnedAtlas = true;

            if (random.nextFloat() < TRANSFORM_CHANCE) {
                spawnAtlasWithReveal(source);
            } else {
                applyKillEffects(source);
                this.discard();
            }
            return true;
        }

        // On a non-lethal hit only health and the hurt flash change; knockback was already applied
        // above.
        setHealth(getHealth() - amount);
        scheduleHurtClear = true;
        hurtClearTicks    = 0;
        return true;
    }

    /**
     * The flag is set before the level checks, so the body runs at most once per entity. Every
     * player on the server is unlocked, not only nearby ones.
     */
    private void unlockLoreForAllPlayers() {
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, "atlas");
        }
    }

    /**
     * The lethal-hit form of startReveal. It skips startReveal's guards, leaves 0.01 health, makes
     * the entity invulnerable and clears hasSpawnedAtlas so that tick's reveal branch later
     * finishes the job.
     */
    private void spawnAtlasWithReveal(DamageSource source) {
        boolean hardmode = Config.ENABLE_HARDMODE.get();
        this.wasHardmode = hardmode;

        unlockLoreForAllPlayers();

        setRevealing(true);
        revealTicks      = 0;
        hasSpawnedAtlas  = false;

        this.setHealth(0.01F);
        this.setInvulnerable(true);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();

        level().playSound(null, getX(), getY(), getZ(),
                ModSounds.ATLAS_HOSTILE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);

        if (hardmode) {
            // A volume above 1 widens how far the sound carries, so the long chase sound reaches
            // far beyond the usual range.
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled  = true;
            hardmodeDelayTicks = 0;
            hardmodeEffectsSent = false;
        }
    }

    /**
     * The killer is the entity behind the damage, such as an arrow's shooter; otherwise it is the
     * nearest survival player in range. If there is neither, nothing happens.
     */
    private void applyKillEffects(DamageSource source) {
        Player killer = null;
        if (source.getEntity() instanceof Player p) killer = p;
        if (killer == null) killer = findNearestPlayer();
        if (killer == null) return;

        // 40 ticks of blindness and 100 of nausea, neither ambient nor showing particles.
        killer.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40,  0, false, false));
        killer.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false));

        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_HEARTBEAT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }


    /**
     * While dying or revealing, all motion is zeroed each tick, including the knockback set in
     * hurt just before isDying was set.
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
     * Order matters: the hurt flash clears first, then the reveal countdown, which returns early,
     * then the despawn timer, the attack roll and finally the walking flag.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // A new hit sets hurtClearTicks back to 0, so the flash stays on until 5 ticks pass with
        // no further hit.
        if (scheduleHurtClear) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }

        if (isRevealing) {
            revealTicks++;

            if (hardmodeScheduled && !hardmodeEffectsSent) {
                hardmodeDelayTicks++;
                if (hardmodeDelayTicks >= HARDMODE_DELAY) {
                    hardmodeEffectsSent = true;
                    sendHardmodeEffects();
                }
            }

            // spawnAtlas discards this entity, so this branch ends the disguise.
            if (revealTicks >= REVEAL_ANIM_TICKS) {
                hasSpawnedAtlas = true;
                spawnAtlas();
            }
            return;
        }

        if (hasSpawnedAtlas) return;


        aliveTicks++;
        // With no survival player left in range the entity is removed. Otherwise aliveTicks drops
        // to 4780, so the check repeats every 20 ticks for as long as a player stays near.
        if (aliveTicks >= DESPAWN_TICKS) {
            boolean survivalNearby = !level().getEntitiesOfClass(
                    Player.class,
                    this.getBoundingBox().inflate(APPROACH_RANGE),
                    p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
            ).isEmpty();
            if (!survivalNearby) {
                this.discard();
                return;
            }
            // Re-check shortly while survival players are still around
            aliveTicks = DESPAWN_TICKS - 20;
        }

        // When an attack fires, the return skips the walking update for that tick.
        attackRollTimer++;
        if (attackRollTimer >= ATTACK_ROLL_INTERVAL) {
            attackRollTimer = 0;
            Player nearest = findNearestPlayer();
            if (nearest != null && this.distanceTo(nearest) <= ATTACK_RANGE) {
                if (random.nextFloat() < ATTACK_ROLL_CHANCE) {
                    triggerAttack(nearest);
                    return;
                }
            }
        }

        // Walking means a horizontal speed above 0.01 blocks per tick (0.0001 squared). With no
        // player in range, the flag keeps its last value.
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            double velSq = this.getDeltaMovement().x * this.getDeltaMovement().x
                    + this.getDeltaMovement().z * this.getDeltaMovement().z;
            setWalking(velSq > 0.0001);
        }
    }

    /**
     * Targets that are not a ServerPlayer are ignored: no damage and no reveal. The target's hit
     * cooldown is cleared so the 6 damage always lands.
     */
    private void triggerAttack(Player target) {
        if (target instanceof ServerPlayer sp) {
            target.invulnerableTime = 0;
            target.hurt(damageSources().mobAttack(this), ATTACK_DAMAGE);
            attackTriggeredReveal = true;
            startReveal();
        }
    }

    /**
     * Goes only to the nearest survival player. The HUD shake is always sent; the window shake
     * only if the config allows it.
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
     * The guards stop a running reveal, a committed transform or a dying entity from restarting.
     * Unlike the lethal path, health and invulnerability are left alone; hurt rejects damage
     * anyway once isRevealing is set.
     */
    private void startReveal() {
        if (isRevealing || hasSpawnedAtlas || isDying) return;

        boolean hardmode = Config.ENABLE_HARDMODE.get();
        this.wasHardmode = hardmode;

        unlockLoreForAllPlayers();

        setRevealing(true);
        revealTicks = 0;

        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();

        level().playSound(null, getX(), getY(), getZ(),
                ModSounds.ATLAS_HOSTILE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 1.0F);

        if (hardmode) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            hardmodeScheduled  = true;
            hardmodeDelayTicks = 0;
            hardmodeEffectsSent = false;
        }
    }

    /**
     * Scatters 60 particles in a ring 0.5 to 3.0 blocks out and up to 3 blocks high, then puts an
     * AtlasEntity at this position and rotation.
     */
    private void spawnAtlas() {
        if (!(level() instanceof ServerLevel sl)) return;

        for (int i = 0; i < 60; i++) {
            double angle   = random.nextDouble() * Math.PI * 2;
            double dist    = 0.5 + random.nextDouble() * 2.5;
            double height  = random.nextDouble() * 3.0;
            sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    getX() + Math.cos(angle) * dist,
                    getY() + height,
                    getZ() + Math.sin(angle) * dist,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        if (atlas == null) return;

        atlas.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();

        // Set before addFreshEntity so the Atlas's own spawn chase sound is suppressed. This code
        // then plays the short chase sound only outside hardmode, since in hardmode the reveal
        // already played the long one.
        atlas.setSkipSpawnChaseSound(true);

        sl.addFreshEntity(atlas);

        // The config is read again here, so a change made during the reveal decides which sound
        // plays.
        boolean hardmode = Config.ENABLE_HARDMODE.get();
        if (!hardmode) {
            atlas.playShortChaseSound();
        }

        Player nearest = findNearestPlayer();
        if (nearest != null) atlas.setTarget(nearest);

        this.discard();
    }

    /**
     * The query is a cube of side 2 × 65 around the bounds; squared distances then pick the
     * closest. It returns null when no living, non-spectator, non-creative player is found.
     */
    @Nullable
    private Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(APPROACH_RANGE),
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
     * A single controller with a transition length of 0 ticks, driven each frame by
     * animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "movement_controller", 0,
                this::animController));
    }

    /**
     * The reveal takes priority over movement. Walk is picked when the synced flag is set or
     * GeckoLib sees movement, otherwise idle. The name check avoids setting an animation that is
     * already playing.
     */
    private PlayState animController(AnimationState<AtlasZombieEntity> state) {
        AnimationController<AtlasZombieEntity> c = state.getController();

        if (entityData.get(DATA_IS_REVEALING)) {
            c.setAnimation(ANIM_REVEAL);
            return PlayState.CONTINUE;
        }

        if (entityData.get(DATA_IS_WALKING) || state.isMoving()) {
            if (!isCurrentAnim(c, "animation.fakezombie.walk")) c.setAnimation(ANIM_WALK);
        } else {
            if (!isCurrentAnim(c, "animation.fakezombie.idle")) c.setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        // With nothing playing yet this returns false, so the first call always sets an animation.
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }


    /**
     * Vanilla ambient, hurt and death sounds are silenced; hurt() plays its own sound instead.
     */
    @Override @Nullable protected SoundEvent getAmbientSound()                  { return null; }
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Override @Nullable protected SoundEvent getDeathSound()                    { return null; }
    @Override public boolean isPushable()       { return false; }
    @Override public boolean shouldShowName()   { return false; }

    /**
     * Runs while revealing or dying. It claims MOVE, LOOK and JUMP, and each tick stops the path
     * and zeroes motion, so lower-priority goals cannot move the entity.
     */
    static class AtlasZombieRevealGoal extends Goal {
        private final AtlasZombieEntity entity;
        public AtlasZombieRevealGoal(AtlasZombieEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse()         { return entity.isRevealing || entity.isDying; }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override
        public void tick() {
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }


    /**
     * Chases the nearest survival player within APPROACH_RANGE, repathing every 10 ticks and
     * stopping inside 2 blocks. The 1.0 speed modifier is multiplied by the 0.30 attribute.
     */
    static class AtlasZombieApproachGoal extends Goal {
        private final AtlasZombieEntity entity;
        private Player target = null;
        private int recalcTimer = 0;
        private static final int RECALC_INTERVAL = 10;
        private static final double STOP_RANGE   = 2.0;

        public AtlasZombieApproachGoal(AtlasZombieEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (entity.isRevealing || entity.isDying || entity.hasSpawnedAtlas) return false;
            // The target is picked once here and kept until the goal stops, even if another player
            // comes closer.
            target = entity.findNearestPlayer();
            if (target == null) return false;
            return entity.distanceTo(target) <= APPROACH_RANGE;
        }

        @Override
        public boolean canContinueToUse() {
            if (entity.isRevealing || entity.isDying || entity.hasSpawnedAtlas) return false;
            if (target == null || !target.isAlive()) return false;
            return entity.distanceTo(target) <= APPROACH_RANGE;
        }

        @Override
        public void start() {
            recalcTimer = 0;
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
        }

        @Override
        public void tick() {
            if (target == null) return;

            entity.getLookControl().setLookAt(target, 30.0F, 30.0F);

            double dist = entity.distanceTo(target);

            recalcTimer++;
            // At dist 5 a new path to the target's current position is set. At dist 1.5 navigation
            // stops. Between recalculations the old path runs on, so the entity can end up closer
            // than 2 blocks.
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                if (dist > STOP_RANGE) {
                    entity.getNavigation().moveTo(
                            target.getX(), target.getY(), target.getZ(), 1.0D);
                } else {
                    entity.getNavigation().stop();
                }
            }
        }

        /**
         * Clearing the target makes the next canUse pick a fresh nearest player.
         */
        @Override
        public void stop() {
            target      = null;
            recalcTimer = 0;
            entity.getNavigation().stop();
        }
    }
}
