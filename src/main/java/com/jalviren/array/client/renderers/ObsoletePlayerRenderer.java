/*
 * Draws the obsolete player entity with the vanilla player-shaped humanoid model and one fixed
 * texture, with all render layers removed so only the base body is drawn. A name tag appears only
 * when the entity has a custom name that is also set visible. In that case the entity's custom
 * name is drawn in place of whatever name the caller passed in.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.ObsoletePlayerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ObsoletePlayerRenderer extends MobRenderer<ObsoletePlayerEntity, HumanoidModel<ObsoletePlayerEntity>> {
    /**
     * Returned for every entity regardless of its state, so all obsolete players look identical.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/obsolete_player.png");

    public ObsoletePlayerRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked from the standard player layer, so the texture must follow the player
        // skin layout; 0.5 is the ground shadow radius.
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // Emptying the inherited layer list leaves only the base model; any layer wanted later has
        // to be added after this call or it is wiped.
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(ObsoletePlayerEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(ObsoletePlayerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected void renderNameTag(ObsoletePlayerEntity entity, Component name, PoseStack stack, MultiBufferSource buffer, int light, float partialTick) {
        // Both checks must pass, matching shouldShowName, so an entity with a hidden custom name
        // or no custom name gets no tag at all.
        if (entity.hasCustomName() && entity.isCustomNameVisible()) {
            super.renderNameTag(entity, entity.getCustomName(), stack, buffer, light, partialTick);
        }
    }

    @Override
    protected boolean shouldShowName(ObsoletePlayerEntity entity) {
        // Same test as renderNameTag, keeping the parent's visibility decision and the actual
        // drawing in agreement.
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }
}
