// Stand-in for Minecraft's Pose (host).
package net.minecraft.world.entity;

public enum Pose {
}
