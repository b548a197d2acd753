/*
 * Draws FrequencyEntity through GeckoLib with FrequencyModel. This class adds only a fixed texture
 * and the shadow size.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.FrequencyModel;
import com.jalviren.array.entity.FrequencyEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for FrequencyEntity, drawing FrequencyModel with its texture.
 */
public class FrequencyRenderer extends GeoEntityRenderer<FrequencyEntity> {

    public FrequencyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FrequencyModel());
        // Gives a shadow half a block in radius.
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(FrequencyEntity entity) {
        // The path is the same on every call, so every Frequency looks alike.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/frequency.png");
    }
}
