/*
 * A disguised hostile mob walks toward the nearest non-creative, non-spectator player within 65
 * blocks. It turns into an AtlasEntity after a 70-tick reveal, started when that player comes
 * within 5 blocks or when a lethal hit lands in hardmode; outside hardmode a lethal hit either
 * spawns the Atlas at once or removes the mob. All decisions run in the server-side tick and in
 * hurt. Plain fields carry that state for the server logic and the two AI goals, while four synced
 * booleans mirror it to the client renderer. Progress is written to NBT so a reload resumes
 * mid-reveal.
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Subclasses only supply the disguise hurt sound; the vanilla ambient, hurt and death sound hooks
 * are silenced below.
 */
public abstract class AtlasHostileBase extends PathfinderMob implements GeoEntity {

    /**
     * These four flags are written on the server through the setters below and read on the client
     * by the renderer accessors, since plain fields such as isRevealing never leave the server.
     */
    protected static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasHostileBase.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasHostileBase.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasHostileBase.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasHostileBase.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Super runs first so the parent's data ids are defined before these four, each of which
        // starts false.
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING,   false);
        builder.define(DATA_IS_DYING,     false);
        builder.define(DATA_SHOW_HURT,    false);
    }

    public boolean isRevealingForRenderer()      { return entityData.get(DATA_IS_REVEALING); }
    public boolean isWalkingForRenderer()        { return entityData.get(DATA_IS_WALKING); }
    public boolean isDyingForRenderer()          { return entityData.get(DATA_IS_DYING); }
    public boolean isShowingHurtForRenderer()    { return entityData.get(DATA_SHOW_HURT); }

    /**
     * Revealing and dying keep the plain field used by server logic and goals in step with the
     * synced copy; walking and hurt exist only as synced data.
     */
    protected void setRevealing(boolean v)   { this.isRevealing = v; this.entityData.set(DATA_IS_REVEALING, v); }
    protected void setWalking(boolean v)     { this.entityData.set(DATA_IS_WALKING, v); }
    protected void setSynchedDying(boolean v){ this.isDying = v;      this.entityData.set(DATA_IS_DYING, v); }
    protected void setSynchedHurt(boolean v) { this.entityData.set(DATA_SHOW_HURT, v); }


    /**
     * Ranges are in blocks and durations in ticks at 20 per second: 70 ticks is 3.5 seconds of
     * reveal, 3600 ticks is 3 minutes before the despawn check, and the hurt flash lasts 5 ticks.
     */
    private static final double APPROACH_RANGE  = 65.0;
    private static final double REVEAL_RANGE    = 5.0;
    private static final double APPROACH_SPEED  = 0.18;
    private static final int    REVEAL_ANIM_TICKS = 70;
    private static final int    DESPAWN_TICKS   = 3600;
    private static final float  REVEAL_CHANCE   = 0.006f;
    private static final float  TRANSFORM_CHANCE = 0.15f;
    private static final int    HURT_FLASH_DURATION = 5;


    /**
     * Once a hardmode reveal starts, hardmodeDelayTicks counts to HARDMODE_DELAY and the shake
     * packets go out exactly once, guarded by hardmodeEffectsSent.
     */
    private boolean hardmodeScheduled    = false;
    private int     hardmodeDelayTicks   = 0;
    private boolean hardmodeEffectsSent  = false;
    private static final int HARDMODE_DELAY = 70;

    /**
     * Package-private so the nested goals can read them. hasSpawnedAtlas marks the mob as finished
     * and turns off damage and all tick logic except clearing the hurt flash.
     */
    boolean isRevealing   = false;
    boolean isDying       = false;
    boolean hasSpawnedAtlas = false;
    private int revealTicks        = 0;
    private int aliveTicks         = 0;
    private boolean loreUnlocked   = false;

    /**
     * wasHardmode is a snapshot of the hardmode config taken on a lethal hit or at reveal start,
     * so a config change mid-reveal does not alter that reveal.
     */
    private boolean scheduleHurtClear = false;
    private int     hurtClearTicks    = 0;
    private boolean wasHardmode       = false;

    protected AtlasHostileBase(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No XP is dropped, and persistence keeps the game's own despawn rules from removing it;
        // removal is handled by the aliveTicks check in tick.
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(false);
    }

    @Override
    public void onAddedToLevel() {
        // Every time the mob joins a level on the server, the base speed is set back to
        // APPROACH_SPEED, since startReveal drops it to 0.
        super.onAddedToLevel();
        if (!this.level().isClientSide()) {
            this.setNoGravity(false);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. The reveal goal holds MOVE, LOOK and JUMP, so while it runs it blocks
        // the approach goal and both look goals, and the mob stays frozen and does not turn.
        this.goalSelector.addGoal(1, new HostileRevealGoal(this));
        this.goalSelector.addGoal(2, new HostileApproachGoal(this));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(
                this, Player.class, 8.0f));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /**
     * At most one living mob of the same concrete subclass may exist within 128 blocks of this
     * one's box; getClass means different subclasses do not block each other. A duplicate discards
     * itself and returns before super, skipping the usual spawn setup.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                         MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel serverLevel) {
            List<? extends AtlasHostileBase> nearby = serverLevel.getEntitiesOfClass(this.getClass(),
                    this.getBoundingBox().inflate(128),
                    e -> e != this && e.isAlive());
            if (!nearby.isEmpty()) {
                this.discard();
                return spawnData;
            }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }


    /**
     * Walking, the hurt flash and wasHardmode are not saved. The synced flags default to false on
     * load, and tick rebuilds walking whenever a player is in range.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasHostileIsRevealing",  isRevealing);
        tag.putBoolean("AtlasHostileIsDying",      isDying);
        tag.putBoolean("AtlasHostileHasSpawned",   hasSpawnedAtlas);
        tag.putInt(    "AtlasHostileAliveTicks",   aliveTicks);
        tag.putBoolean("AtlasHostileLoreUnlocked", loreUnlocked);
        tag.putInt(    "AtlasHostileRevealTicks",  revealTicks);
        tag.putBoolean("AtlasHostileHardmodeScheduled",   hardmodeScheduled);
        tag.putInt(    "AtlasHostileHardmodeDelayTicks",  hardmodeDelayTicks);
        tag.putBoolean("AtlasHostileHardmodeEffectsSent", hardmodeEffectsSent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only if present, so a tag without it leaves the field at its default.
        // Revealing and dying also go into synced data so the renderer sees them right after
        // loading.
        super.readAdditionalSaveData(tag);
        if (tag.contains("AtlasHostileIsRevealing"))  setRevealing(tag.getBoolean("AtlasHostileIsRevealing"));
        if (tag.contains("AtlasHostileIsDying"))      { isDying = tag.getBoolean("AtlasHostileIsDying"); this.entityData.set(DATA_IS_DYING, isDying); }
        if (tag.contains("AtlasHostileLoreUnlocked")) loreUnlocked = tag.getBoolean("AtlasHostileLoreUnlocked");
        if (tag.contains("AtlasHostileHasSpawned"))   hasSpawnedAtlas = tag.getBoolean("AtlasHostileHasSpawned");
        if (tag.contains("AtlasHostileAliveTicks"))   aliveTicks    = tag.getInt("AtlasHostileAliveTicks");
        if (tag.contains("AtlasHostileRevealTicks"))  revealTicks   = tag.getInt("AtlasHostileRevealTicks");
        if (tag.contains("AtlasHostileHardmodeScheduled"))   hardmodeScheduled   = tag.getBoolean("AtlasHostileHardmodeScheduled");
        if (tag.contains("AtlasHostileHardmodeDelayTicks"))  hardmodeDelayTicks  = tag.getInt("AtlasHostileHardmodeDelayTicks");
        if (tag.contains("AtlasHostileHardmodeEffectsSent")) hardmodeEffectsSent = tag.getBoolean("AtlasHostileHardmodeEffectsSent");
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Health is changed here directly rather than through super.hurt, so vanilla knockback,
        // death and hit cooldown never apply. Clearing invulnerableTime lets every hit register,
        // and the flash set just above is cleared by tick after 5 ticks.
        if (this.level().isClientSide()) return false;
        if (isRevealing || hasSpawnedAtlas) return false;

        SoundEvent hurtSound = getDisguiseHurtSound();
        if (hurtSound != null) {
            this.level().playSound(null, this.blockPosition(), hurtSound, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }

        setSynchedHurt(true);
        this.invulnerableTime = 0;

        // Knockback points horizontally away from the attacker. An attacker 3 blocks west gives
        // dx=3, dz=0, normalised to (1, 0), so velocity (0.4, 0.3, 0). With the attacker directly
        // above or below, dist is 0 and only the upward 0.3 remains.
        if (source.getEntity() != null) {
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) { dx /= dist; dz /= dist; }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;
        }

        // A hit that would bring health to 0 or below is lethal and sets dying, which also makes
        // travel discard the knockback just applied. In hardmode the mob is kept at 0.01 health,
        // made invulnerable and revealed. Otherwise it is marked finished, and a 15% roll spawns
        // the Atlas while the rest apply kill effects; both branches remove the mob.
        if (this.getHealth() - amount <= 0) {
            setSynchedDying(true);
            scheduleHurtClear = true;
            hurtClearTicks = 0;

            wasHardmode = Config.ENABLE_HARDMODE.get();
            if (wasHardmode) {
                this.setHealth(0.01f);
                this.setInvulnerable(true);
                startReveal();
            } else {
                hasSpawnedAtlas = true;
                if (this.random.nextFloat() < TRANSFORM_CHANCE) {
                    spawnAtlas();
                } else {
                    applyKillEffects(source);
                    this.discard();
                }
            }
            return true;
        }

        this.setHealth(this.getHealth() - amount);
        scheduleHurtClear = true;
        hurtClearTicks = 0;
        return true;
    }

    /**
     * The player who dealt the hit is credited; otherwise the nearest eligible player within 65
     * blocks is, and with none nothing happens. Blindness lasts 20 ticks and nausea 100 ticks,
     * both at amplifier 0 with ambient and visible flags off, followed by a heartbeat at the mob.
     */
    private void applyKillEffects(DamageSource source) {
        Player killer = null;
        if (source.getEntity() instanceof Player p) killer = p;
        if (killer == null) killer = findNearestPlayer();
        if (killer == null) return;

        killer.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,
                (int)(1.0 * 20), 0, false, false));
        killer.addEffect(new MobEffectInstance(MobEffects.CONFUSION,
                (int)(5.0 * 20), 0, false, false));
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ATLAS_HEARTBEAT.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Zeroing velocity every frame while revealing or dying stops any motion, including
        // knockback from the lethal hit.
        if (isRevealing || isDying) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        // No fall damage, and reporting never in a wall prevents suffocation damage.
        return false;
    }

    @Override
    public boolean isInWall() { return false; }

    @Override
    public void tick() {
        // The order matters. The hurt flash clears even after the mob is finished, the reveal
        // countdown returns early so no despawn or proximity check runs, and only then do the
        // despawn timer and reveal trigger run.
        super.tick();
        if (this.level().isClientSide()) return;

        if (scheduleHurtClear) {
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks    = 0;
                setSynchedHurt(false);
            }
        }

        if (hasSpawnedAtlas) return;

        if (isRevealing) {
            // revealTicks and hardmodeDelayTicks both start at 0 in startReveal and rise together.
            // With both limits at 70, the hardmode effects are sent in the same tick as the Atlas
            // spawns, just before it.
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

        // aliveTicks counts only while not revealing. After 3600 ticks the mob is discarded if no
        // eligible player is within 65 blocks. Otherwise it rewinds to 3580, so the check repeats
        // every 20 ticks rather than every tick.
        aliveTicks++;
        if (aliveTicks >= DESPAWN_TICKS) {
            boolean survivalNearby = !level().getEntitiesOfClass(
                    Player.class, this.getBoundingBox().inflate(APPROACH_RANGE),
                    p -> p.isAlive() && !p.isSpectator() && !p.isCreative()).isEmpty();
            if (!survivalNearby) { this.discard(); return; }
            aliveTicks = DESPAWN_TICKS - 20;
        }

        // Only the nearest player is checked, and within 5 blocks the reveal starts. Walking means
        // horizontal speed above 0.01 blocks per tick (squared 0.0001); with no player in range
        // the walking flag keeps its last value.
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            double distToPlayer = this.distanceTo(nearest);
            if (distToPlayer <= REVEAL_RANGE) {
                startReveal();
                return;
            }

            Vec3 vel = this.getDeltaMovement();
            boolean moving = (vel.x * vel.x + vel.z * vel.z) > 0.0001;

            setWalking(moving);
        }
    }

    /**
     * Only the nearest player at that moment receives the shake, and only if it is a ServerPlayer.
     * The HUD shake always goes, and the window shake only when the config allows it.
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
     * The flag is set before the level check and is saved, so each mob unlocks at most once. The
     * unlock reaches every player on the server, not only those nearby.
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


    private void startReveal() {
        // Repeat calls are no-ops, so the proximity check and a lethal hit cannot restart the
        // countdown.
        if (isRevealing || hasSpawnedAtlas) return;

        wasHardmode = Config.ENABLE_HARDMODE.get();

        unlockLoreForAllPlayers();

        setRevealing(true);
        revealTicks = 0;
        // Zero base speed and a stopped path halt the mob at once, before the reveal goal takes
        // over on its next evaluation.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        this.getNavigation().stop();

        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.ATLAS_HOSTILE_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0f, 1.0f);

        // In hardmode the chase sound plays at volume 5.0, which widens how far it is heard, and
        // the hardmode countdown is armed.
        if (wasHardmode) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.ATLAS_CHASE_LONG.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
            hardmodeScheduled   = true;
            hardmodeDelayTicks  = 0;
            hardmodeEffectsSent = false;
        }

        System.out.println("[AtlasHostile] startReveal fired - " + this.getClass().getSimpleName());
    }


    private void spawnAtlas() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // 60 particles land at random in a ring 0.5 to 3.0 blocks from the mob's centre, 0 to 3
        // blocks above its feet, each sent with count 1 and no spread.
        for (int i = 0; i < 60; i++) {
            double angle  = this.random.nextDouble() * Math.PI * 2;
            double dist   = 0.5 + this.random.nextDouble() * 2.5;
            double height = this.random.nextDouble() * 3.0;
            serverLevel.sendParticles(
                    ModParticles.INVALID_SQUARE.get(),
                    this.getX() + Math.cos(angle) * dist,
                    this.getY() + height,
                    this.getZ() + Math.sin(angle) * dist,
                    1, 0, 0, 0, 0
            );
        }

        // If creation fails, the method returns before discard. Both callers have already set
        // hasSpawnedAtlas, so the mob stays in the world inert.
        AtlasEntity atlas = ModEntities.ATLAS.get().create(serverLevel);
        if (atlas == null) return;

        // The Atlas takes this mob's position and rotation and is marked as not a first spawn,
        // persistent and with its chase sound already played. It then targets the nearest eligible
        // player, if any.
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setChaseSoundPlayed(true);
        serverLevel.addFreshEntity(atlas);

        Player nearest = findNearestPlayer();
        if (nearest != null) atlas.setTarget(nearest);

        this.discard();
    }


    @Nullable
    protected Player findNearestPlayer() {
        // The search box is the mob's box grown by 65 blocks per side, so it is a cube and players
        // near its corners count too. Among the matches the smallest squared distance wins, ties
        // keep the first found, and with none the result is null.
        List<Player> players = level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(APPROACH_RANGE),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }


    /**
     * Played on each non-ignored hit; null plays nothing.
     */
    @Nullable protected abstract SoundEvent getDisguiseHurtSound();

    /**
     * These vanilla hooks return null, so the mob makes no sound except the ones played explicitly
     * in this class.
     */
    @Nullable
    protected SoundEvent getAmbientSound()  { return null; }
    @Nullable
    protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable
    protected SoundEvent getDeathSound() { return null; }
    /**
     * Other entities cannot push it, and no nameplate is shown.
     */
    @Override public boolean isPushable()     { return false; }
    @Override public boolean shouldShowName() { return false; }


    /**
     * Runs while revealing or dying and, every tick, cancels any path and velocity so the mob
     * stays in place.
     */
    static class HostileRevealGoal extends Goal {
        private final AtlasHostileBase entity;
        public HostileRevealGoal(AtlasHostileBase entity) {
            this.entity = entity;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse() { return entity.isRevealing || entity.isDying; }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }


    /**
     * The target is chosen once in canUse and kept until it dies, leaves 65 blocks or the mob's
     * state changes, so a closer player does not take over while the goal runs.
     */
    static class HostileApproachGoal extends Goal {
        private final AtlasHostileBase entity;
        private Player target = null;
        private int recalcTimer = 0;
        private static final int  RECALC_INTERVAL   = 10;
        private static final double STOP_RANGE = 2.0;

        public HostileApproachGoal(AtlasHostileBase e) {
            this.entity = e;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Revealing, dying or finished mobs never approach, which keeps this goal from
            // competing with the reveal goal.
            if (entity.isRevealing || entity.isDying || entity.hasSpawnedAtlas) return false;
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
            // recalcTimer starts at 0, so the first path request is made on the 10th tick after
            // the goal starts.
            recalcTimer = 0;
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(APPROACH_SPEED);
        }

        @Override
        public void tick() {
            // The look is updated every tick but the path only every 10 ticks. Within 2 blocks the
            // path is stopped instead, and a moveTo speed of 1.0 means the base APPROACH_SPEED.
            if (target == null) return;

            entity.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double dist = entity.distanceTo(target);

            recalcTimer++;
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                if (dist > STOP_RANGE) {
                    entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                } else {
                    entity.getNavigation().stop();
                }
            }
        }

        @Override
        public void stop() {
            // Clearing the target makes the next canUse pick the nearest player afresh.
            target      = null;
            recalcTimer = 0;
            entity.getNavigation().stop();
        }
    }
}
