// Stand-in for Minecraft's SpawnPlacementType (host): where a type may be placed when spawning.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
