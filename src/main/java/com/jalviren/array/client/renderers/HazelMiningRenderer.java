/*
 * Draws Hazel's mining form as a slim-armed player model with a custom skin, worn armour, a held
 * item and a black bar painted across the face. render resets the shared model's pose fields
 * before each draw. The parent then draws the body and calls each layer in the order it was added.
 * The eye bar jumps to a new spot every few ticks, picked by a seeded random so that every frame
 * in the same window agrees.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.entity.HazelMiningEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class HazelMiningRenderer extends LivingEntityRenderer<HazelMiningEntity, PlayerModel<HazelMiningEntity>> {

    private static final ResourceLocation HAZEL_SKIN =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/entity/hazel_skin.png");

    public HazelMiningRenderer(EntityRendererProvider.Context context) {
        // The true flag selects the slim arm geometry, which matches the slim armour models below;
        // 0.5f is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                context.getModelManager()
        ));
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // Added last, so the bar is drawn after the armour and the held item.
        this.addLayer(new HazelEyeBarLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(HazelMiningEntity entity) {
        return HAZEL_SKIN;
    }

    @Override
    protected boolean shouldShowName(HazelMiningEntity entity) {
        // Always false, so no name tag is drawn even for a named entity.
        return false;
    }

    @Override
    public void render(HazelMiningEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        PlayerModel<HazelMiningEntity> model = this.getModel();
        // The model instance is shared by every entity this renderer draws, so each field is set
        // on every call rather than left over from the previous entity.
        model.setAllVisible(true);
        // Copying the entity's swing progress drives the arm swing animation.
        model.attackTime = entity.attackAnim;
        model.crouching = false;
        model.swimAmount = 0f;
        // The right arm is posed as holding an item and the left as empty, whatever the hands
        // actually hold.
        model.rightArmPose = HumanoidModel.ArmPose.ITEM;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    static class HazelEyeBarLayer extends RenderLayer<HazelMiningEntity, PlayerModel<HazelMiningEntity>> {

        /**
         * One texture pixel in model units. The sizes below are pixel counts times PX: BAR_W is
         * 11/16 = 0.6875 and BAR_H is 3/16 = 0.1875.
         */
        private static final float PX = 1.0f / 16.0f;
        private static final float BAR_W = 11f * PX;
        private static final float BAR_H = 3f * PX;

        private static final float EYE_CENTER_X = 0f;
        private static final float EYE_CENTER_Y = -3f * PX;
        /**
         * The bar sits 4.16 pixels forward, 0.16 pixel beyond the head cube's front face at -4
         * pixels, so it does not z-fight with the skin.
         */
        private static final float FACE_Z = -4.16f * PX;

        /**
         * These are the largest shifts of the bar centre from EYE_CENTER. Because nextFloat
         * returns values in [0,1), the X offset falls in [-5/16, 5/16) and the Y offset in [-3/16,
         * 3/16).
         */
        private static final float MAX_OFFSET_X = 5f * PX;
        private static final float MAX_OFFSET_Y = 3f * PX;

        /**
         * Number of ticks the bar stays in one place before it moves.
         */
        private static final int TELEPORT_INTERVAL = 3;

        public HazelEyeBarLayer(HazelMiningRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                           HazelMiningEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            poseStack.pushPose();
            // Moves and rotates into the head's space so the bar follows head turn and pitch;
            // popPose at the end restores the stack for later layers.
            this.getParentModel().head.translateAndRotate(poseStack);

            // Integer division keeps the seed constant for three ticks. For example, tickCount 0
            // to 2 gives 0 and 3 to 5 gives 1, so every frame in that window draws the bar at the
            // same spot.
            int seed = entity.tickCount / TELEPORT_INTERVAL;
            // Mixing in the entity ID gives each entity its own path. Two generators with
            // different multipliers keep X and Y from moving in step.
            Random rngX = new Random(seed * 198491317L + entity.getId() * 17L);
            Random rngY = new Random(seed * 6542989L + entity.getId() * 53L);
            float offsetX = (rngX.nextFloat() * 2f - 1f) * MAX_OFFSET_X;
            float offsetY = (rngY.nextFloat() * 2f - 1f) * MAX_OFFSET_Y;

            float cx = EYE_CENTER_X + offsetX;
            float cy = EYE_CENTER_Y + offsetY;

            float x0 = cx - BAR_W / 2f;
            float x1 = cx + BAR_W / 2f;
            float y0 = cy - BAR_H / 2f;
            float y1 = cy + BAR_H / 2f;

            // A white texture tinted with vertex colour 0,0,0 gives a solid black bar. The no-cull
            // type shows the quad whichever way its vertices wind.
            VertexConsumer buffer = bufferSource.getBuffer(
                    RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/misc/white.png")));

            Matrix4f pose = poseStack.last().pose();
            PoseStack.Pose lastPose = poseStack.last();
            // These are the four corners of one quad, in the order top-left, bottom-left,
            // bottom-right, top-right. Each has a normal pointing out of the face along -Z,
            // transformed through the head pose.
            buffer.addVertex(pose, x0, y1, FACE_Z).setColor(0, 0, 0, 255).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(lastPose, 0, 0, -1);
            buffer.addVertex(pose, x0, y0, FACE_Z).setColor(0, 0, 0, 255).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(lastPose, 0, 0, -1);
            buffer.addVertex(pose, x1, y0, FACE_Z).setColor(0, 0, 0, 255).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(lastPose, 0, 0, -1);
            buffer.addVertex(pose, x1, y1, FACE_Z).setColor(0, 0, 0, 255).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(lastPose, 0, 0, -1);

            poseStack.popPose();
        }
    }
}
