/*
 * Draws any Monster subtype as a plain player-shaped humanoid with one fixed texture, no layers
 * and no shadow. It is lit at full brightness whatever its surroundings. A name tag is drawn only
 * for a custom name that is marked visible.
 */
package com.jalviren.array.client.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class InvalidEntityRenderer<T extends Monster> extends MobRenderer<T, HumanoidModel<T>> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/invalid/invalid.png");

    public InvalidEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.0F);
        // Emptying the layer list, with nothing added afterwards, means only the base humanoid
        // model draws, with no armour or held items.
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TEXTURE;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // 0xF000F0 packs block light 15 shifted by 4 and sky light 15 shifted by 20, the highest
        // values of each. This replaces the world light passed in.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    @Override
    protected void renderNameTag(T entity, Component name, PoseStack stack, MultiBufferSource buffer, int light, float partialTick) {
        // Uses the entity's own custom name rather than the name passed in, and only when that
        // name exists and is marked visible.
        if (entity.hasCustomName() && entity.isCustomNameVisible()) {
            super.renderNameTag(entity, entity.getCustomName(), stack, buffer, light, partialTick);
        }
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Same condition as in renderNameTag, so both checks agree.
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }
}
