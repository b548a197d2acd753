// Stand-in for Minecraft's EntityType (host).
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
