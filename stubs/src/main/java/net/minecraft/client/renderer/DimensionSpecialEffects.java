// Stand-in for Minecraft's DimensionSpecialEffects (host).
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
}
