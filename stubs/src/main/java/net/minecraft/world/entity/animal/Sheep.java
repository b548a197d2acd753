// Stand-in for Minecraft's Sheep (host).
package net.minecraft.world.entity.animal;

public class Sheep extends Animal {
}
