package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FrequencyEntity extends Monster implements GeoEntity {

    // ── GeckoLib ──────────────────────────────────────────────────────────
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.frequency.idle");
    private static final RawAnimation ANIM_ALERT =
            RawAnimation.begin().thenLoop("animation.frequency.alert");

    // Synced data — client reads this to pick which animation to play.
    // Must be defined in defineSynchedData() — never in the constructor.
    private static final EntityDataAccessor<Boolean> DATA_IS_ALERT =
            SynchedEntityData.defineId(FrequencyEntity.class, EntityDataSerializers.BOOLEAN);

    public boolean isAlertForRenderer() {
        return this.entityData.get(DATA_IS_ALERT);
    }

    private void setAlert(boolean value) {
        // The field drives saving and the synced value drives the client animation, so both are
        // set together.
        this.isAlert = value;
        this.entityData.set(DATA_IS_ALERT, value);
    }

    // ── Constants ─────────────────────────────────────────────────────────
    private static final double ALERT_TRIGGER_RANGE = 6.0;
    /**
     * Must stay above ALERT_TRIGGER_RANGE and below the 64-block search box, or an escape is never
     * seen.
     */
    private static final double ESCAPE_RANGE        = 25.0;
    private static final int    FORCE_LOOK_TICKS    = 20;     // force-look duration after alert
    private static final int    TRIGGER_DELAY_TICKS = 300;    // 15s — delay after alert before aggro
    private static final int    DESPAWN_DELAY_TICKS = 700;    // 35s — despawn timer after escape

    // ── Alert / behaviour state ───────────────────────────────────────────
    boolean isAlert           = false;
    private boolean hasBeenAlerted   = false;
    private boolean hasTriggered     = false;
    private boolean playerEscaped    = false;
    private boolean alertSoundPlayed = false;
    private int     alertTicks       = 0;   // counts up after the alert while the player stays in range
    private int     escapeTicks      = 0;   // despawn timer after player escapes
    private int     forceLookTicks   = 0;   // counts down the force-look duration
    private boolean forceLookActive  = false;

    // ── Hardmode setting captured when aggro triggers ────────────────────
    private boolean wasHardmode = false;

    @Nullable private Player trackedPlayer = null;

    // ═══════════════════════════════════════════════════════════════════════
    // Construction & attributes
    // ═══════════════════════════════════════════════════════════════════════

    public FrequencyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Natural despawn is disabled. The entity only leaves through the escape timer, aggro, or
        // damage that bypasses invulnerability.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Alert flag starts off
        builder.define(DATA_IS_ALERT, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FrequencyFreezeGoal(this));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Immunity
    // ═══════════════════════════════════════════════════════════════════════

    /** Only damage that bypasses invulnerability (such as /kill) can hurt the
     *  Frequency Entity. All other damage is blocked. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Kill commands use the bypassesInvulnerability damage tag
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Only damage tagged as bypassing invulnerability reaches the normal damage path.
            return super.hurt(source, amount);
        }
        // Everything else is immune
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Persistence & spawn
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Only spawns on the surface of the world. Cancels the spawn if the
     * entity is more than 1 block below the motion-blocking height at its
     * position — prevents it from appearing underground or inside caves.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnData
    ) {
        BlockPos pos = this.blockPosition();
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());

        // Cancel spawn if the position is more than 1 block below the surface
        if (pos.getY() < surfaceY - 1) {
            this.discard();
            // The super call is skipped for a cancelled spawn.
            return spawnData;
        }

        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Save data
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("FreqIsAlert",           isAlert);
        tag.putBoolean("FreqHasBeenAlerted",     hasBeenAlerted);
        tag.putBoolean("FreqHasTriggered",       hasTriggered);
        tag.putBoolean("FreqPlayerEscaped",      playerEscaped);
        tag.putBoolean("FreqAlertSoundPlayed",   alertSoundPlayed);
        tag.putInt("FreqAlertTicks",             alertTicks);
        tag.putInt("FreqEscapeTicks",            escapeTicks);
        tag.putBoolean("FreqLoreUnlocked",       loreUnlocked);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("FreqIsAlert")) {
            isAlert = tag.getBoolean("FreqIsAlert");
            // The synced value must match the field, or clients would show the idle animation for
            // an alerted entity after reload.
            this.entityData.set(DATA_IS_ALERT, isAlert);
        }
        // Absent keys leave the field defaults in place.
        if (tag.contains("FreqHasBeenAlerted"))   hasBeenAlerted   = tag.getBoolean("FreqHasBeenAlerted");
        if (tag.contains("FreqHasTriggered"))      hasTriggered     = tag.getBoolean("FreqHasTriggered");
        if (tag.contains("FreqPlayerEscaped"))     playerEscaped    = tag.getBoolean("FreqPlayerEscaped");
        if (tag.contains("FreqAlertSoundPlayed"))  alertSoundPlayed = tag.getBoolean("FreqAlertSoundPlayed");
        if (tag.contains("FreqLoreUnlocked"))      loreUnlocked     = tag.getBoolean("FreqLoreUnlocked");
        if (tag.contains("FreqAlertTicks"))        alertTicks       = tag.getInt("FreqAlertTicks");
        if (tag.contains("FreqEscapeTicks"))       escapeTicks      = tag.getInt("FreqEscapeTicks");
    }

    @Override protected SoundEvent getAmbientSound()              { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Override protected SoundEvent getDeathSound()                { return null; }
    @Override public boolean isPushable()                         { return false; }
    @Override public boolean shouldShowName()                     { return false; }

    /** Inflates the culling box by 6 blocks on all sides so the model is
     *  not culled while part of it is still on screen. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(6.0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Tick
    // ═══════════════════════════════════════════════════════════════════════

    /** Zeroes all movement so the entity never moves. */
    @Override
    public void travel(Vec3 travelVector) {
        this.setDeltaMovement(Vec3.ZERO);
    }

    /** Drops a Signal item at the entity's position (server side only). */
    private void dropSignal() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        ItemEntity drop =
                new ItemEntity(sl,
                        this.getX(), this.getY(), this.getZ(),
                        new ItemStack(ModItems.SIGNAL.get()));
        // The default delay stops the Signal from being picked up on the same tick it appears.
        drop.setDefaultPickUpDelay();
        sl.addFreshEntity(drop);
    }

    @Override
    public void tick() {
        super.tick();

        // ── Rotate body and head to face nearest player ───────────────────
        Player nearest = findNearestPlayer();
        trackedPlayer = nearest;
        if (nearest != null) {
            double dx = nearest.getX() - this.getX();
            double dz = nearest.getZ() - this.getZ();
            // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the -90. For a player
            // at dx=0, dz=5: atan2(5,0)=90°, so facing is 0 and the entity looks toward +Z.
            float facing = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            this.setYRot(facing);
            // Setting the previous yaw too makes the turn snap instead of being interpolated from
            // the old rotation. This block runs on both sides, before the client return below.
            this.yRotO = facing;
            this.setYHeadRot(facing);
        }

        // Everything below is server-only: timers, alert, escape and aggro.
        if (this.level().isClientSide()) return;

        // ── Phase: PLAYER ESCAPED ─────────────────────────────────────────
// Player walked out of radius — despawn timer is running.
        if (playerEscaped) {
            escapeTicks++;
            if (escapeTicks >= DESPAWN_DELAY_TICKS) {
                System.out.println("[Frequency] Despawn timer expired — discarding.");
                dropSignal();
                this.discard();
            }
            return;
        }

        // ── Phase: DORMANT — player in range but not yet alerted ──────────
        if (trackedPlayer == null) {
            // An alerted entity with no player in the search box counts as an escape.
            if (hasBeenAlerted) {
                playerEscaped = true;
                escapeTicks   = 0;
            }
            return;
        }
        double distToPlayer = this.distanceTo(trackedPlayer);

        if (!hasBeenAlerted) {
            // Only the nearest non-spectator is tested, so a nearest creative player blocks the
            // alert even if a survival player is also within 6 blocks.
            if (distToPlayer <= ALERT_TRIGGER_RANGE && !trackedPlayer.isCreative()) {
                triggerAlert();
            }
            return;
        }

        // ── Phase: ALERT ──────────────────────────────────────────────────
        // Count down force-look frame. Apply rotation every tick.
        if (forceLookActive && forceLookTicks > 0) {
            forceLookTicks--;
            applyForceLook();
            if (forceLookTicks <= 0) {
                forceLookActive = false;
            }
        }

        // Check if player has walked out of escape range
        if (distToPlayer > ESCAPE_RANGE) {
            playerEscaped = true;
            escapeTicks   = 0;
            System.out.println("[Frequency] Player escaped — despawning in 35s.");
            return;
        }

        // Count up while player stays in range — aggro trigger after 15 seconds
        alertTicks++;
        // 300 ticks is 15 s. triggerRandomAggro discards the entity, so this fires once.
        if (alertTicks >= TRIGGER_DELAY_TICKS) {
            triggerRandomAggro();
        }
    }

    private boolean loreUnlocked = false;

    /** Unlocks the Frequency lore entry for every player on the server, once. */
    private void unlockLoreForAllPlayers() {
        // The flag is set before the server checks and is saved, so the unlock never repeats, even
        // after reload. Only players online at that moment receive it.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, "frequency");
        }
    }

    /**
     * Triggers the alert phase:
     *  - Sets the synced alert flag so the alert animation plays.
     *  - Starts the force-look countdown for FORCE_LOOK_TICKS.
     *  - Plays the alert sound once.
     */
    private void triggerAlert() {
        hasBeenAlerted     = true;
        alertTicks         = 0;
        forceLookActive    = true;
        forceLookTicks     = FORCE_LOOK_TICKS;
        setAlert(true);

        // Unlock lore for all players on the server
        unlockLoreForAllPlayers();

        if (!alertSoundPlayed) {
            alertSoundPlayed = true;
            this.level().playSound(null, this.blockPosition(),
                    ModSounds.FREQUENCY_ALERT.get(),
                    SoundSource.HOSTILE, 1.5f, 1.0f);
        }
        System.out.println("[Frequency] Alert triggered!");
    }

    /**
     * Server-side force-look: turns the tracked player's view toward the
     * entity's eye height by teleporting them to their current position
     * with new rotation values.
     */
    private void applyForceLook() {
        // Only a ServerPlayer has a connection to push the rotation through.
        if (!(trackedPlayer instanceof ServerPlayer sp)) return;

        // Aim at the entity's eye height rather than its feet
        double eyeX = this.getX();
        double eyeY = this.getY() + this.getEyeHeight();
        double eyeZ = this.getZ();

        double dx = eyeX - sp.getX();
        double dy = eyeY - sp.getEyeY();
        double dz = eyeZ - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);

        // Same yaw convention as in tick(), measured from the player toward the entity.
        float yaw   = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Minecraft pitch is positive looking down, hence the negation. A target 1 block above at
        // 1 block horizontal distance gives atan2(1,1)=45°, so the pitch is -45 (looking up).
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));

        // Send a rotation-only update by teleporting to current position
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    /** Roll aggro type then discard self. */
    private void triggerRandomAggro() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        // The Frequency is discarded below even when the chosen spawn returns early without
        // creating anything.
        if (hasTriggered) return; // safety guard
        hasTriggered = true;

        // Re-picks the target excluding creative players, since the nearest player from tick() may
        // be creative. It is null when no such player is within the 64-block box.
        trackedPlayer = findNearestSurvivalPlayerForAggro();

        // Read when aggro fires, so a config change applies to the next trigger, not to earlier
        // ones.
        wasHardmode = Config.ENABLE_HARDMODE.get();

        if (wasHardmode) {
            // 4 outcomes
            int roll = this.random.nextInt(4);
            // Each outcome has a 1/4 chance here, and 1/3 in the non-hardmode branch.
            switch (roll) {
                case 0 -> spawnAtlasAggro(sl);
                case 1 -> spawnConvexAggro(sl);
                case 2 -> spawnBroadcastAggro(sl);
                case 3 -> spawnStaticAggro(sl);
            }
        } else {
            // 3 outcomes — no Static
            int roll = this.random.nextInt(3);
            switch (roll) {
                case 0 -> spawnAtlasAggro(sl);
                case 1 -> spawnConvexAggro(sl);
                case 2 -> spawnBroadcastAggro(sl);
            }
        }

        System.out.println("[Frequency] Aggro triggered — discarding.");
        this.discard();
    }

    private void spawnStaticAggro(ServerLevel sl) {
        // Only a living Static within 256 blocks of this entity's box counts. Any other case falls
        // back to Atlas.
        boolean staticExists = !sl.getEntitiesOfClass(
                StaticEntity.class,
                this.getBoundingBox().inflate(256),
                e -> e.isAlive()).isEmpty();
        if (staticExists) {
            // Fall back to Atlas if Static already present
            System.out.println("[Frequency] Static already exists — falling back to Atlas.");
            spawnAtlasAggro(sl);
            return;
        }
        StaticEntity staticEntity =
                com.jalviren.array.entity.ModEntities.STATIC.get().create(sl);
        if (staticEntity == null) return;
        // Spawn at Frequency's position
        staticEntity.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0f);
        // Persistence keeps the aggro mob from despawning naturally.
        staticEntity.setPersistenceRequired();
        sl.addFreshEntity(staticEntity);
        System.out.println("[Frequency] Spawned Static (aggro'd).");
    }

    private void spawnAtlasAggro(ServerLevel sl) {
        AtlasEntity atlas = com.jalviren.array.entity.ModEntities.ATLAS.get().create(sl);
        if (atlas == null) return;
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0f);
        atlas.setPersistenceRequired();
        atlas.setFirstSpawn(false);
        sl.addFreshEntity(atlas);
        // trackedPlayer is already filtered for creative and spectator when chosen for aggro. This
        // re-checks the mode at spawn time.
        if (trackedPlayer != null
                && !trackedPlayer.isCreative() && !trackedPlayer.isSpectator()) {
            atlas.setTarget(trackedPlayer);
        }
        System.out.println("[Frequency] Spawned Atlas.");
    }

    /**
     * Spawns the Convex at the Frequency's position, targeting the tracked
     * player if they are in survival.
     */
    private void spawnConvexAggro(ServerLevel sl) {
        ConvexEntity convex = com.jalviren.array.entity.ModEntities.CONVEX.get().create(sl);
        if (convex == null) return;
        convex.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0f);
        convex.setPersistenceRequired();
        sl.addFreshEntity(convex);
        if (trackedPlayer != null
                && !trackedPlayer.isCreative() && !trackedPlayer.isSpectator()) {
            convex.setTarget(trackedPlayer);
        }
        System.out.println("[Frequency] Spawned Convex.");
    }

    /**
     * Spawns the Broadcast entity next to the Frequency, locked onto the
     * tracked player. Only one living Broadcast may exist in the whole world
     * area checked — if one already exists, or there is no survival player,
     * falls back to Atlas instead.
     */
    private void spawnBroadcastAggro(ServerLevel sl) {
        // The box spans the whole horizontal range and Y -64 to 320, but only this level. A
        // Broadcast in another dimension is not counted.
        boolean broadcastExists = !sl.getEntitiesOfClass(
                BroadcastEntity.class,
                new AABB(
                        -30_000_000, -64, -30_000_000,
                        30_000_000, 320, 30_000_000),
                e -> e.isAlive()).isEmpty();

        if (broadcastExists) {
            System.out.println("[Frequency] Broadcast already exists — falling back to Atlas.");
            spawnAtlasAggro(sl);
            return;
        }

        // Unlike Atlas and Convex, Broadcast is only spawned when it has a target.
        if (trackedPlayer == null) {
            System.out.println("[Frequency] No survival player for Broadcast — falling back to Atlas.");
            spawnAtlasAggro(sl);
            return;
        }

        BroadcastEntity broadcast = com.jalviren.array.entity.ModEntities.BROADCAST.get().create(sl);
        if (broadcast == null) return;

        // Spawn 3 blocks away from the Frequency entity at a random angle.
        double angle   = sl.getRandom().nextDouble() * Math.PI * 2.0;
        double offset  = 3.0;
        // Example: angle π/2 gives cos 0 and sin 1, so the spawn point is (x, z+3). Y stays at
        // this entity's height, and ground at the offset point is not checked.
        double spawnX  = this.getX() + Math.cos(angle) * offset;
        double spawnZ  = this.getZ() + Math.sin(angle) * offset;
        broadcast.moveTo(spawnX, this.getY(), spawnZ, this.getYRot(), 0.0f);
        broadcast.setPersistenceRequired();
        sl.addFreshEntity(broadcast);
        // The target is set after the entity is added to the level, as in the other spawn methods.
        broadcast.setTarget(trackedPlayer);
        System.out.println("[Frequency] Spawned Broadcast targeting " + trackedPlayer.getName().getString());
    }

    @Nullable
    private Player findNearestSurvivalPlayerForAggro() {
        // The search area is a box, not a sphere, so corner players up to about 110 blocks away
        // are included. Squared distance avoids a square root, and ties keep the first player
        // found.
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(64.0),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    private Player findNearestPlayer() {
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(64.0),
                p -> p.isAlive() && !p.isSpectator());
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // GeckoLib
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The 2 is the transition length in ticks when switching between idle and alert.
        registrar.add(new AnimationController<>(this, "main_controller", 2, this::animController));
    }

    private PlayState animController(AnimationState<FrequencyEntity> state) {
        // Reads the synced flag, not isAlert, because isAlert is only set on the server.
        if (this.entityData.get(DATA_IS_ALERT)) {
            state.getController().setAnimation(ANIM_ALERT);
            return PlayState.CONTINUE;
        }
        state.getController().setAnimation(ANIM_IDLE);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ═══════════════════════════════════════════════════════════════════════
    // FreezeGoal
    // ═══════════════════════════════════════════════════════════════════════

    static class FrequencyFreezeGoal extends Goal {
        private final FrequencyEntity entity;
        public FrequencyFreezeGoal(FrequencyEntity entity) {
            this.entity = entity;
            // Claiming MOVE, LOOK and JUMP at priority 1 blocks any other goal using those flags.
            // canUse is always true, so this goal never stops.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse()               { return true; }
        @Override public boolean canContinueToUse()     { return true; }
        @Override public void tick() {
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }
}
