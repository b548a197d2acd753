/*
 * Sends a player who uses this lit red, unbreakable block with an empty hand on the server to the
 * brokenarray:fortification dimension, at a fixed entry point. Before the move, it writes the
 * player's position, facing and dimension into their persistent data under the FortReturn keys.
 * Another handler can read these keys to send the player back. The teleportingPlayers set marks
 * the player from the start of the move until the next queued server task, which removes the mark.
 */
package com.jalviren.array.block;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class ArrayFortificationBlock extends Block {

    public static final ResourceKey<Level> FORTIFICATION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "fortification")
    );

    /**
     * Entry point in the fortification: block column (49, -16), feet at Y -58. The .5 offsets
     * place the player in the centre of that column.
     */
    private static final double ENTRY_X = 49.5;
    private static final double ENTRY_Y = -58.0;
    private static final double ENTRY_Z = -15.5;

    /**
     * Kept per class and static, so the same set covers every placed copy of this block.
     */
    private static final Set<UUID> teleportingPlayers = new HashSet<>();

    public ArrayFortificationBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 12)
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server moves the player. Both sides return SUCCESS, so the click counts as
        // handled.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            doTeleport(sp);
        }
        return InteractionResult.SUCCESS;
    }

    private static void doTeleport(ServerPlayer player) {
        UUID id = player.getUUID();
        // Ignore if already in the fortification dimension
        if (player.level().dimension().equals(FORTIFICATION)) return;
        // Added before the level lookup, so the early return below must take it out again.
        teleportingPlayers.add(id);

        ServerLevel fortificationLevel =
                player.getServer().getLevel(FORTIFICATION);
        // If the server has no such dimension, the player stays where they are and no return data
        // is written.
        if (fortificationLevel == null) { teleportingPlayers.remove(id); return; }

        // Must run before teleportTo, because afterwards getX and level() would report the
        // fortification instead of where the player came from.
        saveReturnPosition(player);

        player.teleportTo(fortificationLevel, ENTRY_X, ENTRY_Y, ENTRY_Z, player.getYRot(), player.getXRot());
        // The removal runs later on the server thread, so the mark lasts past the teleportTo call
        // itself.
        player.getServer().execute(() -> teleportingPlayers.remove(id));
    }

    /**
     * Overwrites any earlier FortReturn values. The dimension is stored as its id string, for
     * example minecraft:overworld.
     */
    private static void saveReturnPosition(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putDouble("FortReturnX", player.getX());
        data.putDouble("FortReturnY", player.getY());
        data.putDouble("FortReturnZ", player.getZ());
        data.putFloat("FortReturnYaw", player.getYRot());
        data.putFloat("FortReturnPitch", player.getXRot());
        data.putString("FortReturnDim", player.level().dimension().location().toString());
    }
}
