/*
 * Client-only game-bus listeners. Each client tick advances the Ansky, Stellan and plushie
 * handlers, and hand rendering squeezes the LEGENDSND plushie while it squeaks. Leaving a server
 * and loading a client-side level both run the same reset list, so no HUD, forced-look, plushie or
 * Don't Turn Back state carries over. The tick and the render hook share PlushieRenderState: the
 * tick advances it only when a local player exists, and the renderer reads its squeaking flag and
 * progress.
 */
package com.jalviren.array.events;

import com.jalviren.array.client.AnskyClientHandler;
import com.jalviren.array.client.AnskyHudRenderer;
import com.jalviren.array.client.AtlasHudRenderer;
import com.jalviren.array.client.BroadcastHudRenderer;
import com.jalviren.array.client.ConvexDeathScreenHandler;
import com.jalviren.array.client.ConvexHudRenderer;
import com.jalviren.array.client.DontTurnBackClientHandler;
import com.jalviren.array.client.DontTurnBackInputSuppressor;
import com.jalviren.array.client.StellanClientHandler;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.item.PlushieRenderState;
import com.jalviren.array.network.DontTurnBackPacket;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ModClientEvents {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Ansky and Stellan tick even when no player is loaded; only the plushie tick is guarded.
        AnskyClientHandler.clientTick();

        StellanClientHandler.tick();

        // Plushie squeak tick
        if (Minecraft.getInstance().player != null) {
            // Advance squeak animation
            PlushieRenderState.tick();
        }
    }
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player =
                Minecraft.getInstance().player;

        if (player == null) return;

        // Only affect the plushie
        InteractionHand hand =
                event.getHand();

        // The item is read from the hand being rendered, so each hand is handled on its own.
        if (!player.getItemInHand(hand)
                .is(ModItems.LEGENDSND_PLUSHIE.get()))
            return;

        // Only animate while squeaking
        if (!PlushieRenderState.isSqueaking())
            return;

        // Smooth squeeze animation
        float progress =
                PlushieRenderState.getProgress();

        // The sine rises to 1 and falls back. For progress 0.5 it is 1, giving a push of -0.05, a
        // tilt of -15 degrees, X scaled 1.08 and Y scaled 0.90. At progress 0 or 1 it is 0 and the
        // hand is unchanged.
        float squeeze =
                (float)Math.sin(progress * Math.PI);

        // 1. Slight downward push-in
        event.getPoseStack().translate(
                0.0f,
                squeeze * -0.05f,
                0.0f
        );

        // 2. Slight rotation downward (like pressing forward)
        event.getPoseStack().mulPose(
                Axis.XP.rotationDegrees(squeeze * -15.0f)
        );

        // 3. Squash / compress toy shape
        float scaleX = 1.0f + squeeze * 0.08f;
        float scaleY = 1.0f - squeeze * 0.10f;

        // The pose stack applies translate, then rotate, then scale; Z scale stays 1.
        event.getPoseStack().scale(scaleX, scaleY, 1.0f);
    }



    /**
     * Only logs; it takes no other action.
     */
    public static void onConvexKill() {
        System.out.println("[BrokenArray] onConvexKill — death screen will open normally");
    }

    @SubscribeEvent
    public static void onClientDisconnect(
            ClientPlayerNetworkEvent.LoggingOut event
    ) {
        System.out.println("[BrokenArray] Client disconnect — resetting state");
        ConvexDeathScreenHandler.reset();
        ConvexHudRenderer.resetDirect();
        AtlasHudRenderer.resetDirect();
        BroadcastHudRenderer.reset();
        AnskyClientHandler.clearForceLook();
        StellanClientHandler.stopForceLook();
        PlushieRenderState.reset();
        AnskyHudRenderer.resetDirect();
        // Reuses the handler's END phase to close Don't Turn Back state, and F5 suppression is
        // then lifted separately.
        DontTurnBackClientHandler
                .handle(DontTurnBackPacket.Phase.END);
        DontTurnBackInputSuppressor
                .setF5Suppressed(false);
    }

    // Also reset when client loads a new world
    @SubscribeEvent
    public static void onLevelLoad(
            LevelEvent.Load event
    ) {
        // Server-side level loads are ignored; only client levels trigger the reset.
        if (!event.getLevel().isClientSide()) return;
        System.out.println("[BrokenArray] World load — resetting ALL state");
        // Runs the same resets as onClientDisconnect, with the two Convex calls in the other
        // order.
        ConvexHudRenderer.resetDirect();
        ConvexDeathScreenHandler.reset();
        AtlasHudRenderer.resetDirect();
        BroadcastHudRenderer.reset();
        AnskyClientHandler.clearForceLook();
        StellanClientHandler.stopForceLook();
        PlushieRenderState.reset();
        AnskyHudRenderer.resetDirect();
        DontTurnBackClientHandler
                .handle(DontTurnBackPacket.Phase.END);
        DontTurnBackInputSuppressor
                .setF5Suppressed(false);
    }
}
