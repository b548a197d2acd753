package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasStalkerModel;
import com.jalviren.array.entity.AtlasStalkerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for the Atlas Stalker.
 *
 * scaleModelForRender is not overridden, so no PoseStack.scale call is made here.
 */
@OnlyIn(Dist.CLIENT)
public class AtlasStalkerRenderer extends GeoEntityRenderer<AtlasStalkerEntity> {

    /**
     * Loaded on the client only, and draws the model at its authored size.
     */
    public AtlasStalkerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AtlasStalkerModel());
        // A radius of 0 draws no ground shadow.
        this.shadowRadius = 0f;
    }
}
