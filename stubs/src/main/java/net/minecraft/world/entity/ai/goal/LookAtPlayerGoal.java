// Stand-in for Minecraft's LookAtPlayerGoal (host).
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
}
