/*
 * Draws the Nearby entity as a plain player-shaped humanoid with one fixed texture, no layers, no
 * shadow and full-bright lighting. It never shows a name tag.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.NearbyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class NearbyEntityRenderer extends MobRenderer<NearbyEntity, HumanoidModel<NearbyEntity>> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/nearby/nearby.png");

    public NearbyEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.0F);
        // No layers are added after this, so only the base humanoid body draws.
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(NearbyEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(NearbyEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // 0xF000F0 packs maximum block and sky light, so the figure looks equally bright in any
        // surroundings.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    /**
     * The empty body means no name tag is drawn, even for an entity with a custom name.
     */
    @Override
    protected void renderNameTag(NearbyEntity entity, Component name, PoseStack stack, MultiBufferSource buffer, int light, float partialTick) {
    }

    @Override
    protected boolean shouldShowName(NearbyEntity entity) {
        // Also false, so the name check never asks for a tag in the first place.
        return false;
    }
}
