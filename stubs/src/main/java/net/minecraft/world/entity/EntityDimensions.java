// Stand-in for Minecraft's EntityDimensions (host).
package net.minecraft.world.entity;

public class EntityDimensions {
}
