// Stand-in for Minecraft's Ingredient (host): a set of items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(Set.of());

    private final Set<Item> items;

    private Ingredient(Set<Item> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).collect(Collectors.toUnmodifiableSet()));
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        // An empty ingredient matches nothing here, not even an empty stack, while Minecraft's
        // empty ingredient accepts an empty stack.
        return stack != null && !stack.isEmpty() && items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
