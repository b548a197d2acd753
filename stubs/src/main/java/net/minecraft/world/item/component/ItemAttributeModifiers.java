// Stand-in for Minecraft's ItemAttributeModifiers (host).
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
