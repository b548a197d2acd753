// Stand-in for Minecraft's HumanoidModel (host).
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> {
}
