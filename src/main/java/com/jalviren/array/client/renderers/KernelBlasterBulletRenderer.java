/*
 * Draws the kernel blaster bullet as one flat, tinted square carrying the bullet texture in a
 * translucent emissive render type. The base renderer then does its usual extras. The square lies
 * in the entity's local X-Y plane and is not turned toward the camera.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.KernelBlasterBullet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class KernelBlasterBulletRenderer extends EntityRenderer<KernelBlasterBullet> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/kernel_bullet.png");

    public KernelBlasterBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(KernelBlasterBullet entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Pushing here and popping before super.render keeps the 0.25 scale from leaking into the
        // parent's drawing.
        poseStack.pushPose();

        // The quad spans -0.5 to 0.5, so after scaling by 0.25 it is 0.25 blocks wide and tall,
        // centred on the entity origin.
        float scale = 0.25f;
        poseStack.scale(scale, scale, scale);

        Matrix4f matrix = poseStack.last().pose();
        // Texture alpha is blended with whatever lies behind the quad; packed light is still
        // supplied per vertex.
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityTranslucentEmissive(TEXTURE)
        );

        float s = 0.5f;

        // Corners run counter-clockwise as seen from +Z, starting bottom-left. V is flipped so
        // texture row 0 lands at the top, with uv 0,0 at (-s, s). Colour 180,220,255 tints the
        // texture toward light blue. The normal is given raw, not transformed by the pose.
        consumer.addVertex(matrix, -s, -s, 0f)
                .setColor(180, 220, 255, 255)
                .setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0, 1, 0);

        consumer.addVertex(matrix, s, -s, 0f)
                .setColor(180, 220, 255, 255)
                .setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0, 1, 0);

        consumer.addVertex(matrix, s, s, 0f)
                .setColor(180, 220, 255, 255)
                .setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0, 1, 0);

        consumer.addVertex(matrix, -s, s, 0f)
                .setColor(180, 220, 255, 255)
                .setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0, 1, 0);

        poseStack.popPose();
        // Called with the restored pose, so anything the base renderer adds, such as a name tag,
        // is drawn at normal scale.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(KernelBlasterBullet entity) {
        return TEXTURE;
    }
}
