package com.jalviren.array.network;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Client stun while Tenebris holds the player (TenebrisStunPacket): true holds the player's
 * movement input, as ClientDomainHandler holds it during a domain, until false comes or the
 * player logs out.
 */
@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public final class TenebrisStunHandler {
    private static boolean stunned = false;

    private TenebrisStunHandler() {}

    public static void setStunned(boolean active) {
        stunned = active;
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!stunned) return;
        event.getInput().forwardImpulse = 0.0F;
        event.getInput().leftImpulse = 0.0F;
        event.getInput().up = false;
        event.getInput().down = false;
        event.getInput().left = false;
        event.getInput().right = false;
        event.getInput().jumping = false;
        event.getInput().shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stunned = false;
    }
}
