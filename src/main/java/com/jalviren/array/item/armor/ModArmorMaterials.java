/*
 * Registers one armor material under the "brokenarray" namespace through a deferred register; the
 * supplier builds it when registration runs, taking per-slot defense from makeDefenseMap so only
 * the helmet slot gives armor.
 */
package com.jalviren.array.item.armor;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModArmorMaterials {

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "brokenarray");

    /**
     * Enchantability 20, toughness 3.0 and knockback resistance 0.15; the empty repair ingredient
     * matches no item, and the single undyeable layer points at the divine_crown texture.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DIVINE_CROWN =
            ARMOR_MATERIALS.register("divine_crown", () -> new ArmorMaterial(
                    makeDefenseMap(),
                    20,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(
                            ResourceLocation.fromNamespaceAndPath("brokenarray", "divine_crown"),
                            "",
                            false
                    )),
                    3.0F,
                    0.15F
            ));

    private static EnumMap<ArmorItem.Type, Integer> makeDefenseMap() {
        // Every ArmorItem.Type gets an entry, so a lookup for any slot finds a value: a helmet
        // yields 5 defense, every other slot 0.
        EnumMap<ArmorItem.Type, Integer> map = new EnumMap<>(ArmorItem.Type.class);
        map.put(ArmorItem.Type.HELMET,     5);
        map.put(ArmorItem.Type.CHESTPLATE, 0);
        map.put(ArmorItem.Type.LEGGINGS,   0);
        map.put(ArmorItem.Type.BOOTS,      0);
        map.put(ArmorItem.Type.BODY,       0);
        return map;
    }
}
