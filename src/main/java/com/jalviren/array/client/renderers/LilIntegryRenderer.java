/*
 * Draws Lil Integry through GeckoLib with its own model, one fixed texture, a small shadow and a
 * uniform scale.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.LilIntegryModel;
import com.jalviren.array.entity.LilIntegryEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class LilIntegryRenderer extends GeoEntityRenderer<LilIntegryEntity> {

    /**
     * A value of 1 leaves the baked size unchanged; this constant is the single place to resize
     * the model.
     */
    private static final float RENDER_SCALE = 1f;

    public LilIntegryRenderer(EntityRendererProvider.Context context) {
        super(context, new LilIntegryModel());
        this.shadowRadius = 0.2f;
    }

    @Override
    public ResourceLocation getTextureLocation(LilIntegryEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/lil_integry.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    LilIntegryEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // Because this step is overridden, the width and height scales passed in are ignored and
        // the size comes from RENDER_SCALE alone.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
