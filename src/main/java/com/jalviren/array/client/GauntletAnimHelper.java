/*
 * Decides a GeckoLib play state for the gauntlet. It returns CONTINUE unless the local player's
 * main hand holds an AxiomsGauntletItem; in that case AxiomsGauntletAnimationController chooses
 * from the controller and the held stack.
 */
package com.jalviren.array.client;

import com.jalviren.array.item.AxiomsGauntletItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

public class GauntletAnimHelper {
    public static PlayState handleAnim(AnimationState<?> state) {
        if (Minecraft.getInstance().player == null)
            return PlayState.CONTINUE;
        ItemStack held =
                Minecraft.getInstance().player.getMainHandItem();
        if (!(held.getItem() instanceof AxiomsGauntletItem))
            return PlayState.CONTINUE;
        return AxiomsGauntletAnimationController
                .pickAnimation(state.getController(), held);
    }
}
