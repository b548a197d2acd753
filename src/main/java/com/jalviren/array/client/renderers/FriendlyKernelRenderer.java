/*
 * A GeckoLib renderer for the friendly Kernel. It uses its own model but the same kernel.png
 * texture that KernelRenderer uses, so both Kernels share one skin.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.FriendlyKernelModel;
import com.jalviren.array.entity.FriendlyKernelEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for FriendlyKernelEntity, drawing FriendlyKernelModel with its texture.
 */
public class FriendlyKernelRenderer extends GeoEntityRenderer<FriendlyKernelEntity> {

    public FriendlyKernelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FriendlyKernelModel());
        // Same 1.5-block shadow as the hostile Kernel.
        this.shadowRadius = 1.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(FriendlyKernelEntity entity) {
        // The texture path is identical to KernelRenderer's.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/kernel.png");
    }
}
