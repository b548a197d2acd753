// Stand-in for Minecraft's Goal (host).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
