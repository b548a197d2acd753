// Stand-in for Minecraft's Cat (host).
package net.minecraft.world.entity.animal;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
}
