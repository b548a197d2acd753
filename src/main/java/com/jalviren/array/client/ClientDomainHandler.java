/*
 * Freezes the local player's view and movement and tints the screen while the server reports an
 * active domain expansion. A payload passed to handlePacket is applied on the client thread, where
 * activate records the player's current yaw and pitch and starts a tick countdown. While
 * domainActive is set, each client tick reapplies those angles, releases the movement keys and
 * cancels upward velocity. The movement-input and camera-angle events zero the input and pin the
 * camera, and the GUI pre-render event draws a full-screen overlay. The effect ends when the
 * countdown runs out, when player or level is missing, on a deactivate payload, or on login and
 * logout.
 */
package com.jalviren.array.client;

import com.jalviren.array.network.DomainExpansionPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public final class ClientDomainHandler {
    private static boolean domainActive = false;
    private static int domainTicksRemaining = 0;
    private static int maxDomainTicks = 0;
    private static float frozenYaw = 0.0F;
    private static float frozenPitch = 0.0F;

    private ClientDomainHandler() {}

    /**
     * mc.execute hands the state change to the client thread, so the static fields here are only
     * changed on the thread that ticks and renders with them.
     */
    public static void handlePacket(DomainExpansionPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(
            () -> {
                if (payload.active()) {
                    activate(payload.durationTicks());
                } else {
                    deactivate();
                }
            }
        );
    }

    public static boolean isDomainActive() {
        return domainActive;
    }

    private static void activate(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        domainActive = true;
        // A zero or negative duration still becomes 1, so the next client tick drops it to 0 and
        // turns the effect off at once.
        domainTicksRemaining = Math.max(1, ticks);
        // Safety cap: never stay active more than 40 ticks past the requested duration
        maxDomainTicks = domainTicksRemaining + 40;

        // Without a player the frozen angles keep whatever the previous activation stored.
        if (mc.player != null) {
            frozenYaw = mc.player.getYRot();
            frozenPitch = mc.player.getXRot();
        }
    }

    private static void deactivate() {
        domainActive = false;
        domainTicksRemaining = 0;
        maxDomainTicks = 0;
    }

    // =========================================================================
    //  CLIENT TICK: Freeze player rotation and movement
    // =========================================================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!domainActive) return;
        Minecraft mc = Minecraft.getInstance();
        // Leaving a world clears the effect rather than holding it until the countdown ends.
        if (mc.level == null || mc.player == null) {
            deactivate();
            return;
        }

        // Decrementing before the check means a duration of N ticks reapplies the freeze on N-1
        // ticks; for example, 3 freezes on two ticks and stops on the third.
        domainTicksRemaining--;
        maxDomainTicks--;

        if (domainTicksRemaining <= 0 || maxDomainTicks <= 0) {
            deactivate();
            return;
        }

        // Continuously reset rotation to frozen values
        mc.player.setYRot(frozenYaw);
        mc.player.setXRot(frozenPitch);
        // The previous-tick rotation fields are set as well, so the values interpolated between
        // ticks match the frozen angles.
        mc.player.yRotO = frozenYaw;
        mc.player.xRotO = frozenPitch;
        mc.player.setYHeadRot(frozenYaw);
        mc.player.yHeadRotO = frozenYaw;
        mc.player.yBodyRot = frozenYaw;
        mc.player.yBodyRotO = frozenYaw;

        // Block movement keys
        mc.options.keyUp.setDown(false);
        // Only the key state is cleared; onMovementInput also zeroes the derived impulses.
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keyShift.setDown(false);
        mc.options.keySprint.setDown(false);
        // Prevent upward movement
        if (mc.player.getDeltaMovement().y > 0) {
            // Only upward motion is removed, so the player can still fall while frozen.
            mc.player.setDeltaMovement(
                mc.player.getDeltaMovement().x,
                0,
                mc.player.getDeltaMovement().z
            );
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!domainActive) return;
        // Clearing the flags alone would leave the impulses already computed from them, so both
        // are zeroed.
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
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!domainActive) return;
        // Camera angles are replaced every frame, not only per tick, so mouse movement between
        // ticks doesn't show.
        event.setYaw(frozenYaw);
        event.setPitch(frozenPitch);
    }

    // =========================================================================
    //  RENDER: Full-screen tint — 3 gray blend passes + 1 faint black pass
    // =========================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // At HIGHEST priority this runs before other listeners of the pre-GUI event, so the HUD is
        // drawn over the overlay.
        if (!domainActive) return;
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        // ── Multi-pass: 3 colour-multiplying gray passes + 1 faint darken pass ──
        RenderSystem.enableBlend();
        // With DST_COLOR and SRC_COLOR each channel becomes 2·src·dst; for gray 160 that is
        // 2·0.627·dst ≈ 1.25·dst, clamped to 1. Alpha uses ONE and ZERO, so the quad's alpha of
        // 255 is written.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.DST_COLOR,
                GlStateManager.DestFactor.SRC_COLOR,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.disableDepthTest();

        // ── Pass 1: gray ──
        BufferBuilder tess = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int a = 160; // gray overlay
        tess.addVertex(0, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, 0, 0).setColor(a, a, a, 255);
        tess.addVertex(0, 0, 0).setColor(a, a, a, 255);
        // Each pass begins a fresh buffer because building one ends it; buildOrThrow needs the
        // four vertices added above.
        BufferUploader.drawWithShader(tess.buildOrThrow());

        // ── Pass 2: gray ──
        tess = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        a = 160;
        tess.addVertex(0, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, 0, 0).setColor(a, a, a, 255);
        tess.addVertex(0, 0, 0).setColor(a, a, a, 255);
        BufferUploader.drawWithShader(tess.buildOrThrow());

        // ── Pass 3: gray ──
        tess = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        a = 160;
        tess.addVertex(0, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, h, 0).setColor(a, a, a, 255);
        tess.addVertex(w, 0, 0).setColor(a, a, a, 255);
        tess.addVertex(0, 0, 0).setColor(a, a, a, 255);
        BufferUploader.drawWithShader(tess.buildOrThrow());

        // ── Pass 4: very faint black darken ──
        RenderSystem.defaultBlendFunc();
        // The default function blends by source alpha, so alpha 25 keeps about 90 % of the colour
        // underneath (1 − 25/255 ≈ 0.902).
        tess = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        a = 25; // very faint
        tess.addVertex(0, h, 0).setColor(0, 0, 0, a);
        tess.addVertex(w, h, 0).setColor(0, 0, 0, a);
        tess.addVertex(w, 0, 0).setColor(0, 0, 0, a);
        tess.addVertex(0, 0, 0).setColor(0, 0, 0, a);
        BufferUploader.drawWithShader(tess.buildOrThrow());

        // Depth test and blending are turned back on and off here so the GUI drawn afterwards
        // isn't affected by this pass.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // =========================================================================
    //  CLIENT EVENTS: Reset on logout and login
    // =========================================================================

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps a freeze from one session from outlasting the disconnect.
        deactivate();
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing on login as well makes each new connection start unfrozen.
        deactivate();
    }
}
