// Stand-in for Minecraft's EntityRenderer (host).
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}
