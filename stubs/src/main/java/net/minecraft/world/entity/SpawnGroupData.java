// Stand-in for Minecraft's SpawnGroupData (host).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
