/*
 * Draws ExecVoidUnknownEntity the same way ExecVoidRenderer draws its entity, but with its own
 * model class and texture: a fourfold uniform scale and nothing else that depends on the entity.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.ExecVoidUnknownModel;
import com.jalviren.array.entity.ExecVoidUnknownEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ExecVoidUnknownRenderer extends GeoEntityRenderer<ExecVoidUnknownEntity> {

    private static final float RENDER_SCALE = 4.0f;

    public ExecVoidUnknownRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ExecVoidUnknownModel());
        // The shadow keeps this radius whatever RENDER_SCALE is.
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(ExecVoidUnknownEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/exec_void_unknown.png");
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    ExecVoidUnknownEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        // Applies the same fourfold scale on every call, with no per-tick timing and no use of the
        // width or height arguments.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);
    }
}
