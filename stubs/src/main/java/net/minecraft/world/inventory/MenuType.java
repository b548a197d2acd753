// Stand-in for Minecraft's MenuType (host).
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
