/*
 * Renders the pack entity through a GeckoLib model, picking a separate texture for clones and
 * enlarging the model 2.5 times. While the entity is dying it is rolled onto its side, the angle
 * growing with its death timer over DEATH_ROTATION_TICKS ticks and then holding at 90 degrees.
 * While the entity reports a hurt state the red hurt overlay is used; otherwise no overlay is
 * applied.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.PackModel;
import com.jalviren.array.entity.PackEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PackRenderer extends GeoEntityRenderer<PackEntity> {

    private static final float RENDER_SCALE = 2.5F;
    /**
     * Death time at which the roll reaches its full 90 degrees.
     */
    private static final float DEATH_ROTATION_TICKS = 20f;

    public PackRenderer(EntityRendererProvider.Context context) {
        super(context, new PackModel());
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(PackEntity entity) {
        // Checked on every texture lookup, so a change in clone status shows up on the next frame.
        if (entity.isClone()) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray",
                    "textures/entity/pack_clone.png");
        }
        return ResourceLocation.fromNamespaceAndPath("brokenarray",
                "textures/entity/pack.png");
    }

    @Override
    public void render(PackEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, PackEntity entity,
                                    BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // Scaling first means the pivot offsets below are in scaled units: 0.5 model units becomes
        // 1.25 blocks.
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (entity.isDyingForRenderer()) {
            // Example: death time 10 gives 10 / 20 = 0.5, a 45 degree roll; 20 or more is clamped
            // to 1, a 90 degree roll.
            float progress = Math.min(entity.getDeathTimeForRenderer()
                    / DEATH_ROTATION_TICKS, 1.0f);

            // Translating up, rotating and translating back pivots the roll around a point above
            // the origin instead of around the feet.
            poseStack.translate(0.0F, 0.5F, 0.0F);

            poseStack.mulPose(new Quaternionf().rotationZ(
                    (float) Math.toRadians(90f * progress)));

            poseStack.translate(0.0F, -0.5F, 0.0F);
        }
    }

    @Override
    public int getPackedOverlay(PackEntity entity, float u, float partialTick) {
        if (entity.isShowingHurtForRenderer()) {
            // Packs a zero u coordinate with the hurt flag set, which selects the red damage tint.
            return OverlayTexture.pack(0.0F, true);
        }
        return OverlayTexture.NO_OVERLAY;
    }
}
