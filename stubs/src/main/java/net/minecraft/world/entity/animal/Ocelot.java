// Stand-in for Minecraft's Ocelot (host).
package net.minecraft.world.entity.animal;

public class Ocelot extends Animal {
}
