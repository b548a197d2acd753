/*
 * Draws the gauntlet item through GeckoLib, first placing, turning and shrinking the model for
 * each display context, then handing off to the standard item render. Every context ends by
 * scaling model units down to blocks. The transforms sit between pushPose and popPose, so none of
 * them leak into whatever the caller draws next. The nested model class supplies the geometry,
 * texture and animation resources, all under the brokenarray namespace.
 */
package com.jalviren.array.client.renderers;

import com.jalviren.array.item.AxiomsGauntletItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class AxiomsGauntletRenderer extends GeoItemRenderer<AxiomsGauntletItem> {

    public AxiomsGauntletRenderer() {
        // The renderer builds its own model instance, so the resource paths in that class are what
        // tie it to the asset files.
        super(new AxiomsGauntletModel());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                             PoseStack poseStack, MultiBufferSource bufferSource,
                             int packedLight, int packedOverlay) {
        // Every branch below must stay inside this push. The matching pop after super.renderByItem
        // restores the caller's pose.
        poseStack.pushPose();

        // Model units are 1 unit = 1/16 block, so scale to world units
        float scale = 0.0625f;

        // Translations come before scaling, so their offsets are in blocks, not model units. For
        // example, 0.6 is just over half a block rather than 0.6 / 16.
        switch (displayContext) {

            // ------------------------------------------------------------------ first person right
            case FIRST_PERSON_RIGHT_HAND -> {
                // Raised up in front, matrix rotated 180 on Y
                poseStack.translate(0.6, 0.2, -0.4);
                // Only the right-hand cases and FIXED turn 180 degrees about Y. The left-hand
                // cases keep the model's own facing, and each hand's x offset mirrors the other's
                // about 0.5 (0.6 and 0.4 in first person, 0.35 and 0.65 in third person).
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                poseStack.scale(scale, scale, scale);
            }

            // ------------------------------------------------------------------ first person left
            case FIRST_PERSON_LEFT_HAND -> {
                poseStack.translate(0.4, 0.2, -0.4);
                poseStack.scale(scale, scale, scale);
            }

            // ------------------------------------------------------------------ third person right
            case THIRD_PERSON_RIGHT_HAND -> {
                // Raised up, rotated 180 on Y
                poseStack.translate(0.35, 0.6, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                poseStack.scale(scale, scale, scale);
            }

            // ------------------------------------------------------------------ third person left
            case THIRD_PERSON_LEFT_HAND -> {
                poseStack.translate(0.65, 0.6, 0.0);
                poseStack.scale(scale, scale, scale);
            }

            // ------------------------------------------------------------------ GUI
            case GUI -> {
                poseStack.translate(0.5, 0.1, 0.0);
                poseStack.mulPose(Axis.XP.rotationDegrees(-10f));
                poseStack.mulPose(Axis.YP.rotationDegrees(135f));
                // The inventory icon is drawn 20% larger, at 0.0625 × 1.2 = 0.075 blocks per model
                // unit, after a 10 degree tilt on X and a 135 degree turn on Y.
                poseStack.scale(scale * 1.2f, scale * 1.2f, scale * 1.2f);
            }

            // ------------------------------------------------------------------ ground
            case GROUND -> {
                poseStack.translate(0.5, 0.2, 0.5);
                poseStack.scale(scale, scale, scale);
            }

            // ------------------------------------------------------------------ fixed
            case FIXED -> {
                poseStack.translate(0.5, 0.2, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                poseStack.scale(scale, scale, scale);
            }

            // Any other context, such as HEAD, gets only the unit scale, with no offset or turn.
            default -> {
                poseStack.scale(scale, scale, scale);
            }
        }

        // Runs inside the pushed pose, so GeckoLib draws with the transforms set above.
        super.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    // ------------------------------------------------------------------ model
    public static class AxiomsGauntletModel extends GeoModel<AxiomsGauntletItem> {

        /**
         * Each getter returns a fixed path whatever item instance is passed in.
         */
        @Override
        public ResourceLocation getModelResource(AxiomsGauntletItem object) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray", "geo/axioms_gauntlet.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(AxiomsGauntletItem object) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/item/axioms_gauntlet.png");
        }

        @Override
        public ResourceLocation getAnimationResource(AxiomsGauntletItem animatable) {
            return ResourceLocation.fromNamespaceAndPath("brokenarray", "animations/axioms_gauntlet.animation.json");
        }
    }
}
