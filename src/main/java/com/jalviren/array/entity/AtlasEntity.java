/*
 * A hostile mob that, once added to a server level, forces night, plays a chase sound, locks onto
 * the nearest survival player within 150 blocks and chases them until a tick budget runs out or it
 * touches them, then kills that player and removes itself. Its server state lives in plain fields
 * saved to NBT, so a reload resumes the same chase; only the chasing flag is synced, and clients
 * use it to pick the GeckoLib idle or chase loop. tick() counts the budget, handles pauses and
 * spawn immunity, runs the hardmode-only proximity, shake and underwater-teleport effects, and
 * retargets, while aiStep() does the contact kill. Four nested goals, run by priority, bridge over
 * fluid, build up toward raised players, break blocks in the path and path to the target. Both the
 * timeout and the kill end in cleanupAndDespawn(), which clears client effects, may drop a star
 * core, tells nearby clients to remove the entity and discards it.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.AtlasPlayerDeathPacket;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Monster supplies hostile AI and the goal and target selectors. GeoEntity lets GeckoLib animate
 * the model through registerControllers and the instance cache.
 */
public class AtlasEntity extends Monster implements GeoEntity {

    /**
     * Per-instance GeckoLib animation state, handed back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Both animations loop forever. animController swaps between them by comparing the current
     * animation's name with these same strings.
     */
    private static final RawAnimation ANIM_IDLE  = RawAnimation.begin().thenLoop("animation.atlas.idle");
    private static final RawAnimation ANIM_CHASE = RawAnimation.begin().thenLoop("animation.atlas.chase");

    /**
     * The server writes this through setChasing, and clients read it in animController and
     * isCurrentlyChasingForRenderer. defineSynchedData gives it a default of false.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_CHASING =
            SynchedEntityData.defineId(AtlasEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An accessor must be defined here with a default before entityData can get or set it.
        builder.define(DATA_IS_CHASING, false);
    }

    /**
     * Reads the synced value, so it gives the server's last setting on either side.
     */
    public boolean isCurrentlyChasingForRenderer() {
        return this.entityData.get(DATA_IS_CHASING);
    }

    private void setChasing(boolean value) {
        this.entityData.set(DATA_IS_CHASING, value);
    }

    /**
     * Used as the base MOVEMENT_SPEED attribute. It is written back whenever a chase pause has
     * left the base value at exactly zero.
     */
    private static final double  CHASE_SPEED                 = 0.45;
    private static final double  DETECT_RANGE                = 150.0;
    /**
     * Each side of the bounding box is grown by this much in aiStep, and any survival player
     * inside the grown box is killed.
     */
    private static final double  KILL_RANGE                  = 0.5;
    /**
     * Despawn budgets in ticks. At the standard 20 ticks per second, 400 is 20 seconds and 900 is
     * 45 seconds.
     */
    private static final int     DESPAWN_TICKS_NORMAL        = 400;
    private static final int     DESPAWN_TICKS_HARD          = 900;
    /**
     * This is not saved to NBT, so a reloaded entity gets a fresh 20-tick window with no chasing
     * and no contact kills.
     */
    private static final int     SPAWN_IMMUNITY_TICKS        = 20;
    /**
     * Blocks whose destroy speed is at or above this value are left standing by
     * AtlasBlockBreakGoal.
     */
    private static final float   MAX_BREAK_HARDNESS          = 49.9f;
    /**
     * Radius of the box in which players get the remove-entities packet during cleanup.
     */
    private static final double  CLEANUP_RANGE               = 256.0;
    private static final double  AGGRO_DETECT_RANGE          = 32.0;
    private static final double  PROXIMITY_FLASH_RANGE       = 10.0;
    /**
     * Counted down once per tick while a chased player is online. Range is only checked every
     * PROXIMITY_CHECK_TICKS, so 100 ticks covers 10 checks.
     */
    private static final int     JUMPSCARE_COOLDOWN          = 100;
    private static final int     PROXIMITY_CHECK_TICKS       = 10;
    /**
     * Interval between underwater checks, and the radius of the circle the mob lands on around a
     * submerged player.
     */
    private static final int     UNDERWATER_TELEPORT_INTERVAL = 40;
    private static final double  UNDERWATER_TELEPORT_OFFSET   = 2.0;

    /**
     * Stays true until the first onAddedToLevel finishes. It gates the lore unlock and the
     * hardmode 900-tick budget, and it is saved so that a reload does not count as a first spawn.
     */
    private boolean isFirstSpawn           = true;
    public boolean  spawnedAsAggro         = false;
    /**
     * Once true, tick stops chasing and aiStep stops looking for players to kill.
     */
    private boolean hasKilledPlayer        = false;
    private boolean timeSet                = false;
    private boolean loreBookUnlocked       = false;
    private boolean initialFlashSent       = false;
    /**
     * Guard that makes cleanupAndDespawn and killPlayer run at most once, and that stops tick at
     * its start.
     */
    private boolean isDespawning           = false;
    /**
     * Counts only server ticks in which chasePauseTicks is zero or less, so a pause freezes the
     * budget.
     */
    private int     despawnTicks           = 0;
    private int     spawnImmunityTicks     = SPAWN_IMMUNITY_TICKS;
    private boolean chaseSoundPlayed       = false;
    private boolean chasePacketSent        = false;
    private boolean skipSpawnChaseSound    = false;
    /**
     * -1 means no override. tick only uses this value when it is greater than 0, so 0 also falls
     * back to the config-based budget.
     */
    private int     overrideDespawnTicks   = -1;
    private boolean hudShakeActive         = false;
    /**
     * While positive, the mob stands still with zero speed and despawnTicks does not advance.
     */
    private int     chasePauseTicks        = 0;
    /**
     * Remembers whether the last proximity overlay packet turned the overlay on, so that only
     * changes are sent. It is not saved.
     */
    private boolean chaseOverlayActive     = false;
    private int     jumpscareCooldown      = 0;
    private int     proximityCheckTimer    = 0;
    /**
     * The previous proximity check's result. A jumpscare needs a change from out of range to in
     * range.
     */
    private boolean playerWasInRange       = false;
    private int     underwaterTeleportTimer = 0;
    /**
     * Kept as a UUID so it survives reloads and relogs, and resolved through the server player
     * list. It is only assigned while null, so later targets never replace the first chased
     * player.
     */
    @Nullable private UUID chasedPlayerUUID = null;

