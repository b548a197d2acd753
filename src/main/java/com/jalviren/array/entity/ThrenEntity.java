package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.HitResult;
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
 * THREN — A stationary cryptid.
 * Idle: loops the idle animation.
 * On trigger: plays "seen" animation (1s) then despawns.
 * Rare encounter (10%): 10s, applies Mining Fatigue + Slowness, then Darkness.
 */
public class ThrenEntity extends Animal implements GeoEntity {

    private final AnimatableInstanceCache geoCache =
            GeckoLibUtil.createInstanceCache(this);

    // Animations
    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.thren.idle");
    private static final RawAnimation ANIM_SEEN =
            RawAnimation.begin().thenPlayAndHold("animation.thren.seen");

    // Synched data — triggered state
    private static final EntityDataAccessor<Boolean> DATA_TRIGGERED =
            SynchedEntityData.defineId(ThrenEntity.class, EntityDataSerializers.BOOLEAN);

    // ──── Constants ──────────────────────────────────────────────────────────
    /** 32 block sight range */
    private static final double SIGHT_RANGE      = 32.0;
    private static final double SIGHT_RANGE_SQ   = SIGHT_RANGE * SIGHT_RANGE;
    /** Look direction threshold (~18 deg) */
    private static final double SIGHT_DOT_THRESHOLD = 0.95;
    /** 15 block radius — proximity circle trigger */
    private static final double PROXIMITY_TRIGGER_RANGE    = 15.0;
    private static final double PROXIMITY_TRIGGER_RANGE_SQ = PROXIMITY_TRIGGER_RANGE * PROXIMITY_TRIGGER_RANGE;
    /** 64 blocks — range for facing the nearest player */
    private static final double FACE_PLAYER_RANGE  = 64.0;
    /** 128 blocks — sound broadcast range */
    private static final double SOUND_BROADCAST_RANGE = 128.0;

    /** Loud sound */
    private static final float  SOUND_VOLUME     = 2.0F;
    private static final float  SOUND_PITCH      = 1.0F;

    private static final int NORMAL_HOLD_TICKS     = 20;
    private static final int RARE_HOLD_TICKS       = 200; 
    private static final double RARE_CHANCE        = 0.10;
    
    /**
     * Rare timeline, counted from the trigger: debuffs at 100 ticks (5 s), darkness at 160 (8 s),
     * despawn at RARE_HOLD_TICKS 200 (10 s). Both offsets must stay below 200 or the effects never
     * fire.
     */
    private static final int EFFECT_TRIGGER_TICK   = 100; 
    private static final int DARKNESS_TRIGGER_TICK = 160;

    private static final int MINING_FATIGUE_DURATION = 120;
    private static final int SLOWNESS_DURATION       = 120;
    private static final int DARKNESS_DURATION       = 40;

    /** 5 minute lifespan — despawns if never triggered */
    private static final int MAX_LIFETIME_TICKS = 6000;

    // ──── State ──────────────────────────────────────────────────────────────
    private boolean rareEncounter      = false;
    private int     triggerTicks       = 0;
    private int     aliveTicks         = 0;
    private boolean appliedDebuffs     = false;
    private boolean appliedDarkness    = false;
    @Nullable
    private UUID    triggeringPlayerUUID = null;

