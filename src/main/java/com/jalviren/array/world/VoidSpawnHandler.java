/*
 * Listens for a server-side player changing dimension and, when the destination is the mod's void
 * dimension, moves that player onto a fixed block there. It then plays a sound at that block, with
 * no excluded player so all nearby players hear it, and logs the move. The handler is static and
 * keeps no state beyond constants.
 */
package com.jalviren.array.world;

import com.jalviren.array.sound.ModSounds;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Teleports players to the void spawn coordinates
 * whenever they enter The Void dimension.
 */
@EventBusSubscriber(modid = "brokenarray")
public class VoidSpawnHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoidSpawnHandler.class);

    // ── Target spawn coordinates inside the Void ──────────────────────────────
    private static final BlockPos VOID_SPAWN = new BlockPos(-57, -48, 29);

    /**
     * The event's destination key is compared to this key, so its namespace and path must match
     * the registered dimension.
     */
    private static final ResourceKey<Level> VOID_DIMENSION =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("brokenarray", "the_void"));

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only a ServerPlayer has a server and can be teleported into a ServerLevel; other players
        // are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Entering any other dimension leaves the player untouched.
        if (!event.getTo().equals(VOID_DIMENSION)) return;

        // Get the Void dimension level
        ServerLevel voidLevel = player.getServer().getLevel(VOID_DIMENSION);
        // A null level means the server has no such dimension loaded, so nothing happens.
        if (voidLevel == null) return;

        // Teleport to the center of the spawn block
        player.teleportTo(
                voidLevel,
                VOID_SPAWN.getX() + 0.5,
                VOID_SPAWN.getY(),
                VOID_SPAWN.getZ() + 0.5,
                Set.of(),
                player.getYRot(),
                player.getXRot()
        );

        // Play void appear sound
        voidLevel.playSound(null, VOID_SPAWN,
                ModSounds.EXEC_APPEAR.get(),
                SoundSource.HOSTILE, 5.0f, 1.0f);

        // Logs the player's display name and the block coordinates.
        LOGGER.info("[BrokenArray] Teleported {} to Void spawn at {}",
                player.getName().getString(), VOID_SPAWN);
    }
}
