// Stand-in for Minecraft's TickTask (host).
package net.minecraft.server;

public class TickTask {
}
