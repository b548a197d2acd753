// Stand-in for Minecraft's Player (host): profile, inventory, abilities, cooldowns, food and the messages it received.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private int sleepCounter;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public final List<ReceivedMessage> receivedMessages = new ArrayList<>();

    public record ReceivedMessage(Component text, boolean actionBar) {
    }

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.setUUID(gameProfile.getId());
        this.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /**
     * Always false here; in the game the client and server players report their game mode.
     */
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also makes players immune to drowning, fall, fire and freeze damage when those
        // game rules are off.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        // As the game's rideTick: a rider who wants to stop riding (holds sneak) gets off, and the server lets go of the key.
        if (!level().isClientSide && isPassenger() && isShiftKeyDown()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        super.tick();
        inventory.tick();
        cooldowns.tick();
        // The game keeps counting for a few ticks after waking before it resets; here the timer
        // drops to 0 at once.
        sleepCounter = isSleeping() ? Math.min(sleepCounter + 1, 100) : 0;
    }

    public int getSleepTimer() {
        return sleepCounter;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            default -> { }
        }
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // Both arguments are ignored; the game uses them to set the sleep timer and update the
        // level's sleeping players.
        stopSleeping();
    }

    public void attack(Entity target) {
        if (!target.isAttackable()) return;
        ItemStack weapon = getMainHandItem();
        if (!weapon.isEmpty() && weapon.getItem().onLeftClickEntity(weapon, this, target)) return;
        // Plain attack damage; the game also scales by attack cooldown and adds critical, sweep
        // and knockback effects.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
            if (target instanceof LivingEntity living && !weapon.isEmpty()) weapon.getItem().hurtEnemy(weapon, living, this);
        }
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * ((float) Math.PI * 2F);
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            double yaw = Math.toRadians(getYRot());
            double pitch = Math.toRadians(getXRot());
            item.setDeltaMovement(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1, Math.cos(yaw) * Math.cos(pitch) * 0.3);
        }
        if (!level().isClientSide) addDrop(item);
        return item;
    }

    public OptionalInt openMenu(@Nullable MenuProvider menu) {
        return OptionalInt.empty();
    }

    @Override
    protected void dropEquipment() {
        // The game also destroys items cursed with vanishing before dropping the rest.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // Only records the message; the game's base Player does nothing here and its subclasses
        // deliver it.
        receivedMessages.add(new ReceivedMessage(message, actionBar));
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(new ReceivedMessage(message, false));
    }
}
