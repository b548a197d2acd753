// Stand-in for Minecraft's BossEvent (host).
package net.minecraft.world;

public abstract class BossEvent {
}
