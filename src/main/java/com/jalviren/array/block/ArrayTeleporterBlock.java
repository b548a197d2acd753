/*
 * Sends a player into one of two dimensions when they use this breakable, lit cyan block. The
 * target is Unknown if ModAdvancements.hasErrorProtocol is true for the player, and The Array
 * otherwise. A player already in either of these dimensions is ignored. Each trip first overwrites
 * the ArrayReturn keys in the player's persistent data. ArrayExitBlock reads and clears those
 * keys, and it restores the exact spot only when the stored dimension is the Overworld. A trip
 * that started anywhere else ends at a respawn point instead. Breaking the block in survival also
 * drops the ARRAY_TELEPORTER item.
 */
package com.jalviren.array.block;

import com.jalviren.array.advancement.ModAdvancements;
import com.jalviren.array.item.ModItems;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class ArrayTeleporterBlock extends Block {

    // The Array — default destination
    public static final ResourceKey<Level> THE_ARRAY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "the_array")
    );

    // Unknown — when player has completed the Error Protocol
    public static final ResourceKey<Level> THE_UNKNOWN = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown")
    );

    // Entry coords in The Array
    private static final double ARRAY_ENTRY_X = 27.5;
    /**
     * Both destinations share this entry point: block column (27, 10), feet at Y -60.
     */
    private static final double ARRAY_ENTRY_Y = -60.0;
    private static final double ARRAY_ENTRY_Z = 10.5;

    // Entry coords in Unknown
    private static final double UNKNOWN_ENTRY_X = 27.5;
    /**
     * These currently match the Array values. Change them here if Unknown needs its own arrival
     * spot.
     */
    private static final double UNKNOWN_ENTRY_Y = -60.0;
    private static final double UNKNOWN_ENTRY_Z = 10.5;

    /**
     * Marks a player from the start of a move until the next server task. This set is separate
     * from the one in ArrayExitBlock.
     */
    private static final Set<UUID> teleportingPlayers = new HashSet<>();

    /**
     * Hardness 2 makes this the only one of the portal blocks here that can be mined. It sets no
     * noLootTable.
     */
    public ArrayTeleporterBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN)
                .strength(2.0F, 6.0F)
                .lightLevel(state -> 12)
        );
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // The default break handling runs first. After that, a non-creative player on the server
        // gets one ARRAY_TELEPORTER item spawned at the block's position, and creative breaking
        // adds nothing here.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        if (!level.isClientSide() && !player.isCreative()) {
            popResource(level, pos, new ItemStack(ModItems.ARRAY_TELEPORTER.get()));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            doTeleport(sp);
        }
        return InteractionResult.SUCCESS;
    }

    private static void doTeleport(ServerPlayer player) {
        UUID id = player.getUUID();
        // Ignore if player is already in any Array dimension
        if (player.level().dimension().equals(THE_ARRAY)) return;
        // With the check above, reusing a teleporter inside either destination does nothing. This
        // keeps the saved return point from being overwritten with a position inside The Array or
        // Unknown.
        if (player.level().dimension().equals(THE_UNKNOWN)) return;
        // Added after the dimension checks, so an ignored click never marks the player.
        teleportingPlayers.add(id);

        // Determine destination based on Error Protocol completion
        boolean hasErrorProtocol = ModAdvancements.hasErrorProtocol(player);
        ResourceKey<Level> destination;
        double entryX, entryY, entryZ;

        // Example: a player with the Error Protocol lands in brokenarray:unknown at (27.5, -60,
        // 10.5). A player without it lands in brokenarray:the_array at the same coordinates.
        if (hasErrorProtocol) {
            destination = THE_UNKNOWN;
            entryX = UNKNOWN_ENTRY_X;
            entryY = UNKNOWN_ENTRY_Y;
            entryZ = UNKNOWN_ENTRY_Z;
        } else {
            destination = THE_ARRAY;
            entryX = ARRAY_ENTRY_X;
            entryY = ARRAY_ENTRY_Y;
            entryZ = ARRAY_ENTRY_Z;
        }

        ServerLevel targetLevel = player.getServer().getLevel(destination);
        // If the chosen dimension is missing, nothing is saved and the player stays put.
        if (targetLevel == null) { teleportingPlayers.remove(id); return; }

        // Save return position — overwrites any previous return data
        saveReturnPosition(player);

        // Only the position changes here; the player keeps their current yaw and pitch.
        player.teleportTo(targetLevel, entryX, entryY, entryZ, player.getYRot(), player.getXRot());
        // Removal is queued on the server, so the mark lasts past the teleport.
        player.getServer().execute(() -> teleportingPlayers.remove(id));
    }

    /**
     * Must run before the teleport, while getX and level() still describe the starting point.
     * ArrayExitBlock reads and removes exactly these six keys.
     */
    private static void saveReturnPosition(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putDouble("ArrayReturnX", player.getX());
        data.putDouble("ArrayReturnY", player.getY());
        data.putDouble("ArrayReturnZ", player.getZ());
        data.putFloat("ArrayReturnYaw", player.getYRot());
        data.putFloat("ArrayReturnPitch", player.getXRot());
        data.putString("ArrayReturnDim", player.level().dimension().location().toString());
    }
}
