/*
 * Defines a rideable companion mob whose server-side logic drives a small state machine that the
 * client only animates. Each server tick, tick() picks one of the STATE_* codes from the dying,
 * sitting, riding and movement flags and writes it into synced entity data. On the client,
 * animController() reads that code to choose a looping or held animation. Right-clicks in
 * mobInteract() flip the sit, wander and ride flags, and the follow goal reads those same flags to
 * decide whether to path toward the owner. Damage that empties health starts a timed death
 * sequence that ends in explosions and removal instead of vanilla death, while owner, sitting and
 * wandering persist through NBT.
 */
package com.jalviren.array.entity;

import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.UUID;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Combines pathfinding AI, GeckoLib animation through GeoEntity, and the rider jump callbacks of
 * PlayerRideableJumping; all gameplay decisions in tick() run on the server only.
 */
public class FriendlyKernelEntity extends PathfinderMob implements GeoEntity, PlayerRideableJumping {

    /**
     * One cache per entity instance; getAnimatableInstanceCache() hands it to GeckoLib, which
     * keeps this entity's controller state in it.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.kernel.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.kernel.walk");
    private static final RawAnimation ANIM_SKITTER = RawAnimation.begin().thenLoop("animation.kernel.skitter");
    /**
     * Play-and-hold keeps the final sit pose on screen instead of restarting it, unlike the
     * looping animations above.
     */
    private static final RawAnimation ANIM_SIT = RawAnimation.begin().thenPlayAndHold("animation.kernel.sit");
    private static final RawAnimation ANIM_DANCE = RawAnimation.begin().thenLoop("animation.kernel.dance");