    public boolean isFirstSpawn()                          { return isFirstSpawn; }
    public void    setFirstSpawn(boolean v)                { this.isFirstSpawn = v; }
    public void    setChasePauseTicks(int ticks)           { this.chasePauseTicks = ticks; }
    public void    setSkipSpawnChaseSound(boolean value)   { this.skipSpawnChaseSound = value; }
    public void    setChasePacketSent(boolean v)           { this.chasePacketSent = v; }
    public void    setChaseSoundPlayed(boolean v)          { this.chaseSoundPlayed = v; }
    /**
     * A positive value replaces the despawn budget. onAddedToLevel only fills in the hardmode 900
     * while this is negative, so a value set before the entity joins the level is kept.
     */
    public void    setCustomChaseDuration(int ticks)       { this.overrideDespawnTicks = ticks; }

    /**
     * A null player argument sends the sound to every nearby client. Volume 5 makes it carry well
     * beyond the default range. This does nothing on the client.
     */
    public void playInstantChaseSound() {
        if (level().isClientSide()) return;
        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_CHASE_INSTANT.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
    }

    public void playShortChaseSound() {
        if (level().isClientSide()) return;
        level().playSound(null, blockPosition(),
                ModSounds.ATLAS_CHASE_SHORT.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
    }

    /**
     * The bounding box grown by 10 blocks on every side.
     */
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(10.0D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // Ignores the distance entirely, so clients render it at any range.
        return true;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // 0.8 blocks wide and 1.2 tall, with eyes at 1.0, in every pose.
        return EntityDimensions.scalable(0.8f, 1.2f).withEyeHeight(1.0f);
    }

    public AtlasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // No experience is dropped if it is ever killed.
        this.xpReward = 0;
    }

