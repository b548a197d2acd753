// Stand-in for Minecraft's ArmorItem (host).
package net.minecraft.world.item;

public class ArmorItem extends Item {
}
