// Stand-in for Minecraft's GameRenderer (host).
package net.minecraft.client.renderer;

public class GameRenderer {
}