    /**
     * DATA_STATE holds one of the STATE_* codes and is the only synced value animController()
     * reads on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(FriendlyKernelEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FriendlyKernelEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Besides reaching the client, DATA_DANCING is read back on the server in tick(), where it
     * holds the result of the last once-per-second jukebox scan.
     */
    private static final EntityDataAccessor<Boolean> DATA_DANCING =
            SynchedEntityData.defineId(FriendlyKernelEntity.class, EntityDataSerializers.BOOLEAN);
    // Death animation, played in STATE_DYING
    private static final RawAnimation ANIM_DEATH = RawAnimation.begin()
            .thenPlayAndHold("animation.kernel.death");
    private static final EntityDataAccessor<Boolean> DATA_WANDERING =
            SynchedEntityData.defineId(FriendlyKernelEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Each accessor gets its default here; the initial state 0 equals STATE_IDLE, so a fresh
        // entity starts idle, standing and not dancing.
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, 0);
        builder.define(DATA_SITTING, false);
        builder.define(DATA_DANCING, false);
        builder.define(DATA_WANDERING, false);
    }

    /**
     * Codes stored in DATA_STATE; any value animController() does not match, STATE_IDLE included,
     * falls back to the idle animation.
     */
    public static final int STATE_IDLE     = 0;
    public static final int STATE_WALK     = 1;
    public static final int STATE_RIDING   = 2;
    public static final int STATE_SITTING  = 3;
    public static final int STATE_DANCING  = 4;
    public static final int STATE_DYING    = 5;

    /**
     * Returns the synced STATE_* code; on the client this is the last value the server sent.
     */
    public int getStateForRenderer() { return this.entityData.get(DATA_STATE); }
    private void setState(int s) { this.entityData.set(DATA_STATE, s); }

    /**
     * Null means unowned: any player may interact with it, and neither the follow goal nor the
     * owner-presence check in tick() does anything.
     */
    @Nullable
    private UUID ownerUUID = null;
    /**
     * Server-side flags; isSitting and isWandering are saved to NBT, while isDying, the timers and
     * riderJumped start again from these defaults after a reload.
     */
    private boolean isSitting = false;
    private boolean isWandering = false;
    private int footstepTimer  = 0;
    private int jukeboxCheckTimer = 0;
    /**
     * Set by handleStartJump() and consumed in tick() only once the kernel is on the ground, so a
     * press made in mid-air waits until landing.
     */
    private boolean riderJumped = false;
    private boolean isDying    = false;
    private int deathTimer     = 0;  // ticks since death started, triggers explosion at 22

    /**
     * RIDE_SPEED is swapped in as base MOVEMENT_SPEED while ridden and WALK_SPEED is put back on
     * dismount or when following; FOLLOW_STOP is the distance in blocks inside which the follow
     * goal quits.
     */
    private static final double MAX_HEALTH    = 500.0;
    private static final double WALK_SPEED    = 0.28;
    private static final double RIDE_SPEED    = 0.70;
    private static final double FOLLOW_RANGE  = 20.0;
    private static final double FOLLOW_STOP   = 3.0;
    /**
     * Ticks of continuous movement between timed footstep sounds, about 1.75 seconds at 20 ticks
     * per second.
     */
    private static final int FOOTSTEP_INTERVAL = 35;

    // Persistent UUID tracking instead of entity references

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    // Helper method to get owner player by UUID (only works on server)
    @Nullable
    private Player getOwner() {
        // Yields null on the client, for an unowned kernel, and when the owner is not in the
        // server's player list.
        if (ownerUUID == null) {
            return null;
        }
        if (level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
        }
        return null;
    }

    public FriendlyKernelEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Prevent despawning and save the entity
        this.setPersistenceRequired();
        // Disable death XP - entity is friendly and shouldn't drop XP
        this.xpReward = 0;
    }

    /**
     * A knockback resistance of 1.0 is the full amount, so hits never push the kernel back.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Allowing paths through doorways lets following work inside buildings.
        var nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    // Let pathfinding drop down from large heights
    @Override
    public int getMaxFallDistance() {
        return 100;
    }

    // Make it a good jumper so it can jump short gaps
    @Override
    protected float getJumpPower() {
        // jumpFromGround() reads this value, so both rider jumps and AI jumps get the larger
        // impulse.
        return 0.9F;  // 0.42 is default
    }

    // Prevent fall damage calculations completely
    @Override
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        // Do nothing - never take fall damage or play fall sounds
    }

    // Extend culling radius - entity is visible further away
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Keeps the model rendering while its hit box is up to 10 blocks outside the view on every
        // side.
        return this.getBoundingBox().inflate(10.0);  // Increased culling bounds
    }

    @Override
    protected void registerGoals() {
        // The lower number wins: following the owner outranks strolling, and both claim movement,
        // so strolling only runs while the follow goal cannot. While the kernel sits, tick()
        // cancels any path the stroll goal starts.
        this.goalSelector.addGoal(1, new FriendlyKernelFollowGoal(this));
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    @Override
    protected void tickDeath() {
        // Don't use vanilla death - we handle our own death animation
    }

    @Override
    public void onClientRemoval() {
        // Nothing to clean up on the client
    }

    @Override
    public boolean isDeadOrDying() {
        // Not reported as dead while our own death animation plays
        if (isDying) {
            return false;  // Entity is not removed from world while dying animation plays
        }
        return super.isDeadOrDying();
    }

    @Override
    public void die(DamageSource source) {
        // Replace vanilla death with the custom death sequence
        if (!isDying) {
            beginDeath();
        }
        // Do NOT call super.die() - that would cause full death/remove
    }

    // Despawn prevention — the kernel is owned, it should never despawn
    @Override
    public void checkDespawn() {
        // Do nothing
    }

    // requiresCustomPersistence ensures the mob survives chunk unloads
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    // Player interaction

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server changes state; the client answers SUCCESS so the hand swings. The checks
        // below run in order and each one returns, so a single click does one thing: chest pickup,
        // then the shift toggle, then stand-up, then mount or dismount.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;

        // Validate ownership if entity has an owner
        if (ownerUUID != null && !player.getUUID().equals(ownerUUID)) {
            return InteractionResult.FAIL;
        }

        ItemStack held = player.getItemInHand(hand);

        // Shift+right-click with chest = remove kernel, return core remote
        if (player.isShiftKeyDown() && held.is(net.minecraft.world.item.Items.CHEST)) {
            // The rider is dismounted before the kernel is discarded.
            if (player.getVehicle() == this) player.stopRiding();
            // Give back core remote item
            net.minecraft.world.item.ItemStack remote =
                    new net.minecraft.world.item.ItemStack(
                            (net.minecraft.world.level.ItemLike) com.jalviren.array.item.ModItems.CORE_REMOTE.get()
                    );
            // If the inventory has no room, the remote is dropped at the player rather than lost.
            if (!player.getInventory().add(remote)) {
                player.drop(remote, false);
            }
            this.discard();
            return InteractionResult.SUCCESS;
        }

        // Shift+right-click = toggle sit/wander
        if (player.isShiftKeyDown()) {
            if (player.getVehicle() == this) player.stopRiding();
            if (isSitting) {
                // Already sitting - toggle wandering
                isSitting = false;
                // Sitting always clears isWandering, so this flip always yields true: a
                // shift-click on a seated kernel resumes wandering, while a plain right-click on
                // it resumes following.
                isWandering = !isWandering;  // Toggle between wander and follow
                this.entityData.set(DATA_SITTING, false);
                this.entityData.set(DATA_WANDERING, isWandering);
            } else {
                // Not sitting - start sitting
                isSitting = true;
                isWandering = false;
                this.entityData.set(DATA_SITTING, true);
                this.entityData.set(DATA_WANDERING, false);
                // Stopping navigation and zeroing motion makes the sit take effect at once rather
                // than after the current path finishes.
                this.getNavigation().stop();
                this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                if (player instanceof ServerPlayer sp) {
                    sp.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("Kernel is now sitting"), true);
                }
            }
            return InteractionResult.SUCCESS;
        }

        // Right-click without shift -> stand up if sitting, otherwise toggle mount/dismount
        if (isSitting) {
            // A plain click on a seated kernel only stands it up in follow mode; mounting takes a
            // second click.
            isSitting = false;
            isWandering = false;
            this.entityData.set(DATA_SITTING, false);
            this.entityData.set(DATA_WANDERING, false);
            return InteractionResult.SUCCESS;
        }

        if (player.getVehicle() == this) {
            player.stopRiding();
            // Dismounting puts walking speed back so AI pathing does not run at ride speed.
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        } else {
            player.startRiding(this);
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(RIDE_SPEED);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 travelVector) {
        // While a player rides, the kernel takes the rider's facing and forward/strafe input and
        // computes its own vertical motion instead of the vanilla travel physics; unridden, the
        // base travel runs.
        if (this.isVehicle() && this.getControllingPassenger() instanceof Player rider) {
            this.setYRot(rider.getYRot());
            this.yRotO = this.getYRot();
            // Pitch is halved, so a rider looking straight down at 90 degrees tilts the kernel
            // only 45.
            this.setXRot(rider.getXRot() * 0.5F);
            this.setYBodyRot(this.getYRot());
            this.setYHeadRot(this.getYRot());

            float forward = rider.zza;
            float strafe  = rider.xxa;

            // Backward input is halved (an input of -1 becomes -0.5), while forward input keeps
            // its full value.
            if (forward <= 0.0F) forward *= 0.5F;

            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(RIDE_SPEED);

            net.minecraft.world.phys.Vec3 currentMotion = this.getDeltaMovement();
            double gravity   = -0.08;
            double newY;

            // Grounded and not rising resets vertical motion to 0; otherwise 0.08 is subtracted
            // each tick and the fall is capped at -3.0. For example, a jump's upward 0.9 becomes
            // 0.82, 0.74, 0.66 on the following ticks.
            if (this.onGround() && currentMotion.y <= 0.0) {
                newY = 0.0;
            } else {
                newY = currentMotion.y + gravity;
                if (newY < -3.0) newY = -3.0;
            }

            // Horizontal motion is zeroed before moveRelative, so each tick's horizontal velocity
            // comes only from that tick's input at a 0.7 scale.
            this.setDeltaMovement(new net.minecraft.world.phys.Vec3(0.0, newY, 0.0));
            this.moveRelative(0.7F, new net.minecraft.world.phys.Vec3(strafe, 0.0, forward));

            net.minecraft.world.phys.Vec3 afterRelative = this.getDeltaMovement();
            // Rewriting Y keeps the vertical value computed above, whatever moveRelative added.
            this.setDeltaMovement(afterRelative.x, newY, afterRelative.z);

            this.move(net.minecraft.world.entity.MoverType.SELF, this.getDeltaMovement());
            // The damped velocity is what tick() measures to choose between the riding and idle
            // states.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.85, 1.0, 0.85));
            // Updates the walking-animation values that the skipped base travel would normally
            // update.
            this.calculateEntityAnimation(false);
            return;
        }
        super.travel(travelVector);
    }

    // A rider's motion is reset each tick, so its jump key reaches the server only as a riding
    // jump, which tick() takes.
    @Override
    public void onPlayerJump(int jumpPower) {
    }

    @Override
    public boolean canJump() {
        // Permits ridden jumps in any state; tick() still requires ground contact before it acts
        // on one.
        return true;
    }

    @Override
    public void handleStartJump(int jumpPower) {
        // Only records the press; the jump power is ignored, so every jump uses getJumpPower().
        riderJumped = true;
    }

    @Override
    public void handleStopJump() {
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        // The first passenger steers if it is living; with no passengers or a non-living first
        // passenger, travel() and tick() treat the kernel as not ridden.
        if (this.getPassengers().isEmpty()) return null;
        Entity first = this.getPassengers().get(0);
        return first instanceof LivingEntity le ? le : null;
    }

    @Override
    public net.minecraft.world.phys.Vec3 getPassengerRidingPosition(Entity passenger) {
        // Seats the rider 0.35 blocks above the top of the bounding box, centred on the kernel.
        return new net.minecraft.world.phys.Vec3(
                this.getX(),
                this.getY() + this.getBbHeight() + 0.35,
                this.getZ()
        );
    }

    // Fire immune so lava doesn't kill it
    @Override public boolean fireImmune() { return true; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // During death animation, ignore all damage
        if (isDying) {
            return false;
        }

        // The owner can't hurt the kernel
        if (source.getEntity() instanceof Player attacker) {
            // ownerUUID may be null, and equals(null) is false, so any player can hurt an unowned
            // kernel.
            if (attacker.getUUID().equals(ownerUUID)) {
                return false;
            }
        }
        boolean result = super.hurt(source, amount);

        if (result && !level().isClientSide()) {
            // Play hit sound when taking damage
            SoundEvent hurtSound = switch (random.nextInt(3)) {
                case 0 -> ModSounds.KERNEL_HURT_1.get();
                case 1 -> ModSounds.KERNEL_HURT_2.get();
                default -> ModSounds.KERNEL_HURT_3.get();
            };
            // A volume above 1 extends how far the sound carries.
            level().playSound(null, blockPosition(), hurtSound, SoundSource.HOSTILE, 3.0F, 1.0F);

            // Starts the sequence when base damage has left health at zero and die() has not
            // already begun it; the isDying check keeps it from restarting.
            if (getHealth() <= 0.0F && !isDying) {
                beginDeath();
            }
        }

        return result;
    }

    /**
     * Clears every mode flag so tick() goes straight to tickDying(), and base speed 0 stops the AI
     * and rider input from moving the kernel. deathTimer restarts at 0, so the blast lands 22
     * ticks after the death sound.
     */
    private void beginDeath() {
        isDying = true;
        deathTimer = 0;
        isSitting = false;
        isWandering = false;
        this.entityData.set(DATA_SITTING, false);
        this.entityData.set(DATA_DANCING, false);
        this.entityData.set(DATA_WANDERING, false);
        setState(STATE_DYING);
        this.getNavigation().stop();
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

        // Play death sound immediately so it syncs with model death animation
        level().playSound(null, blockPosition(), ModSounds.KERNEL_DEATH.get(),
                SoundSource.HOSTILE, 5.0F, 1.0F);
    }

    private void tickDying() {
        // Setting the state, motion and navigation again every tick keeps anything run earlier in
        // super.tick() from moving the kernel or changing its animation.
        deathTimer++;
        setState(STATE_DYING);
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        this.getNavigation().stop();

        // Explosion at 22 ticks (about 1.1 seconds) into animation
        if (deathTimer == 22) {
            doDeathExplosion();
        }

        // Remove entity after enough time for animation to play
        if (deathTimer >= 80) {
            this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    private void doDeathExplosion() {
        // Explosions and particles are server-only; on a client level nothing happens.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // 5 explosions scattered around the kernel
        for (int i = 0; i < 5; i++) {
            // The offsets are uniform in [-2, 2) on each horizontal axis, so the five power-4
            // blasts land in a 4-by-4-block square around the kernel, 1 block up.
            double ox = (random.nextDouble() - 0.5) * 4.0;
            double oz = (random.nextDouble() - 0.5) * 4.0;
            // ExplosionInteraction.BLOCK lets the blasts break blocks, and the false argument
            // means they start no fire.
            serverLevel.explode(this,
                    getX() + ox,
                    getY() + 1.0,
                    getZ() + oz,
                    4.0F,
                    false,
                    net.minecraft.world.level.Level.ExplosionInteraction.BLOCK);
        }
        // Bonus center blast for good measure
        serverLevel.explode(this,
                getX(), getY() + 1.0, getZ(),
                6.0F, false,
                net.minecraft.world.level.Level.ExplosionInteraction.BLOCK);

        // Spawn huge black smoke cloud
        for (int i = 0; i < 100; i++) {
            // Each call emits one particle at a random point in a 6-by-6 horizontal area, 1 to 5
            // blocks above the kernel.
            serverLevel.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    getX() + (random.nextDouble() - 0.5) * 6.0,
                    getY() + 1.0 + random.nextDouble() * 4.0,
                    getZ() + (random.nextDouble() - 0.5) * 6.0,
                    1, 0.0, 0.05, 0.0, 0.0
            );
        }

        // Also spawn explosion particles
        for (int i = 0; i < 60; i++) {
            serverLevel.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    getX() + (random.nextDouble() - 0.5) * 8.0,
                    getY() + random.nextDouble() * 3.0,
                    getZ() + (random.nextDouble() - 0.5) * 8.0,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }
    }

    /**
     * Scans an 11 x 7 x 11 box (x and z from -5 to 5, y from -2 to 4), 847 block reads, and
     * answers true at the first jukebox whose HAS_RECORD is true. Because of that cost, tick()
     * runs the scan only once every 20 ticks.
     */
    private boolean isJukeboxPlaying() {
        // Check if a jukebox with a record is nearby
        BlockPos center = this.blockPosition();
        int radius = 5;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level().getBlockState(pos);

                    // Check if this is a jukebox with a record playing
                    if (state.getBlock() instanceof net.minecraft.world.level.block.JukeboxBlock) {
                        // Check if the jukebox has a record in it (HAS_RECORD property)
                        if (state.hasProperty(net.minecraft.world.level.block.JukeboxBlock.HAS_RECORD)) {
                            boolean hasRecord = state.getValue(net.minecraft.world.level.block.JukeboxBlock.HAS_RECORD);
                            if (hasRecord) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // Tick

    @Override
    public void tick() {
        // super.tick() runs first, so goals and travel() have already moved the entity and the
        // state is chosen from the resulting motion. The branches below form a priority chain with
        // early returns: dying, then sitting, then ridden, then walking or idle together with the
        // owner check.
        super.tick();
        if (this.level().isClientSide()) return;

        // Handle death animation
        if (isDying) {
            tickDying();
            return;
        }

        // If sitting, stay in place
        if (isSitting) {
            this.getNavigation().stop();
            // Vertical motion is kept so that a kernel seated in mid-air still falls.
            this.setDeltaMovement(new net.minecraft.world.phys.Vec3(0, this.getDeltaMovement().y, 0));

            // Check for jukebox dancing
            jukeboxCheckTimer++;
            // The timer is zeroed on every standing tick, so the first scan after sitting down
            // comes 20 ticks later.
            if (jukeboxCheckTimer >= 20) {  // Check once per second
                jukeboxCheckTimer = 0;
                boolean shouldDance = isJukeboxPlaying();
                this.entityData.set(DATA_DANCING, shouldDance);
            }

            if (this.entityData.get(DATA_DANCING)) {
                setState(STATE_DANCING);  // Dancing
            } else {
                setState(STATE_SITTING);  // Sitting
            }
            return;
        }

        // Not sitting, so not dancing
        this.entityData.set(DATA_DANCING, false);
        this.entityData.set(DATA_SITTING, false);
        // Zeroed here so the next sit starts its jukebox count from zero.
        jukeboxCheckTimer = 0;

        boolean isRidden = this.isVehicle() && this.getControllingPassenger() instanceof Player;

        // Jump when on the ground and the rider has pressed jump
        if (isRidden && this.getControllingPassenger() instanceof ServerPlayer rider) {
            // A jump needs both ground contact and a pending press; the press stays pending while
            // the kernel is airborne.
            if (this.onGround() && riderJumped) {
                jumpFromGround();
                riderJumped = false;
            }
        }

        if (isRidden) {
            net.minecraft.world.phys.Vec3 vel = this.getDeltaMovement();
            double spd = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
            // Horizontal speed above 0.05 blocks per tick counts as ridden movement; at or below
            // it the kernel shows idle and the footstep count restarts.
            if (spd > 0.05) {
                setState(STATE_RIDING);
                footstepTimer++;
                if (footstepTimer >= FOOTSTEP_INTERVAL) {
                    footstepTimer = 0;
                    level().playSound(null, blockPosition(), ModSounds.KERNEL_WALK.get(),
                            SoundSource.NEUTRAL, 0.6F, 1.0F);
                }
            } else {
                setState(STATE_IDLE);
                footstepTimer = 0;
            }
            // Returning here skips the owner-presence check below while the kernel is ridden.
            return;
        }

        // Not riding - calculate movement state
        net.minecraft.world.phys.Vec3 vel = this.getDeltaMovement();
        double spd = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // The walk threshold is strict: a velocity of (0.006, y, 0.008) has horizontal speed
        // exactly 0.01 and still shows idle.
        if (spd > 0.01) {
            setState(STATE_WALK);
            footstepTimer++;
            // Counts moving ticks only: the 35th in a row plays one step sound and restarts the
            // count, and stopping resets it.
            if (footstepTimer >= FOOTSTEP_INTERVAL) {
                footstepTimer = 0;
                level().playSound(null, blockPosition(), ModSounds.KERNEL_WALK.get(),
                        SoundSource.NEUTRAL, 0.6F, 1.0F);
            }
        } else {
            setState(STATE_IDLE);
            footstepTimer = 0;
        }

        // Validate owner is still alive on server side - remove kernel if owner is dead
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            Player owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (owner == null || !owner.isAlive()) {
                // Owner is dead or disconnected - remove kernel with no warning
                this.discard();  // Remove entity silently
            }
        }
    }

    // NBT

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The owner key is written only when set, so a kernel saved unowned loads back unowned.
        if (ownerUUID != null) {
            tag.putUUID("FriendlyKernelOwner", ownerUUID);
        }
        tag.putBoolean("FriendlyKernelSitting", isSitting);
        tag.putBoolean("FriendlyKernelWandering", isWandering);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is optional; an absent key leaves the field at its default.
        if (tag.hasUUID("FriendlyKernelOwner")) {
            ownerUUID = tag.getUUID("FriendlyKernelOwner");
        }
        if (tag.contains("FriendlyKernelSitting")) {
            isSitting = tag.getBoolean("FriendlyKernelSitting");
        }
        if (tag.contains("FriendlyKernelWandering")) {
            isWandering = tag.getBoolean("FriendlyKernelWandering");
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        // A transition length of 0 switches animations instantly when the state changes.
        reg.add(new AnimationController<>(this, "friendly_kernel_controller", 0, this::animController));
    }

    private <E extends FriendlyKernelEntity> PlayState animController(AnimationState<E> state) {
        // Reads only the synced state, so the client never needs the server-only flags.
        int s = this.entityData.get(DATA_STATE);
        switch (s) {
            case STATE_WALK    -> state.getController().setAnimation(ANIM_WALK);
            case STATE_RIDING  -> state.getController().setAnimation(ANIM_SKITTER);
            case STATE_SITTING -> state.getController().setAnimation(ANIM_SIT);
            case STATE_DANCING -> state.getController().setAnimation(ANIM_DANCE);
            case STATE_DYING   -> state.getController().setAnimation(ANIM_DEATH);
            default            -> state.getController().setAnimation(ANIM_IDLE);
        }
        // CONTINUE for every state keeps the controller running; held animations stay on their
        // last frame.
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    @Nullable @Override
    protected SoundEvent getAmbientSound() {
        // Disabled - using custom hit sounds instead
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        // No vanilla hurt sound; hurt() plays a random one itself
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        // No vanilla death sound; beginDeath() plays it itself
        return null;
    }

    @Override
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState blockState) {
        // Plays the same sound as the timed footsteps in tick(), so both can sound while walking.
        level().playSound(null, blockPosition(), ModSounds.KERNEL_WALK.get(),
                SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    /**
     * Not pushable, so players and mobs walking into it do not shove it.
     */
    @Override public boolean isPushable()      { return false; }
    @Override public boolean shouldShowName()  { return false; }

    /**
     * Follows only an owner present on the server, and only while the kernel is standing, not
     * wandering, not ridden, not dying and farther away than FOLLOW_STOP. The MOVE and LOOK flags
     * make lower-priority goals using those controls wait.
     */
    static class FriendlyKernelFollowGoal extends Goal {
        private final FriendlyKernelEntity entity;
        private int recalcTimer = 0;

        FriendlyKernelFollowGoal(FriendlyKernelEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (entity.isDying) return false;
            if (entity.isSitting) return false;
            if (entity.isWandering) return false;
            if (entity.isVehicle()) return false;

            // Get owner from UUID on server side
            Player owner = entity.getOwner();
            if (owner == null) return false;

            // For example, at 3.5 blocks the goal starts; once within 3.0, canContinueToUse()
            // fails and stop() halts the path, so the kernel settles about 3 blocks from the
            // owner.
            return entity.distanceTo(owner) > FOLLOW_STOP;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            // Get owner from UUID on server side
            Player owner = entity.getOwner();
            if (owner == null) return;

            // The 30-degree per-tick limits on yaw and pitch turn the head toward the owner
            // gradually.
            entity.getLookControl().setLookAt(owner, 30.0F, 30.0F);

            // Repaths on every 4th tick the goal runs, about five times a second, so a moving
            // owner is tracked without a new path every tick.
            recalcTimer++;
            if (recalcTimer >= 4) {
                recalcTimer = 0;
                // Base speed is set to WALK_SPEED before each repath; the 1.0 passed to moveTo
                // multiplies that base.
                entity.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
                entity.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 1.0);
            }
        }

        @Override
        public void stop() {
            // Halting navigation here ends movement as soon as the goal quits, instead of
            // finishing the old path.
            entity.getNavigation().stop();
        }
    }

}
