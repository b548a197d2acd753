// Stand-in for Minecraft's EquipmentSlot (host).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"),
    OFFHAND(Type.HAND, 1, "offhand"),
    FEET(Type.HUMANOID_ARMOR, 0, "feet"),
    LEGS(Type.HUMANOID_ARMOR, 1, "legs"),
    CHEST(Type.HUMANOID_ARMOR, 2, "chest"),
    HEAD(Type.HUMANOID_ARMOR, 3, "head"),
    BODY(Type.ANIMAL_ARMOR, 0, "body");

    private final Type type;
    private final String name;

    /**
     * The index argument is dropped, unlike Minecraft, which keeps it for getIndex.
     */
    EquipmentSlot(Type type, int index, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() { return type; }

    public String getName() { return name; }

    public enum Type {
        HAND,
        HUMANOID_ARMOR,
        ANIMAL_ARMOR
    }
}
