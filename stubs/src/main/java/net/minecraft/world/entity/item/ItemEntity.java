// Stand-in for Minecraft's ItemEntity (host).
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
