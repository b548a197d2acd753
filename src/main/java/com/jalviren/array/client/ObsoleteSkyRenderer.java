/*
 * Tints the fog dark red while a live ObsoleteEntity is within 512 blocks horizontally of the
 * local player in the Obsolete dimension. Each post player tick refreshes that check every
 * RECOMPUTE_INTERVAL ticks. It then moves currentFactor 0.005 toward 1 or 0, so a full fade takes
 * 200 ticks. onComputeFogColor blends the fog colour toward FOG_R, FOG_G and FOG_B by that factor.
 * getCurrentFactor gives the same value to ObsoleteDimensionEffects. Leaving the dimension drops
 * the factor to zero at once.
 */
package com.jalviren.array.client;

import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.world.ObsoleteDimension;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class ObsoleteSkyRenderer {

    private static final float FADE_IN_PER_TICK  = 0.005f;
    private static final float FADE_OUT_PER_TICK = 0.005f;

    private static final float FOG_R = 0.40f;
    private static final float FOG_G = 0.02f;
    private static final float FOG_B = 0.02f;

    /**
     * Shared by the tick and fog handlers; the min and max clamps keep it in 0..1.
     */
    private static float currentFactor = 0.0f;

    /**
     * Starts at 0, so the first tick in the dimension scans at once.
     */
    private static int recomputeTimer = 0;
    private static final int RECOMPUTE_INTERVAL = 5;
    private static boolean obsoletePresent = false;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        if (event.getEntity() != mc.player) return;

        if (!level.dimension().equals(ObsoleteDimension.OBSOLETE_DIM)) {
            currentFactor = 0.0f;
            obsoletePresent = false;
            return;
        }

        // The pre-decrement runs the scan on every 5th tick after the first.
        if (--recomputeTimer <= 0) {
            recomputeTimer = RECOMPUTE_INTERVAL;
            obsoletePresent = isObsoleteAlive(level);
        }

        if (obsoletePresent) {
            // Rising from 0.5 to 1.0 takes 100 ticks.
            currentFactor = Math.min(1.0f, currentFactor + FADE_IN_PER_TICK);
        } else {
            currentFactor = Math.max(0.0f, currentFactor - FADE_OUT_PER_TICK);
        }
    }

    private static boolean isObsoleteAlive(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        Entity player = mc.player;
        if (player == null) return false;

        AABB scanBox = new AABB(
                player.getX() - 512, level.getMinBuildHeight(), player.getZ() - 512,
                player.getX() + 512, level.getMaxBuildHeight(), player.getZ() + 512
        );

        List<ObsoleteEntity> obsoletes = level.getEntitiesOfClass(
                ObsoleteEntity.class, scanBox,
                e -> e.isAlive() && !e.isRemoved()
        );

        return !obsoletes.isEmpty();
    }

    public static float getCurrentFactor() {
        return currentFactor;
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        // At zero the event is left as is, so the fog colour outside the dimension is untouched.
        if (currentFactor <= 0.0f) return;

        // With factor 0.25 and a red of 0.8, this gives 0.8 + (0.4 - 0.8) * 0.25 = 0.7.
        float r = lerp(event.getRed(),   FOG_R, currentFactor);
        float g = lerp(event.getGreen(), FOG_G, currentFactor);
        float b = lerp(event.getBlue(),  FOG_B, currentFactor);

        event.setRed(r);
        event.setGreen(g);
        event.setBlue(b);
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * Math.max(0f, Math.min(1f, t));
    }
}
