// Stand-in for Minecraft's MinecraftServer (host).
package net.minecraft.server;

public class MinecraftServer {
}
