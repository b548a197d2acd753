/*
 * Renders the vessel zombie entity purely through the parent GeckoLib renderer with
 * VesselZombieModel, adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselZombieModel;
import com.jalviren.array.entity.vessel.VesselZombieEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselZombieRenderer extends GeoEntityRenderer<VesselZombieEntity> {
    public VesselZombieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselZombieModel());
    }
}
