// Stand-in for Minecraft's EatBlockGoal (host).
package net.minecraft.world.entity.ai.goal;

public class EatBlockGoal extends Goal {
}
