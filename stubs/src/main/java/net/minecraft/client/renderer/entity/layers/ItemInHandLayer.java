// Stand-in for Minecraft's ItemInHandLayer (host).
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends RenderLayer<T, M> {
}
