// Stand-in for Minecraft's EquipmentSlot (host).
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
