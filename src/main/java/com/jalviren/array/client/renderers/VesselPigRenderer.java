/*
 * Renders the vessel pig entity purely through the parent GeckoLib renderer with VesselPigModel,
 * adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselPigModel;
import com.jalviren.array.entity.vessel.VesselPigEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselPigRenderer extends GeoEntityRenderer<VesselPigEntity> {
    public VesselPigRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselPigModel());
    }
}
