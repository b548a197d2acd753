// Stand-in for Minecraft's Entity (host): positions, rotations, motion, data and ticking only (no collision).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private boolean onGround;
    public boolean noPhysics;
    private boolean noGravity;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public float fallDistance;
    public int invulnerableTime;
    private boolean invulnerable;
    private boolean invisible;
    private boolean silent;
    private boolean swimming;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    @Nullable private Component customName;
    private boolean customNameVisible;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = this.dimensions.makeBoundingBox(this.position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    // ---- position ----
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockY() { return (int) Math.floor(position.y); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(xo + (getX() - xo) * partialTicks, yo + (getY() - yo) * partialTicks, zo + (getZ() - zo) * partialTicks);
    }
    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = this.dimensions.makeBoundingBox(this.position);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setOldPosAndRot();
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relativeMovements, float yRot, float xRot) {
        double nx = relativeMovements.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relativeMovements.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relativeMovements.contains(RelativeMovement.Z) ? getZ() + z : z;
        float nyRot = relativeMovements.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float nxRot = relativeMovements.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        if (level == this.level) {
            moveTo(nx, ny, nz, nyRot, nxRot);
            setYHeadRot(nyRot);
            return true;
        }
        Entity copy = getType().create(level);
        if (copy == null) return false;
        copy.load(saveWithoutId(new CompoundTag()));
        copy.moveTo(nx, ny, nz, nyRot, nxRot);
        copy.setYHeadRot(nyRot);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        level.addFreshEntity(copy);
        return true;
    }
    public void setOldPosAndRot() {
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }
    /** No collision but the floor: a move down stops on top of the first block it meets that isn't air. */
    public void move(MoverType type, Vec3 movement) {
        double x = getX() + movement.x, y = getY() + movement.y, z = getZ() + movement.z;
        boolean landed = false;
        for (int by = (int) Math.ceil(getY()) - 1; movement.y < 0.0 && by >= Math.floor(y); by--) {
            if (!level().getBlockState(BlockPos.containing(x, by, z)).isAir()) {
                y = by + 1.0;
                landed = true;
                break;
            }
        }
        setPos(x, y, z);
        // As the game's: on the ground after a move that a block stopped on its way down.
        this.onGround = landed;
    }
    public void moveRelative(float amount, Vec3 relative) {
        double len = relative.x * relative.x + relative.y * relative.y + relative.z * relative.z;
        if (len < 1.0E-7) return;
        Vec3 input = len > 1.0 ? relative.normalize() : relative;
        input = input.scale(amount);
        double sin = Math.sin(getYRot() * (Math.PI / 180.0));
        double cos = Math.cos(getYRot() * (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(new Vec3(input.x * cos - input.z * sin, input.y, input.z * cos + input.x * sin)));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        this.hasImpulse = true;
    }
    public void push(Entity entity) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx = dx / max * Math.min(1.0, 1.0 / max) * 0.05;
            dz = dz / max * Math.min(1.0, 1.0 / max) * 0.05;
            // Both pushes happen whenever the entities are at least 0.01 apart on x or z.
            // Minecraft also skips the push when the two ride the same vehicle or either has
            // noPhysics, and it leaves an entity that is carrying passengers unpushed.
            if (isPushable()) push(-dx, 0.0, -dz);
            if (entity.isPushable()) entity.push(dx, 0.0, dz);
        }
    }
    public boolean isPushable() { return false; }
    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity entity) { return entity.canBeCollidedWith() && !isPassengerOfSameVehicle(entity); }
    private boolean isPassengerOfSameVehicle(Entity entity) { return vehicle != null && vehicle == entity.vehicle; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }

    // ---- bounding box and size ----
    public AABB getBoundingBox() { return bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = (getBbWidth() * 2.0 + getBbHeight()) / 3.0 * 64.0;
        return distance < size * size;
    }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.bb = this.dimensions.makeBoundingBox(this.position);
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTicks) {
        Vec3 p = getPosition(partialTicks);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public float maxUpStep() { return 0.0F; }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F)); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float x = xRot * ((float) Math.PI / 180F);
        float y = -yRot * ((float) Math.PI / 180F);
        double cy = Math.cos(y), sy = Math.sin(y), cx = Math.cos(x), sx = Math.sin(x);
        return new Vec3(sy * cx, -sx, cy * cx);
    }
    /**
     * The partialTicks argument is ignored, so the vector comes from the current rotation;
     * Minecraft interpolates pitch and yaw between the last and the current tick.
     */
    public Vec3 getViewVector(float partialTicks) { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getForward() { return calculateViewVector(getXRot(), getYRot()); }
    public Direction getDirection() {
        int i = (int) Math.floor(getYRot() / 90.0 + 0.5) & 3;
        return switch (i) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // ---- distances ----
    public float distanceTo(Entity entity) {
        double dx = getX() - entity.getX(), dy = getY() - entity.getY(), dz = getZ() - entity.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity entity) { return distanceToSqr(entity.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public boolean closerThan(Entity entity, double distance) { return distanceToSqr(entity) < distance * distance; }

    // ---- flags ----
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer();
    }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    /**
     * Always false in this stub; Minecraft reads the sprinting flag from the entity's synced data.
     */
    public boolean isSprinting() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSpectator() { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean canFreeze() { return true; }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    /**
     * These wall and fluid checks always give false here, so no entity counts as being in a wall,
     * water or lava; Minecraft works them out from the blocks and fluids the entity overlaps.
     */
    public boolean isInWall() { return false; }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean canDrownInFluidType(FluidType type) { return true; }
    public int getMaxAirSupply() { return 300; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxFallDistance() { return 3; }
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) this.fallDistance = 0.0F;
        else if (y < 0.0) this.fallDistance -= (float) y;
    }
    protected void playStepSound(BlockPos pos, BlockState state) { }

    // ---- fire ----
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) Math.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    public void clearFire() { setRemainingFireTicks(0); }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    // ---- names ----
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }
    public void sendSystemMessage(Component message) { }
    /**
     * Always false here, even for level 0; Minecraft compares the entity's permission level, which
     * is 0 for a plain entity, against the argument, so a request for level 0 passes.
     */
    public boolean hasPermissions(int level) { return false; }

    // ---- damage ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        return false;
    }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isAlive() { return !isRemoved(); }

    // ---- removal ----
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) this.removalReason = reason;
        if (reason.shouldDestroy()) { ejectPassengers(); stopRiding(); }
    }
    public void onClientRemoval() { }
    public void onAddedToLevel() { }
    public void onRemovedFromLevel() { }
    public void checkDespawn() { }
    public void startSeenByPlayer(ServerPlayer player) { }
    public void stopSeenByPlayer(ServerPlayer player) { }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    /**
     * The force argument is ignored and nothing checks whether this entity may ride the vehicle;
     * Minecraft refuses the ride when force is false and canRide fails.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPose(Pose.STANDING);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void ejectPassengers() {
        for (Entity e : List.copyOf(passengers)) e.stopRiding();
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return new Vec3(getX(), getY() + getBbHeight(), getZ());
    }

    // ---- sounds and drops ----
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound((Player) null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    @Nullable protected List<ItemEntity> capturedDrops;

    @Nullable public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        addDrop(item);
        return item;
    }

    protected void addDrop(ItemEntity item) {
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
    }

    // ---- ticking ----
    public void tick() { baseTick(); }

    public void baseTick() {
        setOldPosAndRot();
        this.tickCount++;
        // Burning only counts down here; Minecraft also deals one point of fire damage every 20
        // ticks to a burning entity that is not fire-immune and not in lava.
        if (remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else remainingFireTicks--;
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() { discard(); }

    // ---- saving ----
    /** The type id and the entity's own save, as a level keeps it; false for a player or a removed entity, which a level does not keep. */
    public boolean save(CompoundTag tag) {
        // Any removed entity is refused here, while Minecraft still saves an entity removed with
        // UNLOADED_TO_CHUNK, because its RemovalReason carries a save flag that this enum lacks.
        if (isRemoved() || this instanceof Player) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position, motion and rotation go under single-value keys such as PosX, MotionY and Yaw;
        // Minecraft writes them as the list tags Pos, Motion and Rotation, so tags written by one
        // do not load in the other.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", getYRot());
        tag.putFloat("Pitch", getXRot());
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Silent", silent);
        tag.putBoolean("CustomNameVisible", customNameVisible);
        // Only the plain text of the name is kept, and load turns it back into a literal, so
        // styling is lost; Minecraft stores the whole component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        // Tags are joined into one newline-separated string here; Minecraft writes a list tag of
        // strings under the same key.
        if (!tags.isEmpty()) tag.putString("Tags", String.join("\n", tags));
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        setOldPosAndRot();
        this.fallDistance = tag.getFloat("FallDistance");
        this.remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("Air")) this.airSupply = tag.getInt("Air");
        this.onGround = tag.getBoolean("OnGround");
        this.invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        this.noGravity = tag.getBoolean("NoGravity");
        this.silent = tag.getBoolean("Silent");
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        if (tag.contains("CustomName")) this.customName = Component.literal(tag.getString("CustomName"));
        this.tags.clear();
        if (tag.contains("Tags")) for (String t : tag.getString("Tags").split("\n")) if (!t.isEmpty()) this.tags.add(t);
        if (tag.contains("NeoForgeData")) this.persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) { }

    protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + "/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }
}
