/*
 * A GeckoLib entity renderer for the rocket. AxiomRocketModel supplies the geometry and animation;
 * this class only sets the shadow size and the texture.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AxiomRocketModel;
import com.jalviren.array.entity.AxiomRocketEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for AxiomRocketEntity, drawing AxiomRocketModel with its texture.
 */
public class AxiomRocketRenderer extends GeoEntityRenderer<AxiomRocketEntity> {

    public AxiomRocketRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AxiomRocketModel());
        // The shadow radius is 0.3 blocks.
        this.shadowRadius = 0.3f;
    }

    @Override
    public ResourceLocation getTextureLocation(AxiomRocketEntity entity) {
        // Builds a new location on each call, always with the same path.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom_rocket.png");
    }
}
