package com.jalviren.array.world;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps chunks around players loaded in the custom Array dimensions.
 *
 * Runs server-side every 80 ticks per player in a tracked dimension.
 */
@EventBusSubscriber(modid = "brokenarray")
public class CustomDimensionChunkLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomDimensionChunkLoader.class);

    /** All custom Array dimensions we keep loaded */
    private static final Set<ResourceKey<Level>> TRACKED_DIMENSIONS = Set.of(
        makeKey("the_array"),
        makeKey("the_void"),
        makeKey("unknown"),
        makeKey("fortification"),
        makeKey("obsolete"),
        makeKey("the_finale")
    );

    /** Ticket radius around the player's chunk */
    private static final int TICKET_RADIUS = 3;

    /** Only refresh chunk tickets every X ticks per player — saves performance */
    private static final int REFRESH_INTERVAL_TICKS = 80; // 4 seconds

    /** Ticket type that outlives the refresh interval, so chunks stay loaded between refreshes */
    private static final TicketType<Integer> PLAYER_TICKET =
        TicketType.create("brokenarray_player", Integer::compareTo, REFRESH_INTERVAL_TICKS * 2);

    /**
     * All tracked keys use the brokenarray namespace. The paths must match the registered
     * dimension ids exactly, or the contains check never matches.
     */
    private static ResourceKey<Level> makeKey(String path) {
        return ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", path)
        );
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side players also tick; tickets are only added on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ResourceKey<Level> dim = player.level().dimension();
        if (!TRACKED_DIMENSIONS.contains(dim)) return;

        // Only refresh tickets periodically
        if (player.tickCount % REFRESH_INTERVAL_TICKS != 0) return;

        // tickCount belongs to each player, so different players refresh on different ticks, once
        // every 80.
        ServerLevel level = (ServerLevel) player.level();
        // The ticket covers a radius of 3 chunks around this chunk, keyed by the player's entity
        // id.
        ChunkPos pos = new ChunkPos(player.blockPosition());

        // Add a ticket at the player's current chunk position
        level.getChunkSource().addRegionTicket(
            PLAYER_TICKET,
            pos,
            TICKET_RADIUS,
            player.getId()
        );
    }
}
