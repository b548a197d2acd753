/*
 * Drives a huge hostile GeckoLib creature through a server-side state machine, mirroring its
 * integer state into synched entity data so clients can pick animations and hitbox size from it.
 * Each server tick drains scheduled tasks, counts down immunity timers, clears leaves and
 * dispatches to one tick method per state. Begin methods reset their phase timer and one-shot
 * sound flag and then call setState. The creature wakes from a rooted form when a player hits it
 * or stands close, then walks toward players or huntable mobs and grabs, lifts and executes them
 * in timed phases. Ten mob kills, or losing a grabbed player, force a seek that ends in an End Is
 * Near execution, after which it flees and removes itself. hurt and die turn lethal damage into a
 * flee that drops one crown fragment, and two nested goals lay cobblestone over fluids and steer
 * the walk.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Server logic always changes state through setState, which writes currentState and DATA_STATE
 * together; a client instance only follows DATA_STATE.
 */
public class TenebrisEntity extends Monster implements GeoEntity {

    /**
     * Per-instance animation cache, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Looping clips (root, idle, walk, surprised) repeat for as long as their state lasts.
     * Play-and-hold clips run once and freeze on their last frame until the state changes.
     */
    private static final RawAnimation ANIM_ROOT = RawAnimation.begin()
            .thenLoop("animation.tenebris.root");
    private static final RawAnimation ANIM_EMERGE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.emerge");
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin()
            .thenLoop("animation.tenebris.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin()
            .thenLoop("animation.tenebris.walk");
    private static final RawAnimation ANIM_SEEK = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.seek");
    private static final RawAnimation ANIM_GRASP = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.grasp");
    private static final RawAnimation ANIM_LIFT = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.lift");
    private static final RawAnimation ANIM_STARE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.stare");
    private static final RawAnimation ANIM_EXECUTE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.execute");
    private static final RawAnimation ANIM_RELOCATE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.relocate");
    private static final RawAnimation ANIM_SURPRISED = RawAnimation.begin()
            .thenLoop("animation.tenebris.surprised");
    private static final RawAnimation ANIM_SURPRISE_RELOCATE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.surpriserelocate");
    private static final RawAnimation ANIM_ANGER = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.anger");
    private static final RawAnimation ANIM_END_IS_NEAR = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.endisnear");
    private static final RawAnimation ANIM_FLEE = RawAnimation.begin()
            .thenPlayAndHold("animation.tenebris.flee");

    /**
     * Holds one of the STATE_ constants. It is the only state clients receive, so the renderer,
     * animController and getDefaultDimensions all read it rather than currentState.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(TenebrisEntity.class, EntityDataSerializers.INT);

    /**
     * These values are saved under TenState and sent to clients, so renumbering them would change
     * what an existing saved entity resumes as. ROOTED and EMERGE_PAUSE form the small-hitbox pair
     * that setState, onSyncedDataUpdated and getDefaultDimensions test for.
     */
    public static final int STATE_ROOTED = 0;
    public static final int STATE_EMERGE_PAUSE = 1;
    public static final int STATE_EMERGE = 2;
    public static final int STATE_EMERGE_HOLD = 3;
    public static final int STATE_IDLE = 4;
    public static final int STATE_WALK = 5;
    public static final int STATE_SEEK = 6;
    public static final int STATE_GRASP = 7;
    public static final int STATE_LIFT = 8;
    public static final int STATE_STARE = 9;
    public static final int STATE_EXECUTE = 10;
    public static final int STATE_RELOCATE = 11;
    public static final int STATE_FLEE = 12;
    public static final int STATE_DONE = 13;
    public static final int STATE_END_IS_NEAR = 14;
    public static final int STATE_SURPRISED = 15;
    public static final int STATE_SURPRISE_RELOCATE = 16;
    public static final int STATE_ANGER = 17;

    private static final double MOB_GRAB_DETECT_RANGE = 20.0;
    /**
     * A grabbed mob rises MOB_GRAB_LIFT_HEIGHT blocks over MOB_GRAB_LIFT_TICKS ticks, far slower
     * than the 6-tick lift used for players.
     */
    private static final int MOB_GRAB_LIFT_TICKS = 30;
    private static final double MOB_GRAB_LIFT_HEIGHT = 10.0;

    /**
     * Used only while rooted, to turn toward the nearest eligible player within this many blocks.
     */
    private static final double FACE_RANGE = 30.0;

    /**
     * Main player search radius. findNearestValidPlayer inflates the bounding box by this amount,
     * so the search region is a box around the hitbox, not a sphere.
     */
    private static final double DETECT_RANGE = 55.0;
    /**
     * Serves both as the box inflation for the mob grab scan and as the centre-to-centre distance
     * limit for grabbing a mob or grasping a player.
     */
    private static final double GRASP_RANGE = 7.0;
    private static final double PROXIMITY_TRIGGER = 3.0;
    private static final double WALK_SPEED_VAL = 0.32;
    /**
     * Restored by nothing in this class; health only falls, and lethal hits become a flee rather
     * than a death.
     */
    private static final float MAX_HEALTH_VAL = 750.0f;
    /**
     * Applied once at the start of a player grasp, and only when the player has more than
     * GRASP_DAMAGE + 2 = 8 health.
     */
    private static final float GRASP_DAMAGE = 6.0f;
    private static final double LIFT_HEIGHT = 10.0;
    private static final double IDLE_MOB_SCAN_RANGE = 15.0;
    /**
     * Reaching this many mob kills sets forceSeekForEndIsNear, unless End Is Near has already been
     * triggered.
     */
    private static final int MOB_KILLS_FOR_ENRAGE = 10;
    /**
     * The End Is Near kill happens on the 64th tick of that state; END_IS_NEAR_WAIT is the number
     * of ticks after the kill before the flee begins.
     */
    private static final int END_IS_NEAR_KILL_TICK = 64;
    private static final int END_IS_NEAR_TICKS = 80;
    private static final int END_IS_NEAR_WAIT = 80;
    /**
     * A player can be grasped only while standing 0 to 8 blocks above Tenebris's feet.
     */
    private static final double GRASP_MAX_Y_DIFF = 8.0;

    /**
     * Phase lengths in server ticks; at 20 ticks per second the emerge sequence lasts 3 + 4.5 + 2
     * seconds and a stare lasts 8 seconds.
     */
    private static final int EMERGE_PAUSE_TICKS = 60;
    private static final int EMERGE_TICKS = 90;
    private static final int EMERGE_HOLD_TICKS = 40;
    private static final int WALK_MAX_TICKS = 400;
    private static final int SEEK_TICKS = 160;
    private static final int GRASP_TICKS = 80;
    private static final int LIFT_TICKS = 6;
    private static final int STARE_TICKS = 160;
    private static final int EXECUTE_TICKS = 60;
    private static final int RELOCATE_TICKS = 40;
    private static final int FLEE_TICKS = 120;

    private static final int PROXIMITY_CHECK_INTERVAL = 600;
    private static final int PROXIMITY_CHANCE = 5;
    /**
     * Ticks of idling with nothing to chase before a seek begins.
     */
    private static final int IDLE_SEEK_INTERVAL = 200;
    private static final int STEP_SOUND_INTERVAL = 15;
    /**
     * For this many ticks after the object is created, tick does nothing beyond draining tasks.
     * The value is not saved, so it applies again after every load.
     */
    private static final int SPAWN_IMMUNITY = 20;
    /**
     * Inside this distance navigation is stopped instead of repathed, so the entity halts about 5
     * blocks from its target rather than pressing into it.
     */
    private static final double MIN_NAV_DIST = 5.0;
    /**
     * aliveTicks limit: 8400 ticks (7 minutes) outside the rooted and emerge-pause states, after
     * which it flees.
     */
    private static final int DESPAWN_TICKS = 8400;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_ROOTED);
    }

    public int getStateForRenderer() {
        // Reads the synced value, which is the only state a client instance has.
        return entityData.get(DATA_STATE);
    }

    /**
     * Assigning currentState before the entityData.set matters: the set calls onSyncedDataUpdated
     * on the server too, and there the old and new sizes then compare equal, so the resize below
     * is the one that runs.
     */
    private void setState(int state) {
        int oldState = this.currentState;
        this.currentState = state;
        this.entityData.set(DATA_STATE, state);

        // The rooted form uses a much smaller hitbox; resize and resync position when switching forms
        boolean wasSmall = oldState == STATE_ROOTED || oldState == STATE_EMERGE_PAUSE;
        boolean isSmall = state == STATE_ROOTED || state == STATE_EMERGE_PAUSE;
        // Only a crossing between the small pair and any other state resizes. For example ROOTED
        // to EMERGE_PAUSE keeps the 3 by 3 box, while EMERGE_PAUSE to EMERGE grows it to 5 wide
        // and 22 tall. refreshDimensions reads DATA_STATE, so it must follow the set above.
        if (wasSmall != isSmall) {
            this.refreshDimensions();
            if (level() instanceof ServerLevel sl) {
                sl.getChunkSource().broadcastAndSend(this,
                        new ClientboundTeleportEntityPacket(this));
            }
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_STATE.equals(key)) {
            int newState = this.entityData.get(DATA_STATE);
            boolean wasSmall = currentState == STATE_ROOTED || currentState == STATE_EMERGE_PAUSE;
            boolean isSmall = newState == STATE_ROOTED || newState == STATE_EMERGE_PAUSE;
            this.currentState = newState;
            if (wasSmall != isSmall) {
                this.refreshDimensions();
            }
        }
    }

    /**
     * Authoritative state on the server. On clients it is only a copy of DATA_STATE, kept for the
     * small-to-large size comparison.
     */
    private int currentState = STATE_ROOTED;
    /**
     * Shared phase counter: each begin method zeroes it and the matching tick method advances it.
     * The mob grab uses mobGrabTimer instead, and the surprise and anger states have their own
     * timers.
     */
    private int phaseTimer = 0;
    private int spawnImmunity = SPAWN_IMMUNITY;
    /**
     * Counts up to 40 in tickRooted between proximity checks.
     */
    private int proximityTimer = 0;
    private int stepSoundTimer = 0;
    /**
     * Ticks spent in the current walk; at WALK_MAX_TICKS the walk is abandoned for a seek.
     */
    private int walkTimer = 0;
    private int idleSeekTimer = 0;
    /**
     * Drives the DESPAWN_TICKS flee; saved, so the seven-minute budget survives reloads.
     */
    private int aliveTicks = 0;
    /**
     * Ensures at most one crown fragment per entity, including across reloads.
     */
    private boolean hasDroppedFragment = false;
    /**
     * While true, tick routes to tickMobGrab instead of the state switch, and hurt refuses all
     * damage that reaches its mob-grab check, whatever currentState shows.
     */
    private boolean mobGrabActive = false;
    /**
     * The enraged flag. While it is set and End Is Near has not fired, idle, walk, seek and the
     * end of a mob grab all steer toward a seek that starts End Is Near.
     */
    private boolean forceSeekForEndIsNear = false;
    /**
     * 0 grasp, 1 lift, 2 execute, 3 relocate (MOB_GRAB_PHASE_EXECUTE + 1).
     */
    private int mobGrabPhase = 0;
    private int mobGrabTimer = 0;
    /**
     * The grabbed mob is looked up by UUID on every tick, so no entity reference is held across
     * ticks or saves.
     */
    @Nullable private UUID mobGrabUUID = null;
    /**
     * Anchor point 9 blocks in front of Tenebris where the grabbed mob is pinned; the lift and the
     * blood effects are measured from it.
     */
    private double mobGrabStartX, mobGrabStartY, mobGrabStartZ;

    /**
     * Set once the rooted form has been woken; after that tickRooted and the rooted branch of hurt
     * do nothing.
     */
    private boolean hasTriggered = false;
    /**
     * Set after a player execution and saved.
     */
    private boolean hasKilled = false;
    /**
     * Once true, the server tick returns before doing anything, including draining pending tasks.
     */
    private boolean isDone = false;
    /**
     * Decides whether the next beginFlee drops the crown fragment; the Hazel flee clears it first.
     */
    private boolean wasDefeated = false;
    private boolean loreUnlocked = false;
    /**
     * Each one-shot sound flag is cleared by its begin method, so the sound plays on the first
     * tick of that phase and not again.
     */
    private boolean emergeSound = false;
    private boolean seekSound = false;
    private boolean graspSound = false;
    private boolean stareSound = false;
    private boolean killSound = false;
    private boolean endIsNearCompleted = false;
    /**
     * Remembered walk target; tickWalk keeps chasing this player while they stay valid, even when
     * someone else is nearer.
     */
    @Nullable private UUID walkTargetUUID = null;
    private boolean fleeSound = false;
    private boolean graspDamage = false;
    private boolean executeKill = false;
    /**
     * Set to 190 when the rooted form wakes and counted down each tick; while positive, hurt
     * refuses damage in the idle, walk and emerge states.
     */
    private int hitImmunityTicks = 0;
    /**
     * Set to 20 after each accepted hit, so damage lands at most once per second.
     */
    private int damageCooldownTicks = 0;
    /**
     * Stops a second interrupting hit during the stare from restarting the surprise sequence.
     */
    private boolean grabInterrupted = false;
    private int surprisedTimer = 0;
    private int surpriseRelocateTimer = 0;
    private int angerTimer = 0;
    /**
     * When set, the next seek tick skips the 160-tick wait and goes straight to End Is Near, or to
     * a flee if no player is within 100 blocks.
     */
    private boolean seekShouldSkipToEndIsNear = false;
    /**
     * Player whose hit broke the stare. The surprise, relocate and anger states turn toward them,
     * and anger may start End Is Near on them.
     */
    @Nullable private UUID interrupterUUID = null;
    /**
     * Shown inside angle brackets as the sender name of every chat line.
     */
    private static final String TENEBRIS_CHAT_PREFIX = "§kKing§rTenebris§kKing§r";
    /**
     * One execution line every 3 ticks. The loop stops when the kill at tick 64 moves End Is Near
     * to its wait branch, so about 21 lines go out, at ticks 3, 6, and so on up to 63.
     */
    private static final int EXECUTION_SPAM_INTERVAL = 3;
    private static final int EXECUTION_SPAM_COUNT = 25;

    /**
     * Counts executed mobs and mobs lost mid-grab. The counts 3, 6 and 9 each print one chat line,
     * and 10 enrages. A player death or a near-lethal hit during a grab forces it straight to 10.
     */
    private int mobKillCount = 0;
    /**
     * Set when End Is Near starts and cleared when it ends; while set, new kills cannot re-enrage
     * and the walk goal stays inactive.
     */
    private boolean endIsNearTriggered = false;
    private boolean endIsNearSound = false;
    private int endIsNearTimer = 0;
    private int endIsNearWaitTimer = 0;
    /**
     * Switches tickEndIsNear from the countdown branch to the post-kill wait branch.
     */
    private boolean endIsNearKilled = false;
    @Nullable private UUID endIsNearTargetUUID = null;
    /**
     * Non-null from beginGrasp until releaseGrab. The walk goal stays off while it is set, and
     * tick keeps Tenebris facing this player in the grab states.
     */
    @Nullable private UUID grabbedPlayerUUID = null;
    /**
     * Anchor 9 blocks in front of Tenebris where the player is held; the lift rises LIFT_HEIGHT
     * above it.
     */
    private double grabbedStartX, grabbedStartY, grabbedStartZ;

    /**
     * Keep each kill-count line from repeating. They are saved under TenSaid5, TenSaid15 and
     * TenSaid24; keep those keys so existing saves still load.
     */
    private boolean said3Kill = false;
    private boolean said6Kill = false;
    private boolean said9Kill = false;
    private int executionSpamCount = 0;
    private int executionSpamTimer = 0;
    /**
     * Delayed work keyed by absolute server tick. It is run only from this entity's server tick,
     * after the isDone check, and is not saved, so anything still queued when the entity is done,
     * removed or unloaded never runs.
     */
    private final List<TickTask> pendingTickTasks = new ArrayList<>();

    public TenebrisEntity(EntityType<? extends Monster> type, Level level) {
        // xpReward 0 means no experience on death. setPersistenceRequired, together with the empty
        // checkDespawn, keeps the world from despawning it.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base movement speed is 0 so it stands still until beginWalk raises it to WALK_SPEED_VAL.
        // Full knockback resistance keeps hits from moving it, and a step height of 1.5 lets it
        // walk up full blocks.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH_VAL)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Reads the synced DATA_STATE so both sides compute the same box: 3 by 3 with eye height
        // 2.5 when rooted or pausing, otherwise 5 wide, 22 tall, eye height 20.
        int state = this.entityData.get(DATA_STATE);
        if (state == STATE_ROOTED || state == STATE_EMERGE_PAUSE) {
            return EntityDimensions.scalable(3.0f, 3.0f).withEyeHeight(2.5f);
        }
        return EntityDimensions.scalable(5.0f, 22.0f).withEyeHeight(20.0f);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the box used for view culling by 25 blocks on every side, so the entity is still
        // drawn when its hitbox is just out of view.
        return getBoundingBox().inflate(25.0);
    }

    /**
     * Never despawns, takes no fall damage, cannot be pushed or collided with, hides its name tag
     * and ignores fire.
     */
    @Override public void checkDespawn() { }
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public int getMaxFallDistance() { return 100; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public boolean fireImmune() { return true; }
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean canCollideWith(Entity o) { return false; }

    private boolean isAtSameOrAboveLevel(Entity entity) {
        // Accepts entities whose feet are at most 3 blocks below Tenebris's. For example, with
        // Tenebris at y = 64, a target at y = 61 passes and one at y = 60.5 does not.
        return entity.getY() >= this.getY() - 3.0;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (currentState == STATE_FLEE || currentState == STATE_DONE) return false;

        // A source tagged as bypassing invulnerability never kills it here. Outside the four grab
        // states it marks defeat, so the flee drops the fragment, and the hit is reported as not
        // taken; inside them it is ignored.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (currentState == STATE_GRASP || currentState == STATE_LIFT
                    || currentState == STATE_STARE || currentState == STATE_EXECUTE) {
                return false;
            }
            wasDefeated = true;
            releaseGrab();
            beginFlee();
            return false;
        }

        // Damage caused by a non-player mob. With the easter-egg config on, all of it is refused;
        // otherwise mobs matched by isVanillaMob or isBrokenArrayMob are refused, and any other
        // mob falls through to the later checks.
        if (source.getEntity() instanceof Mob mob && !(source.getEntity() instanceof Player)) {
            if (Config.ENABLE_TENEBRIS_EASTER_EGG.get()) return false;
            if (isVanillaMob(mob) || isBrokenArrayMob(mob)) return false;
        }

        // Complete immunity while seeking or running End Is Near, whatever the source.
        if (currentState == STATE_SEEK || currentState == STATE_END_IS_NEAR) return false;

        // Grab states: only players can damage it here, and a hit during the stare by someone
        // other than the held player has its own path.
        if (currentState == STATE_GRASP || currentState == STATE_LIFT
                || currentState == STATE_STARE || currentState == STATE_EXECUTE
                || currentState == STATE_RELOCATE) {
            // Another player striking during the stare interrupts the execution
            if (currentState == STATE_STARE && grabbedPlayerUUID != null
                    && source.getEntity() instanceof Player p
                    && !p.getUUID().equals(grabbedPlayerUUID) && !grabInterrupted) {
                // The near-zero hit through the base class registers the strike while health
                // barely changes.
                grabInterrupted = true;
                interrupterUUID = p.getUUID();
                super.hurt(source, 0.001f);
                if (level() instanceof ServerLevel sl && sl.getServer() != null) {
                    for (ServerPlayer sp : sl.players()) {
                        if (sp.distanceTo(this) <= 64.0) {
                            // With both arguments null the packet stops every sound on the
                            // receiving client, cutting off the stare sound among others, for
                            // players within 64 blocks.
                            sp.connection.send(new ClientboundStopSoundPacket(null, null));
                        }
                    }
                }
                level().playSound(null, blockPosition(), ModSounds.TENEBRIS_HURT.get(),
                        SoundSource.HOSTILE, 3.0F, 1.0F);
                beginSurprised();
                return true;
            }
            // Besides the interrupting hit, only player damage counts during the grab and relocate
            // states.
            if (!(source.getEntity() instanceof Player)) return false;

            if (damageCooldownTicks > 0) return false;
            level().playSound(null, blockPosition(), ModSounds.TENEBRIS_HURT.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
            // A would-be lethal hit during grasp or lift leaves it on 1 health and marks defeat.
            // The kill count is forced to the enrage threshold and it switches to seek with the
            // skip flag, so the next tick starts End Is Near on the nearest player within 100
            // blocks, or flees with the fragment if there is none.
            float healthAfter = getHealth() - amount;
            if (healthAfter <= 0 && (currentState == STATE_GRASP || currentState == STATE_LIFT)) {
                wasDefeated = true;
                setHealth(1.0f);
                super.hurt(source, 0.001f);
                if (mobKillCount < MOB_KILLS_FOR_ENRAGE) {
                    mobKillCount = MOB_KILLS_FOR_ENRAGE;
                    forceSeekForEndIsNear = true;
                }
                seekShouldSkipToEndIsNear = true;
                releaseGrab();
                beginSeek();
                return true;
            }
            // In stare, execute or relocate a lethal hit only marks defeat: die restores 1 health,
            // continues the fight in stare and execute, and starts the flee from relocate.
            if (healthAfter <= 0) wasDefeated = true;
            boolean result = super.hurt(source, amount);
            // The cooldown starts only when the base class actually accepted the hit.
            if (result) damageCooldownTicks = 20;
            return result;
        }

        // The surprise, relocate and anger sequence after an interrupted stare takes no damage.
        if (currentState == STATE_SURPRISED || currentState == STATE_SURPRISE_RELOCATE
                || currentState == STATE_ANGER) {
            return false;
        }

        if (mobGrabActive) return false;

        // Projectiles are ignored while idle, so ranged attacks cannot chip at it before it starts
        // walking.
        if (currentState == STATE_IDLE && source.getDirectEntity() instanceof Projectile) {
            return false;
        }

        if (hitImmunityTicks > 0) return false;

        // Only a player's first hit wakes it. The hit deals a token 0.001 damage and grants 190
        // ticks of hit immunity, exactly the 60 + 90 + 40 ticks of emerge pause, emerge and emerge
        // hold.
        if (currentState == STATE_ROOTED && !hasTriggered) {
            if (!(source.getEntity() instanceof Player)) return false;
            hasTriggered = true;
            hitImmunityTicks = 190;
            level().playSound(null, blockPosition(), ModSounds.TENEBRIS_HURT.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
            beginEmergePause();
            return super.hurt(source, 0.001f);
        }

        // Ordinary damage path. The hurt sound plays even for hits the base class then rejects,
        // but the cooldown starts only on accepted hits.
        if (currentState == STATE_IDLE || currentState == STATE_WALK
                || currentState == STATE_EMERGE || currentState == STATE_EMERGE_HOLD
                || currentState == STATE_EMERGE_PAUSE) {
            if (damageCooldownTicks > 0) return false;
            level().playSound(null, blockPosition(), ModSounds.TENEBRIS_HURT.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
            float healthAfter = getHealth() - amount;
            if (healthAfter <= 0) wasDefeated = true;
            boolean result = super.hurt(source, amount);
            if (result) damageCooldownTicks = 20;
            // A lethal hit has already run die, which switched the state to flee, so the hit is
            // reported as not taken.
            if (currentState == STATE_FLEE) return false;
            return result;
        }

        return false;
    }

    @Override
    public void die(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            super.die(source);
            return;
        }
        setHealth(1.0f);
        if (currentState == STATE_GRASP || currentState == STATE_LIFT
                || currentState == STATE_STARE || currentState == STATE_EXECUTE) {
            return;
        }
        if (currentState == STATE_FLEE || currentState == STATE_DONE) return;
        beginFlee();
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that can open and pass doors, floats in fluids, and searches three
        // times the usual number of path nodes, so longer paths across the large detection range
        // can be found before the search gives up.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        nav.setMaxVisitedNodesMultiplier(3.0f);

        nav.getNodeEvaluator().setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new TenebrisCobbleBridgeGoal(this));
        this.goalSelector.addGoal(1, new TenebrisWalkGoal(this));
    }

    /**
     * Vanilla ambient, hurt and death sounds are off; each sound is played explicitly from the
     * state logic.
     */
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TenState", currentState);
        tag.putInt("TenPhaseTimer", phaseTimer);
        tag.putBoolean("TenSeekSkip", seekShouldSkipToEndIsNear);
        tag.putInt("TenWalkTimer", walkTimer);
        tag.putInt("TenAliveTicks", aliveTicks);
        tag.putBoolean("TenEndNearDone", endIsNearCompleted);
        tag.putInt("TenDmgCooldown", damageCooldownTicks);
        tag.putBoolean("TenTriggered", hasTriggered);
        tag.putBoolean("TenKilled", hasKilled);
        tag.putBoolean("TenDone", isDone);
        tag.putBoolean("TenLore", loreUnlocked);
        tag.putBoolean("TenMobGrab", mobGrabActive);
        tag.putInt("TenMobGrabPhase", mobGrabPhase);
        tag.putInt("TenMobGrabTimer", mobGrabTimer);
        tag.putDouble("TenMobGrabX", mobGrabStartX);
        tag.putDouble("TenMobGrabY", mobGrabStartY);
        tag.putDouble("TenMobGrabZ", mobGrabStartZ);
        if (mobGrabUUID != null) tag.putUUID("TenMobGrabUUID", mobGrabUUID);
        tag.putInt("TenHitImmunity", hitImmunityTicks);
        if (grabbedPlayerUUID != null) tag.putUUID("TenGrabbed", grabbedPlayerUUID);
        tag.putDouble("TenGrabX", grabbedStartX);
        tag.putDouble("TenGrabY", grabbedStartY);
        tag.putDouble("TenGrabZ", grabbedStartZ);
        tag.putBoolean("TenDropped", hasDroppedFragment);
        tag.putBoolean("TenDefeated", wasDefeated);
        tag.putInt("TenMobKills", mobKillCount);
        tag.putBoolean("TenSaid5", said3Kill);
        tag.putBoolean("TenSaid15", said6Kill);
        tag.putBoolean("TenSaid24", said9Kill);
        tag.putBoolean("TenForceSeek", forceSeekForEndIsNear);
        tag.putBoolean("TenGrabInterrupted", grabInterrupted);
        tag.putInt("TenSurprisedTimer", surprisedTimer);
        tag.putInt("TenSurpRelocTimer", surpriseRelocateTimer);
        tag.putInt("TenAngerTimer", angerTimer);
        if (interrupterUUID != null) tag.putUUID("TenInterrupter", interrupterUUID);
        tag.putBoolean("TenEndNearTriggered", endIsNearTriggered);
        if (endIsNearTargetUUID != null) tag.putUUID("TenEndNearTarget", endIsNearTargetUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("TenState")) {
            currentState = tag.getInt("TenState");
            entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("TenPhaseTimer")) phaseTimer = tag.getInt("TenPhaseTimer");
        if (tag.contains("TenForceSeek")) forceSeekForEndIsNear = tag.getBoolean("TenForceSeek");
        if (tag.contains("TenWalkTimer")) walkTimer = tag.getInt("TenWalkTimer");
        if (tag.contains("TenDmgCooldown")) damageCooldownTicks = tag.getInt("TenDmgCooldown");
        if (tag.contains("TenAliveTicks")) aliveTicks = tag.getInt("TenAliveTicks");
        if (tag.contains("TenEndNearDone")) endIsNearCompleted = tag.getBoolean("TenEndNearDone");
        if (tag.contains("TenSeekSkip")) seekShouldSkipToEndIsNear = tag.getBoolean("TenSeekSkip");
        if (tag.contains("TenGrabInterrupted")) grabInterrupted = tag.getBoolean("TenGrabInterrupted");
        if (tag.contains("TenSurprisedTimer")) surprisedTimer = tag.getInt("TenSurprisedTimer");
        if (tag.contains("TenSurpRelocTimer")) surpriseRelocateTimer = tag.getInt("TenSurpRelocTimer");
        if (tag.contains("TenAngerTimer")) angerTimer = tag.getInt("TenAngerTimer");
        if (tag.hasUUID("TenInterrupter")) interrupterUUID = tag.getUUID("TenInterrupter");
        if (tag.contains("TenDropped")) hasDroppedFragment = tag.getBoolean("TenDropped");
        if (tag.contains("TenDefeated")) wasDefeated = tag.getBoolean("TenDefeated");
        if (tag.contains("TenSaid5")) said3Kill = tag.getBoolean("TenSaid5");
        if (tag.contains("TenSaid15")) said6Kill = tag.getBoolean("TenSaid15");
        if (tag.contains("TenSaid24")) said9Kill = tag.getBoolean("TenSaid24");
        if (tag.contains("TenTriggered")) hasTriggered = tag.getBoolean("TenTriggered");
        if (tag.contains("TenKilled")) hasKilled = tag.getBoolean("TenKilled");
        if (tag.contains("TenDone")) isDone = tag.getBoolean("TenDone");
        if (tag.contains("TenMobGrab")) mobGrabActive = tag.getBoolean("TenMobGrab");
        if (tag.contains("TenMobGrabPhase")) mobGrabPhase = tag.getInt("TenMobGrabPhase");
        if (tag.contains("TenMobGrabTimer")) mobGrabTimer = tag.getInt("TenMobGrabTimer");
        if (tag.contains("TenMobGrabX")) mobGrabStartX = tag.getDouble("TenMobGrabX");
        if (tag.contains("TenMobGrabY")) mobGrabStartY = tag.getDouble("TenMobGrabY");
        if (tag.contains("TenMobGrabZ")) mobGrabStartZ = tag.getDouble("TenMobGrabZ");
        if (tag.hasUUID("TenMobGrabUUID")) mobGrabUUID = tag.getUUID("TenMobGrabUUID");
        if (tag.contains("TenLore")) loreUnlocked = tag.getBoolean("TenLore");
        if (tag.contains("TenHitImmunity")) hitImmunityTicks = tag.getInt("TenHitImmunity");
        if (tag.hasUUID("TenGrabbed")) grabbedPlayerUUID = tag.getUUID("TenGrabbed");
        if (tag.contains("TenGrabX")) grabbedStartX = tag.getDouble("TenGrabX");
        if (tag.contains("TenGrabY")) grabbedStartY = tag.getDouble("TenGrabY");
        if (tag.contains("TenGrabZ")) grabbedStartZ = tag.getDouble("TenGrabZ");
        if (tag.contains("TenMobKills")) mobKillCount = tag.getInt("TenMobKills");
        if (tag.contains("TenEndNearTriggered")) endIsNearTriggered = tag.getBoolean("TenEndNearTriggered");
        if (tag.hasUUID("TenEndNearTarget")) endIsNearTargetUUID = tag.getUUID("TenEndNearTarget");
        entityData.set(DATA_STATE, currentState);
        this.refreshDimensions();
    }

    @Override
    public void tick() {
        // Physics and AI in the base class run before the state machine on every tick.
        super.tick();

        // Clients run no state logic. They copy the synced state and repeat the size check from
        // onSyncedDataUpdated once per tick.
        if (level().isClientSide()) {
            int syncedState = this.entityData.get(DATA_STATE);
            if (currentState != syncedState) {
                boolean wasSmall = currentState == STATE_ROOTED || currentState == STATE_EMERGE_PAUSE;
                boolean isSmall = syncedState == STATE_ROOTED || syncedState == STATE_EMERGE_PAUSE;
                currentState = syncedState;
                if (wasSmall != isSmall) {
                    this.refreshDimensions();
                }
            }
            return;
        }

        if (isDone) return;

        // Runs and removes each task whose scheduled tick has been reached and keeps later ones.
        // For example, a task added at server tick 1000 with a delay of 5 runs on the first tick
        // whose count is at least 1005.
        if (!pendingTickTasks.isEmpty() && level().getServer() != null) {
            int now = level().getServer().getTickCount();
            pendingTickTasks.removeIf(t -> {
                if (t.getTick() > now) return false;
                t.run();
                return true;
            });
        }

        // During spawn immunity even the hit-immunity and damage-cooldown timers stay frozen.
        if (spawnImmunity > 0) { spawnImmunity--; return; }
        if (hitImmunityTicks > 0) hitImmunityTicks--;
        if (damageCooldownTicks > 0) damageCooldownTicks--;

        // Called every tick, but the method itself works only every tenth call.
        clearLeavesInBox();

        // A tamed Hazel nearby drives Tenebris away without a fragment drop
        if ((currentState == STATE_IDLE || currentState == STATE_WALK) && isHazelNearby()) {
            // Clearing the flag means a flee caused by Hazel never drops the fragment.
            wasDefeated = false;
            beginFlee(true);
            return;
        }

        // End Is Near and flee return before aliveTicks is counted, so the despawn clock pauses
        // during them.
        if (currentState == STATE_END_IS_NEAR) {
            tickEndIsNear();
            return;
        }

        if (currentState == STATE_FLEE) { tickFlee(); return; }
        if (currentState == STATE_DONE) return;

        if (currentState != STATE_ROOTED && currentState != STATE_EMERGE_PAUSE) {
            aliveTicks++;
            if (aliveTicks >= DESPAWN_TICKS) { beginFlee(); return; }
        }

        // Facing is forced here for rooted, seek and grab states, bypassing the look control that
        // the walk goal uses.
        if (currentState == STATE_ROOTED) {
            Player nearest = findNearestValidPlayer(FACE_RANGE);
            if (nearest != null) facePlayer(nearest);
        }

        if (currentState == STATE_SEEK) {
            Player nearest = findNearestValidPlayer(DETECT_RANGE);
            if (nearest != null) facePlayer(nearest);
        }

        if (grabbedPlayerUUID != null && (currentState == STATE_GRASP || currentState == STATE_LIFT
                || currentState == STATE_STARE || currentState == STATE_EXECUTE)) {
            ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
            if (grabbed != null) facePlayer(grabbed);
        }

        // An active mob grab overrides the state switch completely until endMobGrab clears it.
        if (mobGrabActive) { tickMobGrab(); return; }

        // End Is Near, flee and done are handled above, and no case here handles them.
        switch (currentState) {
            case STATE_ROOTED -> tickRooted();
            case STATE_EMERGE_PAUSE -> tickEmergePause();
            case STATE_EMERGE -> tickEmerge();
            case STATE_EMERGE_HOLD -> tickEmergeHold();
            case STATE_IDLE -> tickIdle();
            case STATE_WALK -> tickWalk();
            case STATE_SEEK -> tickSeek();
            case STATE_GRASP -> tickGrasp();
            case STATE_LIFT -> tickLift();
            case STATE_STARE -> tickStare();
            case STATE_EXECUTE -> tickExecute();
            case STATE_RELOCATE -> tickRelocate();
            case STATE_SURPRISED -> tickSurprised();
            case STATE_SURPRISE_RELOCATE -> tickSurpriseRelocate();
            case STATE_ANGER -> tickAnger();
        }
    }

    private void tickRooted() {
        // Every 40 ticks, if any living non-creative, non-spectator player is within 2 blocks of
        // the hitbox, a 40% roll wakes it. A player standing beside it therefore wakes it after
        // 2.5 checks on average, about 100 ticks.
        if (hasTriggered) return;

        proximityTimer++;
        if (proximityTimer >= 40) {
            proximityTimer = 0;
            List<Player> nearby = getPlayersInRange(2.0);
            if (!nearby.isEmpty() && random.nextFloat() < 0.40f) {
                hasTriggered = true;
                hitImmunityTicks = 190;
                beginEmergePause();
            }
        }
    }

    private boolean isHazelNearby() {
        // True when any live HazelEntity within 10 blocks of the hitbox returns true from
        // isTamedByPlayer.
        List<HazelEntity> hazels = level().getEntitiesOfClass(HazelEntity.class,
                getBoundingBox().inflate(10.0),
                h -> h.isAlive() && !h.isRemoved() && h.isTamedByPlayer());
        return !hazels.isEmpty();
    }

    private void beginEmergePause() {
        // The pause keeps the small rooted hitbox; growth happens when the state moves on to
        // emerge.
        phaseTimer = 0;
        setState(STATE_EMERGE_PAUSE);
        getNavigation().stop();
    }

    private void tickEmergePause() {
        phaseTimer++;
        if (phaseTimer >= EMERGE_PAUSE_TICKS) {
            beginEmerge();
        }
    }

    /**
     * Entering emerge grows the hitbox to full size and unlocks the lore entry, once per entity.
     */
    private void beginEmerge() {
        phaseTimer = 0;
        emergeSound = false;
        setState(STATE_EMERGE);
        unlockLoreForAllPlayers();
    }

    private void tickEmerge() {
        phaseTimer++;
        // The emerge sound goes to every player within 70 blocks in this level, on the first
        // emerge tick only.
        if (!emergeSound) {
            emergeSound = true;
            broadcastSoundNearby(ModSounds.TENEBRIS_EMERGE.get(), 70.0);
        }

        if (phaseTimer >= EMERGE_TICKS) {
            beginEmergeHold();
        }
    }

    private void beginEmergeHold() {
        phaseTimer = 0;
        setState(STATE_EMERGE_HOLD);
    }

    private void tickEmergeHold() {
        // After the hold it walks if a player is within DETECT_RANGE and idles otherwise.
        phaseTimer++;

        if (phaseTimer >= EMERGE_HOLD_TICKS) {
            Player nearest = findNearestValidPlayer(DETECT_RANGE);
            if (nearest != null) {
                beginWalk();
            } else {
                beginIdle();
            }
        }
    }

    /**
     * Starting at -1000 lets the first idle always play its sound. With a 200-tick cooldown,
     * idling at tick 500 plays it, idling again at 650 stays silent, and idling at 700 or later
     * plays it again.
     */
    private int lastIdleSoundTick = -1000;
    private static final int IDLE_SOUND_COOLDOWN = 200;

    private void beginIdle() {
        // Speed is set to 0 because the walk goal and navigation rely on the attribute to stop it.
        phaseTimer = 0;
        idleSeekTimer = 0;
        setState(STATE_IDLE);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        if (tickCount - lastIdleSoundTick >= IDLE_SOUND_COOLDOWN) {
            lastIdleSoundTick = tickCount;
            level().playSound(null, blockPosition(), ModSounds.TENEBRIS_IDLE.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }
    }

    private void tickIdle() {
        // Enraged idle ignores players: it re-seeks every 200 ticks, hoping to start End Is Near
        // from the seek, and walks only to hunt a mob within 15 blocks.
        if (forceSeekForEndIsNear && !endIsNearTriggered) {
            idleSeekTimer++;
            if (idleSeekTimer >= IDLE_SEEK_INTERVAL) {
                idleSeekTimer = 0;
                beginSeek();
                return;
            }
            List<Mob> nearbyMobs = level().getEntitiesOfClass(Mob.class,
                    getBoundingBox().inflate(IDLE_MOB_SCAN_RANGE),
                    m -> isHuntableMob(m) && isAtSameOrAboveLevel(m));
            if (!nearbyMobs.isEmpty()) {
                beginWalk();
                return;
            }
            return;
        }

        // Normal idle walks toward any player within 55 blocks or any huntable mob within 15, and
        // otherwise counts 200 ticks before a seek.
        Player nearest = findNearestValidPlayer(DETECT_RANGE);
        if (nearest != null) {
            beginWalk();
            return;
        }

        List<Mob> nearbyMobs = level().getEntitiesOfClass(Mob.class,
                getBoundingBox().inflate(IDLE_MOB_SCAN_RANGE),
                m -> isHuntableMob(m) && isAtSameOrAboveLevel(m));
        if (!nearbyMobs.isEmpty()) {
            beginWalk();
            return;
        }

        idleSeekTimer++;
        if (idleSeekTimer >= IDLE_SEEK_INTERVAL) {
            idleSeekTimer = 0;
            beginSeek();
        }
    }

    private void beginWalk() {
        // If no player is in range, walkTargetUUID keeps its previous value; tickWalk checks it
        // again before using it.
        phaseTimer = 0;
        walkTimer = 0;
        stepSoundTimer = 0;
        setState(STATE_WALK);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED_VAL);

        Player nearest = findNearestValidPlayer(DETECT_RANGE);
        if (nearest != null) {
            walkTargetUUID = nearest.getUUID();
        }
    }

    /**
     * Enraged means forceSeekForEndIsNear is set and End Is Near has not yet fired. In that case
     * walking is dropped at once for seek when a player is within 55 blocks, and otherwise it hunts
     * mobs. A huntable mob within 7 blocks is grabbed before any player is considered. The
     * remembered player stays the target while alive and not in creative or spectator, even if
     * someone else is nearer.
     */
    private void tickWalk() {
        walkTimer++;

        Player nearestPlayer = findNearestValidPlayer(DETECT_RANGE);

        if (forceSeekForEndIsNear && !endIsNearTriggered && nearestPlayer != null) {
            walkTargetUUID = null;
            beginSeek();
            return;
        }

        // With no player around, walking continues only while a huntable mob is within 15 blocks;
        // the same scan is repeated further down to choose the mob to steer toward.
        if (nearestPlayer == null) {
            List<Mob> idleScanMobs = level().getEntitiesOfClass(Mob.class,
                    getBoundingBox().inflate(IDLE_MOB_SCAN_RANGE),
                    candidate -> isHuntableMob(candidate) && isAtSameOrAboveLevel(candidate));
            if (idleScanMobs.isEmpty()) {
                beginIdle();
                return;
            }
        }

        stepSoundTimer++;
        // Every 15 ticks, a step sound plays only when the squared horizontal speed exceeds 0.001,
        // about 0.03 blocks per tick.
        if (stepSoundTimer >= STEP_SOUND_INTERVAL) {
            stepSoundTimer = 0;
            Vec3 vel = getDeltaMovement();
            if (vel.x * vel.x + vel.z * vel.z > 0.001) {
                level().playSound(null, blockPosition(), ModSounds.TENEBRIS_STEP.get(),
                        SoundSource.HOSTILE, 2.0F, 1.0F);
            }
        }

        // The scan box is the hitbox grown by 7, which also catches mobs more than 7 blocks from
        // the centre because the hitbox is 5 wide. The closest one is picked by squared distance
        // and grabbed only if its real centre distance is at most 7.
        if (!mobGrabActive) {
            List<Mob> nearbyMobs = level().getEntitiesOfClass(Mob.class,
                    getBoundingBox().inflate(GRASP_RANGE),
                    candidate -> isHuntableMob(candidate) && isAtSameOrAboveLevel(candidate));
            if (!nearbyMobs.isEmpty()) {
                Mob closest = null;
                double closestDist = Double.MAX_VALUE;
                for (Mob m : nearbyMobs) {
                    double d = this.distanceToSqr(m);
                    if (d < closestDist) { closestDist = d; closest = m; }
                }
                if (closest != null) {
                    double dist = this.distanceTo(closest);
                    if (dist <= GRASP_RANGE) {
                        beginMobGrab(closest);
                        return;
                    }
                }
            }
        }

        if (nearestPlayer != null) {
            Player walkTarget = null;
            // The remembered player is looked up through the server player list, so they stay the
            // target while alive and in survival or adventure.
            if (walkTargetUUID != null && level() instanceof ServerLevel sl) {
                ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(walkTargetUUID);
                if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) {
                    walkTarget = sp;
                }
            }
            if (walkTarget == null) {
                walkTarget = nearestPlayer;
                walkTargetUUID = walkTarget.getUUID();
            }

            double distToTarget = this.distanceTo(walkTarget);
            if (distToTarget > MIN_NAV_DIST) {
                getNavigation().moveTo(walkTarget.getX(), walkTarget.getY(), walkTarget.getZ(), 1.0);
            } else {
                getNavigation().stop();
            }

            // Grasps only when within 7 blocks and 0 to 8 blocks above Tenebris's feet. A player
            // level with it qualifies; one standing a block below does not.
            if (distToTarget <= GRASP_RANGE && walkTarget instanceof ServerPlayer sp) {
                double yDiff = sp.getY() - this.getY();
                if (yDiff >= 0 && yDiff <= GRASP_MAX_Y_DIFF) {
                    beginGrasp(sp);
                    return;
                }
            }
        } else {
            List<Mob> huntMobs = level().getEntitiesOfClass(Mob.class,
                    getBoundingBox().inflate(IDLE_MOB_SCAN_RANGE),
                    candidate -> isHuntableMob(candidate) && isAtSameOrAboveLevel(candidate));
            if (huntMobs.isEmpty()) {
                beginIdle();
                return;
            }
            Mob closest = null;
            double closestDist = Double.MAX_VALUE;
            for (Mob m : huntMobs) {
                double d = this.distanceToSqr(m);
                if (d < closestDist) { closestDist = d; closest = m; }
            }
            if (closest != null) {
                double dist = this.distanceTo(closest);
                if (dist > MIN_NAV_DIST) {
                    getNavigation().moveTo(closest.getX(), closest.getY(), closest.getZ(), 1.0);
                } else {
                    getNavigation().stop();
                }
            }
        }

        // After 400 ticks of walking it stops to seek, even if it is still chasing someone.
        if (walkTimer >= WALK_MAX_TICKS) {
            walkTargetUUID = null;
            beginSeek();
        }
    }

    private void sendTenebrisChat(String message, boolean playSound) {
        // Sends the line to every player on the server, not just those in this level or nearby;
        // the optional sound is a quiet idle sound at volume 0.6.
        if (level() instanceof ServerLevel sl) {
            if (sl.getServer() == null) return;
            Component msg = Component.literal("<" + TENEBRIS_CHAT_PREFIX + "> " + message);
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                sp.sendSystemMessage(msg);
            }
            if (playSound) {
                level().playSound(null, blockPosition(),
                        ModSounds.TENEBRIS_IDLE.get(), SoundSource.HOSTILE, 0.6F, 1.0F);
            }
        }
    }

    private int leafClearTimer = 0;

    /**
     * In walking, idle, seek, grab and surprise states, every 10 ticks removes leaf blocks inside
     * the hitbox grown by 0.5. UPDATE_CLIENTS sends the change without neighbour updates. For the
     * 5 by 22 form this visits roughly 7 by 24 by 7 block positions.
     */
    private void clearLeavesInBox() {
        if (level().isClientSide()) return;
        if (currentState == STATE_ROOTED || currentState == STATE_EMERGE_PAUSE
                || currentState == STATE_EMERGE || currentState == STATE_EMERGE_HOLD
                || currentState == STATE_DONE || currentState == STATE_FLEE) return;

        leafClearTimer++;
        if (leafClearTimer < 10) return;
        leafClearTimer = 0;

        AABB box = getBoundingBox().inflate(0.5);

        int minX = (int) Math.floor(box.minX);
        int maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY);
        int maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ);
        int maxZ = (int) Math.floor(box.maxZ);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level().getBlockState(pos);
                    if (isPhaseable(state)) {
                        level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    private static boolean isPhaseable(BlockState state) {
        // Leaves are the only blocks it passes through.
        return state.is(BlockTags.LEAVES);
    }

    private void beginMobGrab(Mob mob) {
        // The state is not changed here; tickMobGrab switches to GRASP on its first tick, which is
        // the tick after this call.
        mobGrabActive = true;
        mobGrabPhase = 0;
        mobGrabTimer = 0;
        mobGrabUUID = mob.getUUID();
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // The victim is moved to a point 9 blocks along Tenebris's facing, at Tenebris's own feet
        // height, and then pinned there for the grasp.
        Vec3 forward = this.getForward().normalize();
        double frontX = this.getX() + forward.x * 9.0;
        double frontZ = this.getZ() + forward.z * 9.0;
        double frontY = this.getY();

        mob.teleportTo(frontX, frontY, frontZ);

        mobGrabStartX = frontX;
        mobGrabStartY = frontY;
        mobGrabStartZ = frontZ;
    }

    private void endMobGrab() {
        // Clearing the grab hands control back to the state switch. An enraged entity seeks at
        // once; otherwise it walks or idles depending on whether a player is within 55 blocks.
        mobGrabActive = false;
        mobGrabPhase = 0;
        mobGrabTimer = 0;
        mobGrabUUID = null;

        if (forceSeekForEndIsNear && !endIsNearTriggered) {
            beginSeek();
            return;
        }

        Player nearest = findNearestValidPlayer(DETECT_RANGE);
        if (nearest != null) {
            beginWalk();
        } else {
            beginIdle();
        }
    }

    /**
     * Phase numbers for mobGrabPhase; the relocate wait uses MOB_GRAB_PHASE_EXECUTE + 1.
     */
    private static final int MOB_GRAB_PHASE_GRASP = 0;
    private static final int MOB_GRAB_PHASE_LIFT = 1;
    private static final int MOB_GRAB_PHASE_EXECUTE = 2;

    private void tickMobGrab() {
        // A mob grab restored from a save without a UUID ends at once.
        if (mobGrabUUID == null) { endMobGrab(); return; }

        Entity mobEntity = null;
        if (level() instanceof ServerLevel sl) {
            mobEntity = sl.getEntity(mobGrabUUID);
        }
        // A mob that vanishes before the execution still counts as a kill
        if (mobEntity == null || !mobEntity.isAlive() || mobEntity.isRemoved()) {
            // Only grasp and lift credit a lost mob; once execute has begun the kill has already
            // been counted.
            if (mobGrabPhase == MOB_GRAB_PHASE_GRASP || mobGrabPhase == MOB_GRAB_PHASE_LIFT) {
                creditMobKill();
            }
            endMobGrab();
            return;
        }

        // Non-living entities end the grab without counting a kill.
        if (!(mobEntity instanceof LivingEntity living)) {
            endMobGrab();
            return;
        }

        mobGrabTimer++;
        facePlayer(mobEntity);

        switch (mobGrabPhase) {
            case MOB_GRAB_PHASE_GRASP -> {
                // Each phase is entered on the tick its timer reaches 1, so the GRASP state and
                // sound start one tick after beginMobGrab.
                if (mobGrabTimer == 1) {
                    setState(STATE_GRASP);
                    level().playSound(null, blockPosition(), ModSounds.TENEBRIS_GRASP.get(),
                            SoundSource.HOSTILE, 4.0F, 1.0F);
                }

                // Position and velocity are reset every tick so the mob cannot walk off.
                // hurtMarked makes the server send its movement to clients.
                living.setPos(mobGrabStartX, mobGrabStartY, mobGrabStartZ);
                living.setDeltaMovement(Vec3.ZERO);
                living.fallDistance = 0.0F;
                living.hurtMarked = true;

                if (mobGrabTimer >= GRASP_TICKS) {
                    mobGrabPhase = MOB_GRAB_PHASE_LIFT;
                    mobGrabTimer = 0;
                    setState(STATE_LIFT);
                }
            }

            case MOB_GRAB_PHASE_LIFT -> {
                // Quadratic ease-in-out over 30 ticks: at tick 15 progress 0.5 eases to 0.5,
                // raising the mob 5 blocks, and at tick 22.5 progress 0.75 eases to -1 + 2.5 ×
                // 0.75 = 0.875, raising it 8.75 blocks.
                double progress = (double) mobGrabTimer / MOB_GRAB_LIFT_TICKS;
                double eased = progress < 0.5 ? 2 * progress * progress : -1 + (4 - 2 * progress) * progress;
                double currentY = mobGrabStartY + MOB_GRAB_LIFT_HEIGHT * eased;

                living.setPos(mobGrabStartX, currentY, mobGrabStartZ);
                living.setDeltaMovement(Vec3.ZERO);
                living.fallDistance = 0.0F;

                if (mobGrabTimer >= MOB_GRAB_LIFT_TICKS) {
                    mobGrabPhase = MOB_GRAB_PHASE_EXECUTE;
                    mobGrabTimer = 0;
                    setState(STATE_EXECUTE);
                }
            }

            case MOB_GRAB_PHASE_EXECUTE -> {
                if (mobGrabTimer == 1) {
                    // Clearing invulnerableTime stops a recent hit from making this one ignored.
                    // Vanilla mobs get an ordinary mob-attack source and other mobs the mod kill
                    // type.
                    living.invulnerableTime = 0;
                    DamageSource killSrc;
                    if (isVanillaMob(living) || !(level() instanceof ServerLevel sl)) {
                        killSrc = level().damageSources().mobAttack(this);
                    } else {
                        killSrc = ModDamageTypes.tenebrisKill(sl, this);
                    }
                    living.hurt(killSrc, Float.MAX_VALUE);
                    // If the huge hit did not kill, health is forced to 0 and die is called. If
                    // the mob is still alive after that, it is discarded.
                    if (living.isAlive()) {
                        living.setHealth(0);
                        living.die(killSrc);
                        if (living.isAlive()) {
                            living.discard();
                        }
                    }

                    level().playSound(null, blockPosition(), ModSounds.TENEBRIS_KILL.get(),
                            SoundSource.HOSTILE, 4.0F, 1.0F);

                    mobKillCount++;

                    if (mobKillCount == 3 && !said3Kill) {
                        said3Kill = true;
                        sendTenebrisChat("I... grow stronger...", true);
                    }
                    if (mobKillCount == 6 && !said6Kill) {
                        said6Kill = true;
                        sendTenebrisChat("Will... eradicate... hunger...", true);
                    }
                    if (mobKillCount == 9 && !said9Kill) {
                        said9Kill = true;
                        sendTenebrisChat("To... nullify... the §c§lPAIN§r", true);
                    }

                    // Enraging here only sets the flag. The relocate wait still finishes first,
                    // and endMobGrab then starts the seek.
                    if (mobKillCount >= MOB_KILLS_FOR_ENRAGE && !endIsNearTriggered) {
                        forceSeekForEndIsNear = true;
                    }
                }

                // Runs on every tick of the 60-tick execute phase, and each call queues its own
                // set of delayed drip tasks.
                spawnBloodExplosion(mobGrabStartX, mobGrabStartY + MOB_GRAB_LIFT_HEIGHT, mobGrabStartZ);

                if (mobGrabTimer >= EXECUTE_TICKS) {
                    mobGrabPhase = MOB_GRAB_PHASE_EXECUTE + 1;
                    mobGrabTimer = 0;
                    setState(STATE_RELOCATE);
                }
            }

            case MOB_GRAB_PHASE_EXECUTE + 1 -> {
                // The relocate animation holds for 40 ticks before the grab ends; no flee follows
                // a mob kill.
                if (mobGrabTimer >= RELOCATE_TICKS) {
                    endMobGrab();
                }
            }
        }
    }

    private void creditMobKill() {
        // Effects for a mob lost mid-grab: blood at ground level for the grasp, and at half the
        // lift height during the lift, whatever the lift progress. The kill-count lines and enrage
        // match the execute phase.
        level().playSound(null, blockPosition(), ModSounds.TENEBRIS_KILL.get(),
                SoundSource.HOSTILE, 4.0F, 1.0F);
        spawnBloodExplosion(mobGrabStartX, mobGrabStartY + (mobGrabPhase == MOB_GRAB_PHASE_LIFT ? MOB_GRAB_LIFT_HEIGHT / 2 : 0), mobGrabStartZ);
        mobKillCount++;
        if (mobKillCount == 3 && !said3Kill) {
            said3Kill = true;
            sendTenebrisChat("I... grow stronger...", true);
        }
        if (mobKillCount == 6 && !said6Kill) {
            said6Kill = true;
            sendTenebrisChat("Will... eradicate... hunger...", true);
        }
        if (mobKillCount == 9 && !said9Kill) {
            said9Kill = true;
            sendTenebrisChat("To... nullify... the §c§lPAIN§r", true);
        }
        if (mobKillCount >= MOB_KILLS_FOR_ENRAGE && !endIsNearTriggered) {
            forceSeekForEndIsNear = true;
        }
    }

    private static boolean isBrokenArrayMob(Entity entity) {
        // Matches entities whose type is registered under the brokenarray namespace, excluding
        // Tenebris itself.
        if (entity == null || entity instanceof TenebrisEntity) return false;
        return EntityType.getKey(entity.getType()).getNamespace().equals("brokenarray");
    }

    private static boolean isHuntableMob(Entity entity) {
        // Players, Tenebris and the listed entity classes are never hunted. Vanilla-namespace mobs
        // always are, and any other mob only when the easter-egg config is on.
        if (entity == null || entity instanceof TenebrisEntity || entity instanceof Player) return false;
        if (!(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()) return false;

        if (entity instanceof ObsoleteEntity) return false;
        if (entity instanceof ObsoleteTendrilEntity) return false;
        if (entity instanceof MortisEntity) return false;
        if (entity instanceof LilIntegryEntity) return false;
        if (entity instanceof GalgalimEntity) return false;
        if (entity instanceof ExecVoidEntity) return false;
        if (entity instanceof ExecVoidUnknownEntity) return false;
        if (entity instanceof TrueAtlasEntity) return false;
        if (entity instanceof TrueConvexEntity) return false;
        if (entity instanceof AxiomEntity) return false;
        if (entity instanceof AxiomEXEntity) return false;
        if (entity instanceof IrisEntity) return false;
        if (entity instanceof InvalidWatchingEntity) return false;
        if (entity instanceof InvalidBaseEntity) return false;
        if (entity instanceof InvalidChaseEntity) return false;
        if (entity instanceof InvalidScareEntity) return false;
        if (entity instanceof InvalidHereIAmEntity) return false;
        if (isVanillaMob(mob)) return true;
        if (Config.ENABLE_TENEBRIS_EASTER_EGG.get()) return true;

        return false;
    }

    private static boolean isVanillaMob(Entity entity) {
        // True when the entity type's registry namespace is minecraft.
        if (entity == null) return false;
        return EntityType.getKey(entity.getType()).getNamespace().equals("minecraft");
    }

    private void beginSeek() {
        // Seeking stands still for 160 ticks, facing the nearest player.
        phaseTimer = 0;
        seekSound = false;
        setState(STATE_SEEK);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickSeek() {
        phaseTimer++;

        if (!seekSound) {
            seekSound = true;
            level().playSound(null, blockPosition(), ModSounds.TENEBRIS_SEEK.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }

        Player nearest = findNearestValidPlayer(DETECT_RANGE);
        if (nearest != null) {
            facePlayer(nearest);
        }

        // The skip path runs on the first seek tick and ignores the 160-tick wait.
        if (seekShouldSkipToEndIsNear) {
            seekShouldSkipToEndIsNear = false;
            Player farTarget = findNearestValidPlayer(100.0);
            if (farTarget instanceof ServerPlayer sp) {
                beginEndIsNear(sp);
            } else {
                beginFlee();
            }
            return;
        }

        if (phaseTimer >= SEEK_TICKS) {
            // Once enraged, the seek ends with End Is Near on the nearest player within 100
            // blocks. Without one, it walks if a mob is within 20 blocks and otherwise waits in
            // idle.
            if (forceSeekForEndIsNear && !endIsNearTriggered) {
                Player farTarget = findNearestValidPlayer(100.0);
                if (farTarget instanceof ServerPlayer sp) {
                    beginEndIsNear(sp);
                    return;
                }
                List<Mob> nearbyMobs = level().getEntitiesOfClass(Mob.class,
                        getBoundingBox().inflate(IDLE_MOB_SCAN_RANGE + 5),
                        m -> isHuntableMob(m) && isAtSameOrAboveLevel(m));
                if (!nearbyMobs.isEmpty()) {
                    beginWalk();
                } else {
                    beginIdleWaitForEndisnear();
                }
                return;
            }
            // nearest was found within 55 blocks at the start of this tick.
            if (nearest != null) {
                beginWalk();
            } else {
                beginIdle();
                idleSeekTimer = 0;
            }
        }
    }

    private void beginIdleWaitForEndisnear() {
        // Same as beginIdle except that the idle sound always plays and the sound cooldown is left
        // untouched; tickIdle's enraged branch then re-seeks every 200 ticks.
        phaseTimer = 0;
        idleSeekTimer = 0;
        setState(STATE_IDLE);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        level().playSound(null, blockPosition(), ModSounds.TENEBRIS_IDLE.get(),
                SoundSource.HOSTILE, 3.0F, 1.0F);
    }

    private void beginEndIsNear(ServerPlayer target) {
        // Marking the trigger first keeps new kills from re-enraging while End Is Near runs.
        endIsNearTriggered = true;

        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.players()) {
                if (sp.distanceTo(this) <= 64.0) {
                    // Cuts off the stare sound for players in this level within 64 blocks before
                    // the End Is Near sound starts.
                    sp.connection.send(new ClientboundStopSoundPacket(
                            ModSounds.TENEBRIS_STARE.get().getLocation(), SoundSource.HOSTILE));
                }
            }
        }
        endIsNearTimer = 0;
        endIsNearWaitTimer = 0;
        endIsNearSound = false;
        endIsNearKilled = false;
        endIsNearTargetUUID = target.getUUID();

        setState(STATE_END_IS_NEAR);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // Creative and spectator players within 70 blocks in this level are switched to survival,
        // so they can no longer be skipped as targets.
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                if (sp.level() == level()
                        && sp.distanceTo(this) <= 70.0
                        && (sp.isCreative() || sp.isSpectator())) {
                    sp.setGameMode(GameType.SURVIVAL);
                }
            }
        }

        // The flash and stun packets go to the target only; the matching false packets are sent
        // when the kill happens or End Is Near ends.
        ModNetwork.sendTenebrisFlash(target, true);
        ModNetwork.sendTenebrisStun(target, true);

        executionSpamCount = 0;
        executionSpamTimer = 0;
    }

    private void tickEndIsNear() {
        // Countdown branch until the kill, then a wait branch before fleeing.
        ServerPlayer target = getServerPlayer(endIsNearTargetUUID);

        if (!endIsNearKilled) {
            // A target who logs out or turns creative or spectator cancels End Is Near and sends
            // Tenebris fleeing.
            if (target == null || target.isCreative() || target.isSpectator()) {
                endEndIsNear();
                return;
            }
            // A target who died some other way counts as killed; the kill step is skipped and the
            // wait begins.
            if (!target.isAlive()) {
                endIsNearKilled = true;
                endIsNearWaitTimer = 0;
                ModNetwork.sendTenebrisFlash(target, false);
                ModNetwork.sendTenebrisStun(target, false);
                return;
            }

            endIsNearTimer++;

            if (!endIsNearSound) {
                endIsNearSound = true;
                broadcastSoundNearby(ModSounds.TENEBRIS_ENDISNEAR.get(), 70.0);
            }

            // Rotates the target's view toward Tenebris every tick of the countdown.
            forceLookAtTenebris(target);

            facePlayer(target);

            executionSpamTimer++;
            if (executionSpamTimer >= EXECUTION_SPAM_INTERVAL && executionSpamCount < EXECUTION_SPAM_COUNT) {
                executionSpamTimer = 0;
                executionSpamCount++;
                boolean playSound = executionSpamCount < EXECUTION_SPAM_COUNT;
                sendTenebrisChat("§4§kEXEC§r§c§lYOUR EXECUTION IS HERE§r§4§kEXEC§r", playSound);
            }

            if (endIsNearTimer >= END_IS_NEAR_KILL_TICK && !endIsNearKilled) {
                endIsNearKilled = true;
                endIsNearWaitTimer = 0;
                ModNetwork.sendTenebrisFlash(target, false);
                ModNetwork.sendTenebrisStun(target, false);
                executeEndIsNearKill(target);
            }

        } else {
            endIsNearWaitTimer++;
            // Re-asserts the state in case something changed it during the wait.
            if (currentState != STATE_END_IS_NEAR) {
                setState(STATE_END_IS_NEAR);
            }
            // After the 80-tick wait every End Is Near flag is cleared before the flee.
            if (endIsNearWaitTimer >= END_IS_NEAR_WAIT) {
                endIsNearTriggered = false;
                forceSeekForEndIsNear = false;
                endIsNearKilled = false;
                endIsNearCompleted = false;
                endIsNearTargetUUID = null;
                beginFlee();
            }
        }
    }

    private void forceLookAtTenebris(ServerPlayer sp) {
        // Aims at a point 20 blocks above Tenebris's feet, its eye height. For a player 20 blocks
        // away with eyes 1.62 high, dy is 18.38, so the pitch is about -42.6 degrees, looking up.
        // Teleporting to the player's own position changes only the view.
        double targetY = this.getY() + 20.0;
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, distH));
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    private void executeEndIsNearKill(ServerPlayer sp) {
        // The mod kill damage type is used on the server, with magic damage as the other branch.
        DamageSource killSource = level() instanceof ServerLevel sl
                ? ModDamageTypes.tenebrisKill(sl, this)
                : level().damageSources().magic();

        // Absorption and effects are removed and health set to 1 so the single point of damage is
        // lethal. If hurt still leaves the player alive, for instance because the hit was reduced
        // or cancelled, health is forced to 0 and die is called.
        sp.invulnerableTime = 0;
        sp.setAbsorptionAmount(0.0f);
        sp.removeAllEffects();
        sp.setHealth(1.0f);
        sp.hurt(killSource, 1.0f);
        if (sp.isAlive()) {
            sp.setHealth(0.0f);
            sp.die(killSource);
        }

        spawnBloodExplosion(sp.getX(), sp.getY() + 1.0, sp.getZ());
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            // Five ticks later the kill sound plays at every online player's own position, across
            // all levels.
            pendingTickTasks.add(new TickTask(sl.getServer().getTickCount() + 5, () -> {
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            ModSounds.TENEBRIS_KILL.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
                }
            }));
        }

        hasKilled = true;
    }

    private void endEndIsNear() {
        // Undoes the flash and stun on the target if still online, then clears every End Is Near
        // flag so a later kill count could enrage again, and flees.
        if (endIsNearTargetUUID != null) {
            ServerPlayer target = getServerPlayer(endIsNearTargetUUID);
            if (target != null) {
                ModNetwork.sendTenebrisFlash(target, false);
                ModNetwork.sendTenebrisStun(target, false);
            }
        }
        endIsNearTargetUUID = null;
        endIsNearTriggered = false;
        endIsNearKilled = false;
        endIsNearCompleted = false;
        forceSeekForEndIsNear = false;
        beginFlee();
    }

    private void beginGrasp(ServerPlayer target) {
        phaseTimer = 0;
        graspSound = false;
        graspDamage = false;
        grabbedPlayerUUID = target.getUUID();
        setState(STATE_GRASP);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // Same 9-block anchor as the mob grab, at Tenebris's feet height; the player is teleported
        // there and stunned.
        Vec3 forward = this.getForward().normalize();
        double frontX = this.getX() + forward.x * 9.0;
        double frontZ = this.getZ() + forward.z * 9.0;
        double frontY = this.getY();

        target.teleportTo(frontX, frontY, frontZ);

        grabbedStartX = frontX;
        grabbedStartY = frontY;
        grabbedStartZ = frontZ;

        ModNetwork.sendTenebrisStun(target, true);
    }

    private void tickGrasp() {
        phaseTimer++;
        if (!graspSound) {
            graspSound = true;
            broadcastSoundNearby(ModSounds.TENEBRIS_GRASP.get(), 70.0);
        }

        ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
        // Dying or logging out at any point in the hold hands off to handleGrabbedPlayerDeath.
        if (grabbed == null || !grabbed.isAlive()) {
            handleGrabbedPlayerDeath();
            return;
        }

        holdPlayer(grabbed, grabbedStartX, grabbedStartY, grabbedStartZ);

        if (!graspDamage) {
            graspDamage = true;
            // The damage lands once, on the first grasp tick, and only above 8 health.
            if (grabbed.getHealth() > GRASP_DAMAGE + 2) {
                grabbed.invulnerableTime = 0;
                grabbed.hurt(level().damageSources().mobAttack(this), GRASP_DAMAGE);
            }
        }

        if (phaseTimer >= GRASP_TICKS) {
            beginLift();
        }
    }

    private void beginLift() {
        phaseTimer = 0;
        setState(STATE_LIFT);
    }

    private void tickLift() {
        phaseTimer++;

        ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
        if (grabbed == null || !grabbed.isAlive()) {
            handleGrabbedPlayerDeath();
            return;
        }

        // The same quadratic easing over only 6 ticks; the height expression reduces to
        // grabbedStartY + LIFT_HEIGHT × eased. For example, at tick 3 progress 0.5 raises the
        // player 5 blocks.
        double progress = (double) phaseTimer / LIFT_TICKS;
        double eased = progress < 0.5 ? 2 * progress * progress : -1 + (4 - 2 * progress) * progress;
        double currentY = grabbedStartY + (grabbedStartY + LIFT_HEIGHT - grabbedStartY) * eased;

        holdPlayer(grabbed, grabbedStartX, currentY, grabbedStartZ);

        if (phaseTimer >= LIFT_TICKS) {
            beginStare();
        }
    }

    private void beginStare() {
        phaseTimer = 0;
        stareSound = false;
        setState(STATE_STARE);
    }

    private void tickStare() {
        phaseTimer++;
        if (!stareSound) {
            stareSound = true;
            broadcastSoundNearby(ModSounds.TENEBRIS_STARE.get(), 70.0);
        }

        ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
        if (grabbed == null || !grabbed.isAlive()) {
            handleGrabbedPlayerDeath();
            return;
        }

        // Held at the top of the lift for the whole 160-tick stare.
        double holdY = grabbedStartY + LIFT_HEIGHT;
        holdPlayer(grabbed, grabbedStartX, holdY, grabbedStartZ);

        if (phaseTimer >= STARE_TICKS) {
            beginExecute();
        }
    }

    private void handleGrabbedPlayerDeath() {
        // Gravity is restored even when releaseGrab later finds nothing to release.
        ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
        if (grabbed != null) {
            grabbed.setNoGravity(false);
        }
        // Laughs, forces the enrage count, and seeks with the skip flag, so the next seek tick
        // starts End Is Near on someone else within 100 blocks, or flees.
        broadcastSoundNearbyPitch(ModSounds.TENEBRIS_LAUGH.get(), 70.0, 0.7f);
        seekShouldSkipToEndIsNear = true;
        if (mobKillCount < MOB_KILLS_FOR_ENRAGE) {
            mobKillCount = MOB_KILLS_FOR_ENRAGE;
            forceSeekForEndIsNear = true;
        }
        releaseGrab();
        beginSeek();
    }

    private void beginExecute() {
        phaseTimer = 0;
        executeKill = false;
        killSound = false;
        setState(STATE_EXECUTE);
    }

    private void tickExecute() {
        phaseTimer++;
        // The kill runs once, on the first execute tick.
        if (!executeKill && phaseTimer == 1) {
            executeKill = true;
            ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
            if (grabbed != null && grabbed.isAlive()) {
                executePlayer(grabbed);
                hasKilled = true;
            }
        }
        // After 60 ticks the player is released and the 40-tick relocate begins, which always ends
        // in a flee.
        if (phaseTimer >= EXECUTE_TICKS) {
            releaseGrab();
            beginRelocate();
        }
    }

    private void executePlayer(ServerPlayer sp) {
        // Same kill steps as the End Is Near kill; the blood appears at the hold point 10 blocks
        // above the anchor.
        ModNetwork.sendTenebrisStun(sp, false);
        DamageSource killSource = level() instanceof ServerLevel sl
                ? ModDamageTypes.tenebrisKill(sl, this)
                : level().damageSources().magic();

        sp.invulnerableTime = 0;
        sp.setAbsorptionAmount(0.0f);
        sp.removeAllEffects();
        sp.setHealth(1.0f);
        sp.hurt(killSource, 1.0f);
        if (sp.isAlive()) {
            sp.setHealth(0.0f);
            sp.die(killSource);
        }

        spawnBloodExplosion(grabbedStartX, grabbedStartY + LIFT_HEIGHT, grabbedStartZ);
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            pendingTickTasks.add(new TickTask(sl.getServer().getTickCount() + 5, () -> {
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            ModSounds.TENEBRIS_KILL.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
                }
            }));
        }
    }

    private void beginRelocate() {
        phaseTimer = 0;
        setState(STATE_RELOCATE);
    }

    private void tickRelocate() {
        phaseTimer++;
        // Re-asserts the state each tick of the 40-tick wait before fleeing.
        if (currentState != STATE_RELOCATE) setState(STATE_RELOCATE);
        if (phaseTimer >= RELOCATE_TICKS) {
            beginFlee();
        }
    }

    private void beginSurprised() {
        surprisedTimer = 0;
        setState(STATE_SURPRISED);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }

    private void tickSurprised() {
        // No hold runs in this state and gravity stays off, so the held player floats in place
        // until the release on tick 40; the relocate begins on tick 50.
        surprisedTimer++;
        if (surprisedTimer == 40) {
            releaseGrab();
        }
        if (surprisedTimer >= 50) {
            beginSurpriseRelocate();
        }
    }

    private void beginSurpriseRelocate() {
        surpriseRelocateTimer = 0;
        setState(STATE_SURPRISE_RELOCATE);
        sendTenebrisChat("Trying... to stop §c§lDEATH§r?", false);
        // Each player in this level within 100 blocks hears the laugh at their own position.
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                if (sp.level() == level() && sp.distanceTo(this) <= 100.0) {
                    sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                            ModSounds.TENEBRIS_LAUGH.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                }
            }
        }
        level().playSound(null, blockPosition(), ModSounds.TENEBRIS_STARE.get(),
                SoundSource.HOSTILE, 4.0F, 0.0F);
    }

    private void tickSurpriseRelocate() {
        // For 60 ticks Tenebris and the interrupter are turned toward each other every tick.
        surpriseRelocateTimer++;
        ServerPlayer interrupter = getServerPlayer(interrupterUUID);
        if (interrupter != null && interrupter.isAlive()) {
            facePlayer(interrupter);
            forceLookAtTenebris(interrupter);
        }
        if (surpriseRelocateTimer >= 60) {
            beginAnger();
        }
    }

    private void beginAnger() {
        angerTimer = 0;
        setState(STATE_ANGER);
    }

    private void tickAnger() {
        // After 120 ticks the interrupter, if still alive in survival or adventure, becomes the
        // End Is Near target; otherwise it idles. The whole sequence from the interrupting hit
        // lasts 50 + 60 + 120 = 230 ticks.
        angerTimer++;
        ServerPlayer interrupter = getServerPlayer(interrupterUUID);
        if (interrupter != null && interrupter.isAlive()) {
            facePlayer(interrupter);
            forceLookAtTenebris(interrupter);
        }
        if (angerTimer >= 120) {
            if (interrupter != null && interrupter.isAlive()
                    && !interrupter.isCreative() && !interrupter.isSpectator()) {
                beginEndIsNear(interrupter);
            } else {
                beginIdle();
            }
            grabInterrupted = false;
            interrupterUUID = null;
        }
    }

    private void beginFlee() {
        beginFlee(false);
    }

    private void beginFlee(boolean fleeingFromHazel) {
        // The fragment drops only after a defeat and only once per entity.
        if (wasDefeated && !hasDroppedFragment && level() instanceof ServerLevel sl) {
            hasDroppedFragment = true;
            spawnAtLocation(ModItems.CROWN_FRAGMENT.get());
        }
        phaseTimer = 0;
        fleeSound = false;
        setState(STATE_FLEE);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        releaseGrab();
    }

    private void tickFlee() {
        // After 120 ticks of fleeing the entity is marked done and removed.
        phaseTimer++;
        if (!fleeSound) {
            fleeSound = true;
            broadcastSoundNearby(ModSounds.TENEBRIS_FLEE.get(), 70.0);
        }
        if (phaseTimer >= FLEE_TICKS) {
            isDone = true;
            setState(STATE_DONE);
            discard();
        }
    }

    private void holdPlayer(ServerPlayer sp, double x, double y, double z) {
        // Gravity is turned off and the position is pushed both on the server and to the client,
        // so the player stays still between ticks.
        if (!sp.isNoGravity()) sp.setNoGravity(true);
        sp.setPos(x, y, z);
        sp.setDeltaMovement(Vec3.ZERO);
        sp.fallDistance = 0.0f;
        sp.hasImpulse = false;
        sp.setOnGround(false);
        sp.connection.teleport(x, y, z, sp.getYRot(), sp.getXRot());
    }

    private void releaseGrab() {
        // Restores gravity and lifts the stun when the grabbed player is online; the UUID is
        // cleared even if they are not.
        if (grabbedPlayerUUID != null) {
            ServerPlayer grabbed = getServerPlayer(grabbedPlayerUUID);
            if (grabbed != null) {
                grabbed.setNoGravity(false);
                ModNetwork.sendTenebrisStun(grabbed, false);
            }
            grabbedPlayerUUID = null;
        }
    }

    private void facePlayer(Entity target) {
        // Sets current and previous rotations together so clients show no turning interpolation. A
        // target straight along +z gives atan2 of 90 degrees and yaw 0.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    private void unlockLoreForAllPlayers() {
        // Unlocks the entry for every online player, once per entity; the flag is saved.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                LoreBookEvents.unlock(sp, "tenebris");
            }
        }
    }

    private void spawnBloodExplosion(double x, double y, double z) {
        // Sends 570 particles at once: 200 damage indicators, 150 red dust, 100 dark dust and 120
        // crimson spores, spread up to 12 blocks upward from the point. Then 14 drip tasks at 20,
        // 23 and so on up to 59 ticks later each add 20 more particles.
        if (!(level() instanceof ServerLevel sl)) return;

        DustParticleOptions redDust = new DustParticleOptions(new Vector3f(0.7f, 0.0f, 0.0f), 2.5f);
        DustParticleOptions darkRedDust = new DustParticleOptions(new Vector3f(0.4f, 0.0f, 0.0f), 1.8f);

        for (int i = 0; i < 200; i++) {
            double ox = (random.nextDouble() - 0.5) * 8.0;
            double oy = random.nextDouble() * 12.0;
            double oz = (random.nextDouble() - 0.5) * 8.0;
            sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    x + ox, y + oy, z + oz, 1,
                    (random.nextDouble() - 0.5) * 0.8,
                    random.nextDouble() * 0.5,
                    (random.nextDouble() - 0.5) * 0.8, 0.5);
        }

        for (int i = 0; i < 150; i++) {
            double ox = (random.nextDouble() - 0.5) * 7.0;
            double oy = random.nextDouble() * 12.0;
            double oz = (random.nextDouble() - 0.5) * 7.0;
            sl.sendParticles(redDust, x + ox, y + oy, z + oz, 1,
                    (random.nextDouble() - 0.5) * 0.6,
                    -0.3,
                    (random.nextDouble() - 0.5) * 0.6, 0.1);
        }

        for (int i = 0; i < 100; i++) {
            double ox = (random.nextDouble() - 0.5) * 6.0;
            double oy = random.nextDouble() * 10.0;
            double oz = (random.nextDouble() - 0.5) * 6.0;
            sl.sendParticles(darkRedDust, x + ox, y + oy, z + oz, 1,
                    0.1, -0.5, 0.1, 0.05);
        }

        for (int i = 0; i < 120; i++) {
            double ox = (random.nextDouble() - 0.5) * 7.0;
            double oy = random.nextDouble() * 12.0;
            double oz = (random.nextDouble() - 0.5) * 7.0;
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    x + ox, y + oy, z + oz, 1,
                    (random.nextDouble() - 0.5) * 0.5,
                    -0.2,
                    (random.nextDouble() - 0.5) * 0.5, 0.15);
        }

        // Lingering drips scheduled over the following ticks
        for (int tick = 20; tick < 60; tick += 3) {
            final int delay = tick;
            pendingTickTasks.add(new TickTask(sl.getServer().getTickCount() + delay, () -> {
                for (int i = 0; i < 15; i++) {
                    double ox = (sl.random.nextDouble() - 0.5) * 6.0;
                    double oy = sl.random.nextDouble() * 8.0;
                    double oz = (sl.random.nextDouble() - 0.5) * 6.0;
                    sl.sendParticles(redDust, x + ox, y + oy, z + oz, 1,
                            0.05, -0.4, 0.05, 0.02);
                }
                for (int i = 0; i < 5; i++) {
                    double ox = (sl.random.nextDouble() - 0.5) * 4.0;
                    double oy = sl.random.nextDouble() * 6.0;
                    double oz = (sl.random.nextDouble() - 0.5) * 4.0;
                    sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, x + ox, y + oy, z + oz, 1,
                            0.02, -0.3, 0.02, 0.01);
                }
            }));
        }
    }

    private void broadcastSoundNearby(SoundEvent sound, double maxRange) {
        // Plays the sound at each player's own position at volume 1, so every player within range
        // of Tenebris hears it equally loud. Range is a true sphere: 70 blocks means a squared
        // distance of at most 4900.
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        double rangeSq = maxRange * maxRange;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.level() != level()) continue;
            double dx = sp.getX() - this.getX();
            double dy = sp.getY() - this.getY();
            double dz = sp.getZ() - this.getZ();
            if (dx * dx + dy * dy + dz * dz <= rangeSq) {
                sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        sound, SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
    }

    private void broadcastSoundNearbyPitch(SoundEvent sound, double maxRange, float pitch) {
        // Same as broadcastSoundNearby, with a chosen pitch.
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        double rangeSq = maxRange * maxRange;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.level() != level()) continue;
            double dx = sp.getX() - this.getX();
            double dy = sp.getY() - this.getY();
            double dz = sp.getZ() - this.getZ();
            if (dx * dx + dy * dy + dz * dz <= rangeSq) {
                sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        sound, SoundSource.HOSTILE, 1.0F, pitch);
            }
        }
    }

    private List<Player> getPlayersInRange(double range) {
        // Returns living players who are not in creative or spectator mode and whose boxes touch
        // the hitbox grown by the range.
        return level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
    }

    @Nullable
    private Player findNearestValidPlayer(double range) {
        List<Player> players = getPlayersInRange(range);
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    private ServerPlayer getServerPlayer(@Nullable UUID uuid) {
        if (uuid == null || level().getServer() == null) return null;
        return level().getServer().getPlayerList().getPlayer(uuid);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar registrar) {
        // A single controller with zero transition ticks, so each state change switches the clip
        // at once.
        registrar.add(new AnimationController<>(this, "tenebris_controller", 0, this::animController));
    }

    private PlayState animController(final AnimationState<TenebrisEntity> state) {
        AnimationController<TenebrisEntity> controller = state.getController();

        // Reads the synced state, so clients animate the server's state. EMERGE and EMERGE_HOLD
        // share one held clip, and DONE or an unknown value falls back to the root loop.
        int currentState = this.entityData.get(DATA_STATE);
        switch (currentState) {
            case STATE_ROOTED, STATE_EMERGE_PAUSE -> controller.setAnimation(ANIM_ROOT);
            case STATE_EMERGE, STATE_EMERGE_HOLD -> controller.setAnimation(ANIM_EMERGE);
            case STATE_IDLE -> controller.setAnimation(ANIM_IDLE);
            case STATE_WALK -> controller.setAnimation(ANIM_WALK);
            case STATE_SEEK -> controller.setAnimation(ANIM_SEEK);
            case STATE_GRASP -> controller.setAnimation(ANIM_GRASP);
            case STATE_LIFT -> controller.setAnimation(ANIM_LIFT);
            case STATE_STARE -> controller.setAnimation(ANIM_STARE);
            case STATE_EXECUTE -> controller.setAnimation(ANIM_EXECUTE);
            case STATE_RELOCATE -> controller.setAnimation(ANIM_RELOCATE);
            case STATE_FLEE -> controller.setAnimation(ANIM_FLEE);
            case STATE_END_IS_NEAR -> controller.setAnimation(ANIM_END_IS_NEAR);
            case STATE_SURPRISED -> controller.setAnimation(ANIM_SURPRISED);
            case STATE_SURPRISE_RELOCATE -> controller.setAnimation(ANIM_SURPRISE_RELOCATE);
            case STATE_ANGER -> controller.setAnimation(ANIM_ANGER);
            default -> controller.setAnimation(ANIM_ROOT);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Lets the creature cross water and lava. While it walks or idles near fluid, every 4 ticks it
     * lays a cobblestone platform at the fluid surface and lifts itself onto it if it is below
     * that surface.
     */
    static class TenebrisCobbleBridgeGoal extends Goal {

        private final TenebrisEntity entity;
        private int placeTimer = 0;
        private static final int PLACE_INTERVAL = 4;
        private static final int PLATFORM_MIN = -2;
        private static final int PLATFORM_MAX = 3;

        TenebrisCobbleBridgeGoal(TenebrisEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean canUse() {
            // Only walking or idling with fluid nearby activates it; canContinueToUse repeats the
            // same test each tick.
            if (entity.currentState != STATE_WALK && entity.currentState != STATE_IDLE) return false;
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        private boolean isInOrNearFluid() {
            // Checks 5 by 23 by 5 = 575 positions, from 2 below to 20 above the feet.
            BlockPos feet = entity.blockPosition();
            for (int dx = -2; dx <= 2; dx++)
                for (int dy = -2; dy <= 20; dy++)
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockState s = entity.level().getBlockState(feet.offset(dx, dy, dz));
                        if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) return true;
                    }
            return false;
        }

        /**
         * Scans this column from 25 above to 5 below its feet for the highest fluid block with a
         * non-fluid, non-solid block above it. Returns Integer.MIN_VALUE when none is found.
         */
        private int findFluidSurfaceY() {
            int x = entity.getBlockX();
            int z = entity.getBlockZ();
            int startY = entity.getBlockY();

            for (int y = startY + 25; y >= startY - 5; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState here = entity.level().getBlockState(pos);
                BlockState above = entity.level().getBlockState(pos.above());
                boolean isFluid = here.is(Blocks.WATER) || here.is(Blocks.LAVA);
                boolean airAbove = above.isAir()
                        || (!above.is(Blocks.WATER) && !above.is(Blocks.LAVA) && !above.isSolid());
                if (isFluid && airAbove) return y;
            }
            return Integer.MIN_VALUE;
        }

        @Override
        public void tick() {
            // Works only on every fourth tick the goal runs.
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            int ax = entity.getBlockX();
            int az = entity.getBlockZ();

            int surfaceY = findFluidSurfaceY();
            // If its own column has no surface, the 25 surrounding columns are searched from dx -2
            // and dz -2 onward, and the first surface found is used, not the highest.
            if (surfaceY == Integer.MIN_VALUE) {
                outer:
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        int x = ax + dx;
                        int z = az + dz;
                        int startY = entity.getBlockY();
                        for (int y = startY + 25; y >= startY - 5; y--) {
                            BlockPos pos = new BlockPos(x, y, z);
                            BlockState here = entity.level().getBlockState(pos);
                            BlockState above = entity.level().getBlockState(pos.above());
                            if ((here.is(Blocks.WATER) || here.is(Blocks.LAVA))
                                    && (above.isAir() || (!above.is(Blocks.WATER) && !above.is(Blocks.LAVA) && !above.isSolid()))) {
                                surfaceY = y;
                                break outer;
                            }
                        }
                    }
                if (surfaceY == Integer.MIN_VALUE) return;
            }

            // Below the surface it is teleported one block above it, and the position is broadcast
            // at once.
            if (entity.getY() < surfaceY) {
                entity.teleportTo(entity.getX(), surfaceY + 1.0, entity.getZ());
                if (entity.level() instanceof ServerLevel sl) {
                    sl.getChunkSource().broadcastAndSend(entity,
                            new ClientboundTeleportEntityPacket(entity));
                }
            }

            // Each step is the sign of the offset to the nearest player. A player at dx 10, dz -3
            // gives (1, -1), so the second platform is centred 2 blocks diagonally toward them.
            int stepX = 0, stepZ = 0;
            Player target = entity.findNearestValidPlayer(DETECT_RANGE);
            if (target != null) {
                double dx = target.getX() - entity.getX();
                double dz = target.getZ() - entity.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.1) {
                    stepX = (int) Math.signum(dx);
                    stepZ = (int) Math.signum(dz);
                }
            }

            // The platform spans from 2 blocks behind to 3 ahead on each axis, 36 blocks at the
            // surface height.
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                    placeCobble(new BlockPos(ax + dx, surfaceY, az + dz));

            // Extend the platform ahead towards the target
            if (stepX != 0 || stepZ != 0) {
                int ahx = ax + stepX * 2;
                int ahz = az + stepZ * 2;
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++)
                    for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++)
                        placeCobble(new BlockPos(ahx + dx, surfaceY, ahz + dz));
            }
        }

        private void placeCobble(BlockPos pos) {
            BlockState c = entity.level().getBlockState(pos);
            // Only water, lava or air is replaced; UPDATE_ALL also notifies neighbours so flowing
            // fluid reacts.
            if (!c.is(Blocks.WATER) && !c.is(Blocks.LAVA) && !c.isAir()) return;
            entity.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Handles the movement of the walk state toward the nearest player: it repaths on a timer,
     * pushes directly when no path exists, and breaks out of stuck spots.
     */
    static class TenebrisWalkGoal extends Goal {

        private final TenebrisEntity entity;
        private int recalcTimer = 0;
        private int stuckTimer = 0;
        private Vec3 lastGoalPos = null;
        private static final double STUCK_DIST_SQ = 0.03;
        private static final int STUCK_TICKS = 25;

        TenebrisWalkGoal(TenebrisEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Active only while walking, before End Is Near fires and with no player held.
            return entity.currentState == STATE_WALK
                    && !entity.endIsNearTriggered
                    && entity.grabbedPlayerUUID == null;
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public void start() {
            // Restores walking speed because grabs, seek and idle set it to 0.
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED_VAL);
            lastGoalPos = entity.position();
            stuckTimer = 0;
        }

        @Override
        public void tick() {
            // Targets the nearest player each tick, separately from tickWalk's remembered target.
            // With no player it does nothing, leaving mob hunting to tickWalk.
            Player target = entity.findNearestValidPlayer(DETECT_RANGE);
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30f, 30f);

            double dist = entity.distanceTo(target);

            recalcTimer++;
            // Repaths every 5 ticks, but only every 40 when the player is more than 3 blocks
            // below.
            int recalcInterval = (target.getY() < entity.getY() - 3.0) ? 40 : 5;
            if (recalcTimer >= recalcInterval) {
                recalcTimer = 0;
                if (dist > MIN_NAV_DIST) {
                    boolean found = entity.getNavigation().moveTo(
                            target.getX(), target.getY(), target.getZ(), 1.0);
                    // When no path is found it pushes straight at the player instead.
                    if (!found) {
                        moveDirectly(target);
                    }
                } else {
                    entity.getNavigation().stop();
                    entity.setDeltaMovement(0, entity.getDeltaMovement().y, 0);
                }
            }

            Vec3 currentPos = entity.position();
            if (lastGoalPos != null) {
                // Counts ticks where it moved less than the square root of 0.03, about 0.17
                // blocks, while more than 5 blocks from the player. 25 such ticks in a row trigger
                // handleStuck.
                if (currentPos.distanceToSqr(lastGoalPos) < STUCK_DIST_SQ && dist > MIN_NAV_DIST) {
                    stuckTimer++;
                    if (stuckTimer >= STUCK_TICKS) {
                        stuckTimer = 0;
                        handleStuck(target);
                    }
                } else {
                    stuckTimer = 0;
                }
            }
            lastGoalPos = currentPos;
        }

        private void moveDirectly(Player target) {
            // Horizontal speed is 1.5 times the movement attribute, 0.48 blocks per tick at 0.32.
            // On the ground it also jumps with 0.42 upward velocity when the player is more than
            // half a block higher.
            Vec3 dir = target.position().subtract(entity.position()).normalize();
            double speed = entity.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
            entity.setDeltaMovement(dir.x * speed * 1.5, entity.getDeltaMovement().y, dir.z * speed * 1.5);
            if (target.getY() > entity.getY() + 0.5 && entity.onGround()) {
                entity.setDeltaMovement(entity.getDeltaMovement().x, 0.42, entity.getDeltaMovement().z);
            }
        }

        private void handleStuck(Player target) {
            // Clears the path, pushes directly, snaps the facing to the player, then requests a
            // fresh path.
            entity.getNavigation().stop();
            moveDirectly(target);

            double dx = target.getX() - entity.getX();
            double dz = target.getZ() - entity.getZ();
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            entity.setYRot(yaw);
            entity.yRotO = yaw;
            entity.yBodyRot = yaw;
            entity.yBodyRotO = yaw;
            entity.setYHeadRot(yaw);

            entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        @Override
        public void stop() {
            // Clears the path and the timers so the next start begins fresh.
            entity.getNavigation().stop();
            recalcTimer = 0;
            stuckTimer = 0;
            lastGoalPos = null;
        }
    }
}
