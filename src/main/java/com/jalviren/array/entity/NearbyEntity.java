/*
 * Runs a hostile mob that spawns either standing still or walking toward the nearest player, and
 * reacts when that player looks straight at it: it jumpscares, vanishes in a burst of particles,
 * or, only for the walking variant, starts a timed chase. All decisions happen in the server-side
 * tick(), which picks a branch from currentState; setState mirrors that value into synced entity
 * data so the client renderer can read it. Three AI goals handle movement alongside tick():
 * bridging over fluids, pathing during a chase, and walking toward the player. Removal by any
 * route (death, timeout, unload) passes through stopChaseEffects, which clears the client screen
 * effects and sounds that startChaseMode turned on for every player.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mob that cannot be hurt outside a chase, never despawns through vanilla rules, and removes
 * itself on its own timers instead.
 */
public class NearbyEntity extends Monster {

    /**
     * Synced copy of currentState; it is the only state value the client sees, since tick()
     * returns early on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(NearbyEntity.class, EntityDataSerializers.INT);

    /**
     * Registers DATA_STATE with STATE_IDLE so a fresh entity renders as idle until setupVariant
     * runs about one second after spawn.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_IDLE);
    }

    /**
     * Reads the synced value, so on the client it reflects the last setState or
     * readAdditionalSaveData performed on the server.
     */
    public int getStateForRenderer() {
        return entityData.get(DATA_STATE);
    }

    /**
     * Writes both the server-side field and the synced value together; writing only currentState
     * would leave the renderer on the old state.
     */
    private void setState(int state) {
        this.currentState = state;
        this.entityData.set(DATA_STATE, state);
    }


    /**
     * Values tick() switches on; STATE_GONE has no branch there, so an entity in that state does
     * nothing per tick beyond the despawn checks.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_CHASE = 2;
    public static final int STATE_GONE = 3;

    /** Maximum distance at which a player looking at the entity is detected. */
    private static final double LOOK_TRIGGER_RANGE = 70.0;

    /** Movement speed attribute while walking */
    private static final double WALK_SPEED = 0.18;
    /** Movement speed attribute while chasing */
    private static final double CHASE_SPEED = 0.33;

    /** Distance at which to stop approaching in walk mode */
    private static final double WALK_STOP_RANGE = 5.0;

    /**
     * Distance in blocks at or below which a chasing entity damages its target on every chase
     * tick.
     */
    private static final double KILL_RANGE = 1.5;

    /**
     * Applied directly through attackPlayer and also registered as the ATTACK_DAMAGE attribute.
     */
    private static final float CHASE_DAMAGE = 10.0f;

    /**
     * 12000 ticks is ten minutes at 20 ticks per second, counted by aliveTicks after spawn
     * immunity ends.
     */
    private static final int DESPAWN_TICKS = 12000;

    /**
     * 900 ticks is 45 seconds of chase before the entity removes itself.
     */
    private static final int CHASE_DURATION_TICKS = 900;

    /**
     * Loaded into the shared globalJumpscareCooldown after a jumpscare; 100 ticks is five seconds
     * when one instance is ticking.
     */
    private static final int JUMPSCARE_COOLDOWN = 100;

    /** How often (ticks) the entity checks for player looking at it */
    private static final int LOOK_CHECK_INTERVAL = 2;

    /** How often (ticks) to recalculate chase pathfinding */
    private static final int CHASE_NAV_INTERVAL = 4;

    // Health: normal mode 20, chase mode 70
    private static final float NORMAL_HEALTH = 20.0f;
    private static final float CHASE_HEALTH = 70.0f;

    /**
     * Compared against nextFloat() in setupVariant: a roll below 0.1 makes the walk variant,
     * otherwise the stand-still variant, unless hardmode forces walking.
     */
    private static final float WALK_VARIANT_CHANCE = 0.1f;

    // --- State fields ---

    /** 0=idle, 1=walk, 2=chase, 3=gone */
    int currentState = STATE_IDLE;

    /** True = walk variant (10%), false = stand-still variant (90%) */
    private boolean isWalkVariant = false;

    /** Chase mode is active */
    boolean isChaseMode = false;

    /** Has already jumpscared (can only do once) */
    private boolean hasJumpscared = false;

    /** Has already despawned (prevent double despawn) */
    private boolean hasDespawned = false;

    /** Lore book unlocked */
    private boolean loreUnlocked = false;

    /** Ticks since spawn */
    private int aliveTicks = 0;

