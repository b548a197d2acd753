/*
 * Draws Hazel through GeckoLib and picks the texture from the tamed flag and the colour variant.
 * When the entity reports it should not be visible, the model is hidden by scaling it to zero.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.HazelModel;
import com.jalviren.array.entity.HazelEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HazelRenderer extends GeoEntityRenderer<HazelEntity> {

    public HazelRenderer(EntityRendererProvider.Context context) {
        super(context, new HazelModel());
        this.shadowRadius = 0.3f;
    }

    /**
     * Sixteen names indexed by colour variant; each index maps to the texture hazel_<name>.png.
     */
    private static final String[] COLOR_NAMES = {
        "white", "orange", "magenta", "lightblue", "yellow", "lime",
        "pink", "gray", "lightgray", "cyan", "purple", "blue",
        "brown", "green", "red", "black"
    };

    @Override
    public ResourceLocation getTextureLocation(HazelEntity entity) {
        // An untamed Hazel uses the base texture, and its colour variant is not read.
        if (!entity.isTamedByPlayer()) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/hazel.png");
        }
        int colorIndex = entity.getColorVariant();
        // Any out-of-range index falls back to white. For example, 14 gives
        // textures/entity/hazel_red.png, while 16 or -1 give hazel_white.png.
        if (colorIndex < 0 || colorIndex >= COLOR_NAMES.length) colorIndex = 0;
        return ResourceLocation.fromNamespaceAndPath("brokenarray",
                "textures/entity/hazel_" + COLOR_NAMES[colorIndex] + ".png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    HazelEntity animatable, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        if (!animatable.isVisibleForRenderer()) {
            // Scaling to zero collapses every vertex to a point, so nothing shows while the rest
            // of rendering still runs. Neither branch applies the width and height scales passed
            // in.
            poseStack.scale(0, 0, 0);
        } else {
            poseStack.scale(1.0f, 1.0f, 1.0f);
        }
    }
}
