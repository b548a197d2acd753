// Stand-in for Minecraft's Cow (host).
package net.minecraft.world.entity.animal;

public class Cow extends Animal {
}
