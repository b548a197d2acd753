package com.jalviren.array.world;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Moves players arriving in the Unknown dimension to its fixed spawn point, the same entry point
 * the array teleporter uses, as the Void, Fortification and Finale handlers do for theirs.
 * BrokenArray registers this class on the game bus itself.
 */
public class UnknownSpawnHandler {

    /**
     * Block coordinates; the teleport adds 0.5 to X and Z, landing at (27.5, -60, 10.5).
     */
    private static final BlockPos UNKNOWN_SPAWN = new BlockPos(27, -60, 10);

    private static final ResourceKey<Level> UNKNOWN_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown")
    );

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only arrivals count; leaving Unknown does nothing.
        if (!event.getTo().equals(UNKNOWN_DIMENSION)) return;

        ServerLevel unknownLevel = player.getServer().getLevel(UNKNOWN_DIMENSION);
        if (unknownLevel == null) return;

        // An empty relative-flag set makes the coordinates absolute; facing is kept.
        player.teleportTo(
                unknownLevel,
                UNKNOWN_SPAWN.getX() + 0.5,
                UNKNOWN_SPAWN.getY(),
                UNKNOWN_SPAWN.getZ() + 0.5,
                Set.of(),
                player.getYRot(),
                player.getXRot()
        );
    }
}
