/*
 * Runs a small companion mob that, on the server, works through one priority chain each tick: ride
 * a player's head, expire when untamed, stay put while sitting, follow its owner, or circle nearby
 * dropped items. The tamed, sitting and on-head flags and the carrying player's entity id are
 * synced so the client can pose and animate it. The owner UUID, lifetime counter and item-tracking
 * state are server-only fields. Right-clicking tames it with one specific item; after that the
 * owner can feed it, shift-click to toggle sitting, or mount and dismount it. GeckoLib picks the
 * sit or idle loop from the same flags.
 */
package com.jalviren.array.entity;

import com.jalviren.array.item.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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
 * Small tameable companion.
 * <p>
 * - Circles around nearby dropped items for a while.
 * - Untamed ones despawn after a fixed lifetime unless leashed.
 * - The owner can make it sit or carry it on their head.
 */
public class LilIntegryEntity extends Animal implements GeoEntity {

    // =========================================================
    // GeckoLib
    // =========================================================
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * These animation names are written out again as strings in registerControllers, and the
     * controller compares them by name, so both places must change together.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.lil_integry.idle");
    private static final RawAnimation ANIM_SIT = RawAnimation.begin().thenLoop("animation.lil_integry.sit");

    // =========================================================
    // Synced data
    // =========================================================
    private static final EntityDataAccessor<Boolean> DATA_TAMED =
            SynchedEntityData.defineId(LilIntegryEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Sitting is also set to true while it rides a head, so the sit animation and the sitting
     * branch of tick both see it.
     */
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(LilIntegryEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_ON_HEAD =
            SynchedEntityData.defineId(LilIntegryEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Network entity id of the carrying player, not a UUID, with -1 meaning none; the client uses
     * it to find the player because ownerUUID is never synced.
     */
    private static final EntityDataAccessor<Integer> DATA_HEAD_OWNER_ID =
            SynchedEntityData.defineId(LilIntegryEntity.class, EntityDataSerializers.INT);

    // =========================================================
    // Constants & State
    // =========================================================
    private static final int MAX_LIFETIME_UNTAMED = 6000; // 5 minutes
    /**
     * Compared against squared distances in tickTamedBehavior: 4 blocks squared is 16, and 16
     * blocks squared is 256.
     */
    private static final double FOLLOW_DISTANCE = 4.0;
    private static final double TELEPORT_DISTANCE = 16.0;
    /**
     * Used both as the half-size of the search box and as the largest distance at which an item is
     * accepted.
     */
    private static final double ITEM_DETECT_RANGE = 8.0;
    private static final double ITEM_CIRCLE_RADIUS = 2.0;
    /**
     * Ticks spent circling one item: 100 ticks is five seconds at 20 ticks per second.
     */
    private static final int ITEM_SPIN_DURATION = 100;
    /**
     * Gap above the top of the player's bounding box, used by both the server and the client
     * head-following code.
     */
    private static final double HEAD_MOUNT_OFFSET_Y = 0.05;

    /**
     * Counts up on every server tick in every state and is saved, so an untamed one's lifetime
     * carries over through reloads.
     */
    private int aliveTicks = 0;
    private int spinTimer = 0;
    /**
     * Angle in radians of the current point on the circle around the tracked item.
     */
    private double spinAngle = 0;

    @Nullable private UUID ownerUUID = null;
    /**
     * Kept as a UUID and looked up again each tick, so an item that was picked up or despawned
     * simply stops being found.
     */
    @Nullable private UUID currentItemUUID = null;
    // =========================================================
    // Construction
    // =========================================================
    public LilIntegryEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        // No experience is dropped on death.
        this.xpReward = 0;
    }

    // =========================================================
    // Registration Attributes
    // =========================================================
    public static AttributeSupplier.Builder createAttributes() {
        // The 30 health here matches applyTamedAttributes, so taming does not raise the cap; it
        // only refills health.
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    // =========================================================
    // Entity data
    // =========================================================
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TAMED, false);
        builder.define(DATA_SITTING, false);
        builder.define(DATA_ON_HEAD, false);
        // -1 means no carrying player; tickOnHeadClient skips any negative id.
        builder.define(DATA_HEAD_OWNER_ID, -1);
    }

    // =========================================================
    // Synced accessors
    // =========================================================
    public boolean isTamed() {
        return this.entityData.get(DATA_TAMED);
    }

    /**
     * The setters are private so that only this class changes the synced flags; a change made on
     * the server reaches tracking clients.
     */
    private void setTamedSynced(boolean tamed) {
        this.entityData.set(DATA_TAMED, tamed);
    }

    public boolean isSitting() {
        return this.entityData.get(DATA_SITTING);
    }

    private void setSittingSynced(boolean sitting) {
        this.entityData.set(DATA_SITTING, sitting);
    }

    public boolean isOnHead() {
        return this.entityData.get(DATA_ON_HEAD);
    }

    private void setOnHeadSynced(boolean onHead) {
        this.entityData.set(DATA_ON_HEAD, onHead);
    }

    public int getHeadOwnerId() {
        return this.entityData.get(DATA_HEAD_OWNER_ID);
    }

    private void setHeadOwnerIdSynced(int playerId) {
        this.entityData.set(DATA_HEAD_OWNER_ID, playerId);
    }

    // =========================================================
    // Navigation, breeding & goals
    // =========================================================
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Floating lets paths cross water, together with FloatGoal at priority 0.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Returning null means breeding never produces a child.
        return null;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Any edible item counts, checked both through food properties and through the food data
        // component; mobInteract only uses it for the owner's healing.
        return stack.getFoodProperties(null) != null
                || stack.has(DataComponents.FOOD);
    }

