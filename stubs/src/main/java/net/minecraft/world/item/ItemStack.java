// Stand-in for Minecraft's ItemStack (host): an item, a count and data components patched over the item's defaults.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    private static final Object REMOVED = new Object();

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int increment) {
        setCount(this.count + increment);
    }

    public void shrink(int decrement) {
        grow(-decrement);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // An empty stack reports no components here, even one of a real item shrunk to 0, so its
        // max stack size reads 1; Minecraft returns the stack's components whatever its count.
        if (isEmpty()) return null;
        Object value = patch.containsKey(type) ? patch.get(type) : item.defaultComponent(type);
        return value == REMOVED ? null : (T) value;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<Object>) type);
        if (value == null) {
            remove(type);
        } else if (item != null && Objects.equals(item.defaultComponent(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return old;
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue)));
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item != null && item.hasDefaultComponent(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    @Nullable
    public FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        return get(DataComponents.FOOD);
    }

    public static boolean isSameItemSameComponents(ItemStack stack, ItemStack other) {
        if (!stack.is(other.getItem())) return false;
        if (stack.isEmpty() && other.isEmpty()) return true;
        return stack.patch.equals(other.patch);
    }

    public static boolean matches(ItemStack stack, ItemStack other) {
        if (stack == other) return true;
        return stack.getCount() == other.getCount() && isSameItemSameComponents(stack, other);
    }

    /** The item's id, the count and the custom data, as a player's save keeps a stack. */
    public Tag save(HolderLookup.Provider registries) {
        // Writes only the id, the count and the custom data, the last under its own key, and does
        // not throw on an empty stack; Minecraft writes every changed component under a components
        // compound and throws when the stack is empty.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("custom_data", data.copyTag());
        return tag;
    }

    /** The stack save() wrote; empty when its id names no item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.getInt("count"));
        if (tag.contains("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound("custom_data")));
        return stack;
    }

    /** The stack save() wrote; none when its id names no item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // A tag that is not a compound throws ClassCastException here, where Minecraft logs the
        // invalid item and returns an empty Optional.
        ItemStack stack = parseOptional(registries, (CompoundTag) tag);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
