// Stand-in for Minecraft's ClipContext (host).
package net.minecraft.world.level;

public class ClipContext {
}
