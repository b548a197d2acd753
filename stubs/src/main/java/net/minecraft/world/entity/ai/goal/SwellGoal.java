// Stand-in for Minecraft's SwellGoal (host).
package net.minecraft.world.entity.ai.goal;

public class SwellGoal extends Goal {
}
