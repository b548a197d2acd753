// Stand-in for Minecraft's DataComponents (host): the component keys item stacks carry.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Rarity> RARITY = register("rarity");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    public static final DataComponentType<FoodProperties> FOOD = register("food");

    /**
     * Keys here are plain named records that sit in no registry and carry no codecs; Minecraft
     * registers each one in its data component type registry with its codecs.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new Named<>("minecraft:" + name);
    }

    private record Named<T>(String name) implements DataComponentType<T> {
        @Override
        public String toString() {
            return name;
        }
    }
}
