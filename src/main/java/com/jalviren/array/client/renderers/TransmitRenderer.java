/*
 * Renders the transmit entity through a GeckoLib model with a fixed texture, a ground shadow of
 * radius 0.4, and a uniform one-and-a-half-times enlargement applied at the model scaling step.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.TransmitModel;
import com.jalviren.array.entity.TransmitEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TransmitRenderer extends GeoEntityRenderer<TransmitEntity> {

    /**
     * Same factor on each axis, so one model unit is drawn 1.5 blocks large.
     */
    private static final float RENDER_SCALE = 1.5F;

    public TransmitRenderer(EntityRendererProvider.Context context) {
        super(context, new TransmitModel());
        // Unlike most renderers here, a nonzero shadow radius is kept.
        this.shadowRadius = 0.4F;
    }

    @Override
    public ResourceLocation getTextureLocation(TransmitEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/transmit.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, TransmitEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight,
                                    int packedOverlay) {
        // The width and height scale arguments are not used, so the size is fixed at RENDER_SCALE.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
