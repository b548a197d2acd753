/*
 * On each player login, checks the loaded mod list for any of four mod ids. If one is found, it
 * sends that player three chat lines warning that shaders may hurt performance.
 */
package com.jalviren.array.events;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "brokenarray")
public class ShaderWarningHandler {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other login entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Detect whether any common shader mod is loaded
        boolean shaderModDetected = ModList.get().isLoaded("oculus")
                || ModList.get().isLoaded("iris")
                || ModList.get().isLoaded("optifine")
                || ModList.get().isLoaded("embeddium");

        // If none of the ids is loaded, the player gets no message.
        if (!shaderModDetected) return;

        // The § codes are legacy formatting codes: §e is yellow, §l is bold, §r resets, and §7 is
        // gray.
        sp.sendSystemMessage(Component.literal("§e§l[BrokenArray] §rShader mod detected."));
        sp.sendSystemMessage(Component.literal("§7Shaders may cause severe FPS drops or visual issues with entities."));
        sp.sendSystemMessage(Component.literal("§7Lower shader quality or disable them if performance is poor."));
    }
}