    /**
     * Empty, so the engine's own despawn checks never remove it. Removal happens through
     * cleanupAndDespawn or death.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean requiresCustomPersistence() { return true; }
    @Override
    public int getMaxFallDistance()            { return 20; }
    @Override
    public boolean isPushable()                { return false; }
    @Override
    public boolean shouldShowName()            { return false; }
    @Override
    protected boolean shouldDespawnInPeaceful() { return true; }

    @Override
    public float maxUpStep() { return 1.0f; }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that can path through doors and float in water, so its routes cross
        // both.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    /**
     * Attack damage is 0 because players are killed directly in killPlayer, not by melee. The
     * speed attribute starts at CHASE_SPEED.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, CHASE_SPEED)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Build-up and approach both claim MOVE and LOOK, so while build-up can
        // run it blocks approach and the look goals. Bridging and block breaking claim no flags
        // and run alongside whichever movement goal is active.
        this.goalSelector.addGoal(0, new AtlasCobbleBridgeGoal(this));
        this.goalSelector.addGoal(1, new AtlasBuildUpGoal(this));
        this.goalSelector.addGoal(2, new AtlasBlockBreakGoal(this));
        this.goalSelector.addGoal(3, new AtlasApproachGoal(this));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));

        // Picks players within DETECT_RANGE, skipping creative and spectator. tick also calls
        // setTarget with its own nearest-player search every unpaused tick, overwriting this
        // choice.
        this.targetSelector.addGoal(1,
                new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
                        entity -> {
                            if (entity instanceof Player player) {
                                if (player.isCreative() || player.isSpectator()) return false;
                                return this.distanceTo(player) <= DETECT_RANGE;
                            }
                            return false;
                        }
                )
        );
    }

    // Only damage that bypasses invulnerability or effects gets through; projectiles bounce back
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            // Reversing the velocity sends the projectile straight back. For example, (0.2, 0,
            // 1.5) becomes (-0.2, 0, -1.5). The damage is still refused.
            if (source.getDirectEntity() instanceof Projectile p) {
                p.setDeltaMovement(p.getDeltaMovement().scale(-1.0D));
            }
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasHasKilledPlayer",   hasKilledPlayer);
        tag.putBoolean("AtlasTimeSet",            timeSet);
        tag.putBoolean("AtlasSkipSpawnSound",     skipSpawnChaseSound);
        tag.putInt    ("AtlasDespawnTicks",        despawnTicks);
        tag.putBoolean("AtlasLoreUnlocked",        loreBookUnlocked);
        tag.putBoolean("AtlasSpawnedAsAggro",      spawnedAsAggro);
        tag.putBoolean("AtlasIsFirstSpawn",        isFirstSpawn);
        tag.putBoolean("AtlasChaseSoundPlayed",    chaseSoundPlayed);
        tag.putBoolean("AtlasChasePacketSent",     chasePacketSent);
        tag.putBoolean("AtlasIsDespawning",        isDespawning);
        tag.putInt    ("AtlasOverrideDespawn",     overrideDespawnTicks);
        tag.putBoolean("AtlasInitialFlash",        initialFlashSent);
        tag.putBoolean("AtlasHudShakeActive",      hudShakeActive);
        tag.putInt    ("AtlasChasePause",          chasePauseTicks);
        // Written only when set. On read, a missing key leaves the field null.
        if (chasedPlayerUUID != null)
            tag.putUUID("AtlasChasedPlayer", chasedPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AtlasHasKilledPlayer"))    hasKilledPlayer = tag.getBoolean("AtlasHasKilledPlayer");
        if (tag.contains("AtlasTimeSet"))             timeSet = tag.getBoolean("AtlasTimeSet");
        if (tag.contains("AtlasDespawnTicks"))        despawnTicks = tag.getInt("AtlasDespawnTicks");
        if (tag.contains("AtlasLoreUnlocked"))        loreBookUnlocked = tag.getBoolean("AtlasLoreUnlocked");
        if (tag.contains("AtlasSpawnedAsAggro"))      spawnedAsAggro = tag.getBoolean("AtlasSpawnedAsAggro");
        if (tag.contains("AtlasIsFirstSpawn"))        isFirstSpawn = tag.getBoolean("AtlasIsFirstSpawn");
        if (tag.contains("AtlasChaseSoundPlayed"))    chaseSoundPlayed = tag.getBoolean("AtlasChaseSoundPlayed");
        if (tag.contains("AtlasChasePacketSent"))     chasePacketSent = tag.getBoolean("AtlasChasePacketSent");
        if (tag.contains("AtlasIsDespawning"))        isDespawning = tag.getBoolean("AtlasIsDespawning");
        if (tag.contains("AtlasSkipSpawnSound"))      skipSpawnChaseSound = tag.getBoolean("AtlasSkipSpawnSound");
        if (tag.contains("AtlasOverrideDespawn"))     overrideDespawnTicks = tag.getInt("AtlasOverrideDespawn");
        if (tag.contains("AtlasInitialFlash"))        initialFlashSent = tag.getBoolean("AtlasInitialFlash");
        if (tag.contains("AtlasHudShakeActive"))      hudShakeActive = tag.getBoolean("AtlasHudShakeActive");
        if (tag.contains("AtlasChasePause"))          chasePauseTicks = tag.getInt("AtlasChasePause");
        if (tag.hasUUID ("AtlasChasedPlayer"))        chasedPlayerUUID = tag.getUUID("AtlasChasedPlayer");
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) return;

        // timeSet is saved, so night is forced only on the first add.
        if (!timeSet) { setNight(); timeSet = true; }

        boolean hardmode = Config.ENABLE_HARDMODE.get();

        if (!chaseSoundPlayed && !skipSpawnChaseSound) {
            if (hardmode) {
                level().playSound(null, blockPosition(),
                        ModSounds.ATLAS_CHASE_INSTANT.get(), SoundSource.HOSTILE, 5.0F, 1.0F);

                // The hardmode 45-second budget applies only on the first spawn and only when no
                // custom duration was set. Example: override -1 and first spawn gives 900, while a
                // custom 300 stays 300.
                if (overrideDespawnTicks < 0 && isFirstSpawn)
                    overrideDespawnTicks = DESPAWN_TICKS_HARD;
            } else {
                level().playSound(null, blockPosition(),
                        ModSounds.ATLAS_CHASE_SHORT.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
            }
            chaseSoundPlayed = true;
        }
        // Skipping the sound still marks it as played, so a later reload will not play it either.
        if (skipSpawnChaseSound) chaseSoundPlayed = true;

        // chasePacketSent becomes true even when no player is in range. After this, tick's own
        // flash send only happens if setChasePacketSent(false) is called.
        if (!chasePacketSent) {
            ServerPlayer nearest = findNearestServerPlayer(DETECT_RANGE);
            if (nearest != null) {
                if (!hardmode && Config.ENABLE_SCREEN_FLASHES.get())
                    ModNetwork.sendAtlasChasePacket(nearest, true);

                chasedPlayerUUID = nearest.getUUID();

                // In hardmode the spawn sends shake effects instead of the flash. The flash comes
                // later, once despawnTicks reaches 70 in tick.
                if (hardmode) {
                    if (Config.ENABLE_SCREEN_SHAKING.get())
                        ModNetwork.sendAtlasWindowShake(nearest, true);
                    ModNetwork.sendAtlasHudShake(nearest, true);
                    hudShakeActive = true;
                }
            }
            chasePacketSent = true;
        }

        setChasing(true);

        // A pause requested before spawning starts the mob with zero speed. tick restores
        // CHASE_SPEED once the pause runs out.
        if (chasePauseTicks <= 0)
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        else
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // The lore unlock goes to every survival player within 32 blocks, but only for an aggro
        // spawn on its first add. The flag is set even when nobody was in range.
        if (spawnedAsAggro && !loreBookUnlocked && isFirstSpawn) {
            AABB box = getBoundingBox().inflate(AGGRO_DETECT_RANGE);
            for (Player p : level().getEntitiesOfClass(Player.class, box,
                    pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
                if (p instanceof ServerPlayer sp) LoreBookEvents.unlock(sp, "atlas");
            }
            loreBookUnlocked = true;
        }

        // Cleared last, so the first-spawn checks above all see true on the first add.
        isFirstSpawn = false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 switches animations instantly.
        registrar.add(new AnimationController<>(this, "movement_controller", 0, this::animController));
    }

    /**
     * Runs on the client each animation frame. Chase plays only while the synced flag is true and
     * the squared horizontal speed is above 0.001, which is about 0.03 blocks per tick; otherwise
     * it plays idle. The name check stops the loop from restarting every frame, and the reset
     * makes a switch start from the first frame.
     */
    private PlayState animController(AnimationState<AtlasEntity> state) {
        AnimationController<AtlasEntity> controller = state.getController();

        double  hSpeedSq    = this.getDeltaMovement().horizontalDistanceSqr();
        boolean actuallyMoving = hSpeedSq > 0.001;
        boolean chasing     = this.entityData.get(DATA_IS_CHASING);

        if (chasing && actuallyMoving) {
            if (!isCurrentAnimation(controller, "animation.atlas.chase")) {
                controller.forceAnimationReset();
                controller.setAnimation(ANIM_CHASE);
            }
            return PlayState.CONTINUE;
        }

        if (!isCurrentAnimation(controller, "animation.atlas.idle")) {
            controller.forceAnimationReset();
            controller.setAnimation(ANIM_IDLE);
        }
        return PlayState.CONTINUE;
    }

