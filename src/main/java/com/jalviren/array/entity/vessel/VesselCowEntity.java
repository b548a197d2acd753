/*
 * Gives VesselEntity a GeckoLib cow model with one looping idle clip and one looping walk clip,
 * plus cow sounds for ambient, hurt and death. On each animation pass GeckoLib calls
 * animController, which reads the walking flag that VesselEntity's server tick syncs and also
 * GeckoLib's own movement check, then switches clips only when the one playing differs. GeckoLib
 * keeps this entity's animation state in the cache returned by getAnimatableInstanceCache.
 */
package com.jalviren.array.entity.vessel;

import com.jalviren.array.sound.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class VesselCowEntity extends VesselEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.fakecow.idle");
    private static final RawAnimation ANIM_WALK =
            RawAnimation.begin().thenLoop("animation.fakecow.walk");

    public VesselCowEntity(EntityType<? extends VesselEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 ticks cuts straight between idle and walk with no blending.
        registrar.add(new AnimationController<>(this, "controller", 0, this::animController));
    }

    private PlayState animController(AnimationState<VesselCowEntity> state) {
        AnimationController<VesselCowEntity> c = state.getController();
        // Idle needs both signs of stillness, so a true synced flag or any movement GeckoLib
        // detects is enough on its own to pick the walk clip.
        if (!entityData.get(DATA_IS_WALKING) && !state.isMoving()) {
            if (!isCurrentAnim(c, "animation.fakecow.idle")) c.setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }
        if (!isCurrentAnim(c, "animation.fakecow.walk")) c.setAnimation(ANIM_WALK);
        return PlayState.CONTINUE;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return ModSounds.ATLAS_DISGUISE_COW.get();
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource src) {
        return ModSounds.ATLAS_DISGUISE_COW_HURT.get();
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return ModSounds.ATLAS_DISGUISE_COW_DEATH.get();
    }

    private boolean isCurrentAnim(AnimationController<?> c, String name) {
        // With no clip playing yet this returns false, so the first pass always sets a clip.
        if (c.getCurrentAnimation() == null) return false;
        return c.getCurrentAnimation().animation().name().equals(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
