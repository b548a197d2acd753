/*
 * Draws the Galgalim entity through GeckoLib, using GalgalimModel and one fixed texture in the
 * brokenarray namespace. The model is enlarged uniformly and casts no ground shadow. Drawing is
 * skipped entirely on any frame in which the entity reports itself invisible to the renderer.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.GalgalimModel;
import com.jalviren.array.entity.GalgalimEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GalgalimRenderer extends GeoEntityRenderer<GalgalimEntity> {

    /**
     * One factor is applied on all three axes, so the baked model is drawn at 2.14 times its
     * authored size.
     */
    private static final float RENDER_SCALE = 2.14f;

    public GalgalimRenderer(EntityRendererProvider.Context context) {
        super(context, new GalgalimModel());
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(GalgalimEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/galgalim.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    GalgalimEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // This replaces the scaling step outright, so the widthScale and heightScale passed in are
        // never applied.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }

    @Override
    public void render(GalgalimEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning before super.render skips the model, its layers and everything else the parent
        // would draw this frame.
        if (entity.isInvisibleForRenderer()) return;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
