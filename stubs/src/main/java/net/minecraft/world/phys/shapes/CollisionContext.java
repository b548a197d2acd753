// Stand-in for Minecraft's CollisionContext (host).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
