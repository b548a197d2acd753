// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer (host).
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
