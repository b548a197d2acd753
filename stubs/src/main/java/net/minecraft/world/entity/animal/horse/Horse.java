// Stand-in for Minecraft's Horse (host).
package net.minecraft.world.entity.animal.horse;

public class Horse extends AbstractHorse {
}
