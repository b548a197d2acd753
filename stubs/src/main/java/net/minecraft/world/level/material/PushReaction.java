// Stand-in for Minecraft's PushReaction (host).
package net.minecraft.world.level.material;

public enum PushReaction {
}
