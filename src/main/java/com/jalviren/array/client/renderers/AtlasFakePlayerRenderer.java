package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Atlas's fake player, drawn like ObsoletePlayerRenderer with the vanilla player model layer and
 * the default player skin. No GeckoLib model exists for it.
 */
@OnlyIn(Dist.CLIENT)
public class AtlasFakePlayerRenderer extends MobRenderer<AtlasFakePlayerEntity, HumanoidModel<AtlasFakePlayerEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("minecraft:textures/entity/player/wide/steve.png");

    public AtlasFakePlayerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasFakePlayerEntity entity) {
        return TEXTURE;
    }
}
