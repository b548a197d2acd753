/*
 * Renders the vessel cow entity purely through the parent GeckoLib renderer with VesselCowModel,
 * adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselCowModel;
import com.jalviren.array.entity.vessel.VesselCowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselCowRenderer extends GeoEntityRenderer<VesselCowEntity> {
    public VesselCowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselCowModel());
    }
}