    /** Ticks since chase started */
    private int chaseTicks = 0;

    /** Timer for idle look-check interval */
    private int lookCheckTimer = 0;

    /** Timer for chase navigation recalculation */
    private int chaseNavTimer = 0;

    /** Immunity ticks after spawn */
    private int spawnImmunityTicks = 20;

    /** Whether variant has been setup */
    private boolean variantSetup = false;

    /** Timer for the periodic force-look */
    private int forceLookTimer = 0;

    /** Ticks left before despawning after a jumpscare, 0 when none is pending */
    private int jumpscareDespawnTimer = 0;

    /** True if hardmode was enabled when this entity spawned */
    private boolean wasHardmode = false;

    /**
     * Static, so every instance in the JVM shares it; each ticking instance decrements it once per
     * tick, and a jumpscare by any instance blocks jumpscares by all others until it reaches zero.
     */
    private static int globalJumpscareCooldown = 0;

    /**
     * Set only by startChaseMode; getTrackedPlayer resolves it against the server player list each
     * tick.
     */
    @Nullable
    private UUID trackedPlayerUUID = null;

    /**
     * Zero experience reward and required persistence; checkDespawn and requiresCustomPersistence
     * below also keep vanilla rules from removing it.
     */
    public NearbyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Chooses the variant once, from tick() after spawn immunity ends. Hardmode always chooses
     * walking; otherwise a 10% roll decides. The walk variant also starts a path toward the
     * nearest player immediately, and the idle variant gets movement speed 0 so goals cannot move
     * it.
     */
    public void setupVariant() {
        this.wasHardmode = Config.ENABLE_HARDMODE.get();
        if (wasHardmode) {
            isWalkVariant = true;
        } else {
            isWalkVariant = random.nextFloat() < WALK_VARIANT_CHANCE;
        }
        if (isWalkVariant) {
            setState(STATE_WALK);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            Player nearest = findNearestPlayer();
            if (nearest != null) {
                this.getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0D);
            }
        } else {
            setState(STATE_IDLE);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        }
    }

    // Attributes
    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes: 20 health, walking speed, 64-block follow range; startChaseMode later
        // raises health and speed through the base values.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, NORMAL_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ATTACK_DAMAGE, CHASE_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    /**
     * Ground navigation that cannot open or pass doors but can float, so chases and walks route
     * around closed doors and across water.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanPassDoors(false);
        nav.setCanFloat(true); // Allow swimming/wading in water
        return nav;
    }

    /**
     * Lets pathing accept drops of up to 10 blocks.
     */
    @Override
    public int getMaxFallDistance() {
        return 10;
    }

    /**
     * Empty so the vanilla distance and light despawn never applies; removal happens only through
     * this class's own timers and events.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * Not pushable, so players and mobs cannot shove the entity away while it stands still.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    protected void registerGoals() {
        // Cobblestone bridge - active when in/near fluids
        this.goalSelector.addGoal(0, new NearbyCobbleBridgeGoal(this));
        // Chase: higher priority
        this.goalSelector.addGoal(1, new NearbyChaseGoal(this));
        // Walk: lower priority
        this.goalSelector.addGoal(2, new NearbyWalkGoal(this));
    }

    /**
     * Damage is ignored outside chase mode; returning false tells the caller no damage was dealt.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isChaseMode) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Clears chase screen effects before death handling; setRemoved would also do it, but this
     * runs first while the entity is still alive in the level.
     */
    @Override
    public void die(DamageSource source) {
        if (isChaseMode) {
            stopChaseEffects();
        }
        super.die(source);
    }

    /**
     * stopChaseEffects checks isChaseMode itself and clears it, so when die or tickChase already
     * ran it, this call does nothing.
     */
    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Every removal ends here, chunk unloads and dimension changes included, which skip
        // remove(). It also runs on client-side copies of the entity; the side check keeps packets
        // on the server.
        if (isChaseMode && !level().isClientSide()) {
            stopChaseEffects();
        }
        super.setRemoved(reason);
    }

    /**
     * Stores state, variant, flags and the two tick counters; the target UUID is written only when
     * a chase has set one.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("NearbyState", currentState);
        tag.putBoolean("NearbyWalk", isWalkVariant);
        tag.putBoolean("NearbyChase", isChaseMode);
        tag.putBoolean("NearbyJumpscared", hasJumpscared);
        tag.putBoolean("NearbyLore", loreUnlocked);
        tag.putInt("NearbyAlive", aliveTicks);
        tag.putInt("NearbyChaseTicks", chaseTicks);
        tag.putBoolean("NearbyVariantSetup", variantSetup);
        if (trackedPlayerUUID != null) {
            tag.putUUID("NearbyTarget", trackedPlayerUUID);
        }
    }

    /**
     * Each key is read only if present, keeping field defaults for older saves.
     * spawnImmunityTicks, the look, nav and jumpscare timers, and wasHardmode are not stored, so
     * they start at their initial values after a load.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Sets the synced value directly as well as the field so a reloaded entity renders in its
        // saved state.
        if (tag.contains("NearbyState")) { currentState = tag.getInt("NearbyState"); entityData.set(DATA_STATE, currentState); }
        if (tag.contains("NearbyWalk")) isWalkVariant = tag.getBoolean("NearbyWalk");
        if (tag.contains("NearbyChase")) isChaseMode = tag.getBoolean("NearbyChase");
        if (tag.contains("NearbyJumpscared")) hasJumpscared = tag.getBoolean("NearbyJumpscared");
        if (tag.contains("NearbyLore")) loreUnlocked = tag.getBoolean("NearbyLore");
        if (tag.contains("NearbyVariantSetup")) variantSetup = tag.getBoolean("NearbyVariantSetup");
        if (tag.contains("NearbyAlive")) aliveTicks = tag.getInt("NearbyAlive");
        if (tag.contains("NearbyChaseTicks")) chaseTicks = tag.getInt("NearbyChaseTicks");
        if (tag.hasUUID("NearbyTarget")) trackedPlayerUUID = tag.getUUID("NearbyTarget");
    }

    /**
     * Server-only per-tick driver. Order matters: the pending jumpscare despawn runs first, then
     * 20 ticks of spawn immunity, one-time variant setup, the shared cooldown, the lifetime and
     * daytime despawns, and finally the state branch.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (hasDespawned) return;

        // The prefix decrement fires only when the timer was positive; a timer of 20 set by
        // doJumpscare reaches zero 20 ticks later and removes the entity with particles.
        if (jumpscareDespawnTimer > 0 && --jumpscareDespawnTimer == 0) {
            spawnDespawnParticles();
            discard();
            return;
        }

        // Immunity after spawn
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // Initialize variant once
        if (!variantSetup) {
            variantSetup = true;
            setupVariant();
        }

        // Global cooldown tick
        if (globalJumpscareCooldown > 0) globalJumpscareCooldown--;
        // aliveTicks resumes from the saved value after a reload, so the ten-minute limit spans
        // loads.
        aliveTicks++;
        if (aliveTicks >= DESPAWN_TICKS) { silentDespawn(); return; }

        // Daytime despawn
        if (level() instanceof ServerLevel sl) {
            // Reduces absolute day time to a position in the 24000-tick day; for example 36000
            // gives 12000, which falls under 12500 and removes the entity.
            long timeOfDay = sl.getDayTime() % 24000L;
            // Day: ticks 0-12500
            if (timeOfDay >= 0L && timeOfDay < 12500L) {
                silentDespawn();
                return;
            }
        }

        // Get nearest player for most logic
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            facePlayer(nearest);
        }

        // STATE_GONE and unknown values fall through with no action.
        switch (currentState) {
            case STATE_IDLE -> tickIdle(nearest);
            case STATE_WALK -> tickWalk(nearest);
            case STATE_CHASE -> tickChase();
        }
    }

    /**
     * Counts look checks only while a player is within range, and tests every second counted tick.
     */
    private void tickIdle(@Nullable Player nearest) {
        if (nearest == null) return;
        lookCheckTimer++;
        if (lookCheckTimer < LOOK_CHECK_INTERVAL) return;
        lookCheckTimer = 0;
        if (isPlayerLookingAtMe(nearest)) {
            float roll = random.nextFloat();
            // A roll below 0.70 tries a jumpscare, which may do nothing if this entity already
            // jumpscared or the shared cooldown is running; the next check then rolls again.
            if (roll < 0.70f) {
                // 70%: jumpscare
                doJumpscare(nearest);
            } else {
                // 30%: disappear with particles
                disappearWithParticles();
            }
        }
    }

    /**
     * Stops and zeroes speed within five blocks and restores WALK_SPEED beyond it, then runs the
     * same every-other-tick look test as the idle state.
     */
    private void tickWalk(@Nullable Player nearest) {
        if (nearest == null) return;

        // Stop walking if close enough (5 block)
        double dist = this.distanceTo(nearest);
        // Zeroing speed as well as stopping navigation keeps the walk goal's next moveTo from
        // moving the entity while the player is this close.
        if (dist <= WALK_STOP_RANGE) {
            this.getNavigation().stop();
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        } else {
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        }

        // Check if player looks at it
        lookCheckTimer++;
        if (lookCheckTimer < LOOK_CHECK_INTERVAL) return;
        lookCheckTimer = 0;
        if (!isPlayerLookingAtMe(nearest)) return;

        // Player IS looking at this walk entity
        handleWalkVariantLooked(nearest);
    }

    /**
     * Hardmode reads wasHardmode captured at setup, not the current config. Example in hardmode: a
     * roll of 0.15 starts a chase, 0.5 attempts a jumpscare; without hardmode 0.5 attempts a
     * jumpscare and 0.8 vanishes.
     */
    private void handleWalkVariantLooked(Player player) {
        float roll = random.nextFloat();

        if (wasHardmode) {
            // Hardmode: 20% chase, 80% jumpscare
            if (roll < 0.20f) {
                startChaseMode(player);
            } else {
                doJumpscare(player);
            }
        } else {
            if (roll < 0.70f) {
                // 70%: jumpscare
                doJumpscare(player);
            } else {
                // 30%: disappear with particles
                disappearWithParticles();
            }
        }
    }

    /**
     * Ends the chase after CHASE_DURATION_TICKS or once the tracked player is offline or dead,
     * otherwise paths toward them, pulls their camera, sends per-second packets and attacks at
     * close range.
     */
    private void tickChase() {
        chaseTicks++;
        if (chaseTicks >= CHASE_DURATION_TICKS) {
            // Despawn after 45 seconds
            stopChaseEffects();
            silentDespawn();
            return;
        }

        // Lookup by UUID means a target who logs out returns null here, ending the chase on the
        // next tick.
        ServerPlayer target = getTrackedPlayer();
        if (target == null || !target.isAlive()) {
            // Target lost - despawn quietly
            stopChaseEffects();
            silentDespawn();
            return;
        }

        // Navigate to target
        chaseNavTimer++;
        // Paths every fourth tick; NearbyChaseGoal keeps its own timer and issues moveTo calls
        // toward the same player as well.
        if (chaseNavTimer >= CHASE_NAV_INTERVAL) {
            chaseNavTimer = 0;
            this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0D);
        }

        this.getLookControl().setLookAt(target, 30f, 30f);

        // --- Force-look every 4 ticks ---
        forceLookTimer++;
        // Every fourth tick nudges the target's camera 20% closer to the entity through
        // forceLookAtMe.
        if (forceLookTimer >= 4) {
            forceLookTimer = 0;
            forceLookAtMe(target);
        }

        // Every second, send advancement spam to all players
        if (chaseTicks % 20 == 0) {
            // chaseTicks starts at 0 and is incremented first, so this fires at ticks 20, 40 and
            // so on, once per second, sending count 1 to every online player.
            if (level() instanceof ServerLevel sl) {
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                    com.jalviren.array.network.ModNetwork.sendNearbyAdvancementSpam(sp, 1);
                }
            }
        }

        // Check distance for attack
        if (this.distanceTo(target) <= KILL_RANGE) {
            // Runs on every chase tick that the target stays within 1.5 blocks.
            attackPlayer(target);
        }
    }

    /**
     * Turns the player's camera part of the way toward the Nearby
     * by teleporting the player in place with a new rotation.
     */
    private void forceLookAtMe(ServerPlayer sp) {
        // Target: slightly above the center of the Nearby bounding box
        double targetY = this.getY() + this.getBbHeight() * 0.85;
        // Aims at 85% of the bounding box height from the player's eye, so pitch targets the upper
        // part of the entity.
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        // Horizontal distance feeds atan2 so pitch is the angle above or below the horizontal
        // plane.
        double distH = Math.sqrt(dx * dx + dz * dz);

        // Compute desired yaw and pitch
        float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Yaw follows the game's convention where 0 faces +Z: an entity straight south gives
        // atan2(1, 0) = 90, minus 90 = 0. Pitch is negated because looking up is negative pitch; a
        // target above the eye yields a negative value.
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, distH));

        // Smoothly interpolate current yaw/pitch towards target to avoid head-snapping.
        float currentYaw = sp.getYRot();
        // Wrapping the difference takes the short way round: target -170 and current 170 give
        // -340, wrapped to +20, so the new yaw is 174 rather than a 68-degree swing the long way.
        float currentPitch = sp.getXRot();
        
        // Normalize yaw difference to [-180, 180]
        float yawDiff = targetYaw - currentYaw;
        while (yawDiff > 180.0F) yawDiff -= 360.0F;
        while (yawDiff < -180.0F) yawDiff += 360.0F;
        
        float pitchDiff = targetPitch - currentPitch;

        // Move 20% of the remaining angle each call
        float newYaw = currentYaw + (yawDiff * 0.2F);
        // Each call closes 20% of the remaining gap, so a 100-degree gap becomes 80, then 64 on
        // the next call four ticks later.
        float newPitch = currentPitch + (pitchDiff * 0.2F);

        // Keep position unchanged, only rotation
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), newYaw, newPitch);
    }

    /**
     * Range check, then an angular test, then a line-of-sight test. The dot product of two unit
     * vectors is the cosine of the angle between them: 0.99 allows about 8.1 degrees within 20
     * blocks, 0.997 about 4.4 degrees up to 50, and 0.999 about 2.6 degrees up to 70.
     */
    private boolean isPlayerLookingAtMe(Player player) {
        double dist = this.distanceTo(player);
        if (dist > LOOK_TRIGGER_RANGE) return false;

        // Targets the middle of the bounding box, so the player must aim at the body, not merely
        // near the feet.
        Vec3 playerLook = player.getLookAngle().normalize();
        Vec3 toEntity = this.position().add(0, this.getBbHeight() * 0.5, 0)
                .subtract(player.getEyePosition()).normalize();
        double dot = playerLook.dot(toEntity);

        double threshold;
        if (dist > 50.0) threshold = 0.999;
        else if (dist > 20.0) threshold = 0.997;
        else threshold = 0.99;

        if (dot < threshold) return false;

        Vec3 eyePos = player.getEyePosition();
        Vec3 entityCenter = this.position().add(0, this.getBbHeight() * 0.5, 0);
        // Traces only collision shapes and ignores fluids, so water between the player and entity
        // does not block detection.
        BlockHitResult blockHit = this.level().clip(new ClipContext(
                eyePos, entityCenter,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            double distToBlock = eyePos.distanceTo(blockHit.getLocation());
            double distToEntity = eyePos.distanceTo(entityCenter);
            // A block counts as blocking only if it is hit more than half a block before the
            // entity center; with the entity 30 blocks away, a hit at 29.7 still counts as seen,
            // while one at 10 hides it.
            if (distToBlock < distToEntity - 0.5) return false;
        }
        return true;
    }

    /**
     * Each entity jumpscares at most once, and only while the shared cooldown is zero; both checks
     * pass before any effect runs.
     */
    private void doJumpscare(Player player) {
        if (hasJumpscared) return;
        // The cooldown is set before the effects, so other instances in the same tick already see
        // it as running.
        if (globalJumpscareCooldown > 0) return;

        hasJumpscared = true;
        globalJumpscareCooldown = JUMPSCARE_COOLDOWN;

        // Unlocks the lore entry once per entity, only for server-side players.
        if (!loreUnlocked && player instanceof ServerPlayer sp) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "nearby");
        }

        // Teleport right in front of the player
        Vec3 playerLook = player.getLookAngle().normalize();
        // Places the entity two blocks ahead along the horizontal part of the look vector at the
        // player's foot height; looking straight down makes those components near zero, so it
        // lands close to the player's own position.
        double teleX = player.getX() + playerLook.x * 2.0;
        double teleY = player.getY();
        double teleZ = player.getZ() + playerLook.z * 2.0;
        
        // Turns to face the player right after moving, because the facing computed earlier this
        // tick used the old position.
        this.teleportTo(teleX, teleY, teleZ);
        this.facePlayer(player);

        // Force visibility just before jumpscare
        this.setInvisible(false);
        if (level() instanceof ServerLevel sl) {
            // Broadcasts the new position at once so nearby clients see the teleport in the same
            // tick.
            sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
        }

        // Play Nearby jumpscare sound at the player
        level().playSound(null, player.blockPosition(),
                ModSounds.NEARBY_JUMPSCARE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);

        // Screen flash for the scared player
        if (player instanceof ServerPlayer flashTarget && com.jalviren.array.Config.ENABLE_SCREEN_FLASHES.get()) {
            // Sends the jumpscare screen effect only to the scared player, and only when screen
            // flashes are enabled in the config.
            com.jalviren.array.network.ModNetwork.sendNearbyJumpscare(flashTarget);
        }

        // Schedule despawn with particles after a short moment of being visible
        if (level() instanceof ServerLevel) {
           // The entity's own tick counts this down and despawns it 20 ticks (one second) later.
           // An entity already removed in between, for example by the daytime despawn, no longer
           // ticks.
           jumpscareDespawnTimer = 20;
        }
    }

    /**
     * Server-side particle burst for the post-jumpscare exit: 15 flashes within about 1.5 blocks
     * horizontally and 25 drifting end-rod particles closer in.
     */
    private void spawnDespawnParticles() {
        if (level() instanceof ServerLevel sl) {
            // FLASH explosion
            for (int i = 0; i < 15; i++) {
                // Offsets in [-1.5, 1.5) horizontally and [0, 2.5) vertically around the entity's
                // feet.
                double ox = (random.nextDouble() - 0.5) * 3.0;
                double oy = random.nextDouble() * 2.5;
                double oz = (random.nextDouble() - 0.5) * 3.0;
                sl.sendParticles(ParticleTypes.FLASH,
                        this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                        1, 0, 0, 0, 0);
            }
            // END_ROD burst
            for (int i = 0; i < 25; i++) {
                double ox = (random.nextDouble() - 0.5) * 2.0;
                double oy = random.nextDouble() * 2.0;
                double oz = (random.nextDouble() - 0.5) * 2.0;
                sl.sendParticles(ParticleTypes.END_ROD,
                        this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                        1, 0.2, 0.2, 0.2, 0.08);
            }
        }
    }

    /**
     * Starts only for a server-side player; otherwise the entity stays in the walk state. Sets the
     * tracked target, raises max health and current health to 70 and speed to CHASE_SPEED, then
     * plays the chase sound and enables the chase screen effect server-wide.
     */
    private void startChaseMode(Player player) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }

        isChaseMode = true;
        chaseTicks = 0;
        this.trackedPlayerUUID = player.getUUID();

        setState(STATE_CHASE);
        // Max health is raised before setHealth because setHealth is capped at the current maximum
        // of 20.
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(CHASE_HEALTH);
        this.setHealth(CHASE_HEALTH);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);

        // Play chase sound
        level().playSound(null, this.blockPosition(),
                ModSounds.NEARBY_CHASE.get(), SoundSource.HOSTILE, 4.0f, 1.0f);

        // Chase screen effect for all players on the server
        if (level() instanceof ServerLevel sl) {
            // The config is rechecked per player; when flashes are off, no chase effect is sent,
            // and stopChaseEffects still sends the off message later.
            for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                if (com.jalviren.array.Config.ENABLE_SCREEN_FLASHES.get()) {
                    com.jalviren.array.network.ModNetwork.sendNearbyChase(p, true);
                }
            }
        }

        if (!loreUnlocked) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "nearby");
        }
    }

    /**
     * Uses a mob-attack damage source; if the hit kills the target, the chase effects end and the
     * entity removes itself at once rather than waiting for the next tick's lookup.
     */
    private void attackPlayer(ServerPlayer target) {
        target.hurt(level().damageSources().mobAttack(this), CHASE_DAMAGE);
        if (!target.isAlive()) {
            stopChaseEffects();
            silentDespawn();
        }
    }

    /**
     * Tells every online player to drop the chase effect and stops all their sounds, which
     * includes the chase sound. Clearing isChaseMode afterwards makes repeated calls from die,
     * setRemoved and tickChase do nothing.
     */
    private void stopChaseEffects() {
        if (!isChaseMode) return;
        // The server null check matters during shutdown and unload, when setRemoved can still
        // reach here.
        if (level() instanceof ServerLevel sl && sl.getServer() != null) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                com.jalviren.array.network.ModNetwork.sendNearbyChase(sp, false);
                // Stop all sounds, including the chase sound
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
            }
        }
        isChaseMode = false;
    }

    /**
     * Server-side effect of vanishing: flashes, end-rod particles and explosion particles, then
     * the leave sound, then removal in the same tick.
     */
    private void disappearWithParticles() {
        if (level() instanceof ServerLevel sl) {
            for (int i = 0; i < 20; i++) {
                double ox = (random.nextDouble() - 0.5) * 4.0;
                double oy = random.nextDouble() * 3.0;
                double oz = (random.nextDouble() - 0.5) * 4.0;
                sl.sendParticles(ParticleTypes.FLASH,
                        this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                        1, 0, 0, 0, 0);
            }
            for (int i = 0; i < 40; i++) {
                double ox = (random.nextDouble() - 0.5) * 3.0;
                double oy = random.nextDouble() * 2.5;
                double oz = (random.nextDouble() - 0.5) * 3.0;
                sl.sendParticles(ParticleTypes.END_ROD,
                        this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                        1, 0.3, 0.3, 0.3, 0.1);
            }
            for (int i = 0; i < 10; i++) {
                double ox = (random.nextDouble() - 0.5) * 2.0;
                double oy = random.nextDouble() * 2.0;
                double oz = (random.nextDouble() - 0.5) * 2.0;
                sl.sendParticles(ParticleTypes.EXPLOSION,
                        this.getX() + ox, this.getY() + oy, this.getZ() + oz,
                        1, 0, 0, 0, 0);
            }
        }
        level().playSound(null, this.blockPosition(),
                ModSounds.NEARBY_LEAVE.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        // Removes without setting hasDespawned; the entity stops ticking once removed, so the flag
        // is not needed here.
        discard();
    }

    /**
     * Sets hasDespawned so any remaining tick call on this instance returns before doing work.
     */
    private void silentDespawn() {
        hasDespawned = true;
        this.discard();
    }

    /**
     * Turns body and head toward the player on the horizontal plane using the same yaw formula as
     * forceLookAtMe.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        // Setting the previous yaw too stops clients from interpolating a turn from the old angle.
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
    }

    /**
     * Searches a box inflated by 85 blocks around the entity, skips dead, creative and spectator
     * players, and keeps the closest by squared distance; returns null when none qualify.
     */
    @Nullable
    Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(85),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Squared distance orders players the same as true distance without a square root.
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * Returns null before a chase has set a target or when no server is available; otherwise null
     * also when that player is not online.
     */
    @Nullable
    ServerPlayer getTrackedPlayer() {
        if (trackedPlayerUUID == null) return null;
        if (level().getServer() == null) return null;
        return level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
    }

    // No ambient / hurt / death sounds - completely silent entity
    @Override
    @Nullable protected SoundEvent getAmbientSound() { return null; }
    @Override
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override
    @Nullable protected SoundEvent getDeathSound() { return null; }


    /**
     * Moves a walk-variant entity toward the nearest player while currentState is STATE_WALK and
     * no chase is active, repathing every ten ticks and stopping within five blocks.
     */
    static class NearbyWalkGoal extends Goal {
        private final NearbyEntity entity;
        private int recalcTimer = 0;

        NearbyWalkGoal(NearbyEntity entity) {
            this.entity = entity;
            // Holds only the MOVE flag, so the chase goal, which also needs MOVE at a higher
            // priority, takes over movement when both could run.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return entity.currentState == STATE_WALK && !entity.isChaseMode;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        /**
         * Restores walking speed, which tickWalk may have left at 0 while the player was close.
         */
        @Override
        public void start() {
            recalcTimer = 0;
            // Set walk speed
            entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(NearbyEntity.WALK_SPEED);
        }

        @Override
        public void tick() {
            Player target = entity.findNearestPlayer();
            if (target == null) return;

            double dist = entity.distanceTo(target);
            // Stopping here pairs with tickWalk zeroing the speed at the same five-block range.
            if (dist <= NearbyEntity.WALK_STOP_RANGE) {
                entity.getNavigation().stop();
                return;
            }

            recalcTimer++;
            // Path recalculation every tenth tick while the player is farther than
            // WALK_STOP_RANGE.
            if (recalcTimer < 10) return;
            recalcTimer = 0;

            entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0D);
        }

        @Override
        public void stop() {
            entity.getNavigation().stop();
            recalcTimer = 0;
        }
    }

    // --- Chase AI Goal ---
    static class NearbyChaseGoal extends Goal {
        /**
         * Paths toward the tracked player during a chase, running only when both the state and the
         * chase flag agree.
         */
        private final NearbyEntity entity;
        private int recalcTimer = 0;

        NearbyChaseGoal(NearbyEntity entity) {
            this.entity = entity;
            // Claims MOVE and LOOK, so the lower-priority walk goal cannot move the entity during
            // a chase.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return entity.currentState == STATE_CHASE && entity.isChaseMode;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            // Returns without pathing when the target is offline; tickChase then ends the chase on
            // the same tick.
            ServerPlayer target = entity.getTrackedPlayer();
            if (target == null) return;

            // Look at target
            entity.getLookControl().setLookAt(target, 30f, 30f);

            // Recalc path
            recalcTimer++;
            // Uses the same four-tick interval as tickChase but its own counter, so both may issue
            // moveTo calls in separate ticks.
            if (recalcTimer < NearbyEntity.CHASE_NAV_INTERVAL) return;
            recalcTimer = 0;

            entity.getNavigation().moveTo(
                    target.getX(), target.getY(), target.getZ(), 1.0D);
        }

        @Override
        public void stop() {
            entity.getNavigation().stop();
            recalcTimer = 0;
        }
    }

    /**
     * Goal: NearbyEntity auto-places cobblestone bridges when in or near water/lava.
     * Places a 3×3 platform under itself + a 3×3 strip one block ahead toward the nearest player.
     */
    static class NearbyCobbleBridgeGoal extends Goal {
        /**
         * Lays cobblestone under and ahead of the entity while fluid is within one block, so its
         * paths can cross water and lava; it sets no flags, so it runs alongside the walk and
         * chase goals.
         */
        private final NearbyEntity entity;
        private int placeTimer = 0;
        /**
         * Four ticks between placements, five per second.
         */
        private static final int PLACE_INTERVAL = 4; // every 0.2s

        NearbyCobbleBridgeGoal(NearbyEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean canUse() {
            // Active whenever water or lava is in the 27 blocks around the feet block, regardless
            // of state.
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return isInOrNearFluid();
        }

        /** Returns true if any block in the 3×3×3 area around the entity's feet is water or lava. */
        private boolean isInOrNearFluid() {
            // Scans one block in each direction around the feet block and returns on the first
            // water or lava found.
            net.minecraft.core.BlockPos feet = entity.blockPosition();
            // Check a 3×3×3 area around the entity
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        net.minecraft.world.level.block.state.BlockState state =
                                entity.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(net.minecraft.world.level.block.Blocks.WATER)
                                || state.is(net.minecraft.world.level.block.Blocks.LAVA)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void tick() {
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            net.minecraft.core.BlockPos feet = entity.blockPosition();

            // Step values stay zero when no player is found or the player is within 0.1 blocks
            // horizontally, and then only the platform under the entity is laid.
            int stepX = 0, stepZ = 0;
            // Determine direction toward target if we have one
            Player target = entity.findNearestPlayer();
            if (target != null) {
                double dx = target.getX() - entity.getX();
                double dz = target.getZ() - entity.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.1) {
                    // Each axis is rounded to -1, 0 or 1, so a target at dx 5, dz -0.3 gives a
                    // diagonal step of (1, -1); an axis offset of exactly 0 gives 0 on that axis.
                    stepX = (int) Math.signum(dx);
                    stepZ = (int) Math.signum(dz);
                }
            }

            // Always place a 3×3 platform one block BELOW the entity (fill the fluid)
            net.minecraft.core.BlockPos platformY = feet.below();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    placeCobble(platformY.offset(dx, 0, dz));
                }
            }

            // If moving in a direction, also extend the bridge one block ahead
            if (stepX != 0 || stepZ != 0) {
                // The ahead strip is centered one block along the step direction and one block
                // down, so it overlaps the platform by two rows.
                net.minecraft.core.BlockPos ahead = feet.offset(stepX, -1, stepZ);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        placeCobble(ahead.offset(dx, 0, dz));
                    }
                }
            }

            // Also fill fluid blocks at feet level
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    net.minecraft.core.BlockPos atFeet = feet.offset(dx, 0, dz);
                    net.minecraft.world.level.block.state.BlockState s =
                            entity.level().getBlockState(atFeet);
                    if (s.is(net.minecraft.world.level.block.Blocks.WATER)
                            || s.is(net.minecraft.world.level.block.Blocks.LAVA)) {
                        placeCobble(atFeet);
                    }
                }
            }
        }

        /**
         * Replaces only water, lava or air, leaving solid blocks untouched.
         */
        private void placeCobble(net.minecraft.core.BlockPos pos) {
            net.minecraft.world.level.block.state.BlockState current =
                    entity.level().getBlockState(pos);
            // Only place if the spot is fluid or air
            if (!current.is(net.minecraft.world.level.block.Blocks.WATER)
                    && !current.is(net.minecraft.world.level.block.Blocks.LAVA)
                    && !current.isAir()) {
                return;
            }
            // Flag 3 triggers neighbour block updates and sends the change to clients.
            entity.level().setBlock(pos,
                    net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
    }
}
