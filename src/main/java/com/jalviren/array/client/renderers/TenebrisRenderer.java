/*
 * Renders the tenebris entity through a GeckoLib model with a fixed texture, no ground shadow, and
 * a uniform doubling of size applied at the model scaling step. The render override only passes
 * through to the parent, which drives the scaling call.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.TenebrisModel;
import com.jalviren.array.entity.TenebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TenebrisRenderer extends GeoEntityRenderer<TenebrisEntity> {

    /**
     * Same factor on every axis, so a model one block tall is drawn two blocks tall.
     */
    private static final float RENDER_SCALE = 2.0F;

    public TenebrisRenderer(EntityRendererProvider.Context context) {
        super(context, new TenebrisModel());
        // Zero radius means no ground shadow under the doubled model.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(TenebrisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/tenebris.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, TenebrisEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight,
                                    int packedOverlay) {
        // Does not use the width and height scale arguments, so the size is fixed at RENDER_SCALE.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }

    @Override
    public void render(TenebrisEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Adds nothing beyond the parent's rendering; any per-frame change would go before or
        // after this call.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
