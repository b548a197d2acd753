/*
 * A GeckoLib renderer for the reinforced Ossus. ReinforcedOssusModel provides the shape and
 * animation, and this class provides the texture and a slightly larger shadow than the plain
 * Ossus.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ReinforcedOssusModel;
import com.jalviren.array.entity.ReinforcedOssusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for ReinforcedOssusEntity, drawing ReinforcedOssusModel with its texture.
 */
public class ReinforcedOssusRenderer extends GeoEntityRenderer<ReinforcedOssusEntity> {

    public ReinforcedOssusRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ReinforcedOssusModel());
        // A 1.0-block shadow, against 0.8 for OssusRenderer.
        this.shadowRadius = 1.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ReinforcedOssusEntity entity) {
        // The file name is written without an underscore, as "reinforcedossus".
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/reinforcedossus.png");
    }
}
