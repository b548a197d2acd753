/*
 * Renders the vessel horse entity purely through the parent GeckoLib renderer with
 * VesselHorseModel, adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselHorseModel;
import com.jalviren.array.entity.vessel.VesselHorseEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselHorseRenderer extends GeoEntityRenderer<VesselHorseEntity> {
    public VesselHorseRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselHorseModel());
    }
}
