// Stand-in for Minecraft's EquipmentSlotGroup (host).
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
}
