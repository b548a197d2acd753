// Stand-in for Minecraft's ArmorItem (host): a wearable piece of an armor material for one slot, giving its armor and toughness there.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    protected final ArmorItem.Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public ArmorItem.Type getType() {
        return type;
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(getEquipmentSlot());
        if (ItemStack.matches(stack, worn)) return InteractionResultHolder.fail(stack);
        // Unlike the real item, the held stack is copied and not cleared, the curse that prevents
        // changing armor is not checked, and the old piece is returned even when the slot was
        // empty.
        player.setItemSlot(getEquipmentSlot(), stack.copy());
        return InteractionResultHolder.sidedSuccess(worn, level.isClientSide());
    }

    /** Its material's defense and toughness as armor and armor toughness, in its own slot. */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        EquipmentSlotGroup group = EquipmentSlotGroup.valueOf(type.getSlot().name());
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        // Only armor and toughness; the real item also adds knockback resistance when the material
        // has any.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, getDefense(), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.value().toughness(), AttributeModifier.Operation.ADD_VALUE), group)
                .build();
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    public Holder<SoundEvent> getEquipSound() {
        return material.value().equipSound();
    }

    @Override
    public int getEnchantmentValue() {
        return material.value().enchantmentValue();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots"),
        BODY(EquipmentSlot.BODY, "body");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }
    }
}
