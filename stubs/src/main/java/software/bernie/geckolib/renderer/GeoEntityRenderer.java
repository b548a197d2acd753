// Stand-in for GeckoLib's GeoEntityRenderer (host): evaluates the entity's animation controllers and the scale/overlay hooks; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public T getAnimatable() {
        return animatable;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(entity));
        Vec3 motion = entity.getDeltaMovement();
        boolean moving = motion.x * motion.x + motion.z * motion.z > 1.0E-6;
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(entity.getId());
        // Limb swing goes in as 0 and its amount as 1 or 0 here; GeckoLib's passes a living
        // entity's walk animation values.
        manager.animate(entity, 0.0F, moving ? 1.0F : 0.0F, partialTick, moving);
        poseStack.pushPose();
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, entity, bakedModel, false, partialTick, packedLight,
                getPackedOverlay(entity, 0.0F, partialTick));
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, T animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        if (!isReRender && (widthScale != 1.0F || heightScale != 1.0F)) poseStack.scale(widthScale, heightScale, widthScale);
    }

    public int getPackedOverlay(T animatable, float u, float partialTick) {
        // Always no overlay here; GeckoLib's gives a living entity the red overlay while it is
        // hurt or dying.
        return OverlayTexture.NO_OVERLAY;
    }

    public void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable, RenderType renderType,
                         VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, true, partialTick, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
