/*
 * Renders the bullet as a flat square. render() scales the pose, takes a translucent emissive
 * buffer for the texture and emits the four CORNERS vertices in order. Then it restores the pose
 * and lets the base renderer add its usual extras. No rotation is applied, so the square stays in
 * the entity's local XY plane and does not turn toward the camera.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.AxiomBulletEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Draws Axiom's bullet as one flat, self-lit quad, like KernelBlasterBulletRenderer.
 */
public class AxiomBulletRenderer extends EntityRenderer<AxiomBulletEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/axiom_bullet.png");

    /**
     * Quad corners as (x, y, u, v), from bottom-left around the square.
     */
    private static final float[][] CORNERS = {
            {-0.5f, -0.5f, 0, 1}, {0.5f, -0.5f, 1, 1}, {0.5f, 0.5f, 1, 0}, {-0.5f, 0.5f, 0, 0}
    };

    public AxiomBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AxiomBulletEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // The corners span -0.5 to 0.5, so at a scale of 0.25 the square is 0.25 blocks wide, from
        // -0.125 to 0.125.
        poseStack.scale(0.25f, 0.25f, 0.25f);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        for (float[] c : CORNERS) {
            // Every vertex gets white full alpha, no overlay, the light passed in and the same
            // upward normal. The corner order sets the quad's winding.
            consumer.addVertex(matrix, c[0], c[1], 0f)
                    .setColor(255, 255, 255, 255)
                    .setUv(c[2], c[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight)
                    .setNormal(0, 1, 0);
        }
        // The pose is popped before super.render so the base renderer, for example when it draws a
        // name tag, works unscaled.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(AxiomBulletEntity entity) {
        return TEXTURE;
    }
}
