// Stand-in for Minecraft's AbstractHorse (host).
package net.minecraft.world.entity.animal.horse;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
}
