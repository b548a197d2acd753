package com.jalviren.array.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves players entering the Array dimension to a fixed spawn point.
 */
@EventBusSubscriber(modid = "brokenarray")
public class ArraySpawnHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArraySpawnHandler.class);

    /** The Array dimension key. Uses AlgorithmDimension's existing registration. */
    public static final ResourceKey<Level> ARRAY_DIMENSION = AlgorithmDimension.ALGORITHM_DIM;

    /**
     * Fixed X/Z where the player spawns in the Array dimension.
     */
    public static final int SPAWN_X = 27;
    /**
     * With +0.5 at teleport, the player lands at the centre of block column (27, 10).
     */
    public static final int SPAWN_Z = 10;

    /**
     * Called when a player enters the Array dimension.
     * Places them at the fixed spawn point on the surface.
     */
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only arrivals into ARRAY_DIMENSION are moved; the key is the one AlgorithmDimension
        // registers.
        if (!event.getTo().equals(ARRAY_DIMENSION)) return;

        // A missing level means nothing is done and the player stays where the dimension change
        // put them.
        ServerLevel arrayLevel = player.getServer().getLevel(ARRAY_DIMENSION);
        if (arrayLevel == null) return;

        // Find the surface Y at the spawn point
        int safeY = findSafeY(arrayLevel, SPAWN_X, SPAWN_Z);

        // The +0.5 on X and Z centres the player on the block; rotation is kept from before the
        // move.
        player.teleportTo(arrayLevel,
            SPAWN_X + 0.5,
            safeY,
            SPAWN_Z + 0.5,
            player.getYRot(),
            player.getXRot());

        // Brief damage resistance on arrival
        player.addEffect(new MobEffectInstance(
            MobEffects.DAMAGE_RESISTANCE,
            100,  // 5 seconds
            254,  // effectively invincible for a moment
            false,
            true
        ));
    }

    /**
     * Walks down from y=150 to find the first non-air block at this X/Z.
     */
    private static int findSafeY(ServerLevel level, int x, int z) {
        // Scans y from 150 down to -59 inclusive. Any non-air block counts as the surface, fluids
        // included.
        for (int y = 150; y > -60; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) {
                // Return one block above the solid surface
                return y + 1;
            }
        }
        // Used only when every block in the scanned column is air.
        return 66; // fallback
    }
}
