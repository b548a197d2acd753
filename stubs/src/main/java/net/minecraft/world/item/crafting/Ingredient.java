// Stand-in for Minecraft's Ingredient (host).
package net.minecraft.world.item.crafting;

public class Ingredient {
}
