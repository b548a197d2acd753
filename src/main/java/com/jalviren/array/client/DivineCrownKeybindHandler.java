/*
 * Each client tick, turns presses of three ability keys into DivineCrownAbilityPacket messages
 * with ids 0, 1 and 2, sending at most one packet per five ticks across all three keys.
 */
package com.jalviren.array.client;

import com.jalviren.array.network.DivineCrownAbilityPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side handler that listens for keybind presses
 * and sends packets to the server to trigger abilities.
 */
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class DivineCrownKeybindHandler {

    private static int debounceTicks = 0;
    private static final int DEBOUNCE_DURATION = 5;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the cooldown is not decremented, so it resumes from where it stopped.
        if (mc.player == null) return;

        if (debounceTicks > 0) {
            debounceTicks--;
        }

        // consumeClick runs before the cooldown test, so a press during the cooldown, or a second
        // key pressed in the same tick, is taken and dropped rather than kept; after a send at
        // tick T, the next can go at T+5.
        if (ModKeybinds.TENDRIL_SLAM.consumeClick() && debounceTicks <= 0) {
            PacketDistributor.sendToServer(new DivineCrownAbilityPacket(0));
            debounceTicks = DEBOUNCE_DURATION;
        }

        if (ModKeybinds.SKY_JUDGEMENT.consumeClick() && debounceTicks <= 0) {
            PacketDistributor.sendToServer(new DivineCrownAbilityPacket(1));
            debounceTicks = DEBOUNCE_DURATION;
        }

        if (ModKeybinds.SUMMON_TRANSMIT.consumeClick() && debounceTicks <= 0) {
            PacketDistributor.sendToServer(new DivineCrownAbilityPacket(2));
            debounceTicks = DEBOUNCE_DURATION;
        }
    }
}
