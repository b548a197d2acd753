/*
 * Draws Mortis through GeckoLib with its own model and a fixed texture, enlarged uniformly by 2.2
 * and with a wide 0.8 shadow.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.MortisModel;
import com.jalviren.array.entity.MortisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MortisRenderer extends GeoEntityRenderer<MortisEntity> {

    private static final float RENDER_SCALE = 2.2f;

    public MortisRenderer(EntityRendererProvider.Context context) {
        super(context, new MortisModel());
        this.shadowRadius = 0.8f;
    }

    @Override
    public ResourceLocation getTextureLocation(MortisEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/mortis.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    MortisEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // The width and height scales passed in are ignored, so every Mortis is drawn at 2.2 times
        // its model size whatever those values are.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
