// Stand-in for Minecraft's Bogged (host).
package net.minecraft.world.entity.monster;

public class Bogged extends AbstractSkeleton {
}
