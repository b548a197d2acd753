/*
 * A GeckoLib renderer for the hostile Kernel: KernelModel supplies the shape and animation, and
 * this class sets the shadow and a fixed texture.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.KernelModel;
import com.jalviren.array.entity.KernelEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for KernelEntity, drawing KernelModel with its texture.
 */
public class KernelRenderer extends GeoEntityRenderer<KernelEntity> {

    public KernelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new KernelModel());
        // A large shadow, 1.5 blocks in radius.
        this.shadowRadius = 1.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(KernelEntity entity) {
        // FriendlyKernelRenderer returns this same path.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/kernel.png");
    }
}
