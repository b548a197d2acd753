// Stand-in for Minecraft's EquipmentSlotGroup (host): which slots an attribute modifier applies in.
package net.minecraft.world.entity;

/**
 * Tests slots with a switch and has none of Minecraft's ids, serialized names or codecs.
 */
public enum EquipmentSlotGroup {
    ANY,
    MAINHAND,
    OFFHAND,
    HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    ARMOR,
    BODY;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case MAINHAND -> slot == EquipmentSlot.MAINHAND;
            case OFFHAND -> slot == EquipmentSlot.OFFHAND;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case FEET -> slot == EquipmentSlot.FEET;
            case LEGS -> slot == EquipmentSlot.LEGS;
            case CHEST -> slot == EquipmentSlot.CHEST;
            case HEAD -> slot == EquipmentSlot.HEAD;
            case ARMOR -> slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
            case BODY -> slot == EquipmentSlot.BODY;
        };
    }
}
