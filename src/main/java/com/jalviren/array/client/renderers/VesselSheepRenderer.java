/*
 * Renders the vessel sheep entity purely through the parent GeckoLib renderer with
 * VesselSheepModel, adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselSheepModel;
import com.jalviren.array.entity.vessel.VesselSheepEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselSheepRenderer extends GeoEntityRenderer<VesselSheepEntity> {
    public VesselSheepRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselSheepModel());
    }
}
