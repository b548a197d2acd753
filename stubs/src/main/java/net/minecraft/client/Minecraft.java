// Stand-in for Minecraft's Minecraft (host).
package net.minecraft.client;

public class Minecraft {
}
