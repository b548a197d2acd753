// Stand-in for Minecraft's KeyMapping (host).
package net.minecraft.client;

public class KeyMapping {
}
