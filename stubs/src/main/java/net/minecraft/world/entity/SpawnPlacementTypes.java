// Stand-in for Minecraft's SpawnPlacementTypes (host).
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
