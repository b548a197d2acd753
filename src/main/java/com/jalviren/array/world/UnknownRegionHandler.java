/*
 * Watches server players in the brokenarray:unknown dimension and calls
 * ExecVoidUnknownEntity.trySpawn while one stands inside a fixed box. The tick handler checks the
 * dimension, runs only on ticks where the player's own tickCount is a multiple of 10, and tests
 * the player's position against TRIGGER_REGION. A load of the overworld calls
 * ExecVoidUnknownEntity.resetSessionFlag.
 */
package com.jalviren.array.world;

import com.jalviren.array.entity.ExecVoidUnknownEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tries to spawn ExecVoidUnknown when a player steps into the
 * trigger zone in the brokenarray:unknown dimension.
 *
 * Trigger box: x:7~26  y:-59~-51  z:-50~-34
 * Checked every 10 ticks (0.5s).
 */
@EventBusSubscriber(modid = "brokenarray")
public class UnknownRegionHandler {

    private static final ResourceLocation UNKNOWN_DIM =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown");

    /**
     * AABB.contains includes the minimum edges and excludes the maximum ones, so a player at x =
     * 26.0 or z = -34.0 is outside.
     */
    private static final AABB TRIGGER_REGION = new AABB(
            7.0, -59.0, -50.0,
            26.0, -51.0, -34.0
    );

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.level().dimension().location().equals(UNKNOWN_DIM)) return;
        // tickCount belongs to each player, so different players are checked on different ticks.
        if (player.tickCount % 10 != 0) return;

        if (!(player.level() instanceof ServerLevel sl)) return;

        // Every check that finds a player inside calls trySpawn again, about twice a second per
        // player at 20 ticks per second.
        if (TRIGGER_REGION.contains(player.getX(), player.getY(), player.getZ())) {
            ExecVoidUnknownEntity.trySpawn(sl);
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (!sl.dimension().location().equals(
                ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))) return;
        // Runs once per overworld load, tying the entity's session flag to the same server-session
        // boundary as the structure placement.
        ExecVoidUnknownEntity.resetSessionFlag();
    }
}
