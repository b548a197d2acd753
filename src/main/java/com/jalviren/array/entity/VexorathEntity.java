/*
 * Runs a hostile mob on the server as a phase machine. It watches until a survival player comes
 * within 25 blocks, then vanishes and blinds that player. After a fixed wait it either despawns
 * or, after a short delay and a sound, chases a target until it touches them or the chase times
 * out. tick drives the phases through resolveTarget and one method per phase, aiStep does the
 * touch check, and killPlayer handles the death, an optional ban flag file and an optional delayed
 * kick. Three nested goals read the shared phase field and the mob's target to bridge fluids, path
 * toward the target and break blocks. Phase state is saved to NBT so a reload resumes mid-phase,
 * and client flash and chase sound are switched through network messages to each online player.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.events.VexorathSpawnManager;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Game logic runs only when the level is not client-side; clients only read the synced chasing
 * flag to pick an animation.
 */
public class VexorathEntity extends Monster implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation ANIM_IDLE  = RawAnimation.begin().thenLoop("animation.vexorath.idle");
    private static final RawAnimation ANIM_CHASE = RawAnimation.begin().thenLoop("animation.vexorath.chase");

    /**
     * Synced to clients and read by the animation controller each frame; the server sets it from
     * tickWatching, startChase, tickChasing and resetToIdle.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_CHASING =
            SynchedEntityData.defineId(VexorathEntity.class, EntityDataSerializers.BOOLEAN);

    public boolean isChasing() { return entityData.get(DATA_IS_CHASING); }
    private void setChasing(boolean value) { entityData.set(DATA_IS_CHASING, value); }

    /**
     * Compared against squared distances, so the watch trigger uses 25 * 25 = 625.
     */
    private static final double TRIGGER_RANGE  = 25.0;
    /**
     * At 20 ticks per second, 600 ticks is a 30 second wait between vanishing and the coin flip.
     */
    private static final int    FATE_DELAY_TICKS = 600;
    private static final int    BLINDNESS_TICKS  = 200;
    /**
     * Counted from startChase; 1200 ticks is a 60 second chase before endChase discards the mob.
     */
    private static final int    CHASE_DESPAWN_TICKS = 1200;
    /**
     * Inflates the bounding box on each side for the touch check in aiStep, so a player within
     * about 1.5 blocks of the box edge is killed.
     */
    private static final double KILL_RANGE       = 1.5;
    /**
     * Set as the base movement speed; navigation is called with a modifier of 1.0, so this is the
     * effective chase speed.
     */
    private static final double CHASE_SPEED      = 0.55;
    private static final double WATCH_SPEED      = 0.10;

    /**
     * Server ticks between killing a player and discarding the entity.
     */
    private static final int POST_KILL_DESPAWN_TICKS = 60;

    /**
     * The flag file name is this prefix, the player UUID and ".flag", placed in the world's root
     * folder by getVexorathBanPath.
     */
    private static final String BAN_FLAG_PREFIX = "vexorath_ban_";
    /**
     * Half-width of the box around the mob that tickNoPlayerReset checks outside the chase phase.
     */
    private static final double RESET_RANGE    = 80.0;
    /**
     * 200 consecutive ticks (10 seconds) without a qualifying player triggers resetToIdle.
     */
    private static final int    NO_PLAYER_RESET_TICKS = 200;

    private static final Component KICK_MESSAGE =
            Component.literal("§e§lYOU HAVE BEEN FRACTURED");

    // Anything with hardness >= this is considered unbreakable
    // (bedrock = -1.0, obsidian = 50.0, so 49.9 cleanly splits them)
    private static final float MAX_BREAK_HARDNESS = 49.9f;

    /**
     * Ticks between the end sound played by beginChaseDelay and the start of the chase, about 2.9
     * seconds.
     */
    private static final int CHASE_DELAY_TICKS = 58;

    /**
     * The phase is saved by ordinal and loaded through values()[ordinal], so reordering these
     * constants changes how saved mobs load.
     */
    private enum Phase { WATCHING, VANISHED, CHASING, DONE }

    /**
     * Fields from here to noPlayerTicks are written to NBT, except spawnImmunityTicks.
     */
    private Phase   phase            = Phase.WATCHING;
    private int     fateTicks        = 0;
    private int     chaseTicks       = 0;
    private boolean arriveSoundPlayed = false;
    private boolean fateSoundPlayed   = false;
    private boolean hasKilledPlayer   = false;
    private int     postKillTicks     = 0;

    /**
     * Not saved, so each load restarts the 40 tick grace; while it is above zero, tick skips all
     * phase logic and aiStep skips the kill check.
     */
    private int     spawnImmunityTicks = 40;
    private boolean loreUnlocked       = false;
    private boolean flashActive        = false;
    private int     noPlayerTicks      = 0;
    /**
     * Set by an outside caller before the mob is added; it suppresses only the arrive sound, and
     * the weather change in onAddedToLevel still happens.
     */
    private boolean skipArriveSound    = false;

    /**
     * Captured once on the first add to a level and saved, so resetToIdle teleports back to the
     * original spawn point even after reloads.
     */
    private double  resetX = 0, resetY = 0, resetZ = 0;
    private boolean resetPosSet = false;

    /**
     * While the delay is active, tickVanished counts chaseDelayTimer instead of fateTicks;
     * pendingChaseTarget is not saved, so after a reload the target is found again through
     * resolveTarget.
     */
    private boolean              chaseDelayActive   = false;
    private int                  chaseDelayTimer    = 0;
    @Nullable
    private ServerPlayer         pendingChaseTarget = null;

    /**
     * Lets the chosen player be found again by lookup in the player list each tick and after a
     * reload.
     */
    @Nullable
    private UUID targetPlayerUUID = null;

    /**
     * No experience is dropped, and persistence is required so the mob is not removed as a normal
     * distant monster.
     */
    public VexorathEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        setPersistenceRequired();
    }

    public void setSkipArriveSound(boolean skip) { this.skipArriveSound = skip; }

    /**
     * Follow range 512 matches the 512 block search box that resolveTarget uses outside the chase.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,         1000.0)
                .add(Attributes.MOVEMENT_SPEED,        WATCH_SPEED)
                .add(Attributes.FOLLOW_RANGE,          512.0)
                .add(Attributes.ATTACK_DAMAGE,        10000.0)
                .add(Attributes.KNOCKBACK_RESISTANCE,    1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_CHASING, false);
    }

    /**
     * checkDespawn is empty, so natural despawning never happens; this class removes the mob
     * itself through discard.
     */
    @Override public boolean isPushable()      { return false; }
    @Override public boolean shouldShowName()  { return false; }
    @Override public void checkDespawn()       { }
    @Override public boolean requiresCustomPersistence() { return true; }
    protected boolean shouldDespawnInPeaceful() { return true; }

    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    /**
     * The spawn manager hears about a removal only when no kill happened, because killPlayer
     * already reported through onPlayerKilled.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (level().isClientSide()) return;
        if (flashActive) emergencyStopAll();
        if (!hasKilledPlayer && level() instanceof ServerLevel sl) {
            VexorathSpawnManager.onRemoved(sl.getServer().overworld());
        }
    }

    /**
     * Sends both stop messages to each player on the server, not just those in this level, then
     * clears flashActive.
     */
    private void emergencyStopAll() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            ModNetwork.sendVexorathFlash(sp, false);
            ModNetwork.sendVexorathChaseSound(sp, false);
        }
        flashActive = false;
    }

    /**
     * Doors can be opened and passed and the mob floats in water, so the chase path is not blocked
     * by doors or lakes.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    @Override public int getMaxFallDistance() { return 30; }

    /**
     * Inflating the culling box by 30 blocks keeps the model rendered when its own small box is
     * off screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(30.0);
    }

    /**
     * Lower numbers take priority. The bridge and block-break goals set no flags, so they can run
     * at the same time as the chase goal; the chase goal's LOOK flag pre-empts the two look goals
     * while chasing.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new VexorathCobbleBridgeGoal(this));
        this.goalSelector.addGoal(1, new VexorathChaseGoal(this));
        this.goalSelector.addGoal(2, new VexorathBlockBreakGoal(this));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 64.0f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    /**
     * Only damage tagged as bypassing invulnerability or bypassing effects reaches the normal
     * handling. Other damage is refused, and a projectile that caused it has its velocity
     * reversed, so arrows bounce back.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            if (source.getDirectEntity() instanceof Projectile proj) {
                proj.setDeltaMovement(proj.getDeltaMovement().scale(-1.0));
            }
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Writes the phase data that readAdditionalSaveData restores; the target UUID is written only
     * when set.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("VexPhase",            phase.ordinal());
        tag.putInt("VexFateTicks",        fateTicks);
        tag.putInt("VexChaseTicks",       chaseTicks);
        tag.putBoolean("VexArriveSound",  arriveSoundPlayed);
        tag.putBoolean("VexFateSound",    fateSoundPlayed);
        tag.putBoolean("VexKilled",       hasKilledPlayer);
        tag.putInt("VexPostKill",         postKillTicks);
        tag.putBoolean("VexFlashActive",  flashActive);
        tag.putBoolean("VexLoreUnlocked", loreUnlocked);
        tag.putBoolean("VexSkipArrive",   skipArriveSound);
        tag.putDouble("ResetX", resetX);
        tag.putDouble("ResetY", resetY);
        tag.putDouble("ResetZ", resetZ);
        tag.putBoolean("ResetPosSet",     resetPosSet);
        tag.putInt("NoPlayerTicks",       noPlayerTicks);
        tag.putBoolean("VexChaseDelayActive", chaseDelayActive);
        tag.putInt("VexChaseDelayTimer",      chaseDelayTimer);
        if (targetPlayerUUID != null) tag.putUUID("VexTarget", targetPlayerUUID);
    }

    /**
     * Each key is read only if present, so a tag without a field keeps that field's default.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VexPhase"))            phase             = Phase.values()[tag.getInt("VexPhase")];
        // Invisibility is not saved by the game, so a reload while vanished hides him again.
        if (phase == Phase.VANISHED)             setInvisible(true);
        if (tag.contains("VexFateTicks"))        fateTicks         = tag.getInt("VexFateTicks");
        if (tag.contains("VexChaseTicks"))       chaseTicks        = tag.getInt("VexChaseTicks");
        if (tag.contains("VexArriveSound"))      arriveSoundPlayed = tag.getBoolean("VexArriveSound");
        if (tag.contains("VexFateSound"))        fateSoundPlayed   = tag.getBoolean("VexFateSound");
        if (tag.contains("VexKilled"))           hasKilledPlayer   = tag.getBoolean("VexKilled");
        if (tag.contains("VexPostKill"))         postKillTicks     = tag.getInt("VexPostKill");
        if (tag.contains("VexFlashActive"))      flashActive       = tag.getBoolean("VexFlashActive");
        if (tag.contains("VexLoreUnlocked"))     loreUnlocked      = tag.getBoolean("VexLoreUnlocked");
        if (tag.contains("VexSkipArrive"))       skipArriveSound   = tag.getBoolean("VexSkipArrive");
        if (tag.contains("ResetX"))              resetX            = tag.getDouble("ResetX");
        if (tag.contains("ResetY"))              resetY            = tag.getDouble("ResetY");
        if (tag.contains("ResetZ"))              resetZ            = tag.getDouble("ResetZ");
        if (tag.contains("ResetPosSet"))         resetPosSet       = tag.getBoolean("ResetPosSet");
        if (tag.contains("NoPlayerTicks"))       noPlayerTicks     = tag.getInt("NoPlayerTicks");
        if (tag.contains("VexChaseDelayActive")) chaseDelayActive  = tag.getBoolean("VexChaseDelayActive");
        if (tag.contains("VexChaseDelayTimer"))  chaseDelayTimer   = tag.getInt("VexChaseDelayTimer");
        if (tag.hasUUID("VexTarget"))            targetPlayerUUID  = tag.getUUID("VexTarget");
    }

    /**
     * Runs on each add to a level, but the reset position and the arrival effects are guarded by
     * saved flags, so a reload does not repeat them.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) return;

        if (!resetPosSet) {
            resetX = this.getX(); resetY = this.getY(); resetZ = this.getZ();
            resetPosSet = true;
        }

        if (!arriveSoundPlayed && level() instanceof ServerLevel sl) {
            arriveSoundPlayed = true;
            if (!skipArriveSound) {
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                                            // The arrive sound is played once per online player at
                                            // that player's coordinates in this level, at volume
                                            // 4.
                                            sl.playSound(null,
                                            sp.getX(), sp.getY(), sp.getZ(),
                                            ModSounds.VEXORATH_ARRIVE.get(),
                                            SoundSource.HOSTILE, 4.0F, 1.0F);
                }
            }
            // Clear time 0, weather time 6000, raining and thundering true: about five minutes of
            // thunderstorm start with the first arrival.
            sl.setWeatherParameters(0, 6000, true, true);
        }
    }

    /**
     * The order matters: the post-kill countdown comes first so a mob that has killed does nothing
     * else, then the spawn grace, then the peaceful check, then the reset check and the phase
     * step.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // ── Post-kill countdown: discard after POST_KILL_DESPAWN_TICKS server ticks ──
        if (hasKilledPlayer) {
            // 60 ticks means the mob lingers 3 seconds after a kill before it is discarded.
            postKillTicks++;
            if (postKillTicks >= POST_KILL_DESPAWN_TICKS) {
                this.discard();
            }
            return;
        }

        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // On peaceful difficulty, client effects are stopped first if active, then the mob is
        // discarded without going through the reset logic.
        if (level() instanceof ServerLevel sl
                && sl.getDifficulty() == Difficulty.PEACEFUL) {
            if (flashActive) emergencyStopAll();
            this.discard();
            return;
        }

        // Runs before resolveTarget, so a reset on this tick clears the stored UUID before a new
        // target is chosen.
        tickNoPlayerReset();

        ServerPlayer target = resolveTarget();

        // DONE has no work, since each path that sets DONE also discards the mob.
        switch (phase) {
            case WATCHING -> tickWatching(target);
            case VANISHED -> tickVanished(target);
            case CHASING  -> tickChasing(target);
            default       -> { }
        }
    }

    // Resets to idle after NO_PLAYER_RESET_TICKS without a valid player around
    private void tickNoPlayerReset() {
        if (phase == Phase.DONE || hasKilledPlayer) return;
        if (!(level() instanceof ServerLevel sl)) return;
        if (phase == Phase.CHASING) {
            if (targetPlayerUUID != null) {
                ServerPlayer tracked = sl.getServer().getPlayerList().getPlayer(targetPlayerUUID);
                if (tracked != null && tracked.level() == level() && tracked.isAlive()
                        && !tracked.isCreative() && !tracked.isSpectator()) {
                    noPlayerTicks = 0;
                    return;
                }
            }
            boolean anyPlayerInDim = sl.players().stream()
                    .anyMatch(p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            if (anyPlayerInDim) { noPlayerTicks = 0; return; }
            noPlayerTicks++;
            if (noPlayerTicks >= NO_PLAYER_RESET_TICKS) { noPlayerTicks = 0; resetToIdle(); }
            return;
        }
        boolean playerNearby = !level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(RESET_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()).isEmpty();
        boolean anyPlayerInDim = sl.players().stream()
                .anyMatch(p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        if (playerNearby && anyPlayerInDim) { noPlayerTicks = 0; return; }
        noPlayerTicks++;
        if (noPlayerTicks >= NO_PLAYER_RESET_TICKS) { noPlayerTicks = 0; resetToIdle(); }
    }

    /**
     * Stops client effects, clears phase and chase delay state, makes the mob visible and walking
     * speed again, and teleports it home. loreUnlocked, arriveSoundPlayed and hasKilledPlayer stay
     * as they are, so lore unlocks at most once per mob.
     */
    private void resetToIdle() {
        // Clear all phase data first
        stopFlashForAll();
        stopChaseSound();
        flashActive = false;
        phase = Phase.WATCHING;
        fateTicks = 0;
        chaseTicks = 0;
        fateSoundPlayed = false;
        targetPlayerUUID = null;
        noPlayerTicks = 0;
        chaseDelayActive = false;
        chaseDelayTimer = 0;
        pendingChaseTarget = null;

        setChasing(false);
        setInvisible(false);

        // Clear navigation state
        setTarget(null);
        getNavigation().stop();

        // Restore base stats
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WATCH_SPEED);

        // Return to the original spawn position
        if (resetPosSet) {
            teleportTo(resetX, resetY, resetZ);
        }
    }

    /**
     * Uses <= against the squared range, so a player at exactly 25 blocks triggers. The closest
     * qualifying player triggers the vanish on the same tick; if none is in range, the mob only
     * looks at the target from resolveTarget or stops moving.
     */
    private void tickWatching(@Nullable ServerPlayer target) {
        setChasing(false);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WATCH_SPEED);
        if (level() instanceof ServerLevel sl) {
            ServerPlayer closest = null;
            double closestDsq = TRIGGER_RANGE * TRIGGER_RANGE;
            for (ServerPlayer sp : sl.players()) {
                if (!sp.isAlive() || sp.isCreative() || sp.isSpectator()) continue;
                double dsq = distanceToSqr(sp);
                if (dsq <= closestDsq) { closestDsq = dsq; closest = sp; }
            }
            if (closest != null) {
                this.getLookControl().setLookAt(closest, 30.0F, 30.0F);
                triggerVanish(closest);
                return;
            }
            if (target != null) this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            else this.getNavigation().stop();
        }
    }

    private void triggerVanish(ServerPlayer target) {
        phase = Phase.VANISHED;
        fateTicks = 0;
        this.setInvisible(true);
        this.getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        target.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS, BLINDNESS_TICKS, 0, false, false));
        if (!fateSoundPlayed) {
            fateSoundPlayed = true;
            level().playSound(null, target.blockPosition(),
                    ModSounds.VEXORATH_FATE.get(),
                              SoundSource.HOSTILE, 4.0F, 1.0F);
        }
    }

    /**
     * Two stages: 600 ticks of waiting end in resolveFate. If that picks the chase, a 58 tick
     * delay follows, so a chase starts 658 ticks after the vanish. If the stored target is gone
     * after the delay, resolveTarget picks another, and with none the mob despawns.
     */
    private void tickVanished(@Nullable ServerPlayer target) {
        if (chaseDelayActive) {
            chaseDelayTimer++;
            if (chaseDelayTimer >= CHASE_DELAY_TICKS) {
                chaseDelayActive = false;
                chaseDelayTimer  = 0;
                ServerPlayer chaseTarget = pendingChaseTarget;
                pendingChaseTarget = null;
                if (chaseTarget == null || !chaseTarget.isAlive()
                        || chaseTarget.isCreative() || chaseTarget.isSpectator()) {
                    chaseTarget = resolveTarget();
                }
                if (chaseTarget != null) {
                    startChase(chaseTarget);
                } else {
                    phase = Phase.DONE;
                    fatedDespawn();
                }
            }
            return;
        }
        fateTicks++;
        if (fateTicks >= FATE_DELAY_TICKS) resolveFate(target);
    }

    /**
     * A fair coin: half of vanishes end in despawn, the other half lead to the chase delay.
     */
    private void resolveFate(@Nullable ServerPlayer target) {
        if (random.nextBoolean()) { phase = Phase.DONE; fatedDespawn(); }
        else { beginChaseDelay(target); }
    }

    /**
     * fateTicks is left at its value, since tickVanished stops counting it while the delay is
     * active; the end sound plays at the mob's position.
     */
    private void beginChaseDelay(@Nullable ServerPlayer target) {
        chaseDelayActive   = true;
        chaseDelayTimer    = 0;
        pendingChaseTarget = target;
        if (level() instanceof ServerLevel sl) {
                                   sl.playSound(null, this.blockPosition(),
                         ModSounds.VEXORATH_END_NEW.get(),
                         SoundSource.HOSTILE, 4.0F, 1.0F);
        }
    }

    /**
     * Stops client effects and makes the mob visible before discarding it.
     */
    private void fatedDespawn() {
        stopFlashForAll();
        stopChaseSound();
        flashActive = false;
        this.setInvisible(false);
        this.discard();
    }

    /**
     * Flash messages go only to non-creative, non-spectator players and only when screen flashes
     * are enabled in config. flashActive is set true even when none were sent, so tickChasing does
     * not retry. The lore entry is unlocked for the first chase target only.
     */
    private void startChase(@Nullable ServerPlayer target) {
        phase = Phase.CHASING;
        chaseTicks = 0;
        this.setInvisible(false);
        setChasing(true);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        if (level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                if (!sp.isCreative() && !sp.isSpectator() && Config.ENABLE_SCREEN_FLASHES.get()) {
                    ModNetwork.sendVexorathFlash(sp, true);
                }
            }
            flashActive = true;
        }
        if (target != null) {
            targetPlayerUUID = target.getUUID();
            this.setTarget(target);
            if (!loreUnlocked) {
                loreUnlocked = true;
                LoreBookEvents.unlock(target, "vexorath");
            }
        }
    }

    /**
     * Each tick re-asserts the synced flag and counts toward the 1200 tick limit. When
     * resolveTarget found nobody, the stored UUID is looked up directly; unlike resolveTarget,
     * that lookup does not compare levels. With no target the mob stands still but the timer keeps
     * running.
     */
    private void tickChasing(@Nullable ServerPlayer target) {
        setChasing(true);
        chaseTicks++;
        if (chaseTicks >= CHASE_DESPAWN_TICKS) { endChase(); return; }

        ServerPlayer chaseTarget = target;
        if (chaseTarget == null && targetPlayerUUID != null && level().getServer() != null) {
            ServerPlayer byUUID = level().getServer().getPlayerList().getPlayer(targetPlayerUUID);
            if (byUUID != null && byUUID.isAlive() && !byUUID.isCreative() && !byUUID.isSpectator()) {
                chaseTarget = byUUID;
            }
        }

        // Sends the flash once if it is not yet marked active, then marks it so later ticks skip
        // this.
        if (!flashActive && level() instanceof ServerLevel sl) {
            if (Config.ENABLE_SCREEN_FLASHES.get()) {
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                    if (!sp.isCreative() && !sp.isSpectator()) ModNetwork.sendVexorathFlash(sp, true);
                }
            }
            flashActive = true;
        }

        if (chaseTarget == null) {
            this.getNavigation().stop();
            return;
        }

        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        // Re-pathed every tick here, in addition to the chase goal's repath every 5 ticks.
        this.getNavigation().moveTo(chaseTarget.getX(), chaseTarget.getY(), chaseTarget.getZ(), 1.0);
        this.setTarget(chaseTarget);
    }

    /**
     * The normal end of a chase with no kill; onRemovedFromLevel then reports the removal to the
     * spawn manager.
     */
    private void endChase() {
        phase = Phase.DONE;
        stopFlashForAll();
        stopChaseSound();
        flashActive = false;
        this.discard();
    }

    /**
     * The touch check runs after vanilla movement so it uses this tick's position; only the first
     * qualifying player in the box is killed.
     */
    @Override
    public void aiStep() {
        // Call super so gravity, physics, and all vanilla movement runs normally.
        super.aiStep();
        if (level().isClientSide()) return;
        if (hasKilledPlayer || phase != Phase.CHASING || spawnImmunityTicks > 0) return;
        for (Player player : level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(KILL_RANGE))) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player instanceof ServerPlayer sp) {
                killPlayer(sp); return;
            }
        }
    }

    /**
     * The hasKilledPlayer guard makes a second call do nothing. The manager is notified first,
     * then state moves to DONE and client effects stop. A stop packet with no source and no sound
     * id halts all sounds for each online player.
     */
    private void killPlayer(ServerPlayer sp) {
        if (hasKilledPlayer) return;

        // Notify the spawn manager before anything else
        if (level() instanceof ServerLevel sl) {
            VexorathSpawnManager.onPlayerKilled(sl.getServer().overworld());
        }

        hasKilledPlayer = true;
        postKillTicks   = 0;
        phase           = Phase.DONE;

        // Stop the screen flash and chase sound on all clients immediately
        stopFlashForAll();
        stopChaseSound();
        flashActive = false;

        if (level().getServer() != null) {
            for (ServerPlayer player : level().getServer().getPlayerList().getPlayers()) {
                player.connection.send(new ClientboundStopSoundPacket(
                        null, null));
            }
        }

        // Play kill sound 2 ticks from now
        if (level() instanceof ServerLevel serverLevel) {
            // An immutable copy of the position is captured, since the task runs two ticks later,
            // after the stop packets have gone out.
            BlockPos killPos = sp.blockPosition().immutable();
            serverLevel.getServer().tell(new TickTask(
                    serverLevel.getServer().getTickCount() + 2,
                                                                            () -> serverLevel.playSound(null, killPos,
                                                                                                        ModSounds.VEXORATH_KILL.get(),
                                                                                                        SoundSource.HOSTILE, 4.0F, 1.0F)
            ));
        }

        DamageSource killSource;
        if (level() instanceof ServerLevel serverLevel) {
            killSource = ModDamageTypes.vexorathKill(serverLevel, this);
        } else {
            killSource = level().damageSources().mobAttack(this);
        }

        // Clearing hurt cooldown, absorption hearts and all effects such as Resistance means the 1
        // damage at 1 health is lethal in the usual case.
        sp.invulnerableTime = 0;

        sp.setAbsorptionAmount(0);

        sp.removeAllEffects();

        // Drop to 1 HP, then deal 1 damage
        sp.setHealth(1.0f);

        sp.hurt(killSource, 1.0f);

        // If they're still alive something intercepted the damage — force the death.
        if (sp.isAlive()) {
            sp.setHealth(0.0f);
            sp.die(killSource);
        }

        // Only when banning is enabled in config; the flag file is written after the death.
        if (Config.ENABLE_BANNING.get()) chunkBanPlayer(sp);

        // Kick after a 2 second delay so the death screen registers before the disconnect.
        if (Config.ENABLE_KICKING.get() && level().getServer() != null) {
            // The UUID is captured so the lookup two seconds later finds the player only if still
            // connected. The sleep runs on a separate thread, and the disconnect is handed back to
            // the server thread through execute.
            UUID kickUUID = sp.getUUID();
            new Thread(() -> {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
                level().getServer().execute(() -> {
                    ServerPlayer still = level().getServer().getPlayerList().getPlayer(kickUUID);
                    if (still != null) still.connection.disconnect(KICK_MESSAGE);
                });
            }, "vexorath-kick-thread").start();
        }
    }

    /**
     * Writes the player's UUID as text into the flag file; any exception is caught with no action,
     * so a failed write just leaves no flag.
     */
    private void chunkBanPlayer(ServerPlayer sp) {
        if (sp.getServer() == null) return;
        try {
            Path banFile = getVexorathBanPath(sp.getServer(), sp.getUUID());
            Files.writeString(banFile, sp.getUUID().toString());
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for outside callers: skips the watch phase and the coin flip and clears the
     * spawn grace. It goes straight to the 58 tick chase delay with this player stored as the
     * target, so the chase starts about 2.9 seconds later. A null player is ignored.
     */
    public void forceStartChase(ServerPlayer target) {
        if (target == null) return;
        phase            = Phase.VANISHED;
        spawnImmunityTicks = 0;
        targetPlayerUUID = target.getUUID();
        this.setInvisible(true);
        this.getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        beginChaseDelay(target);
    }

    /**
     * The file name is built from the prefix, the UUID string and ".flag" in the world's root
     * folder; hasVexorathBan and deleteVexorathBan use the same path.
     */
    public static Path getVexorathBanPath(MinecraftServer server, UUID uuid) {
        return server.getWorldPath(LevelResource.ROOT)
        .resolve(BAN_FLAG_PREFIX + uuid + ".flag");
    }

    /**
     * A ban exists exactly when the flag file exists; the file's contents are not read.
     */
    public static boolean hasVexorathBan(MinecraftServer server, UUID uuid) {
        return Files.exists(getVexorathBanPath(server, uuid));
    }

    /**
     * Deleting a missing file is not an error, and other exceptions are caught and dropped.
     */
    public static void deleteVexorathBan(MinecraftServer server, UUID uuid) {
        try { Files.deleteIfExists(getVexorathBanPath(server, uuid)); }
        catch (Exception e) { }
    }

    /**
     * Sends to each player on the server, not only those in this level.
     */
    private void stopFlashForAll() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            ModNetwork.sendVexorathFlash(sp, false);
        }
    }

    private void stopChaseSound() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            ModNetwork.sendVexorathChaseSound(sp, false);
        }
    }

    /**
     * Three tiers. First, a stored UUID is kept if that player is alive, in survival and in this
     * level; otherwise it is cleared. Second, while chasing, the nearest qualifying player
     * anywhere in this level is taken with no range limit. Third, in other phases, the nearest
     * within a 512 block box is taken. Each tier also sets the mob's target and the stored UUID.
     */
    @Nullable
    private ServerPlayer resolveTarget() {
        if (!(level() instanceof ServerLevel sl)) return null;
        if (targetPlayerUUID != null) {
            ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(targetPlayerUUID);
            if (sp != null && sp.level() == level()
                    && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) {
                    this.setTarget(sp); return sp;
                    }
                    targetPlayerUUID = null;
        }
        if (phase == Phase.CHASING) {
            ServerPlayer nearest = null;
            double nearestDsq = Double.MAX_VALUE;
            for (ServerPlayer sp : sl.players()) {
                if (!sp.isAlive() || sp.isCreative() || sp.isSpectator()) continue;
                double dsq = distanceToSqr(sp);
                if (dsq < nearestDsq) { nearestDsq = dsq; nearest = sp; }
            }
            if (nearest != null) {
                targetPlayerUUID = nearest.getUUID();
                this.setTarget(nearest); return nearest;
            }
            this.setTarget(null); return null;
        }
        // Example: with players at 100 and 600 blocks while watching, only the first is inside the
        // 512 block box and becomes the stored target.
        List<Player> candidates = level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(512.0),
                                                             p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        Player nearest = null; double nearestDsq = Double.MAX_VALUE;
        for (Player p : candidates) {
            double dsq = this.distanceToSqr(p);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = p; }
        }
        if (nearest instanceof ServerPlayer sp) {
            targetPlayerUUID = sp.getUUID(); this.setTarget(sp); return sp;
        }
        this.setTarget(null); return null;
    }

    /**
     * Zero transition ticks; on each animation update the controller picks the chase or idle loop
     * from the synced flag.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "vexorath_controller", 0,
                                                state -> {
                                                    state.getController().setAnimation(isChasing() ? ANIM_CHASE : ANIM_IDLE);
                                                    return PlayState.CONTINUE;
                                                }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * While chasing near water or lava, places cobblestone platforms under and ahead of the mob so
     * it can cross fluids toward its target.
     */
    static class VexorathCobbleBridgeGoal extends Goal {

        private static final int PLACE_INTERVAL = 4;
        private int placeTimer = 0;

        private static final int PLATFORM_MIN = -1;
        private static final int PLATFORM_MAX =  2;

        private final VexorathEntity entity;

        VexorathCobbleBridgeGoal(VexorathEntity entity) { this.entity = entity; }

        @Override
        public boolean canUse() {
            if (entity.phase != Phase.CHASING) return false;
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        /**
         * Checks the 3x3x3 cube centred on the feet block, 27 positions.
         */
        private boolean isInOrNearFluid() {
            BlockPos feet = entity.blockPosition();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState state = entity.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return true;
                    }
                }
            }
            return false;
        }

        /**
         * Works every 4 ticks. The platform under the feet spans offsets -1 to 2, a 4x4 square one
         * block down. A second square is shifted by the sign of the direction to the target.
         * Example: target 5 east and 3 north gives step (1, -1), so that square covers feet x+0 to
         * x+3 and z-2 to z+1. Fluid blocks at feet level in a 3x3 are then filled too.
         */
        @Override
        public void tick() {
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;
            BlockPos feet = entity.blockPosition();
            int stepX = 0, stepZ = 0;
            LivingEntity target = entity.getTarget();
            if (target != null) {
                double dx  = target.getX() - entity.getX();
                double dz  = target.getZ() - entity.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // Below 0.1 blocks of horizontal distance there is no clear direction, so no ahead
                // platform is placed.
                if (len > 0.1) { stepX = (int) Math.signum(dx); stepZ = (int) Math.signum(dz); }
            }
            BlockPos platformY = feet.below();
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                    placeCobble(platformY.offset(dx, 0, dz));
                    if (stepX != 0 || stepZ != 0) {
                        BlockPos ahead = feet.offset(stepX, -1, stepZ);
                        for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                            for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                                placeCobble(ahead.offset(dx, 0, dz));
                    }
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos atFeet = feet.offset(dx, 0, dz);
                            BlockState s = entity.level().getBlockState(atFeet);
                            if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) placeCobble(atFeet);
                        }
                    }
        }

        /**
         * Replaces only water, lava or air, so solid blocks are never overwritten; flag 3 updates
         * neighbours and sends the change to clients.
         */
        private void placeCobble(BlockPos pos) {
            BlockState current = entity.level().getBlockState(pos);
            if (current.is(Blocks.WATER) || current.is(Blocks.LAVA) || current.isAir()) {
                entity.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Holds MOVE and LOOK while chasing a living target, looks at it each tick and repaths every 5
     * ticks. stop halts navigation once the phase leaves CHASING or the target dies.
     */
    static class VexorathChaseGoal extends Goal {

        private final VexorathEntity entity;
        private static final int RECALC_INTERVAL = 5;
        private int recalcTimer = 0;

        VexorathChaseGoal(VexorathEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return entity.phase == Phase.CHASING
            && entity.getTarget() != null
            && entity.getTarget().isAlive();
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void start() { recalcTimer = 0; }

        @Override
        public void tick() {
            LivingEntity t = entity.getTarget();
            if (t == null) return;
            entity.getLookControl().setLookAt(t, 30.0F, 30.0F);
            recalcTimer++;
            if (recalcTimer >= RECALC_INTERVAL) {
                recalcTimer = 0;
                entity.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.0);
            }
        }

        @Override public void stop() { entity.getNavigation().stop(); }
    }

    /**
     * The config flag is checked on entry, on continue, in tick and in tryBreak, so turning block
     * breaking off stops it from the next check.
     */
    static class VexorathBlockBreakGoal extends Goal {

        private final VexorathEntity entity;
        private int breakTimer = 0;
        private static final int BREAK_INTERVAL = 4;

        VexorathBlockBreakGoal(VexorathEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean canUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            return entity.phase == Phase.CHASING && entity.getTarget() != null;
        }

        @Override
        public boolean canContinueToUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            return canUse();
        }

        @Override
        public void tick() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            breakTimer++;
            if (breakTimer < BREAK_INTERVAL) return;
            breakTimer = 0;

            LivingEntity target = entity.getTarget();
            if (target == null) return;

            // Clear a 5-high column at each of the 2 steps ahead toward the target,
            // starting at feet level so it never digs down.
            Vec3 from = entity.position();
            // The direction is normalised in 3D, so a target far above or below shortens the
            // horizontal step. Example: a target directly overhead gives x and z of 0, and both
            // columns fall in the mob's own column.
            Vec3 dir = target.position().subtract(from).normalize();
            int feetY = entity.getBlockY();

            for (int step = 1; step <= 2; step++) {
                double cx = from.x + dir.x * step;
                double cz = from.z + dir.z * step;
                for (int dy = 0; dy <= 4; dy++) {
                    tryBreak(new BlockPos((int) Math.floor(cx), feetY + dy, (int) Math.floor(cz)));
                }
            }

            // Always break every block occupying the entity's own bounding box,
            // so it does not get stuck inside blocks after moving.
            AABB box = entity.getBoundingBox();
            // Covers each block column the box touches, from feet level up to one block above the
            // top of the box.
            for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++) {
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    for (int by = feetY; by <= (int) Math.floor(box.maxY) + 1; by++) {
                        tryBreak(new BlockPos(bx, by, bz));
                    }
                }
            }
        }

        /**
         * Skips air and liquids, and skips cobblestone, mossy cobblestone and cobbled deepslate,
         * so the bridge goal's platforms stay standing. Negative hardness or hardness of at least
         * 49.9 is skipped. Blocks that pass are destroyed without drops.
         */
        private void tryBreak(BlockPos pos) {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            BlockState state = entity.level().getBlockState(pos);
            if (state.isAir() || state.liquid()) return;
            if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)) return;
            float h = state.getDestroySpeed(entity.level(), pos);
            if (h < 0 || h >= MAX_BREAK_HARDNESS) return;
            entity.level().destroyBlock(pos, false);
        }
    }
}
