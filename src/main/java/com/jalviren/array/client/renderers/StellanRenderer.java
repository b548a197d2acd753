/*
 * A GeckoLib entity renderer for Stellan: StellanModel does the geometry and animation, and this
 * class sets the shadow and a constant texture.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.StellanModel;
import com.jalviren.array.entity.StellanEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for StellanEntity, drawing StellanModel with its texture.
 */
public class StellanRenderer extends GeoEntityRenderer<StellanEntity> {

    public StellanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StellanModel());
        // Shadow radius of half a block.
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(StellanEntity entity) {
        // The same location is returned whatever the entity's state.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/stellan.png");
    }
}
