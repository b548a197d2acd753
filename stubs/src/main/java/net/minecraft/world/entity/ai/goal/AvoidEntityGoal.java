// Stand-in for Minecraft's AvoidEntityGoal (host).
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal<T extends net.minecraft.world.entity.LivingEntity> extends Goal {
}
