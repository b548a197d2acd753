// Stand-in for Minecraft's EntityRenderer (host): shadow size, texture, render and name-tag hooks; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /**
     * Always true; Minecraft culls by distance and by the camera frustum.
     */
    public boolean shouldRender(T livingEntity, Frustum camera, double camX, double camY, double camZ) {
        return true;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (shouldShowName(entity)) {
            renderNameTag(entity, entity.getCustomName(), poseStack, bufferSource, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /**
     * Draws nothing, where Minecraft draws the name text above the entity.
     */
    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                 float partialTick) {
    }
}
