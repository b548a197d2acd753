/*
 * Draws ExecVoidEntity through its GeckoLib model with a fixed texture, enlarged four times, with
 * no effects that depend on the entity's state.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ExecVoidModel;
import com.jalviren.array.entity.ExecVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ExecVoidRenderer extends GeoEntityRenderer<ExecVoidEntity> {

    private static final float RENDER_SCALE = 4.0f;

    public ExecVoidRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ExecVoidModel());
        // The shadow radius is set here on its own and is not multiplied by RENDER_SCALE.
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(ExecVoidEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/exec_void.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ExecVoidEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        // The scale is fixed; the widthScale and heightScale arguments do not affect it.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