    private boolean isCurrentAnimation(AnimationController<?> controller, String name) {
        // No animation is set before the first call, so this returns false and the first frame
        // then picks one.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * A star core drops only if a player was ever chased, whether the chase ended in a kill or a
     * timeout.
     */
    private boolean shouldDropStarCore() {
        return chasedPlayerUUID != null;
    }

    private void dropStarCore() {
        if (!(level() instanceof ServerLevel sl)) return;
        ItemEntity drop = new ItemEntity(sl, getX(), getY(), getZ(),
                new ItemStack(ModItems.STAR_CORE.get()));
        // Gives the dropped item the standard short delay before it can be picked up.
        drop.setDefaultPickUpDelay();
        sl.addFreshEntity(drop);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        if (isDespawning) return;

        if (chasePauseTicks <= 0) despawnTicks++;

        // A positive override wins. Otherwise hardmode gives 900 and normal mode 400. The config
        // is read each tick, so toggling hardmode mid-chase changes the limit.
        int maxTicks = overrideDespawnTicks > 0
                ? overrideDespawnTicks
                : (Config.ENABLE_HARDMODE.get() ? DESPAWN_TICKS_HARD : DESPAWN_TICKS_NORMAL);

        if (despawnTicks >= maxTicks) { cleanupAndDespawn(); return; }

        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        if (hasKilledPlayer) return;

        // While paused the mob is held in place every tick: the path is cleared, velocity zeroed
        // and base speed set to 0.
        if (chasePauseTicks > 0) {
            chasePauseTicks--;
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            return;
        }

        // Exact equality is fine because the pause writes exactly 0.0. This restores the chase
        // speed on the first tick after a pause.
        if (getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() == 0.0
                && !isDespawning && !hasKilledPlayer)
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);

        if (Config.ENABLE_HARDMODE.get()) {
            tickHardmodeProximity();
            tickHardmodeHudShake();
            tickUnderwaterPlayerTeleport();

            // 70 ticks is 3.5 seconds into the unpaused budget. The flash is sent once, and only
            // if the chased player is online.
            if (!initialFlashSent && despawnTicks >= 70) {
                initialFlashSent = true;
                ServerPlayer target = getChasedPlayer();
                if (target != null && Config.ENABLE_SCREEN_FLASHES.get())
                    ModNetwork.sendAtlasChasePacket(target, true);
            }
        }

        // Nearest survival player within 150 blocks, or null. A null clears the target, which
        // stops the goals that need one.
        LivingEntity target = findNearestPlayer();
        this.setTarget(target);

        // Only the first target is recorded. The hardmode shake starts here only if onAddedToLevel
        // found no player to shake.
        if (target instanceof ServerPlayer sp && chasedPlayerUUID == null) {
            chasedPlayerUUID = sp.getUUID();
            if (!chasePacketSent) {
                if (!Config.ENABLE_HARDMODE.get() && Config.ENABLE_SCREEN_FLASHES.get())
                    ModNetwork.sendAtlasChasePacket(sp, true);
                chasePacketSent = true;
            }
            if (Config.ENABLE_HARDMODE.get() && !hudShakeActive) {
                ModNetwork.sendAtlasHudShake(sp, true);
                if (Config.ENABLE_SCREEN_SHAKING.get())
                    ModNetwork.sendAtlasWindowShake(sp, true);
                hudShakeActive = true;
            }
        }
    }

    private void tickHardmodeHudShake() {
        if (!hudShakeActive) return;
        // tickCount is the entity's age in ticks, so the shake packets are resent every 100 ticks
        // while the chased player is online.
        if (tickCount % 100 != 0) return;
        ServerPlayer target = getChasedPlayer();
        if (target == null) return;
        ModNetwork.sendAtlasHudShake(target, true);
        if (Config.ENABLE_SCREEN_SHAKING.get())
            ModNetwork.sendAtlasWindowShake(target, true);
    }

    private void tickUnderwaterPlayerTeleport() {
        // Called each unpaused hardmode tick. Every 40th call checks whether the target player is
        // underwater and more than 4 blocks away.
        underwaterTeleportTimer++;
        if (underwaterTeleportTimer < UNDERWATER_TELEPORT_INTERVAL) return;
        underwaterTeleportTimer = 0;

        LivingEntity target = getTarget();
        if (!(target instanceof Player)) return;
        if (!target.isUnderWater()) return;
        if (distanceTo(target) <= 4.0) return;

        // Teleport to a random point on a small circle around the submerged player
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Example: an angle of 0 puts the mob 2 blocks along +X from the player at the player's
        // height, and an angle of π/2 puts it 2 blocks along +Z.
        double tx = target.getX() + Math.cos(angle) * UNDERWATER_TELEPORT_OFFSET;
        double ty = target.getY();
        double tz = target.getZ() + Math.sin(angle) * UNDERWATER_TELEPORT_OFFSET;

        teleportTo(tx, ty, tz);
        // The teleport packet is sent to tracking clients so they move the model at once instead
        // of interpolating.
        if (level() instanceof ServerLevel sl)
            sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
    }

