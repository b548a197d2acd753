// Stand-in for Minecraft's HumanoidArmorLayer (host).
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.HumanoidModel<T>, A extends net.minecraft.client.model.HumanoidModel<T>> extends RenderLayer<T, M> {
}
