// Stand-in for Minecraft's ArmorMaterial (host): an armor material's numbers, sound, repair item and texture layers.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(
        Map<ArmorItem.Type, Integer> defense,
        int enchantmentValue,
        Holder<SoundEvent> equipSound,
        Supplier<Ingredient> repairIngredient,
        List<ArmorMaterial.Layer> layers,
        float toughness,
        float knockbackResistance) {

    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
    }
}
