// Stand-in for Minecraft's Entity (host).
package net.minecraft.world.entity;

public abstract class Entity {
}
