/*
 * Renders the obsolete tendril entity through a GeckoLib model with one fixed texture, no ground
 * shadow, and a uniform fourfold enlargement applied at the model scaling step.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ObsoleteTendrilModel;
import com.jalviren.array.entity.ObsoleteTendrilEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@OnlyIn(Dist.CLIENT)
public class ObsoleteTendrilRenderer extends GeoEntityRenderer<ObsoleteTendrilEntity> {
    /**
     * Applied equally on all three axes, so one model unit becomes four blocks.
     */
    private static final float RENDER_SCALE = 4.0f;

    public ObsoleteTendrilRenderer(EntityRendererProvider.Context context) {
        super(context, new ObsoleteTendrilModel());
        // Zero radius suppresses the ground shadow regardless of how large the scaled model is.
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ObsoleteTendrilEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/obsolete_tendril.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ObsoleteTendrilEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // The width and height scale arguments are not used, so the tendril's size never varies
        // with them and stays at RENDER_SCALE.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
