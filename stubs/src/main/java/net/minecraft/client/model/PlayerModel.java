// Stand-in for Minecraft's PlayerModel (host).
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
}
