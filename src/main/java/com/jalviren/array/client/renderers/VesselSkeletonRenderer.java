/*
 * Renders the vessel skeleton entity purely through the parent GeckoLib renderer with
 * VesselSkeletonModel, adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselSkeletonModel;
import com.jalviren.array.entity.vessel.VesselSkeletonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselSkeletonRenderer extends GeoEntityRenderer<VesselSkeletonEntity> {
    public VesselSkeletonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselSkeletonModel());
    }
}
