// Stand-in for Minecraft's MobSpawnType (host).
package net.minecraft.world.entity;

public enum MobSpawnType {
}
