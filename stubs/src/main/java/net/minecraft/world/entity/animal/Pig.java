// Stand-in for Minecraft's Pig (host).
package net.minecraft.world.entity.animal;

public class Pig extends Animal {
}
