/*
 * Draws OssusEntity with GeckoLib. The model comes from OssusModel, and this class fixes only the
 * texture and the shadow.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.OssusModel;
import com.jalviren.array.entity.OssusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for OssusEntity, drawing OssusModel with its texture.
 */
public class OssusRenderer extends GeoEntityRenderer<OssusEntity> {

    public OssusRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new OssusModel());
        // Shadow radius of 0.8 blocks.
        this.shadowRadius = 0.8f;
    }

    @Override
    public ResourceLocation getTextureLocation(OssusEntity entity) {
        // Returns one fixed texture for every Ossus.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/ossus.png");
    }
}