    private void tickHardmodeProximity() {
        // An offline chased player freezes both counters, because this returns before touching
        // them.
        ServerPlayer target = getChasedPlayer();
        if (target == null) return;

        if (jumpscareCooldown > 0) jumpscareCooldown--;
        proximityCheckTimer++;
        if (proximityCheckTimer < PROXIMITY_CHECK_TICKS) return;
        proximityCheckTimer = 0;

        // A chased player in another dimension is out of range, whatever their coordinates.
        double dist = distanceTo(target);
        // dist is measured even across dimensions, which is why the level check is also needed.
        boolean inRange = target.level() == level() && dist <= PROXIMITY_FLASH_RANGE;

        // The overlay follows range changes only, turning on when the player enters 10 blocks and
        // off when they leave. With flashes disabled the overlay state never changes.
        if (Config.ENABLE_SCREEN_FLASHES.get()) {
            if (inRange && !chaseOverlayActive) {
                chaseOverlayActive = true;
                ModNetwork.sendAtlasChasePacket(target, true);
            } else if (!inRange && chaseOverlayActive) {
                chaseOverlayActive = false;
                ModNetwork.sendAtlasChasePacket(target, false);
            }
        }

        // The jumpscare needs a transition into range and an expired cooldown. Staying in range
        // does not repeat it.
        if (inRange && !playerWasInRange && jumpscareCooldown <= 0) {
            jumpscareCooldown = JUMPSCARE_COOLDOWN;
            // Played at the player's position rather than the mob's.
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    ModSounds.ATLAS_PROXIMITY_JUMPSCARE.get(),
                    SoundSource.HOSTILE, 2.0F, 1.0F);
        }
        playerWasInRange = inRange;
    }

    @Nullable
    private ServerPlayer getChasedPlayer() {
        // Null when no player is chased, there is no server, or the player is not online.
        if (chasedPlayerUUID == null) return null;
        if (level().getServer() == null) return null;
        return level().getServer().getPlayerList().getPlayer(chasedPlayerUUID);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || hasKilledPlayer || isDespawning || spawnImmunityTicks > 0) return;
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(KILL_RANGE))) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player instanceof ServerPlayer sp) { killPlayer(sp); return; }
        }
    }

    private void killPlayer(ServerPlayer serverPlayer) {
        // The guards make repeat contacts within the same tick or later harmless.
        if (hasKilledPlayer || isDespawning) return;
        hasKilledPlayer = true;

        if (Config.ENABLE_HARDMODE.get()) {
            stopAllHardmodeEffects(serverPlayer);
            if (chaseOverlayActive) {
                chaseOverlayActive = false;
                ModNetwork.sendAtlasChasePacket(serverPlayer, false);
            }
        }

        // A stop packet with null sound and source silences all sounds for every connected player,
        // not just those near the mob.
        if (level().getServer() != null) {
            for (ServerPlayer sp : level().getServer().getPlayerList().getPlayers()) {
                if (sp.connection == null) continue;
                sp.connection.send(new ClientboundStopSoundPacket(null, null));
            }
        }

        // Clears the chase overlay and death lock on the victim, then sends the death packet for
        // the client's own effects.
        ModNetwork.sendAtlasChasePacket(serverPlayer, false);
        ModNetwork.sendDeathLockPacket(serverPlayer, false);
        PacketDistributor.sendToPlayer(serverPlayer, new AtlasPlayerDeathPacket());

        // Uses the mod's kill damage type on a server level, and a generic mob attack otherwise.
        DamageSource killSource = (level() instanceof ServerLevel serverLevel)
                ? ModDamageTypes.atlasKill(serverLevel, this)
                : level().damageSources().mobAttack(this);

        // Strip protections so one hit kills; force death if the player survives anyway
        serverPlayer.invulnerableTime = 0;
        serverPlayer.setAbsorptionAmount(0.0F);
        serverPlayer.removeAllEffects();
        serverPlayer.setHealth(1.0F);
        // Health is first dropped to 1, so this single point of damage is meant to be lethal.
        serverPlayer.hurt(killSource, 1.0F);
        if (serverPlayer.isAlive()) { serverPlayer.setHealth(0.0F); serverPlayer.die(killSource); }

        if (level() instanceof ServerLevel sl) {
            // The death position is captured now, because the sound is scheduled 2 server ticks
            // later, after the mob has been discarded.
            final BlockPos deathPos = serverPlayer.blockPosition().immutable();
            sl.getServer().tell(new TickTask(sl.getServer().getTickCount() + 2, () ->
                    sl.playSound(null, deathPos, ModSounds.ATLAS_KILL.get(), SoundSource.HOSTILE, 3.0F, 1.0F)));
        }

        // Removing itself right after the kill means each mob kills at most one player.
        cleanupAndDespawn();
    }

    private void stopAllHardmodeEffects(@Nullable ServerPlayer target) {
        // With no argument this falls back to the chased player, and it does nothing if that
        // player is offline.
        if (target == null) target = getChasedPlayer();
        if (target == null) return;
        ModNetwork.sendAtlasHudShake(target, false);
        // The window shake is switched off even when screen shaking is disabled in the config.
        // Sending it off is harmless.
        ModNetwork.sendAtlasWindowShake(target, false);
        hudShakeActive = false;
        if (chaseOverlayActive) {
            chaseOverlayActive = false;
            ModNetwork.sendAtlasChasePacket(target, false);
        }
    }

    @Nullable
    private LivingEntity findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(DETECT_RANGE),
                candidate -> candidate.isAlive() && !candidate.isSpectator() && !candidate.isCreative());

        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    private ServerPlayer findNearestServerPlayer(double radius) {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(radius),
                candidate -> candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator());

        ServerPlayer nearest = null;
        double nearestD = Double.MAX_VALUE;

        for (Player p : players) {
            if (p instanceof ServerPlayer sp) {
                double d = distanceToSqr(p);
                if (d < nearestD) {
                    nearestD = d;
                    nearest = sp;
                }
            }
        }

        return nearest;
    }

    private void stopChaseHudForTarget() {
        // Clears the chase overlay and death lock for the chased player if they are online. There
        // are no hardmode-specific effects here.
        if (level().getServer() == null || chasedPlayerUUID == null) return;
        ServerPlayer sp = level().getServer().getPlayerList().getPlayer(chasedPlayerUUID);
        if (sp != null) {
            ModNetwork.sendAtlasChasePacket(sp, false);
            ModNetwork.sendDeathLockPacket(sp, false);
        }
    }

    private void cleanupAndDespawn() {
        // isDespawning is set before any packets are sent, so a re-entry from killPlayer or tick
        // returns at once.
        if (isDespawning) return;
        isDespawning = true;
        stopChaseHudForTarget();

        if (Config.ENABLE_HARDMODE.get())
            stopAllHardmodeEffects(null);

        // This runs for both the timeout and the kill, so the core drops in either case if a chase
        // began.
        if (shouldDropStarCore()) {
            dropStarCore();
        }

        // Tell nearby clients to drop the entity immediately
        if (level() instanceof ServerLevel sl) {
            AABB box = getBoundingBox().inflate(CLEANUP_RANGE);
            ClientboundRemoveEntitiesPacket pkt =
                    new ClientboundRemoveEntitiesPacket(new int[]{ this.getId() });
            // The filter accepts every player in the 256-block box. Each one with a live
            // connection gets the packet.
            for (Player p : sl.getEntitiesOfClass(Player.class, box, pl -> true)) {
                if (p instanceof ServerPlayer sp && sp.connection != null)
                    sp.connection.send(pkt);
            }
        }
        // discard removes the entity without the death path, so there is no death sound and no
        // loot.
        discard();
    }

    /**
     * Jumps to tick 13000 of the current day unless the time of day is already between 13000 and
     * 23000. Example: a day time of 30000 gives 6000 within day 1, so the time becomes 37000.
     */
    private void setNight() {
        if (level() instanceof ServerLevel sl) {
            long currentTime = sl.getDayTime() % 24000;
            if (currentTime >= 13000 && currentTime <= 23000) return;
            long day = sl.getDayTime() / 24000;
            sl.setDayTime(day * 24000 + 13000);
        }
    }

    @Nullable @Override
    protected SoundEvent getAmbientSound()                    { return null; }
    @Nullable @Override
    protected SoundEvent getHurtSound(DamageSource src)       { return null; }
    @Nullable @Override
    protected SoundEvent getDeathSound()                      { return ModSounds.ATLAS_DEATH.get(); }

    /**
     * Hardmode-only goal that climbs toward a raised target. Every 6 ticks it lays cobblestone one
     * step ahead at foot level and teleports one block up onto it.
     */
    static class AtlasBuildUpGoal extends Goal {
        private final AtlasEntity atlas;
        private int buildTimer = 0;
        private static final int BUILD_INTERVAL = 6;
        private static final double BUILD_Y_THRESHOLD = 3.0;
        private static final double BUILD_H_MAX = 8.0;
        private static final double STOP_BUILD_H = 1.5;
        private static final double GROUND_LEVEL_TOLERANCE = 1.5;

        public AtlasBuildUpGoal(AtlasEntity entity) {
            this.atlas = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The config is read on every check, so turning hardmode off stops building on the
            // next goal evaluation.
            if (!Config.ENABLE_HARDMODE.get()) return false;

            LivingEntity target = atlas.getTarget();
            if (target == null || !target.isAlive()) return false;

            double yDiff = target.getY() - atlas.getY();
            // The target must be at least 3 blocks higher and no more than 8 blocks away
            // horizontally.
            if (yDiff < BUILD_Y_THRESHOLD) return false;

            double dx = target.getX() - atlas.getX();
            double dz = target.getZ() - atlas.getZ();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            if (horizDist > BUILD_H_MAX) return false;

            if (!isPlayerOnElevatedTerrain(target))
                return false;

            return true;
        }

        /**
         * True only on a server level when the player's Y is at least 1.5 above the
         * MOTION_BLOCKING_NO_LEAVES heightmap at their column and the block under their feet is
         * neither air nor liquid.
         */
        private boolean isPlayerOnElevatedTerrain(LivingEntity target) {
            if (!(target.level() instanceof ServerLevel sl)) return false;

            BlockPos targetPos = target.blockPosition();
            int worldSurfaceY = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    targetPos.getX(), targetPos.getZ());

            double playerY = target.getY();
            double diffFromSurface = playerY - worldSurfaceY;

            if (diffFromSurface < GROUND_LEVEL_TOLERANCE)
                return false;

            BlockPos below = targetPos.below();
            BlockState belowState = sl.getBlockState(below);
            if (belowState.isAir() || belowState.liquid())
                return false;

            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Re-checks every condition each tick, so the goal ends as soon as any of them fails.
            return canUse();
        }

        @Override
        public void start() {
            buildTimer = 0;
        }

        @Override
        public void tick() {
            LivingEntity target = atlas.getTarget();
            if (target == null) return;

            // Keeps facing the target between placements.
            atlas.getLookControl().setLookAt(target, 30.0f, 30.0f);

            buildTimer++;
            if (buildTimer < BUILD_INTERVAL) return;
            buildTimer = 0;

            double dx = target.getX() - atlas.getX();
            double dz = target.getZ() - atlas.getZ();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            double yDiff = target.getY() - atlas.getY();

            int platformSize = calculatePlatformSize(yDiff, horizDist);

            BlockPos feet = atlas.blockPosition();
            int stepX = 0, stepZ = 0;

            // Within 1.5 blocks horizontally it builds straight up. Otherwise it steps one block
            // per axis toward the target. Example: dx 4 and dz 1 give a distance of about 4.12, so
            // stepX is round(0.97)=1 and stepZ is round(0.24)=0.
            if (horizDist > STOP_BUILD_H) {
                stepX = (int) Math.round(dx / horizDist);
                stepZ = (int) Math.round(dz / horizDist);
                if (Math.abs(dx) < 0.5) stepX = 0;
                if (Math.abs(dz) < 0.5) stepZ = 0;
            }

            BlockPos platformCenter = feet.offset(stepX, 0, stepZ);
            // The platform is placed at the mob's current foot level, offset by the step. The
            // teleport then puts the mob one block above, standing on it.
            placePlatform(platformCenter, platformSize);

            BlockState destState = atlas.level().getBlockState(platformCenter);
            // Stops without moving if the centre block stayed non-solid, for example when it held
            // something placePlatform does not replace.
            boolean platformExists = destState.is(Blocks.COBBLESTONE) || destState.isSolid();

            if (!platformExists) return;

            atlas.teleportTo(atlas.getX() + stepX, atlas.getY() + 1.0, atlas.getZ() + stepZ);

            if (atlas.level() instanceof ServerLevel sl)
                sl.getChunkSource().broadcastAndSend(atlas, new ClientboundTeleportEntityPacket(atlas));
        }

        /**
         * The larger of the height and the horizontal gap sets the size. Example: a 5-block rise
         * over 2 horizontal blocks gives 5, so the size is 2.
         */
        private int calculatePlatformSize(double yDiff, double horizDist) {
            double maxDist = Math.max(yDiff, horizDist);
            if (maxDist < 3.0) return 1;
            if (maxDist < 6.0) return 2;
            if (maxDist < 12.0) return 3;
            return 4;
        }

        /**
         * Size 1 places one block, size 2 a 2x2 grid, size 3 a 3x3 grid centred on the position,
         * and size 4 a 4x4 grid from -1 to +2. Only air, water and lava are replaced, and flag 3
         * updates neighbours and clients.
         */
        private void placePlatform(BlockPos center, int size) {
            int min, max;
            switch (size) {
                case 1: min = 0; max = 0; break;
                case 2: min = 0; max = 1; break;
                case 3: min = -1; max = 1; break;
                default: min = -1; max = 2; break;
            }

            for (int dx = min; dx <= max; dx++) {
                for (int dz = min; dz <= max; dz++) {
                    BlockPos pos = center.offset(dx, 0, dz);
                    BlockState state = atlas.level().getBlockState(pos);
                    if (state.isAir() || state.is(Blocks.WATER) || state.is(Blocks.LAVA))
                        atlas.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                }
            }
        }
    }

    /**
     * Main chase movement. It paths to the target and adds a horizontal push when close.
     */
    static class AtlasApproachGoal extends Goal {

        private final AtlasEntity atlas;
        private int recalcTimer = 0;
        private static final int    RECALC_INTERVAL = 3;
        private static final double CLOSE_DIST_SQ   = 36.0;

        public AtlasApproachGoal(AtlasEntity entity) {
            this.atlas = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = atlas.getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        /**
         * Starting at the interval makes the first tick path immediately.
         */
        @Override
        public void start() { recalcTimer = RECALC_INTERVAL; }

        @Override
        public void tick() {
            LivingEntity t = atlas.getTarget();
            if (t == null) return;

            atlas.getLookControl().setLookAt(t, 30.0f, 30.0f);

            double distSq = atlas.distanceToSqr(t);
            recalcTimer++;

            // Re-paths every 3 ticks, or every tick within 6 blocks, since 36 is 6 squared.
            if (recalcTimer >= RECALC_INTERVAL || distSq < CLOSE_DIST_SQ) {
                recalcTimer = 0;
                atlas.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.0D);
            }

            // Extra horizontal push toward the target at close range
            if (distSq < CLOSE_DIST_SQ && distSq > 0.25) {
                Vec3 toTarget = t.position().subtract(atlas.position()).normalize();
                double speed  = atlas.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                Vec3 current  = atlas.getDeltaMovement();
                atlas.setDeltaMovement(
                        current.x + toTarget.x * speed * 0.3,
                        current.y,
                        current.z + toTarget.z * speed * 0.3
                );
            }
        }

        @Override
        public void stop() {
            // Clears the path when the target is lost, so the mob does not keep walking to a stale
            // spot.
            atlas.getNavigation().stop();
            recalcTimer = 0;
        }
    }

    /**
     * Claims no flags, so it runs next to the movement goals. Every 10 ticks it destroys breakable
     * blocks between the mob and its target, without drops.
     */
    static class AtlasBlockBreakGoal extends Goal {

        private final AtlasEntity atlas;
        private int breakTimer = 0;

        private static final int BREAK_INTERVAL = 10;
        private static final double BREAK_RANGE_FORWARD = 3.5;

        public AtlasBlockBreakGoal(AtlasEntity entity) { this.atlas = entity; }

        @Override
        public boolean canUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;

            LivingEntity target = atlas.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // The config is checked here, in tick and in tryBreak, so disabling block breaking
            // takes effect on the next tick.
            return Config.ENABLE_BLOCK_BREAKING.get()
                    && atlas.getTarget() != null && atlas.getTarget().isAlive();
        }

        @Override
        public void start() { breakTimer = 0; }

        @Override
        public void tick() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;

            LivingEntity target = atlas.getTarget();
            if (target == null) return;

            breakTimer++;
            if (breakTimer < BREAK_INTERVAL) return;
            breakTimer = 0;

            // Sweep a narrow two-block-high corridor toward the target
            Vec3 from = atlas.position();
            // dir includes the vertical difference, so a target far above or below shortens the
            // horizontal reach of the sweep.
            Vec3 dir  = target.position().subtract(from).normalize();
            Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();
            int  feetY = atlas.getBlockY();

            // Steps of 0.5 up to 3.5 blocks, across three lateral offsets and two heights, give up
            // to 42 block checks per sweep. Overlapping cells are simply checked twice.
            for (double step = 0.5; step <= BREAK_RANGE_FORWARD; step += 0.5) {
                for (double lat : new double[]{ 0.0, 0.4, -0.4 }) {
                    double cx = from.x + dir.x * step + perp.x * lat;
                    double cz = from.z + dir.z * step + perp.z * lat;
                    int bx = (int) Math.floor(cx);
                    int bz = (int) Math.floor(cz);
                    for (int dy = 0; dy <= 1; dy++)
                        tryBreak(new BlockPos(bx, feetY + dy, bz));
                }
            }
        }

        private void tryBreak(BlockPos pos) {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            if (!isBreakable(atlas.level(), pos)) return;
            // false means the destroyed block drops no items.
            atlas.level().destroyBlock(pos, false);
        }

        // Leaves its own cobble bridges and unbreakable or very hard blocks intact
        private static boolean isBreakable(Level level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.liquid()) return false;
            if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE)
                    || state.is(Blocks.COBBLED_DEEPSLATE)) return false;
            // A negative destroy speed marks an unbreakable block. Anything at 49.9 or above is
            // also kept.
            float h = state.getDestroySpeed(level, pos);
            return h >= 0 && h < MAX_BREAK_HARDNESS;
        }

        @Override
        public void stop() { breakTimer = 0; }
    }

    /**
     * Priority 0 and flagless. While water or lava is within one block of the feet, it lays
     * cobblestone every 4 ticks under and ahead of the mob.
     */
    static class AtlasCobbleBridgeGoal extends Goal {

        private final AtlasEntity atlas;
        private int placeTimer = 0;

        private static final int PLACE_INTERVAL = 4;
        private static final int PLATFORM_MIN   = -1;
        private static final int PLATFORM_MAX   =  2;

        AtlasCobbleBridgeGoal(AtlasEntity atlas) { this.atlas = atlas; }

        @Override
        public boolean canUse() { return isInOrNearFluid(); }

        @Override
        public boolean canContinueToUse() { return isInOrNearFluid(); }

        private boolean isInOrNearFluid() {
            // Scans the 27 blocks of the 3x3x3 cube around the feet.
            BlockPos feet = atlas.blockPosition();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState state = atlas.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return true;
                    }
            return false;
        }

        @Override
        public void tick() {
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            BlockPos feet = atlas.blockPosition();
            int stepX = 0, stepZ = 0;

            LivingEntity target = atlas.getTarget();
            if (target != null) {
                double dx  = target.getX() - atlas.getX();
                double dz  = target.getZ() - atlas.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // signum ignores size, so any noticeable offset gives a full step on that axis.
                // Example: dx -3 and dz 0.2 give a diagonal step of stepX -1 and stepZ 1.
                if (len > 0.1) { stepX = (int) Math.signum(dx); stepZ = (int) Math.signum(dz); }
            }

            // A 4x4 floor from -1 to +2 one block below the feet, placed whether or not there is a
            // target.
            BlockPos platformY = feet.below();
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                    placeCobble(platformY.offset(dx, 0, dz));

            // A second 4x4 floor, shifted one block toward the target, extends the bridge ahead.
            if (stepX != 0 || stepZ != 0) {
                BlockPos ahead = feet.offset(stepX, -1, stepZ);
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                    for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                        placeCobble(ahead.offset(dx, 0, dz));
            }

            // Fills fluid at foot level in the 3x3 around the mob, so it stands on the floor
            // rather than in liquid.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos atFeet = feet.offset(dx, 0, dz);
                    BlockState s    = atlas.level().getBlockState(atFeet);
                    if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) placeCobble(atFeet);
                }
        }

        private void placeCobble(BlockPos pos) {
            BlockState current = atlas.level().getBlockState(pos);
            // Only air and plain water or lava blocks are replaced, so existing solid blocks and
            // other blocks are left alone.
            if (!current.is(Blocks.WATER) && !current.is(Blocks.LAVA) && !current.isAir()) return;
            atlas.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
    }
}
