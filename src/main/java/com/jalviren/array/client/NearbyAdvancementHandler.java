/*
 * Pops count system toasts on the client, each titled "Advancement Made!" with "Nearby" as the
 * message.
 */
package com.jalviren.array.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Nearby's advancement spam: each call pops count "Advancement Made!" toasts naming Nearby.
 */
@OnlyIn(Dist.CLIENT)
public class NearbyAdvancementHandler {

    public static void spamToasts(int count) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is queued before a player exists; a count of zero or less adds nothing either.
        if (mc.player == null) return;
        for (int i = 0; i < count; i++) {
            SystemToast.add(mc.getToasts(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.literal("Advancement Made!"), Component.literal("Nearby"));
        }
    }
}
