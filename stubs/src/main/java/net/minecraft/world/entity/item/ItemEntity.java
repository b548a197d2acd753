// Stand-in for Minecraft's ItemEntity (host): a dropped stack that falls, ages and is picked up by players.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.setDeltaMovement(dx, dy, dz);
        this.setItem(stack);
    }

    /**
     * Defines no synced data, unlike the game, which syncs the item stack to clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setThrower(Entity entity) {
        this.thrower = entity.getUUID();
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setPickUpDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) motion = motion.add(0.0, -0.04, 0.0);
        double x = getX() + motion.x, y = getY() + motion.y, z = getZ() + motion.z;
        BlockPos below = BlockPos.containing(x, y, z);
        // Unlike the game's collision-checked move, a fall stops only when a non-air block sits at
        // the new position, and the item is set on top of it.
        boolean landed = motion.y <= 0.0 && !level().getBlockState(below).isAir();
        if (landed) {
            y = below.getY() + 1.0;
            motion = new Vec3(motion.x * 0.5, 0.0, motion.z * 0.5);
        }
        setOnGround(landed);
        setPos(x, y, z);
        setDeltaMovement(motion.scale(0.98));
        if (level().isClientSide) return;
        // Unlike the game, an age of -32768 does not stop the item from expiring.
        if (++age >= LIFETIME) {
            discard();
            return;
        }
        if (pickupDelay == 0) {
            for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                playerTouch(player);
                if (isRemoved()) return;
            }
        }
    }

    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay != 0 || !player.isAlive() || player.isSpectator()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The game writes Age and PickupDelay as shorts and also saves Health and Owner.
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item"));
    }
}
