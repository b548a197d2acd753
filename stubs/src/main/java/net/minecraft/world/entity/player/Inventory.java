// Stand-in for Minecraft's Inventory (host): a player's 36 main slots, 4 armor slots and offhand slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = slots(INVENTORY_SIZE);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> slots(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public static int getSelectionSize() {
        return 9;
    }

    public void tick() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) list.get(i).getItem().inventoryTick(list.get(i), player.level(), player, i, selected == i);
            }
        }
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < getSelectionSize() ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.split(stack.getCount()));
            return true;
        }
        // Unlike the game, which first tops up the selected and offhand stacks, merging here goes
        // only into main slots, in slot order.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
            }
        }
        return false;
    }

    public void dropAll() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack here = list.get(i);
                if (!here.isEmpty()) {
                    player.drop(here, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /** Each stack that is not empty, with its slot, as a player's save keeps the inventory. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) continue;
            CompoundTag tag = (CompoundTag) getItem(i).save(player.level().registryAccess());
            // Armor and offhand keep slot numbers 36 to 40 here; the game saves armor from 100 and
            // the offhand at 150, so these saves and the game's do not match.
            tag.putByte("Slot", (byte) i);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
        for (Tag tag : list) {
            CompoundTag slot = (CompoundTag) tag;
            setItem(slot.getByte("Slot") & 255, ItemStack.parseOptional(player.level().registryAccess(), slot));
        }
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        this.selected = other.selected;
    }
}
