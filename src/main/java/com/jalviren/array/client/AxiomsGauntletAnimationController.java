/*
 * Selects the GeckoLib animation for a gauntlet stack from two values read from it: whether it is
 * mid-switch and its current mode. While switching, it plays the one-shot transition into the
 * current mode; otherwise it plays the looping animation for that mode. A mode outside the three
 * known constants sets nothing, leaving the controller's current animation in place.
 */
package com.jalviren.array.client;

import com.jalviren.array.item.AxiomsGauntletItem;

import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Picks the gauntlet animation for the current mode, playing the matching
 * transition animation while the gauntlet is switching modes.
 */
public class AxiomsGauntletAnimationController {

    /**
     * These looping animations, one per mode, are used once no switch is in progress.
     */
    public static final RawAnimation ANIM_FINGER = RawAnimation.begin()
            .thenLoop("animation.gauntlet.finger");

    public static final RawAnimation ANIM_FIST = RawAnimation.begin()
            .thenLoop("animation.gauntlet.fist");

    public static final RawAnimation ANIM_ROCKET = RawAnimation.begin()
            .thenLoop("animation.gauntlet.rocket");

    // Transition animations — play once instead of looping
    public static final RawAnimation ANIM_FIST_TRANSITION = RawAnimation.begin()
            .thenPlay("animation.gauntlet.fisttransition");

    public static final RawAnimation ANIM_ROCKET_TRANSITION = RawAnimation.begin()
            .thenPlay("animation.gauntlet.rockettransition");

    // Finger transition plays when switching back to mode 0
    public static final RawAnimation ANIM_FINGER_TRANSITION = RawAnimation.begin()
            .thenPlay("animation.gauntlet.fingertransition");

    public static PlayState pickAnimation(AnimationController<?> controller, ItemStack stack) {
        boolean switching = AxiomsGauntletItem.isSwitching(stack);
        int mode = AxiomsGauntletItem.getMode(stack);

        // The transition is chosen from the stored mode alone; the mode being left is never
        // consulted.
        if (switching) {
            // Play the transition for the mode we're switching TO
            switch (mode) {
                case AxiomsGauntletItem.MODE_FINGER -> controller.setAnimation(ANIM_FINGER_TRANSITION);
                case AxiomsGauntletItem.MODE_FIST -> controller.setAnimation(ANIM_FIST_TRANSITION);
                case AxiomsGauntletItem.MODE_ROCKET -> controller.setAnimation(ANIM_ROCKET_TRANSITION);
            }
            // CONTINUE is returned on every path, so this method never stops the controller.
            return PlayState.CONTINUE;
        }

        switch (mode) {
            case AxiomsGauntletItem.MODE_FINGER -> controller.setAnimation(ANIM_FINGER);
            case AxiomsGauntletItem.MODE_FIST -> controller.setAnimation(ANIM_FIST);
            case AxiomsGauntletItem.MODE_ROCKET -> controller.setAnimation(ANIM_ROCKET);
        }
        return PlayState.CONTINUE;
    }
}
