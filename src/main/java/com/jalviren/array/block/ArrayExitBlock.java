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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sends the player back to the Overworld. They go to the spot saved by ArrayTeleporterBlock if
 * that spot was in the Overworld, otherwise to their own respawn point or the world spawn.
 */
public class ArrayExitBlock extends Block {

    /**
     * Holds the UUIDs of players in the middle of a teleport. It is static, so one set is shared
     * by every exit block, and each id is removed one server task after its move.
     */
    private static final Set<UUID> teleportingPlayers = new HashSet<>();

    public ArrayExitBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLUE)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .lightLevel(state -> 10)
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        // Both sides return SUCCESS, but the move itself runs only on the server.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            doTeleport(sp);
        }
        return InteractionResult.SUCCESS;
    }

    private static void doTeleport(ServerPlayer player) {
        UUID id = player.getUUID();
        teleportingPlayers.add(id);

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        // Without a loaded Overworld there is nowhere to go, so the mark is dropped and nothing
        // happens.
        if (overworld == null) { teleportingPlayers.remove(id); return; }

        // Check if player has saved return data from using the teleporter
        CompoundTag data = player.getPersistentData();
        // The X key alone gates the saved-return path, so all six ArrayReturn keys must be written
        // and cleared together.
        if (data.contains("ArrayReturnX")) {
            // Validate stored dimension is the Overworld
            String dimStr = data.getString("ArrayReturnDim");
            ResourceKey<Level> returnDim = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(dimStr));

            // If stored dim is Overworld → return to exact position
            if (returnDim.equals(Level.OVERWORLD)) {
                double returnX   = data.getDouble("ArrayReturnX");
                double returnY   = data.getDouble("ArrayReturnY");
                double returnZ   = data.getDouble("ArrayReturnZ");
                float  returnYaw = data.getFloat("ArrayReturnYaw");
                float  returnPitch = data.getFloat("ArrayReturnPitch");
                // The data is cleared before the move, so the next use goes to a spawn point
                // instead of the same spot.
                clearReturnData(data);
                player.teleportTo(overworld, returnX, returnY, returnZ, returnYaw, returnPitch);
                // Removal waits for the next server task, so the id stays marked until the
                // teleport has finished.
                player.getServer().execute(() -> teleportingPlayers.remove(id));
                return;
            }
            // If stored dim is The Array or anything else → fall through to spawn
            clearReturnData(data);
        }

        // No Overworld return position found → use player's own respawn point
        BlockPos spawnPos = null;
        Vec3 standPos = null;
        // Only use the respawn point if it lies in the Overworld
        if (player.getRespawnDimension().equals(Level.OVERWORLD)) {
            spawnPos = player.getRespawnPosition();
            if (spawnPos != null) {
                standPos = findStandPos(overworld, spawnPos, player.getRespawnAngle());
            }
        }

        // No usable respawn point → use world spawn
        if (standPos == null) {
            spawnPos = overworld.getSharedSpawnPos();
            standPos = Vec3.atBottomCenterOf(spawnPos);
        }

        // The bottom centre of the block is used. For example, spawn (10, 64, -3)
        // lands them at (10.5, 64, -2.5).
        player.teleportTo(overworld,
                standPos.x,
                standPos.y,
                standPos.z,
                player.getYRot(), player.getXRot()
        );

        player.getServer().execute(() -> teleportingPlayers.remove(id));
    }

    /**
     * Where a player stands up from the respawn block at pos: beside a bed or an anchor, else on
     * the block itself; null when a bed or an anchor has no free spot beside it.
     */
    public static Vec3 findStandPos(ServerLevel level, BlockPos pos, float angle) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) {
            return BedBlock.findStandUpPosition(EntityType.PLAYER, level, pos,
                    state.getValue(BedBlock.FACING), angle).orElse(null);
        }
        if (state.getBlock() instanceof RespawnAnchorBlock) {
            return RespawnAnchorBlock.findStandUpPosition(EntityType.PLAYER, level, pos).orElse(null);
        }
        return Vec3.atBottomCenterOf(pos);
    }

    /**
     * Removes every key that ArrayTeleporterBlock.saveReturnPosition writes, so a stale position
     * is never reused.
     */
    private static void clearReturnData(CompoundTag data) {
        data.remove("ArrayReturnX");
        data.remove("ArrayReturnY");
        data.remove("ArrayReturnZ");
        data.remove("ArrayReturnYaw");
        data.remove("ArrayReturnPitch");
        data.remove("ArrayReturnDim");
    }
}
