/*
 * Renders the thren entity through a GeckoLib model with a fixed texture and no ground shadow. At
 * the model scaling step it is first lowered, then enlarged three and a half times. The order of
 * those two steps decides how far it sinks. The render override simply defers to the parent.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ThrenModel;
import com.jalviren.array.entity.ThrenEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ThrenRenderer extends GeoEntityRenderer<ThrenEntity> {

    /**
     * Uniform factor on all axes, so one model unit becomes 3.5 blocks.
     */
    private static final float RENDER_SCALE = 3.5F;

    public ThrenRenderer(EntityRendererProvider.Context context) {
        super(context, new ThrenModel());
        // Zero radius means no ground shadow is drawn.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(ThrenEntity entity) {
        return ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "textures/entity/thren.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, ThrenEntity animatable,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight,
                                    int packedOverlay) {
        // Translating before scaling keeps the drop at 1.5 blocks; done after the scale it would
        // become 1.5 * 3.5 = 5.25 blocks.
        poseStack.translate(0.0, -1.5, 0.0);
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }

    @Override
    public void render(ThrenEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
