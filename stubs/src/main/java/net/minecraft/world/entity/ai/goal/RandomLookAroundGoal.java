// Stand-in for Minecraft's RandomLookAroundGoal (host).
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
}
