/*
 * Renders the obsolete entity through a GeckoLib model with a fixed texture, no ground shadow and
 * a uniform fourfold enlargement applied at the model scaling step.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ObsoleteModel;
import com.jalviren.array.entity.ObsoleteEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@OnlyIn(Dist.CLIENT)
public class ObsoleteRenderer extends GeoEntityRenderer<ObsoleteEntity> {
    /**
     * Uniform factor for all three axes, so a model one block tall is drawn four blocks tall.
     */
    private static final float RENDER_SCALE = 4.0F;

    public ObsoleteRenderer(EntityRendererProvider.Context context) {
        super(context, new ObsoleteModel());
        // Zero radius means no ground shadow is drawn, even though the model is enlarged.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(ObsoleteEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/obsolete.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ObsoleteEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // Replaces the parent's scaling, so the width and height scale arguments are unused and
        // the size stays at RENDER_SCALE whatever they hold.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