    public ThrenEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Together with removeWhenFarAway returning false, this blocks natural despawn. Removal
        // comes only from a trigger, the lifetime limit, peaceful difficulty or the kill damage
        // types.
        this.setPersistenceRequired();
    }

    // ──── Attributes ─────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)  // effectively indestructible
                .add(Attributes.MOVEMENT_SPEED, 0.0) // never move
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    // ──── Synched Data ───────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to false so a new entity starts idle on both sides.
        builder.define(DATA_TRIGGERED, false);
    }

    public boolean isTriggered() {
        return this.entityData.get(DATA_TRIGGERED);
    }

    private void setTriggered(boolean triggered) {
        this.entityData.set(DATA_TRIGGERED, triggered);
    }

    // ──── AI ─────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Completely passive — no goals
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // No offspring; isFood returning false also means it cannot be bred.
        return null;
    }

    /**
     * Indestructible — ordinary damage is ignored completely.
     * Bypasses invulnerability + generic kill + fell out of world despawn it instead.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // These damage types remove the entity with its despawn sound; returning true reports the
        // hit as taken. On the client it only returns true, and removal arrives from the server.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            if (!level().isClientSide()) {
                despawn();
            }
            return true;
        }
        // Returning false means every other damage source has no effect.
        return false;
    }

    /** Immune to ALL explosions (TNT, creepers, etc.). */
    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    /** Fireproof */
    @Override
    public boolean fireImmune() { return true; }

    /** Cannot freeze */
    @Override
    public boolean canFreeze() { return false; }

    /** Cannot drown in any fluid */
    @Override
    public boolean canDrownInFluidType(FluidType type) { return false; }

    /** Cannot be pushed by entities */
    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void pushEntities() {}

    /** Never show name tag — always hidden */
    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public boolean isCustomNameVisible() { return false; }

    @Override
    public boolean hasCustomName() { return false; }

    /**
     * Returning null here and false in hasCustomName hides any name tag applied to the entity.
     */
    @Nullable
    @Override
    public Component getCustomName() { return null; }

    /** Never despawn from distance */
    @Override
    public boolean removeWhenFarAway(double distToClosestPlayer) { return false; }

    /** Always persist — never despawn naturally */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    /** Despawn only on peaceful */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            despawn();
        }
    }

    /** Stationary — override travel to prevent horizontal movement */
    @Override
    public void travel(Vec3 movementInput) {
        // Never travel horizontally — keep only vertical motion so gravity still applies
        Vec3 motion = this.getDeltaMovement();
        this.setDeltaMovement(0.0, motion.y, 0.0);
        super.travel(Vec3.ZERO);
        // Keep pitch level
        this.setXRot(0.0F);
        // The previous pitch is zeroed too, so rendering does not interpolate from a stale tilt.
        this.xRotO = 0.0F;
    }

    /** Gravity — fall to ground on spawn */
    @Override
    public boolean isNoGravity() { return false; }

    /** No fall damage */
    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // Already set as persistent in constructor — nothing else needed
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    // ──── Save / Load ────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ThrenTriggered", isTriggered());
        tag.putBoolean("ThrenRare", rareEncounter);
        tag.putInt("ThrenTriggerTicks", triggerTicks);
        tag.putInt("ThrenAliveTicks", aliveTicks);
        tag.putBoolean("ThrenAppliedDebuffs", appliedDebuffs);
        tag.putBoolean("ThrenAppliedDarkness", appliedDarkness);
        // The UUID is written only once a trigger has happened; reading checks hasUUID to match.
        if (triggeringPlayerUUID != null) {
            tag.putUUID("ThrenTriggerUUID", triggeringPlayerUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any key missing from the tag leaves the field at its default.
        if (tag.contains("ThrenTriggered")) {
            this.setTriggered(tag.getBoolean("ThrenTriggered"));
        }
        if (tag.contains("ThrenRare")) {
            this.rareEncounter = tag.getBoolean("ThrenRare");
        }
        if (tag.contains("ThrenTriggerTicks")) {
            this.triggerTicks = tag.getInt("ThrenTriggerTicks");
        }
        if (tag.contains("ThrenAliveTicks")) {
            this.aliveTicks = tag.getInt("ThrenAliveTicks");
        }
        if (tag.contains("ThrenAppliedDebuffs")) {
            this.appliedDebuffs = tag.getBoolean("ThrenAppliedDebuffs");
        }
        if (tag.contains("ThrenAppliedDarkness")) {
            this.appliedDarkness = tag.getBoolean("ThrenAppliedDarkness");
        }
        if (tag.hasUUID("ThrenTriggerUUID")) {
            this.triggeringPlayerUUID = tag.getUUID("ThrenTriggerUUID");
        }
    }

    // ──── Tick ────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();

        // Detection, timers and effects run only on the server. The client receives DATA_TRIGGERED
        // through synced data to drive the animation.
        if (level().isClientSide()) {
            return;
        }

        // ──── Peaceful = immediate despawn ────
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            despawn();
            return;
        }

        aliveTicks++;

        // Always face the nearest player (even before trigger)
        faceNearestPlayer();

        // Snap to ground if floating or sinking — scan below for solid block
        snapToGround();

        // Lifetime despawn — only if NOT triggered
        if (!isTriggered() && aliveTicks >= MAX_LIFETIME_TICKS) {
            this.discard();
            return;
        }

        // Already triggered — count down to despawn (20 ticks normal, longer for rare)
        if (isTriggered()) {
            tickTriggered();
            return;
        }

        // Only check for triggers every 4 ticks (performance)
        if (tickCount % 4 != 0) {
            return;
        }

        // Check live trigger — proximity first (15 block circle), then sight line
        Player proximityPlayer = findProximityPlayer();
        if (proximityPlayer != null) {
            beginTrigger(proximityPlayer);
            return;
        }

        Player viewer = findViewer();
        if (viewer != null) {
            beginTrigger(viewer);
        }
    }

    /**
     * Scans downward from entity position to find solid ground and snaps THREN to sit on it.
     * Prevents floating in air or sinking into the ground.
     */
    private void snapToGround() {
        // If on ground, already fine
        if (this.onGround()) {
            return;
        }

        // Scan down up to 6 blocks to find a solid surface
        BlockPos pos = this.blockPosition();
        // Checks the entity's own block and the five below it. If none is solid, nothing changes
        // and gravity keeps acting. The Y is set to the block top plus one whatever the block's
        // shape: a solid block at y=63 places the entity at 64.0.
        for (int dy = 0; dy < 6; dy++) {
            BlockPos check = pos.below(dy);
            if (level().getBlockState(check).isSolid()) {
                // Snap Y to be one block above the solid surface
                this.setPos(this.getX(), check.getY() + 1.0, this.getZ());
                this.setDeltaMovement(Vec3.ZERO);
                return;
            }
        }
    }

    /**
     * Instantly turns to face the nearest alive, non-spectator, non-creative player
     * within FACE_PLAYER_RANGE.
     */
    private void faceNearestPlayer() {
        Player target = null;
        // Starts at 64² = 4096, so only players strictly nearer than 64 blocks are faced. Creative
        // and spectator players are skipped, as in the trigger scans.
        double closestDistSq = FACE_PLAYER_RANGE * FACE_PLAYER_RANGE;
        for (Player p : level().players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double dSq = p.distanceToSqr(this);
            if (dSq < closestDistSq) {
                closestDistSq = dSq;
                target = p;
            }
        }

        if (target == null) return;

        // Angle from THREN to player
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // atan2 measures from +X, while a yaw of 0 faces +Z, hence the -90. Player 5 blocks due
        // +Z: atan2(5, 0) = 90°, yaw 0. Player due +X: atan2(0, 5) = 0°, yaw -90.
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

        // Instant snap — no smoothing
        this.setYRot(desiredYaw);
        // Setting the previous yaw to the same value stops the client interpolating a sweep
        // between old and new rotation, so the turn is an instant snap.
        this.yRotO = desiredYaw;
        this.setYHeadRot(desiredYaw);
        this.setYBodyRot(desiredYaw);

        // Always keep level
        this.setXRot(0.0F);
        this.xRotO = 0.0F;

        // Also steer the look control toward the target
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void tickTriggered() {
        triggerTicks++;

        int holdTicks = rareEncounter ? RARE_HOLD_TICKS : NORMAL_HOLD_TICKS;

        // Rare: delayed debuffs get applied at fixed offsets after the trigger
        if (rareEncounter && level() instanceof ServerLevel serverLevel) {
            Player target = getTriggeringPlayer(serverLevel);
            if (target instanceof ServerPlayer serverPlayer) {
                // The flags make each effect apply once, and they are saved so a reload does not
                // repeat them. Using >= rather than == lets an effect still land later if the
                // triggering player was offline at the exact tick. Only the triggering player is
                // affected, in any dimension, at any distance.
                if (!appliedDebuffs && triggerTicks >= EFFECT_TRIGGER_TICK) {
                    appliedDebuffs = true;
                    // Amplifiers are zero-based: 3 is Mining Fatigue IV and 1 is Slowness II.
                    // Applied at tick 100 for 120 ticks, they run until tick 220, past the despawn
                    // at 200.
                    serverPlayer.addEffect(new MobEffectInstance(
                            MobEffects.DIG_SLOWDOWN, MINING_FATIGUE_DURATION, 3, false, true));
                    serverPlayer.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, SLOWNESS_DURATION, 1, false, true));
                }
                if (!appliedDarkness && triggerTicks >= DARKNESS_TRIGGER_TICK) {
                    appliedDarkness = true;
                    // Darkness starts at tick 160 and lasts 40 ticks, so it ends exactly when a
                    // rare encounter despawns at tick 200.
                    serverPlayer.addEffect(new MobEffectInstance(
                            MobEffects.DARKNESS, DARKNESS_DURATION, 0, false, true));
                }
            }
        }

        if (triggerTicks >= holdTicks) {
            despawn();
        }
    }

    private void beginTrigger(Player viewer) {
        setTriggered(true);
        triggerTicks = 0;
        triggeringPlayerUUID = viewer.getUUID();
        // Rolled once per trigger with a 10% chance. It is saved, so a reload keeps the same
        // outcome.
        rareEncounter = random.nextDouble() < RARE_CHANCE;

        // Broadcast loud sound — every player in range hears it
        broadcastSound(ModSounds.THREN_SEEN.get());

        // Debuffs are applied via delayed ticks in tickTriggered()

        // Unlock lore for ALL players on the server
        unlockLoreForAllPlayers();
    }

    private void unlockLoreForAllPlayers() {
        if (level() instanceof ServerLevel serverLevel) {
            if (serverLevel.getServer() == null) return;
            for (ServerPlayer p : serverLevel.getServer().getPlayerList().getPlayers()) {
                // Unlocks for every player on the server, in all dimensions, not only those near
                // the entity.
                LoreBookEvents.unlock(p, "thren");
            }
        }
    }

    private void despawn() {
        // Broadcast despawn sound
        broadcastSound(ModSounds.THREN_DESPAWN.get());
        this.discard();
    }

    /**
     * Sends a loud sound packet to every player in this level within SOUND_BROADCAST_RANGE.
     */
    private void broadcastSound(SoundEvent soundEvent) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // With a null sound nothing is sent, but despawn() still discards the entity.
        if (soundEvent == null) return;

        Holder<SoundEvent> soundHolder = Holder.direct(soundEvent);
        // Use HOSTILE category at SOUND_VOLUME and SOUND_PITCH
        long seed = serverLevel.getRandom().nextLong();

        ClientboundSoundPacket packet = new ClientboundSoundPacket(
                soundHolder, SoundSource.HOSTILE,
                this.getX(), this.getY(), this.getZ(),
                SOUND_VOLUME, SOUND_PITCH, seed);

        // Send to all players within SOUND_BROADCAST_RANGE blocks
        for (ServerPlayer player : serverLevel.players()) {
            // 128² = 16384. The same packet and seed go to every player in range, so all of them
            // hear the same variant.
            double dSq = (player.getX() - this.getX()) * (player.getX() - this.getX())
                    + (player.getY() - this.getY()) * (player.getY() - this.getY())
                    + (player.getZ() - this.getZ()) * (player.getZ() - this.getZ());
            if (dSq <= SOUND_BROADCAST_RANGE * SOUND_BROADCAST_RANGE) {
                if (player.connection != null) {
                    player.connection.send(packet);
                }
            }
        }
    }

    @Nullable
    private Player getTriggeringPlayer(ServerLevel serverLevel) {
        if (triggeringPlayerUUID == null) return null;
        if (serverLevel.getServer() == null) return null;
        // Returns null when the player is offline; rare effects are then skipped that tick.
        return serverLevel.getServer().getPlayerList().getPlayer(triggeringPlayerUUID);
    }

    /**
     * Finds the closest player within PROXIMITY_TRIGGER_RANGE of THREN.
     * Triggers INSTANTLY if a player walks inside the radius — no eye contact required.
     */
    @Nullable
    private Player findProximityPlayer() {
        // Inflating the box by 15 gives a cube. The distSq <= 225 test trims it to a sphere, so a
        // player at offset (15, 15, 15), about 26 blocks away, is excluded. Ties go to the later
        // player in the list.
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(PROXIMITY_TRIGGER_RANGE),
                player -> player.isAlive() && !player.isSpectator() && !player.isCreative());

        Player closest = null;
        double closestDistSq = PROXIMITY_TRIGGER_RANGE_SQ;

        for (Player player : nearby) {
            double distSq = player.distanceToSqr(this);
            if (distSq <= closestDistSq) {
                closestDistSq = distSq;
                closest = player;
            }
        }

        return closest;
    }

    @Nullable
    private Player findViewer() {
        // This returns the first player in the list who passes the view check, not the nearest
        // one.
        List<Player> nearby = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(SIGHT_RANGE),
                player -> player.isAlive() && !player.isSpectator() && !player.isCreative());

        for (Player player : nearby) {
            if (canPlayerSeeThren(player)) {
                return player;
            }
        }
        return null;
    }

    /**
     * View check:
     * 1. Player must be within SIGHT_RANGE (32 blocks)
     * 2. Player must be looking toward THREN — dot(eyeDir, toThren) >= threshold
     * 3. No blocks between player eye and THREN center (line-of-sight via ray)
     */
    private boolean canPlayerSeeThren(Player player) {
        // Sight is aimed at 60% of the bounding-box height, not at the feet.
        Vec3 threnCenter = new Vec3(
                this.getX(),
                this.getY() + this.getBbHeight() * 0.6,
                this.getZ()
        );
        Vec3 eye = player.getEyePosition();
        double distSq = eye.distanceToSqr(threnCenter);

        if (distSq > SIGHT_RANGE_SQ) {
            return false;
        }

        // Eye direction dot toward-THREN — how much the player is facing THREN
        Vec3 toThren = threnCenter.subtract(eye).normalize();
        Vec3 lookVec = player.getLookAngle().normalize();
        double dot = lookVec.dot(toThren);

        if (dot < SIGHT_DOT_THRESHOLD) {
            return false;
        }

        // Ray from eye to THREN center — if a block is in between, player cannot see THREN
        HitResult hit = level().clip(new ClipContext(
                eye, threnCenter,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        // The ray stops on block collision shapes and ignores fluids, so water or lava never
        // blocks the view. A MISS means no block lies between the eye and the centre point.
        if (hit.getType() == HitResult.Type.MISS) {
            return true; // nothing in the way — clear sight line
        }
        // Hit something solid closer than THREN centre — view blocked
        double hitDistSq = hit.getLocation().distanceToSqr(eye);
        // The 1.0 margin is in squared blocks, so it narrows with distance. At 10 blocks (distSq
        // 100) a hit counts as clear from about 9.95 blocks; at 30 blocks (distSq 900) only from
        // about 29.98.
        return hitDistSq >= distSq - 1.0;
    }

    // ──── Animation Controllers ──────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 switches between idle and seen with no blending.
        registrar.add(new AnimationController<>(this, "main_controller", 0, state -> {
            AnimationController<ThrenEntity> ctrl = state.getController();

            if (isTriggered()) {
                // The reset makes "seen" start from its first frame. It plays and holds its last
                // frame until the entity is removed.
                if (!isCurrentAnim(ctrl, "animation.thren.seen")) {
                    ctrl.forceAnimationReset();
                    ctrl.setAnimation(ANIM_SEEN);
                }
            } else {
                if (!isCurrentAnim(ctrl, "animation.thren.idle")) {
                    ctrl.forceAnimationReset();
                    ctrl.setAnimation(ANIM_IDLE);
                }
            }
            return PlayState.CONTINUE;
        }));
    }

    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        // With no current animation this returns false, so the first predicate call always sets
        // one.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ──── Sounds (all silent) ────────────────────────────────────────────────

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() { return null; }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() { return null; }

    @Override
    public boolean isFood(ItemStack stack) { return false; }
}
