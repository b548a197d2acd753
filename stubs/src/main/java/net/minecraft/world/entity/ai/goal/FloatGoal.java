// Stand-in for Minecraft's FloatGoal (host).
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}
