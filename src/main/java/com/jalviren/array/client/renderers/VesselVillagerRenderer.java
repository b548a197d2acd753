/*
 * Renders the vessel villager entity purely through the parent GeckoLib renderer with
 * VesselVillagerModel, adding no scaling, shadow, texture or overlay changes of its own.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.VesselVillagerModel;
import com.jalviren.array.entity.vessel.VesselVillagerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VesselVillagerRenderer extends GeoEntityRenderer<VesselVillagerEntity> {
    public VesselVillagerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VesselVillagerModel());
    }
}
