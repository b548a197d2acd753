/*
 * Draws the shadow entity with the player-shaped humanoid model and a fixed texture, with no
 * render layers, no ground shadow and no name tag. The incoming light value is swapped for a
 * constant. As a result, the entity's brightness does not depend on the light around it.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.ShadowEntity;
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
public class ShadowEntityRenderer
extends MobRenderer<ShadowEntity, HumanoidModel<ShadowEntity>> {

    /**
     * Shared by every shadow entity; nothing selects a different texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "brokenarray", "textures/entity/shadow/shadow.png");

    public ShadowEntityRenderer(EntityRendererProvider.Context ctx) {
        // Zero shadow radius, so no ground shadow appears under the entity.
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.0F);
        // Clearing the inherited layers means only the base body is drawn.
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(ShadowEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // 0xF000F0 packs block light and sky light both at their maximum of 15, so the model is
        // fully lit even in darkness.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    /**
     * Empty body, so even if the parent calls this no tag is drawn.
     */
    @Override
    protected void renderNameTag(ShadowEntity entity, Component name,
                                 PoseStack stack, MultiBufferSource buffer,
                                 int light, float partialTick) {
    }

    @Override
    protected boolean shouldShowName(ShadowEntity entity) {
        // Always false, so the parent never asks for a tag.
        return false;
    }
}
