/*
 * Runs a hostile boss mob whose behaviour is a hand-written state machine rather than AI goals. On
 * the server, tick() advances counters and hands control to one handler per state integer. That
 * integer sits in synced entity data, where the GeckoLib controller reads it to pick the
 * animation. A slash lowers player max health, recorded per UUID in a static map that all
 * instances share, and a stab, prepare, execute, relocate chain pulls, holds and kills a single
 * target. Death, removal and peaceful despawn give removed health back and release stunned
 * targets, and every state change must go through setState.
 */
package com.jalviren.array.entity;

import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Monster but registers no goals, so all movement, targeting and attacks come from the
 * server-side handlers that tick() dispatches to.
 */
public class MortisEntity extends Monster implements GeoEntity {

    /**
     * Per-instance animation state that GeckoLib gets back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Idle and walk loop, while the other clips play once and hold their last frame until
     * registerControllers switches to another clip.
     */
    private static final RawAnimation ANIM_IDLE     = RawAnimation.begin().thenLoop("animation.mortis.idle");
    private static final RawAnimation ANIM_WALK     = RawAnimation.begin().thenLoop("animation.mortis.walk");
    private static final RawAnimation ANIM_WINDUP   = RawAnimation.begin().thenPlayAndHold("animation.mortis.windup");
    private static final RawAnimation ANIM_SLASH    = RawAnimation.begin().thenPlayAndHold("animation.mortis.slash");
    private static final RawAnimation ANIM_RETRACT  = RawAnimation.begin().thenPlayAndHold("animation.mortis.retract");
    private static final RawAnimation ANIM_STAB     = RawAnimation.begin().thenPlayAndHold("animation.mortis.stab");
    private static final RawAnimation ANIM_PREPARE  = RawAnimation.begin().thenPlayAndHold("animation.mortis.prepare");
    private static final RawAnimation ANIM_EXECUTE  = RawAnimation.begin().thenPlayAndHold("animation.mortis.execute");
    private static final RawAnimation ANIM_RELOCATE = RawAnimation.begin().thenPlayAndHold("animation.mortis.relocate");
    private static final RawAnimation ANIM_DEATH    = RawAnimation.begin().thenPlayAndHold("animation.mortis.death");
    /**
     * These values are stored in DATA_STATE, dispatched on in tick() and mapped to clips by
     * animFor and animNameFor, so all three places must agree on them.
     */
    public static final int STATE_IDLE     = 0;
    public static final int STATE_WALK     = 1;
    public static final int STATE_WINDUP   = 2;
    public static final int STATE_SLASH    = 3;
    public static final int STATE_RETRACT  = 4;
    public static final int STATE_STAB     = 5;
    public static final int STATE_PREPARE  = 6;
    public static final int STATE_EXECUTE  = 7;
    public static final int STATE_RELOCATE = 8;
    public static final int STATE_DEATH    = 9;

    /**
     * Synced to clients so the animation controller can follow the server's state; only setState
     * writes it.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(MortisEntity.class, EntityDataSerializers.INT);

    /**
     * Distances are compared squared to skip a square root: 6 blocks becomes 36.
     */
    private static final double ATTACK_RANGE       = 6.0;
    private static final double ATTACK_RANGE_SQ    = ATTACK_RANGE * ATTACK_RANGE;
    /**
     * Player search reaches 100 blocks (10000 squared), and the mob search in idle and walk
     * reaches 20.
     */
    private static final double DETECTION_RANGE        = 100.0;
    private static final double MOB_DETECT_RANGE       = 20.0;
    /**
     * Compared against the int footstepTimer, so one footstep sound plays every 20 walking ticks.
     */
    private static final double FOOTSTEP_INTERVAL      = 20.0;
    /**
     * Each phase ends once stateTimer reaches its sum: windup 15, slash 30 with the hit on tick 5,
     * retract 5, stab 25, prepare 40, execute 5 with the kill on tick 2, relocate 5.
     */
    private static final int WINDUP_TICKS          = 10;
    private static final int WINDUP_PAUSE_TICKS    = 5;
    private static final int SLASH_TICKS           = 10;
    private static final int SLASH_PAUSE_TICKS     = 2 * 10;
    private static final int RETRACT_TICKS         = 5;
    private static final int STAB_TICKS            = 5;
    private static final int STAB_HOLD_TICKS       = 5 * 5;
    private static final int PREPARE_TICKS         = 4 * 5;
    private static final int PREPARE_PAUSE_TICKS   = 4 * 5;
    private static final int EXECUTE_TICKS         = 5;
    private static final int RELOCATE_TICKS        = 5;

    /**
     * For a player whose max health was 20 before any slash, the threshold is 12, so a combined
     * health and absorption above 4 and up to 12 triggers the execution chain.
     */
    private static final float  EXECUTE_TRIGGER_HP_FRACTION = 0.6f;
    private static final float  EXECUTE_TRIGGER_HP_MINIMUM  = 4.0f;
    /**
     * Delivered as magic damage; applyExecution falls back to zeroing health and calling die if
     * the target survives it.
     */
    private static final float  EXECUTE_DAMAGE      = 10000f;
    /**
     * Durations are in ticks: slowness lasts 100 ticks at amplifier 2, and darkness lasts 20.
     */
    private static final int SLOWNESS_DURATION  = 5 * 20;
    private static final int DARKNESS_DURATION  = 1 * 20;

    /**
     * A successful wander waits 60 to 199 ticks before the next one.
     */
    private static final int WANDER_COOLDOWN_MIN   = 60;
    private static final int WANDER_COOLDOWN_MAX   = 200;
    private static final double WANDER_RADIUS          = 12.0;
    /**
     * Gates both idle's attack logic and canExecutePlayer until the mob has lived 30 ticks.
     */
    private static final int MIN_AGE_BEFORE_ATTACK = 1 * 30;
    /**
     * Static and shared by every instance: the whole amount of max health removed from each player
     * UUID, added to on each slash and cleared by the restore methods.
     */
    public static final Map<UUID, Integer> GLOBAL_PLAYER_HEALTH_REMOVED = new ConcurrentHashMap<>();
    /**
     * UUIDs of mobs currently held with their AI off; entries are added in tickStab and removed at
     * the end of an execution, on death, removal and despawn, and by tickIdle.
     */
    public static final Set<UUID> STUNNED_MOBS = ConcurrentHashMap.newKeySet();

