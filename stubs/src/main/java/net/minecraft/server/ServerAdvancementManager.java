// Stand-in for Minecraft's ServerAdvancementManager (host).
package net.minecraft.server;

public class ServerAdvancementManager {
}
