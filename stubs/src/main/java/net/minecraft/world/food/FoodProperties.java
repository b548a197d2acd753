// Stand-in for Minecraft's FoodProperties (host).
package net.minecraft.world.food;

public class FoodProperties {
}
