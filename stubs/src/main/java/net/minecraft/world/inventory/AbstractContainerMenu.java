// Stand-in for Minecraft's AbstractContainerMenu (host).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