    /**
     * Ticks since the last setState; tick() increments it before the handler runs, so a handler
     * first sees 1 after a transition.
     */
    private int stateTimer = 0;
    private int footstepTimer = 0;
    private int aliveTicks = 0;
    private int deathAnimTicks = 0;
    private int hitImmunityTicks = 0;
    private int wanderCooldown = 0;
    /**
     * One-shot guards that stop the slash and the execution firing more than once per state;
     * setState clears them.
     */
    private boolean slashApplied = false;
    private boolean executeApplied = false;
    /**
     * Targets are kept as UUIDs and resolved each tick, so a target that leaves or dies resolves
     * to null instead of a stale reference.
     */
    @Nullable private UUID targetPlayerUUID = null;
    @Nullable private UUID targetMobUUID    = null;
    /**
     * Who is currently held: the player through stun packets from ModNetwork, the mob through
     * setNoAi.
     */
    @Nullable private UUID stunnedPlayerUUID = null;
    @Nullable private UUID stunnedMobUUID    = null;
    /**
     * Players whose max health this instance lowered; on death, removal or despawn, each one still
     * online gets its whole removed amount from the shared map back.
     */
    private final Set<UUID> myAffectedPlayers = new HashSet<>();

    /**
     * Grants 50 experience on kill and marks the entity persistent so it won't despawn with
     * distance.
     */
    public MortisEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
        this.setPersistenceRequired();
    }

    /**
     * Full knockback resistance stops it being knocked back, and a step height of 1 lets it walk
     * straight up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,          200.0)
                .add(Attributes.MOVEMENT_SPEED,      0.3)
                .add(Attributes.FOLLOW_RANGE,        80.0)
                .add(Attributes.ATTACK_DAMAGE,       2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR,               8.0)
                .add(Attributes.STEP_HEIGHT,         1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_IDLE);
    }

    public int getState() {
        return this.entityData.get(DATA_STATE);
    }

    /**
     * Every transition must come through here: the timer and the one-shot flags are reset, so even
     * entering the same state again restarts its timing.
     */
    private void setState(int state) {
        this.entityData.set(DATA_STATE, state);
        this.stateTimer = 0;
        this.slashApplied = false;
        this.executeApplied = false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the box used for view culling by 10 blocks on every side, so the model keeps
        // rendering while only its outer parts are on screen.
        return this.getBoundingBox().inflate(10.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that can float in water and path through doors, so chases aren't
        // stopped by water or doors.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        // These damage types skip every rule below, including state immunity and the hit cooldown.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypes.GENERIC_KILL)) {
            return super.hurt(source, amount);
        }
        int state = getState();
        // Immune while stab, prepare and execute run and while the death animation plays.
        if (state == STATE_STAB || state == STATE_PREPARE || state == STATE_EXECUTE || state == STATE_DEATH) return false;
        // Fire, lava, freezing, drowning, cactus, fall and lightning never hurt it.
        if (source.is(DamageTypes.IN_FIRE)    || source.is(DamageTypes.ON_FIRE)     ||
            source.is(DamageTypes.LAVA)       || source.is(DamageTypes.HOT_FLOOR)   ||
            source.is(DamageTypes.FREEZE)     || source.is(DamageTypes.DROWN)       ||
            source.is(DamageTypes.CACTUS)     || source.is(DamageTypes.FALL)        ||
            source.is(DamageTypes.LIGHTNING_BOLT) ||
            source.is(DamageTypeTags.IS_FIRE)     ||
            source.is(DamageTypeTags.IS_FREEZING) ||
            source.is(DamageTypeTags.IS_DROWNING) ||
            source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        // Only players (directly or through their projectiles) can hurt it
        boolean isPlayer = source.getEntity() instanceof Player ||
                (source.getDirectEntity() instanceof Projectile p && p.getOwner() instanceof Player);
        if (!isPlayer) return false;
        // Any projectile as the direct entity halves the damage: a 9-damage arrow lands as 4.5.
        if (source.getDirectEntity() instanceof AbstractArrow ||
            source.getDirectEntity() instanceof Projectile) {
            amount *= 0.5f;
        }
        // The cooldown comes after halving but before super.hurt, so a hit rejected here does no
        // damage at all.
        if (hitImmunityTicks > 0) return false;

        boolean result = super.hurt(source, amount);
        // The 10-tick cooldown starts only when damage actually landed.
        if (result) hitImmunityTicks = 10;
        // The hurt sound is skipped on a killing blow, since die broadcasts the death sound.
        if (result && this.getHealth() > 0) {
            SoundEvent hurt = this.random.nextBoolean() ? ModSounds.MORTIS_HURT.get() : ModSounds.MORTIS_HURT_2.get();
            broadcastSound(hurt, 1.0f, 1.0f);
        }
        return result;
    }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public boolean canFreeze() { return false; }

    @Override
    public boolean canDrownInFluidType(FluidType type) { return false; }

    /**
     * Explosions neither damage nor push it.
     */
    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public void checkDespawn() {
        // Only peaceful difficulty removes it; tick() runs the same check every tick.
        if (this.level().getDifficulty() == Difficulty.PEACEFUL) this.despawn();
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    /**
     * Other entities can't shove it out of position during attacks.
     */
    @Override
    public boolean isPushable() { return false; }

    /**
     * Its name tag is never rendered, even with a custom name.
     */
    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public boolean isCustomNameVisible() { return false; }

    /**
     * The guard stops a second call from restarting the death sequence. super.die is called last;
     * it posts the death event and awards loot, experience and kill credit. The entity stays in
     * STATE_DEATH, which makes hurt() reject normal damage, and tickDeathAnim() discards it after
     * 35 ticks.
     */
    @Override
    public void die(DamageSource source) {
        if (getState() == STATE_DEATH) return;
        setState(STATE_DEATH);
        deathAnimTicks = 0;
        if (this.level() instanceof ServerLevel sl) {
            broadcastSound(ModSounds.MORTIS_DEATH.get(), 1.0f, 1.0f);
            // Iterates over a copy because restorePlayerMaxHealthFully removes entries from
            // myAffectedPlayers during the loop.
            for (UUID uid : new ArrayList<>(myAffectedPlayers)) {
                ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(uid);
                if (sp != null) restorePlayerMaxHealthFully(sp);
            }
            myAffectedPlayers.clear();
            ServerPlayer stunned = getStunnedPlayer(sl);
            if (stunned != null) {
                ModNetwork.sendMortisStun(stunned, false);
                stunnedPlayerUUID = null;
            }
            if (stunnedMobUUID != null) {
                LivingEntity stunnedMob = getStunnedMob();
                if (stunnedMob instanceof Mob mobEntity) mobEntity.setNoAi(false);
                STUNNED_MOBS.remove(stunnedMobUUID);
                stunnedMobUUID = null;
            }
        }
        // Set after cleanup and before super.die, keeping further damage away while the death
        // animation plays.
        this.setInvulnerable(true);
        this.getNavigation().stop();
        this.setTarget(null);
        super.die(source);
    }

    /**
     * Empty so the vanilla death timer doesn't remove the body; tickDeathAnim discards it after 35
     * ticks instead.
     */
    @Override
    protected void tickDeath() {
    }

    /**
     * Runs for every removal reason, including discard, unloading and dimension changes, which
     * skip remove(). Affected players get their health back and stunned targets are released.
     */
    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        if (this.level() instanceof ServerLevel sl) {
            // Copy for the same reason as in die: the restore call removes each UUID from the set.
            for (UUID uid : new ArrayList<>(myAffectedPlayers)) {
                ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(uid);
                if (sp != null) restorePlayerMaxHealthFully(sp);
            }
            myAffectedPlayers.clear();
            ServerPlayer stunned = getStunnedPlayer(sl);
            if (stunned != null) ModNetwork.sendMortisStun(stunned, false);
            if (stunnedMobUUID != null) {
                LivingEntity stunnedMob = getStunnedMob();
                if (stunnedMob instanceof Mob mobEntity) mobEntity.setNoAi(false);
                STUNNED_MOBS.remove(stunnedMobUUID);
                stunnedMobUUID = null;
            }
        }
        // The base class runs last, after the cleanup above has used the level and server.
        super.setRemoved(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Targets and the stunned player aren't written; the stunned mob is, so it can be released
        // after a reload.
        tag.putInt("MortisState",       getState());
        tag.putInt("MortisStateTimer",  stateTimer);
        tag.putInt("MortisHitImmunity", hitImmunityTicks);
        tag.putInt("MortisAliveTicks",  aliveTicks);
        if (stunnedMobUUID != null) tag.putUUID("MortisStunnedMob", stunnedMobUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("MortisState")) {
            int s = tag.getInt("MortisState");
            // Targets aren't saved, so an interrupted execution restarts from idle
            if (s == STATE_STAB || s == STATE_PREPARE || s == STATE_EXECUTE) { s = STATE_IDLE; }
            setState(s);
        }
        // Must run after setState, which zeroes stateTimer; the other way round, the saved timer
        // would be wiped.
        if (tag.contains("MortisStateTimer"))  stateTimer      = tag.getInt("MortisStateTimer");
        if (tag.contains("MortisAliveTicks"))  aliveTicks      = tag.getInt("MortisAliveTicks");
        if (tag.contains("MortisHitImmunity")) hitImmunityTicks = tag.getInt("MortisHitImmunity");
        targetPlayerUUID = null;
        targetMobUUID    = null;
        stunnedPlayerUUID = null;
        stunnedMobUUID    = tag.hasUUID("MortisStunnedMob") ? tag.getUUID("MortisStunnedMob") : null;
    }

    @Override
    public void tick() {
        // super.tick runs first so movement and navigation update before the state logic reads
        // positions.
        super.tick();
        // The state machine runs only on the server; clients only render the synced state.
        if (this.level().isClientSide()) return;
        if (this.level().getDifficulty() == Difficulty.PEACEFUL) { this.despawn(); return; }
        aliveTicks++;
        stateTimer++;
        if (hitImmunityTicks > 0) hitImmunityTicks--;
        // Death skips the normal handlers and only counts down to discard.
        if (getState() == STATE_DEATH) { tickDeathAnim(); return; }

        // A state with no handler does nothing here.
        switch (getState()) {
            case STATE_IDLE     -> tickIdle();
            case STATE_WALK     -> tickWalk();
            case STATE_WINDUP   -> tickWindup();
            case STATE_SLASH    -> tickSlash();
            case STATE_RETRACT  -> tickRetract();
            case STATE_STAB     -> tickStab();
            case STATE_PREPARE  -> tickPrepare();
            case STATE_EXECUTE  -> tickExecute();
            case STATE_RELOCATE -> tickRelocate();
        }
    }

    private void tickDeathAnim() {
        // Discards on the 35th tick after death, giving the death animation time to play.
        deathAnimTicks++;
        if (deathAnimTicks >= 35) this.discard();
    }

    @Nullable
    private Player findNearestValidTarget() {
        Player closest = null;
        // Starts at 100 blocks squared, so only players nearer than that can be chosen; the strict
        // less-than keeps the first player on a tie.
        double closestDistSq = DETECTION_RANGE * DETECTION_RANGE;
        // Scans only players in this entity's level, skipping the dead, spectators and creative
        // players.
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
    private IronGolem findNearestIronGolem(double range) {
        // The box query is a cube; the distance check below cuts it down to a sphere of the given
        // radius.
        List<IronGolem> golems = this.level().getEntitiesOfClass(
                IronGolem.class,
                this.getBoundingBox().inflate(range),
                g -> g.isAlive() && !g.isRemoved()
        );
        IronGolem closest = null;
        double closestDistSq = range * range;
        for (IronGolem g : golems) {
            double distSq = g.distanceToSqr(this);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = g;
            }
        }
        return closest;
    }

    private List<Mob> findNearbyVanillaMobs(double range) {
        // The box is a cube, so callers that need a true radius compare distances themselves.
        return this.level().getEntitiesOfClass(
                Mob.class,
                this.getBoundingBox().inflate(range),
                MortisEntity::isHuntableVanillaMob
        );
    }

    @Nullable
    private Mob findNearestVanillaMob(double range) {
        List<Mob> mobs = findNearbyVanillaMobs(range);
        Mob closest = null;
        double closestDistSq = range * range;
        for (Mob m : mobs) {
            double distSq = m.distanceToSqr(this);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = m;
            }
        }
        return closest;
    }

    private static boolean isHuntableVanillaMob(Mob mob) {
        // Rejects dead or removed mobs, other Mortis, iron golems, named mobs and tamed animals.
        if (mob == null || !mob.isAlive() || mob.isRemoved())          return false;
        if (mob instanceof MortisEntity)                               return false;
        if (mob instanceof IronGolem)                                  return false;
        if (mob.hasCustomName())                                       return false;
        if (mob instanceof TamableAnimal tamable && tamable.isTame())  return false;
        // Only entity types registered under the minecraft namespace count as huntable.
        return EntityType.getKey(mob.getType()).getNamespace().equals("minecraft");
    }

    private float getExecuteThresholdFor(Player player) {
        // Adds the shared removed amount back to the current max to judge against the pre-slash
        // maximum: a current max of 16 with 4 removed gives 20, and a threshold of 12.
        float currentMax  = player.getMaxHealth();
        float removed     = 0f;
        Integer removedInt = GLOBAL_PLAYER_HEALTH_REMOVED.get(player.getUUID());
        if (removedInt != null) removed = removedInt;
        float originalMax = currentMax + removed;
        float threshold   = originalMax * EXECUTE_TRIGGER_HP_FRACTION;
        // The floor of 4 matters for small maxima: an original max of 6 gives 3.6, raised to 4,
        // and since canExecutePlayer needs health above 4 and at most 4, that player is never
        // executed.
        return Math.max(threshold, EXECUTE_TRIGGER_HP_MINIMUM);
    }

    private boolean canExecutePlayer(Player player) {
        if (aliveTicks < MIN_AGE_BEFORE_ATTACK) return false;
        // Absorption counts toward health, so a player at 10 health with 4 absorption is judged at
        // 14 and is outside a 12 threshold.
        float currentHp = player.getHealth() + player.getAbsorptionAmount();
        if (currentHp <= EXECUTE_TRIGGER_HP_MINIMUM) return false;
        return currentHp <= getExecuteThresholdFor(player);
    }

    private void faceTarget(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Turns atan2 angles into Minecraft yaw, where 0 faces +Z: a target straight along +Z
        // gives atan2(1, 0) = 90 degrees, minus 90 is 0.
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(desiredYaw);
        // Setting the previous yaw as well makes the turn snap at once instead of blending over a
        // tick.
        this.yRotO = desiredYaw;
        this.setYHeadRot(desiredYaw);
        this.setYBodyRot(desiredYaw);
        this.getLookControl().setLookAt(target, 30f, 30f);
    }

    /**
     * Decides the next state each tick by priority: iron golem in range, then nearest player, then
     * nearest vanilla mob, then wandering.
     */
    private void tickIdle() {
        // Releases any mob still held, for example one restored from a save after its execution
        // was cut off.
        if (getStunnedMob() instanceof Mob stuckMob) {
            stuckMob.setNoAi(false);
            STUNNED_MOBS.remove(stunnedMobUUID);
            stunnedMobUUID = null;
        }
        if (aliveTicks < MIN_AGE_BEFORE_ATTACK) return;
        IronGolem golem = findNearestIronGolem(ATTACK_RANGE);
        // A golem within 6 blocks starts a stab with no stored target; tickStab then finds a golem
        // itself, searching up to 12 blocks.
        if (golem != null) {
            targetPlayerUUID = null;
            targetMobUUID    = null;
            setState(STATE_STAB);
            return;
        }
        Player target = findNearestValidTarget();
        if (target != null) {
            faceTarget(target);
            double distSq = target.distanceToSqr(this);
            // A player in reach is attacked; one farther away within 100 blocks makes it walk
            // instead.
            if (distSq <= ATTACK_RANGE_SQ) {
                Mob opportunisticMob = findNearestVanillaMob(ATTACK_RANGE);
                // A vanilla mob nearer than the in-range player is stabbed first.
                if (opportunisticMob != null && opportunisticMob.distanceToSqr(this) < target.distanceToSqr(this)) {
                    targetMobUUID    = opportunisticMob.getUUID();
                    targetPlayerUUID = null;
                    setState(STATE_STAB);
                    return;
                }
                // A player low enough goes straight to the execution chain; otherwise the windup
                // leads to a health-draining slash.
                if (canExecutePlayer(target)) {
                    targetPlayerUUID = target.getUUID();
                    targetMobUUID    = null;
                    setState(STATE_STAB);
                } else {
                    targetPlayerUUID = target.getUUID();
                    targetMobUUID    = null;
                    setState(STATE_WINDUP);
                    broadcastSound(ModSounds.MORTIS_WINDUP.get(), 1.0f, 1.0f);
                }
                return;
            }
            setState(STATE_WALK);
            return;
        }
        // With no player in the level, a huntable mob within 20 blocks is chased or stabbed.
        Mob mob = findNearestVanillaMob(MOB_DETECT_RANGE);
        if (mob != null) {
            double distSq = mob.distanceToSqr(this);
            if (distSq <= ATTACK_RANGE_SQ) {
                targetMobUUID    = mob.getUUID();
                targetPlayerUUID = null;
                setState(STATE_STAB);
            } else {
                setState(STATE_WALK);
            }
            return;
        }
        tickWander();
    }

    /**
     * When the cooldown runs out it stops any path still in progress. It tries 8 random points 4
     * to 16 blocks away. Success waits 60 to 199 ticks, because nextInt excludes its bound. If all
     * 8 fail, it retries after 40 ticks.
     */
    private void tickWander() {
        // The cooldown counts down one tick per idle tick with no target.
        if (wanderCooldown > 0) {
            wanderCooldown--;
            if (wanderCooldown == 0) this.getNavigation().stop();
            return;
        }
        if (!this.getNavigation().isDone()) return;
        for (int i = 0; i < 8; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double dist  = 4.0 + this.random.nextDouble() * WANDER_RADIUS;
            double tx = this.getX() + Math.cos(angle) * dist;
            double tz = this.getZ() + Math.sin(angle) * dist;
            double ty = this.getY();
            if (this.getNavigation().moveTo(tx, ty, tz, 0.6)) {
                wanderCooldown = WANDER_COOLDOWN_MIN +
                        this.random.nextInt(WANDER_COOLDOWN_MAX - WANDER_COOLDOWN_MIN);
                return;
            }
        }
        wanderCooldown = 40;
    }

    /**
     * Walking re-checks targets every tick with the same priorities as idle and returns to idle
     * once nothing is left to chase.
     */
    private void tickWalk() {
        IronGolem golem = findNearestIronGolem(ATTACK_RANGE);
        if (golem != null) {
            getNavigation().stop();
            targetPlayerUUID = null;
            targetMobUUID    = null;
            setState(STATE_STAB);
            return;
        }
        Player playerTarget = findNearestValidTarget();
        Mob opportunisticMob = findNearestVanillaMob(ATTACK_RANGE);
        // With a player present, any vanilla mob within 6 blocks interrupts the chase and is
        // stabbed first.
        if (playerTarget != null && opportunisticMob != null &&
                opportunisticMob.distanceToSqr(this) <= ATTACK_RANGE_SQ) {
            getNavigation().stop();
            targetMobUUID    = opportunisticMob.getUUID();
            targetPlayerUUID = null;
            setState(STATE_STAB);
            return;
        }
        LivingEntity walkTarget = null;
        boolean isPlayerTarget  = false;
        if (playerTarget != null) {
            walkTarget     = playerTarget;
            isPlayerTarget = true;
        } else {
            Mob mobTarget = findNearestVanillaMob(MOB_DETECT_RANGE);
            if (mobTarget != null) walkTarget = mobTarget;
        }
        if (walkTarget == null) {
            getNavigation().stop();
            setState(STATE_IDLE);
            return;
        }
        faceTarget(walkTarget);
        double distSq = walkTarget.distanceToSqr(this);
        if (distSq <= ATTACK_RANGE_SQ) {
            getNavigation().stop();
            if (isPlayerTarget) {
                targetPlayerUUID = walkTarget.getUUID();
                targetMobUUID    = null;
                // Walking doesn't check age itself; canExecutePlayer still blocks executions for
                // the first 30 ticks.
                if (canExecutePlayer((Player) walkTarget)) {
                    setState(STATE_STAB);
                } else {
                    setState(STATE_WINDUP);
                    broadcastSound(ModSounds.MORTIS_WINDUP.get(), 1.0f, 1.0f);
                }
            } else {
                targetMobUUID    = walkTarget.getUUID();
                targetPlayerUUID = null;
                setState(STATE_STAB);
            }
            return;
        }
        // A new path is requested only after the current one finishes, so chasing a moving target
        // follows an older path until it runs out.
        if (getNavigation().isDone()) {
            getNavigation().moveTo(walkTarget, 1.0);
        }
        footstepTimer++;
        if (footstepTimer >= FOOTSTEP_INTERVAL) {
            footstepTimer = 0;
            broadcastSound(ModSounds.MORTIS_FOOTSTEP.get(), 0.8f, 1.0f);
        }
    }

    private void tickWindup() {
        Player target = getTargetPlayer();
        if (target != null) faceTarget(target);
        // Exits after 15 ticks; the slash sound and arc particles fire on the move, before the
        // slash damage lands.
        if (stateTimer >= WINDUP_TICKS + WINDUP_PAUSE_TICKS) {
            setState(STATE_SLASH);
            broadcastSound(ModSounds.MORTIS_SLASH.get(), 1.0f, 1.0f);
            spawnSlashParticles(false);
        }
    }

    private void tickSlash() {
        Player target = getTargetPlayer();
        if (target != null) faceTarget(target);
        // The effect lands on the 5th slash tick, matched to the slash animation, and the guard
        // keeps it to once.
        if (!slashApplied && stateTimer >= 5) {
            slashApplied = true;
            applySlashEffect();
        }
        if (stateTimer >= SLASH_TICKS + SLASH_PAUSE_TICKS) setState(STATE_RETRACT);
    }

    private void applySlashEffect() {
        // Hits everything in reach rather than only the stored target.
        if (!(this.level() instanceof ServerLevel sl)) return;
        boolean anyHit = false;
        List<Player> playersInRange = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(ATTACK_RANGE),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
        );
        for (Player p : playersInRange) {
            if (!(p instanceof ServerPlayer sp)) continue;
            // Trims the cube query to a 6-block sphere.
            if (p.distanceToSqr(this) > ATTACK_RANGE_SQ) continue;
            // Players take no direct damage here; each loses 2 max health, slowness at amplifier 2
            // for 5 seconds and darkness for 1 second.
            removePlayerMaxHealth(sp, 2);
            sp.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, SLOWNESS_DURATION, 2, false, true));
            sp.addEffect(new MobEffectInstance(
                    MobEffects.DARKNESS, DARKNESS_DURATION, 0, false, true));
            spawnBloodParticles(sp, 15);
            anyHit = true;
        }
        // Every other living entity within 6 blocks, golems and villagers included, takes 6
        // mob-attack damage.
        List<LivingEntity> mobsInRange = this.level().getEntitiesOfClass(
                LivingEntity.class,
                this.getBoundingBox().inflate(ATTACK_RANGE),
                e -> e.isAlive() && !e.isRemoved()
                        && !(e instanceof Player)
                        && !(e instanceof MortisEntity)
                        && e.distanceToSqr(this) <= ATTACK_RANGE_SQ
        );
        for (LivingEntity mob : mobsInRange) {
            mob.hurt(this.damageSources().mobAttack(this), 6.0f);
            spawnBloodParticles(mob, 15);
            anyHit = true;
        }
        // The impact sound plays once, however many targets were hit.
        if (anyHit) broadcastSound(ModSounds.MORTIS_SLASH_HIT.get(), 1.0f, 1.0f);
    }

    private void tickRetract() {
        // After 5 ticks it retargets, and a vanilla mob in reach is preferred over any player,
        // unlike idle, which first compares distances.
        if (stateTimer >= RETRACT_TICKS) {
            IronGolem golem = findNearestIronGolem(ATTACK_RANGE);
            if (golem != null) {
                targetPlayerUUID = null;
                targetMobUUID    = null;
                setState(STATE_STAB);
                return;
            }
            Mob opportunisticMob = findNearestVanillaMob(ATTACK_RANGE);
            if (opportunisticMob != null) {
                targetMobUUID    = opportunisticMob.getUUID();
                targetPlayerUUID = null;
                setState(STATE_STAB);
                return;
            }
            Player target = findNearestValidTarget();
            if (target != null && target.distanceToSqr(this) <= ATTACK_RANGE_SQ) {
                if (canExecutePlayer(target)) {
                    targetPlayerUUID = target.getUUID();
                    targetMobUUID    = null;
                    setState(STATE_STAB);
                } else {
                    targetPlayerUUID = target.getUUID();
                    setState(STATE_WINDUP);
                    broadcastSound(ModSounds.MORTIS_WINDUP.get(), 1.0f, 1.0f);
                }
            } else if (target != null) {
                setState(STATE_WALK);
            } else {
                setState(STATE_IDLE);
            }
        }
    }

    /**
     * The grab happens on the first stab tick; every tick it faces the target and pins any held
     * mob, then after 25 ticks it moves to prepare.
     */
    private void tickStab() {
        // Relies on setState zeroing the timer and tick() raising it to 1 before this runs.
        if (stateTimer == 1) {
            broadcastSound(ModSounds.MORTIS_STAB.get(), 1.0f, 1.0f);
            Player target = getTargetPlayer();
            if (target instanceof ServerPlayer sp) {
                stunnedPlayerUUID = sp.getUUID();
                ModNetwork.sendMortisStun(sp, true);
                pullEntityToFront(sp);
            } else {
                // With no player target, the stored mob is used, else the nearest golem within 12
                // blocks.
                LivingEntity mobTarget = getTargetMob();
                if (mobTarget == null) {
                    IronGolem golem = findNearestIronGolem(ATTACK_RANGE * 2);
                    if (golem != null) mobTarget = golem;
                }
                if (mobTarget != null) {
                    stunnedMobUUID = mobTarget.getUUID();
                    STUNNED_MOBS.add(mobTarget.getUUID());
                    if (mobTarget instanceof Mob mobEntity) {
                        mobEntity.setTarget(null);
                        // Cleared target and AI off, so the mob can't attack or walk away while
                        // held.
                        mobEntity.setNoAi(true);
                    }
                    pullEntityToFront(mobTarget);
                }
            }
        }
        Player faceTarget = getTargetPlayer();
        if (faceTarget != null) {
            faceTarget(faceTarget);
        } else {
            LivingEntity faceMob = getStunnedMob();
            if (faceMob != null) faceTarget(faceMob);
        }
        keepStunnedMobInPlace();

        // Resends the stun on entering prepare, since the player stays held through prepare and
        // execute.
        if (stateTimer >= STAB_HOLD_TICKS) {
            setState(STATE_PREPARE);
            broadcastSound(ModSounds.MORTIS_PREPARE.get(), 1.0f, 1.0f);
            Player t = getTargetPlayer();
            if (t instanceof ServerPlayer sp) {
                stunnedPlayerUUID = sp.getUUID();
                ModNetwork.sendMortisStun(sp, true);
            }
        }
    }

    private void keepStunnedMobInPlace() {
        if (stunnedMobUUID == null) return;
        LivingEntity mob = getStunnedMob();
        if (mob == null) return;
        // Called every tick because velocity and targeting can change between ticks.
        if (mob instanceof Mob mobEntity) mobEntity.setTarget(null);
        mob.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server send the zeroed velocity to clients, so the held mob doesn't
        // drift on screen.
        mob.hurtMarked = true;
    }

    private void pullEntityToFront(LivingEntity entity) {
        double distInFront = 5.0;
        // Adding 90 degrees lines up with Minecraft yaw: at yaw 0, cos is 0 and sin is 1, so the
        // point is 5 blocks along +Z.
        double yawRad = Math.toRadians(getYRot() + 90.0);
        double targetX = getX() + Math.cos(yawRad) * distInFront;
        double targetZ = getZ() + Math.sin(yawRad) * distInFront;
        double targetY = getY();
        double dx = getX() - targetX;
        double dz = getZ() - targetZ;
        // The yaw from the drop point back to Mortis: at Mortis yaw 0, dx 0 and dz -5 give -90
        // minus 90, -180, facing -Z toward Mortis.
        float faceMortisYaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

        if (entity instanceof ServerPlayer sp) {
            // A player's position is driven by its client, so it is moved through the connection,
            // which also sets its view yaw and pitch 0.
            sp.connection.teleport(targetX, targetY, targetZ, faceMortisYaw, 0);
        } else {
            entity.teleportTo(targetX, targetY, targetZ);
            entity.setYRot(faceMortisYaw);
            entity.yRotO = faceMortisYaw;
            entity.setYHeadRot(faceMortisYaw);
            entity.setYBodyRot(faceMortisYaw);
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.hasImpulse = true;
        entity.hurtMarked  = true;
    }

    private void tickPrepare() {
        Player target = getTargetPlayer();
        if (target != null) faceTarget(target);
        // Resending the stun every tick keeps the player held through the 40-tick prepare.
        if (target instanceof ServerPlayer sp && sp.connection != null) {
            ModNetwork.sendMortisStun(sp, true);
        }
        keepStunnedMobInPlace();
        if (stateTimer >= PREPARE_TICKS + PREPARE_PAUSE_TICKS) {
            setState(STATE_EXECUTE);
            if (level() instanceof ServerLevel sl) {
                for (ServerPlayer sp2 : sl.players()) {
                    // 16384 is 128 squared, so only players within 128 blocks hear the execution
                    // cue.
                    if (distanceToSqr(sp2) <= 16384.0) {
                        ModNetwork.sendMortisExecutionSound(sp2);
                    }
                }
            }
            spawnSlashParticles(true);
        }
    }

    private void tickExecute() {
        Player target = getTargetPlayer();
        if (target != null) faceTarget(target);
        keepStunnedMobInPlace();
        // The kill lands on the 2nd execute tick and the state ends on the 5th, releasing anything
        // still held.
        if (!executeApplied && stateTimer >= 2) {
            executeApplied = true;
            applyExecution();
        }
        if (stateTimer >= EXECUTE_TICKS) {
            if (level() instanceof ServerLevel sl) {
                ServerPlayer sp = getStunnedPlayer(sl);
                if (sp != null) {
                    ModNetwork.sendMortisStun(sp, false);
                    stunnedPlayerUUID = null;
                }
            }
            if (stunnedMobUUID != null) {
                LivingEntity mob = getStunnedMob();
                if (mob instanceof Mob mobEntity) mobEntity.setNoAi(false);
                STUNNED_MOBS.remove(stunnedMobUUID);
                stunnedMobUUID = null;
            }
            setState(STATE_RELOCATE);
            broadcastSound(ModSounds.MORTIS_RELOCATE.get(), 1.0f, 1.0f);
        }
    }

    private void applyExecution() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        Player target = getTargetPlayer();
        if (target != null) {
            // Creative and spectator targets are released without harm.
            if (target.isCreative() || target.isSpectator()) {
                ServerPlayer sp = getStunnedPlayer(sl);
                if (sp != null) ModNetwork.sendMortisStun(sp, false);
                stunnedPlayerUUID = null;
                targetPlayerUUID  = null;
                return;
            }
            // Reach for the kill is 12 blocks, since 6 times 6 times 4 is 144, so a target that
            // got away past that isn't killed, although tickExecute still releases it.
            if (target.distanceToSqr(this) > ATTACK_RANGE * ATTACK_RANGE * 4) return;
            if (target instanceof ServerPlayer sp) {
                spawnBloodParticles(sp, 40);
                // Max health is restored before the kill so the player doesn't respawn with a
                // lowered maximum.
                restorePlayerMaxHealthFully(sp);
                sp.setHealth(0.1f);
                // Health 0.1, no damage cooldown and no absorption mean the magic hit alone is
                // enough to kill.
                sp.invulnerableTime = 0;
                sp.setAbsorptionAmount(0f);
                DamageSource killSource = this.level().damageSources().magic();
                sp.hurt(killSource, EXECUTE_DAMAGE);
                // If the hit left it alive, health is zeroed and die is called directly.
                if (sp.isAlive()) {
                    sp.setHealth(0f);
                    sp.die(killSource);
                }
                ModNetwork.sendMortisStun(sp, false);
                stunnedPlayerUUID = null;
                targetPlayerUUID  = null;
            }
        } else {
            LivingEntity mob = getStunnedMob();
            if (mob == null) {
                // With no held mob, the kill falls back to the nearest golem within 12 blocks.
                IronGolem golem = findNearestIronGolem(ATTACK_RANGE * 2);
                if (golem != null) mob = golem;
            }
            if (mob != null) {
                spawnBloodParticles(mob, 40);
                // AI and the shared set are released before the kill, so the body doesn't stay in
                // STUNNED_MOBS.
                if (mob instanceof Mob mobEntity) mobEntity.setNoAi(false);
                STUNNED_MOBS.remove(mob.getUUID());
                mob.setHealth(0.1f);
                mob.invulnerableTime = 0;
                mob.setAbsorptionAmount(0f);
                DamageSource killSource = this.level().damageSources().magic();
                mob.hurt(killSource, EXECUTE_DAMAGE);
                if (mob.isAlive()) {
                    mob.setHealth(0f);
                    mob.die(killSource);
                    // Discards the mob if even die leaves it alive.
                    if (mob.isAlive()) mob.discard();
                }
                stunnedMobUUID = null;
                targetMobUUID  = null;
            }
        }
    }

    private void tickRelocate() {
        if (stateTimer >= RELOCATE_TICKS) {
            setState(STATE_IDLE);
            // Targets are cleared only after the relocate pause, so idle starts with no
            // carried-over target.
            targetPlayerUUID = null;
            targetMobUUID    = null;
        }
    }

    /**
     * Used on peaceful difficulty: it gives health back, frees a held mob and discards the entity.
     */
    private void despawn() {
        broadcastSound(ModSounds.MORTIS_DEATH.get(), 1.0f, 1.0f);
        if (this.level() instanceof ServerLevel sl) {
            for (UUID uid : new ArrayList<>(myAffectedPlayers)) {
                ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(uid);
                if (sp != null) restorePlayerMaxHealthFully(sp);
            }
            // Emptied here so setRemoved, which discard triggers, has nothing left to restore.
            myAffectedPlayers.clear();
            if (stunnedMobUUID != null) {
                LivingEntity mob = getStunnedMob();
                if (mob instanceof Mob mobEntity) mobEntity.setNoAi(false);
                STUNNED_MOBS.remove(stunnedMobUUID);
            }
        }
        this.discard();
    }

    private void removePlayerMaxHealth(ServerPlayer player, double amount) {
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        // Reading the base, writing it and updating the shared map happen under one lock on the
        // shared map.
        synchronized (GLOBAL_PLAYER_HEALTH_REMOVED) {
            double currentBase = attr.getBaseValue();
            // Never drop the base max health below 2
            if (currentBase - amount < 2.0) { amount = currentBase - 2.0; if (amount <= 0) return; }
            attr.setBaseValue(currentBase - amount);
            UUID uuid = player.getUUID();
            int existing = GLOBAL_PLAYER_HEALTH_REMOVED.getOrDefault(uuid, 0);
            // Adds to any earlier total, whichever instance removed it.
            GLOBAL_PLAYER_HEALTH_REMOVED.put(uuid, existing + (int) amount);
            myAffectedPlayers.add(uuid);
            // Caps current health at the lowered maximum.
            if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        }
    }

    private void restorePlayerMaxHealthFully(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Takes the player's whole shared total, including amounts other instances removed, and
        // forgets the player in this instance.
        Integer removed = GLOBAL_PLAYER_HEALTH_REMOVED.remove(uuid);
        myAffectedPlayers.remove(uuid);
        if (removed == null || removed == 0) return;
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        double restored = attr.getBaseValue() + removed;
        // A base of 16 with 4 removed returns to 20; results are capped at 1024.
        if (restored > 1024.0) restored = 1024.0;
        attr.setBaseValue(restored);
    }

    /**
     * The static variant for code without an instance: it clears the shared entry but leaves every
     * instance's myAffectedPlayers as is, so a later restore by that instance finds nothing and
     * only drops the UUID.
     */
    public static void restorePlayerExternally(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Integer removed = GLOBAL_PLAYER_HEALTH_REMOVED.remove(uuid);
        if (removed == null || removed == 0) return;
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        double restored = attr.getBaseValue() + removed;
        if (restored > 1024.0) restored = 1024.0;
        attr.setBaseValue(restored);
    }

    @Nullable
    private Player getTargetPlayer() {
        if (targetPlayerUUID == null) return null;
        // Scans players in this level only, so a target who changed dimension resolves to null.
        for (Player p : this.level().players()) {
            if (p.getUUID().equals(targetPlayerUUID)) return p;
        }
        return null;
    }

    @Nullable
    private LivingEntity getTargetMob() {
        if (targetMobUUID == null) return null;
        if (!(this.level() instanceof ServerLevel sl)) return null;
        // Looks the UUID up in this level; dead or removed entities resolve to null.
        Entity e = sl.getEntity(targetMobUUID);
        return (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) ? le : null;
    }

    @Nullable
    private LivingEntity getStunnedMob() {
        if (stunnedMobUUID == null) return null;
        if (!(this.level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(stunnedMobUUID);
        return (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) ? le : null;
    }

    @Nullable
    private ServerPlayer getStunnedPlayer(ServerLevel sl) {
        if (stunnedPlayerUUID == null) return null;
        if (sl.getServer() == null) return null;
        // Looks the player up across the whole server, so a stunned player is found and released
        // even after leaving this level.
        return sl.getServer().getPlayerList().getPlayer(stunnedPlayerUUID);
    }

    private void broadcastSound(SoundEvent sound, float volume, float pitch) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (sound == null) return;
        // One packet with one seed goes to every listener, so all of them hear the same sound
        // variant.
        long seed = sl.getRandom().nextLong();
        ClientboundSoundPacket packet = new ClientboundSoundPacket(
                Holder.direct(sound), SoundSource.HOSTILE,
                getX(), getY(), getZ(), volume, pitch, seed
        );
        for (ServerPlayer sp : sl.players()) {
            double distSq = sp.distanceToSqr(this);
            // Only players within 128 blocks get it.
            if (distSq > 16384.0) continue;
            if (sp.connection == null) continue;
            sp.connection.send(packet);
        }
    }

    private void spawnBloodParticles(LivingEntity victim, int amount) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        double x = victim.getX();
        double y = victim.getY() + victim.getBbHeight() * 0.5;
        double z = victim.getZ();
        // Redstone-block fragments burst around the victim's mid-height, plus damage indicators at
        // a third of the count: 15 gives 5, and 40 gives 13.
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()),
                x, y, z, amount, 0.4, 0.6, 0.4, 0.15);
        sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                x, y, z, amount / 3, 0.3, 0.5, 0.3, 0.05);
    }

    private void spawnSlashParticles(boolean isExecution) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Places the arc 2.5 blocks ahead along the facing direction, at 0.6 of the body height.
        double yawRad = Math.toRadians(this.getYRot() + 90.0);
        double frontX = this.getX() + Math.cos(yawRad) * 2.5;
        double frontZ = this.getZ() + Math.sin(yawRad) * 2.5;
        double baseY  = this.getY() + this.getBbHeight() * 0.6;
        Vec3 right    = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        int particleCount = isExecution ? 40 : 25;
        double arcLength  = isExecution ? 5.0 : 4.0;
        for (int i = 0; i < particleCount; i++) {
            // t runs from -0.5 to just under 0.5: a 25-particle slash of length 4 spans -2 to 1.84
            // sideways and -1.2 to about 1.1 vertically, a rising diagonal line.
            double t = (double) i / particleCount - 0.5;
            double offsetSide      = right.x * t * arcLength;
            double offsetSideZ     = right.z * t * arcLength;
            double offsetVertical  = t * arcLength * 0.6;
            double px = frontX + offsetSide;
            double py = baseY  + offsetVertical;
            double pz = frontZ + offsetSideZ;
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, px, py, pz, 1, 0.05, 0.05, 0.05, 0.0);
            sl.sendParticles(ParticleTypes.END_ROD,     px, py, pz, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Transition time 0 switches clips at once; the lambda runs every animation frame on the
        // client.
        registrar.add(new AnimationController<>(this, "main_controller", 0, state -> {
            AnimationController<MortisEntity> ctrl = state.getController();
            int s = getState();
            RawAnimation desired = animFor(s);
            String desiredName = animNameFor(s);
            // The clip is replaced only when its name differs, so held clips aren't restarted each
            // frame, and the reset makes the new clip start from its first frame.
            if (!isCurrentAnim(ctrl, desiredName)) {
                ctrl.forceAnimationReset();
                ctrl.setAnimation(desired);
            }
            return PlayState.CONTINUE;
        }));
    }

    private RawAnimation animFor(int state) {
        return switch (state) {
            case STATE_WALK     -> ANIM_WALK;
            case STATE_WINDUP   -> ANIM_WINDUP;
            case STATE_SLASH    -> ANIM_SLASH;
            case STATE_RETRACT  -> ANIM_RETRACT;
            case STATE_STAB     -> ANIM_STAB;
            case STATE_PREPARE  -> ANIM_PREPARE;
            case STATE_EXECUTE  -> ANIM_EXECUTE;
            case STATE_RELOCATE -> ANIM_RELOCATE;
            case STATE_DEATH    -> ANIM_DEATH;
            default             -> ANIM_IDLE;
        };
    }

    /**
     * These names must match the clip names at the top; a mismatch would make the controller reset
     * and restart the clip every frame.
     */
    private String animNameFor(int state) {
        return switch (state) {
            case STATE_WALK     -> "animation.mortis.walk";
            case STATE_WINDUP   -> "animation.mortis.windup";
            case STATE_SLASH    -> "animation.mortis.slash";
            case STATE_RETRACT  -> "animation.mortis.retract";
            case STATE_STAB     -> "animation.mortis.stab";
            case STATE_PREPARE  -> "animation.mortis.prepare";
            case STATE_EXECUTE  -> "animation.mortis.execute";
            case STATE_RELOCATE -> "animation.mortis.relocate";
            case STATE_DEATH    -> "animation.mortis.death";
            default             -> "animation.mortis.idle";
        };
    }

    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        // With no clip playing yet, it reports no match, so the first frame always sets one.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Vanilla ambient, hurt and death sounds are off; all sounds go through broadcastSound
     * instead.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                          { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource s)               { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                            { return null; }
}
