/*
 * Draws AtlasZombieEntity with its GeckoLib model and a fixed texture, adding a small size pulse
 * while the entity reports revealing and a red tint while it reports a hurt display. Both effects
 * are recomputed each frame from the entity's flags, so the renderer keeps no state of its own
 * between frames.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.client.models.AtlasZombieModel;
import com.jalviren.array.entity.hostile.AtlasZombieEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AtlasZombieRenderer extends GeoEntityRenderer<AtlasZombieEntity> {

    private static final float RENDER_SCALE = 1.0f;
    private static final float DEATH_ROTATION_TICKS = 20.0f;
    private static final float HALF_HEIGHT = 0.975f;

    public AtlasZombieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AtlasZombieModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AtlasZombieEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/fake_zombie.png");
    }

    @Override
    public void render(AtlasZombieEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    AtlasZombieEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(RENDER_SCALE, RENDER_SCALE, RENDER_SCALE);

        if (animatable.isDyingForRenderer()) {
        }

        // Same pulse as AtlasVillagerRenderer: scale between 0.98 and 1.02, one swing about every
        // 21 ticks. It steps once per tick because tickCount carries no partial tick.
        if (animatable.isRevealingForRenderer()) {
            float time = animatable.tickCount * 0.3f;
            float pulse = 1.0f + (float) Math.sin(time) * 0.02f;
            poseStack.scale(pulse, pulse, pulse);
        }
    }

    @Override
    public int getPackedOverlay(AtlasZombieEntity animatable, float u, float partialTick) {
        // Returns the packed red damage overlay whenever the entity flags a hurt display,
        // regardless of u. Otherwise there is no overlay at all.
        if (animatable.isShowingHurtForRenderer()) {
            return OverlayTexture.pack(0.0f, true);
        }
        return OverlayTexture.NO_OVERLAY;
    }
}