    @Override
    protected void registerGoals() {
        // Only these two goals exist; all walking, following and circling is driven by the tick
        // methods below.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // =========================================================
    // Behavior
    // =========================================================
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        // While riding a head it takes no damage of any kind.
        if (isOnHead()) return false;
        return super.hurt(source, amount);
    }

    @Override public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    /**
     * Because checkDespawn is empty, the usual distance despawn never runs, and an untamed one is
     * removed only by the lifetime check in tick.
     */
    @Override public boolean requiresCustomPersistence() { return isTamed() || this.isLeashed(); }
    @Override public void checkDespawn() { }
    @Override public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }
    /**
     * Pushing and collision are turned off while mounted so it does not shove the player it sits
     * on.
     */
    @Override public boolean isPushable() { return !isOnHead(); }
    @Override public boolean canBeCollidedWith() { return !isOnHead(); }
    @Override public boolean canCollideWith(Entity entity) { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public boolean isCustomNameVisible() { return false; }

    // =========================================================
    // Spawning
    // =========================================================
    @Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // =========================================================
    // Save / Load
    // =========================================================
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Every key has a "Lil" prefix so it cannot clash with keys written by the superclass.
        tag.putBoolean("LilTamed", isTamed());
        tag.putBoolean("LilSitting", isSitting());
        tag.putBoolean("LilOnHead", isOnHead());
        tag.putInt("LilAliveTicks", aliveTicks);
        if (ownerUUID != null) tag.putUUID("LilOwner", ownerUUID);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so a missing key leaves the default from
        // defineSynchedData.
        if (tag.contains("LilTamed")) setTamedSynced(tag.getBoolean("LilTamed"));
        if (tag.contains("LilSitting")) setSittingSynced(tag.getBoolean("LilSitting"));
        if (tag.contains("LilOnHead")) setOnHeadSynced(tag.getBoolean("LilOnHead"));
        if (tag.contains("LilAliveTicks")) aliveTicks = tag.getInt("LilAliveTicks");
        if (tag.hasUUID("LilOwner")) ownerUUID = tag.getUUID("LilOwner");
        if (isTamed()) applyTamedAttributes();
        // The carrying player's entity id is not saved, so a head mount is cleared on load and the
        // mob stays at its saved position.
        if (isOnHead()) {
            setHeadOwnerIdSynced(-1);
            setOnHeadSynced(false);
        }
    }

    private void applyTamedAttributes() {
        // Sets max health to 30 and tops up current health, so taming heals it fully: for example,
        // 12 health becomes 30.
        AttributeInstance attr = this.getAttribute(Attributes.MAX_HEALTH);
        if (attr != null) {
            attr.setBaseValue(30.0);
            if (this.getHealth() < 30.0f) this.setHealth(30.0f);
        }
    }

    // =========================================================
    // Interaction: Taming, Feeding, Mounting
    // =========================================================
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client answers success without checking anything; the server makes every decision
        // below.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = player.getItemInHand(hand);

        // Taming
        if (!isTamed()) {
            // Only ModItems.INVALID_ITEM_ID tames it; in creative mode the item is not used up.
            if (stack.is(ModItems.INVALID_ITEM_ID.get())) {
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                tame(player);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        // Owner-only interaction
        if (ownerUUID == null || !player.getUUID().equals(ownerUUID)) {
            return InteractionResult.PASS;
        }

        // Feeding
        if (!stack.isEmpty() && isFood(stack)) {
            // Healing happens only when it is hurt, for a fixed 10 points that the heal call caps
            // at max health: 25 of 30 becomes 30, and one item is used.
            float currentHealth = this.getHealth();
            float maxHealth = this.getMaxHealth();
            if (currentHealth < maxHealth) {
                this.heal(10.0f); // Fixed heal amount
                if (!player.getAbilities().instabuild) stack.shrink(1);
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + this.getBbHeight() + 0.3, this.getZ(), 3, 0.2, 0.2, 0.2, 0.0);
                }
                return InteractionResult.CONSUME;
            }
            // Holding food at full health returns PASS here instead of falling through, so a
            // right-click with food never toggles sitting or mounting.
            return InteractionResult.PASS;
        }

        // Sitting
        if (player.isShiftKeyDown()) {
            // Shift-clicking while it is mounted does nothing; otherwise it toggles sitting and
            // cancels any path so it stops at once.
            if (isOnHead()) return InteractionResult.PASS;
            setSittingSynced(!isSitting());
            this.getNavigation().stop();
            return InteractionResult.CONSUME;
        }

        // Mounting
        if (isOnHead()) {
            dismountFromHead(player);
        } else {
            mountOnHead(player);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Taming also makes it sit and marks it persistent, so a new pet stays where it was tamed.
     */
    private void tame(Player owner) {
        setTamedSynced(true);
        this.ownerUUID = owner.getUUID();
        applyTamedAttributes();
        setSittingSynced(true);
        this.setPersistenceRequired();
        spawnHeartParticle();
    }

    /**
     * Places it on the head once; from then on tickOnHeadServer keeps it there every tick.
     */
    private void mountOnHead(Player player) {
        setOnHeadSynced(true);
        setSittingSynced(true);
        setHeadOwnerIdSynced(player.getId());
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(player.getX(), player.getY() + player.getBbHeight() + HEAD_MOUNT_OFFSET_Y, player.getZ());
        this.level().playSound(null, this.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.5f, 2.0f);
    }

    /**
     * Puts it just above the player's feet, turns physics back on after the head ticks disabled
     * them, and clears fall distance so the drop does no harm.
     */
    private void dismountFromHead(Player player) {
        setOnHeadSynced(false);
        setSittingSynced(false);
        this.noPhysics = false;
        this.setNoGravity(false);
        this.setPos(player.getX(), player.getY() + 0.1, player.getZ());
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        this.setOnGround(true);
    }

    // =========================================================
    // Tick
    // =========================================================
    @Override
    public void tick() {
        // super.tick runs first on both sides; after that, the client only handles head following.
        super.tick();
        if (this.level().isClientSide()) {
            // The client moves it itself each frame tick, so the mounted pet follows the head
            // closely instead of waiting for synced position updates.
            if (isOnHead()) tickOnHeadClient();
            return;
        }

        aliveTicks++;

        // Head riding returns early, so the lifetime, sitting and following checks are skipped
        // while mounted.
        if (isOnHead()) {
            tickOnHeadServer();
            return;
        }

        // A leash only pauses removal: one leashed at 7000 ticks is discarded on the first tick
        // after the leash comes off, because the counter kept running.
        if (!isTamed() && !this.isLeashed() && aliveTicks >= MAX_LIFETIME_UNTAMED) {
            this.discard();
            return;
        }

        if (isSitting()) {
            this.getNavigation().stop();
            // Halves horizontal velocity each tick but keeps vertical velocity, so a sitting pet
            // slides to a stop and can still fall.
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.5, 1.0, 0.5));
            return;
        }

        if (isTamed()) {
            tickTamedBehavior();
        } else {
            tickUntamedBehavior();
        }
    }

    private void tickOnHeadServer() {
        Player owner = getServerOwner();
        // If the owner is offline or dead, it drops off the head and is left at its last position
        // with physics on again.
        if (owner == null || !owner.isAlive()) {
            setOnHeadSynced(false);
            setSittingSynced(false);
            setHeadOwnerIdSynced(-1);
            this.noPhysics = false;
            return;
        }
        // Entities in another dimension cannot be followed, so the head mount is cleared in the
        // same way.
        if (owner.level() != this.level()) {
            setOnHeadSynced(false);
            setSittingSynced(false);
            setHeadOwnerIdSynced(-1);
            this.noPhysics = false;
            return;
        }
        double targetX = owner.getX();
        double targetY = owner.getY() + owner.getBbHeight() + HEAD_MOUNT_OFFSET_Y;
        double targetZ = owner.getZ();
        this.setPos(targetX, targetY, targetZ);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        // With physics off, the player's bounding box cannot push it off its perch.
        this.noPhysics = true;

        float ownerYaw = owner.getYRot();
        this.setYRot(ownerYaw);
        // The previous-yaw fields are set too, so rendering does not blend from an old facing and
        // spin around.
        this.yRotO = ownerYaw;
        this.setYHeadRot(ownerYaw);
        this.setYBodyRot(ownerYaw);
    }

    private void tickOnHeadClient() {
        int ownerId = getHeadOwnerId();
        // Until the synced id arrives, or while the player is not loaded on this client, it skips
        // the update.
        if (ownerId < 0) return;
        Entity owner = this.level().getEntity(ownerId);
        if (!(owner instanceof Player p) || !p.isAlive()) return;

        double targetX = p.getX();
        double targetY = p.getY() + p.getBbHeight() + HEAD_MOUNT_OFFSET_Y;
        double targetZ = p.getZ();

        this.setPos(targetX, targetY, targetZ);
        // The old and previous positions are overwritten as well, so rendering does not blend from
        // a stale point and it sits still on the head.
        this.xOld = targetX;
        this.yOld = targetY;
        this.zOld = targetZ;
        this.xo = targetX;
        this.yo = targetY;
        this.zo = targetZ;
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;

        float ownerYaw = p.getYRot();
        this.setYRot(ownerYaw);
        this.yRotO = ownerYaw;
        this.setYHeadRot(ownerYaw);
        this.setYBodyRot(ownerYaw);
    }

    private void tickTamedBehavior() {
        Player owner = getServerOwner();
        // With the owner offline or in another dimension it behaves like an untamed one, circling
        // items.
        if (owner == null || owner.level() != this.level()) {
            tryFollowItem();
            return;
        }

        double distSq = this.distanceToSqr(owner);
        // More than 16 blocks away it teleports; between 4 and 16 it walks to the owner; within 4
        // it stops and may circle items.
        if (distSq > TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
            this.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            this.getNavigation().stop();
        } else if (distSq > FOLLOW_DISTANCE * FOLLOW_DISTANCE) {
            // A new path is started only after the last one ends, so the route is not rebuilt
            // every tick.
            if (this.getNavigation().isDone()) {
                this.getNavigation().moveTo(owner, 1.0);
            }
        } else {
            this.getNavigation().stop();
            tryFollowItem();
        }
    }

    private void tickUntamedBehavior() {
        tryFollowItem();
    }

    private void tryFollowItem() {
        // An item being tracked is circled for up to ITEM_SPIN_DURATION ticks; if it is gone,
        // tracking resets and the scan below can run in the same tick.
        if (currentItemUUID != null) {
            ItemEntity tracked = findItemByUUID(currentItemUUID);
            if (tracked != null && tracked.isAlive() && !tracked.isRemoved()) {
                spinAroundItem(tracked);
                spinTimer++;
                if (spinTimer >= ITEM_SPIN_DURATION) {
                    // Once done, the same item can be chosen again at the next scan, so it may
                    // keep circling one item.
                    currentItemUUID = null;
                    spinTimer = 0;
                }
                return;
            }
            currentItemUUID = null;
            spinTimer = 0;
        }

        // New items are searched for only once every 20 ticks.
        if (this.tickCount % 20 != 0) return;
        ItemEntity nearest = findNearestItem();
        if (nearest != null) {
            currentItemUUID = nearest.getUUID();
            spinTimer = 0;
            // A random starting angle keeps it from always joining the circle at the same point.
            spinAngle = this.random.nextDouble() * Math.PI * 2;
        }
    }

    @Nullable
    private ItemEntity findItemByUUID(UUID uuid) {
        // The box is twice the detection range, so an item it moved away from while circling is
        // still found; beyond that, tracking drops.
        AABB box = this.getBoundingBox().inflate(ITEM_DETECT_RANGE * 2);
        List<ItemEntity> items = this.level().getEntitiesOfClass(ItemEntity.class, box);
        for (ItemEntity ie : items) {
            if (ie.getUUID().equals(uuid)) return ie;
        }
        return null;
    }

    @Nullable
    private ItemEntity findNearestItem() {
        AABB searchBox = this.getBoundingBox().inflate(ITEM_DETECT_RANGE);
        List<ItemEntity> items = this.level().getEntitiesOfClass(ItemEntity.class, searchBox, ie -> ie.isAlive() && !ie.isRemoved());
        ItemEntity closest = null;
        // The search box is a cube, so starting at 8 squared (64) rules out items in its corners
        // that are more than 8 blocks away.
        double closestDistSq = ITEM_DETECT_RANGE * ITEM_DETECT_RANGE;
        for (ItemEntity ie : items) {
            double distSq = ie.distanceToSqr(this);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = ie;
            }
        }
        return closest;
    }

    private void spinAroundItem(ItemEntity item) {
        // At 0.15 radians per tick a full circle takes about 42 ticks, so a 100-tick spin makes
        // about 2.4 laps.
        spinAngle += 0.15;
        if (spinAngle > Math.PI * 2) spinAngle -= Math.PI * 2;
        double targetX = item.getX() + Math.cos(spinAngle) * ITEM_CIRCLE_RADIUS;
        double targetZ = item.getZ() + Math.sin(spinAngle) * ITEM_CIRCLE_RADIUS;
        double targetY = item.getY();
        // Repaths when the last path ends or every 10 ticks, so the moving point on the circle is
        // followed.
        if (this.getNavigation().isDone() || this.tickCount % 10 == 0) {
            this.getNavigation().moveTo(targetX, targetY, targetZ, 1.2);
        }
        double dx = item.getX() - this.getX();
        double dz = item.getZ() - this.getZ();
        // Subtracting 90 degrees turns the atan2 angle into Minecraft yaw: an item straight toward
        // +Z gives atan2 of 90 degrees, which becomes yaw 0, facing +Z.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // =========================================================
    // Owner utilities / Particles
    // =========================================================
    @Nullable
    private Player getServerOwner() {
        // Returns null on the client and when the owner is not online on this server.
        if (ownerUUID == null) return null;
        if (this.level().isClientSide()) return null;
        if (this.level().getServer() == null) return null;
        return this.level().getServer().getPlayerList().getPlayer(ownerUUID);
    }

    /**
     * Callers on the client always get null, since the lookup works only on the server.
     */
    @Nullable
    public Player getOwner() { return getServerOwner(); }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    private void spawnHeartParticle() {
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + this.getBbHeight() + 0.3, this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // =========================================================
    // GeckoLib
    // =========================================================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition time of 0 makes it switch between sit and idle at once; riding a head also
        // uses the sit loop.
        registrar.add(new AnimationController<>(this, "main_controller", 0, state -> {
            AnimationController<?> ctrl = state.getController();
            boolean useSit = isSitting() || isOnHead();
            String desiredName = useSit ? "animation.lil_integry.sit" : "animation.lil_integry.idle";
            RawAnimation desired = useSit ? ANIM_SIT : ANIM_IDLE;
            // The animation is set only when its name changes, so the looping animation is not
            // restarted every frame.
            if (!isCurrentAnim(ctrl, desiredName)) {
                ctrl.forceAnimationReset();
                ctrl.setAnimation(desired);
            }
            return PlayState.CONTINUE;
        }));
    }

    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        // There is no current animation before the first one is set, which counts as no match.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // =========================================================
    // Sound
    // =========================================================
    @Override @Nullable protected SoundEvent getAmbientSound() { return null; }
    /**
     * Reuses the player's hurt and death sounds.
     */
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PLAYER_HURT; }
    @Override @Nullable protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
    /**
     * A constant pitch replaces the usual random variation between sounds.
     */
    public float getVoicePitch() { return 1.0F; }

    /**
     * Leashing also keeps an untamed one from expiring while the leash is on.
     */
    @Override public boolean canBeLeashed() { return true; }
}
