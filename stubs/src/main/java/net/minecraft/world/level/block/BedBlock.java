// Stand-in for Minecraft's BedBlock (host): a two-block bed with facing, part and occupied state; using it at night puts the player to sleep.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BedBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, BedPart.FOOT)
                .setValue(OCCUPIED, false));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) return InteractionResult.CONSUME;
        // Only night is checked here; Minecraft's bed also moves a click on the foot to the head,
        // refuses occupied beds, nearby monsters or distance, and explodes where beds don't work.
        if (!level.isNight()) {
            player.displayClientMessage(Component.translatable("block.minecraft.bed.no_sleep"), true);
            return InteractionResult.SUCCESS;
        }
        player.startSleeping(pos);
        return InteractionResult.SUCCESS;
    }

    /** A free spot beside the head, then beside the foot (the head lies towards FACING). */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, Level level, BlockPos head, Direction facing, float yRot) {
        // type and yRot are ignored here, unlike Minecraft, which uses them to choose and test the
        // dismount spots.
        Optional<Vec3> spot = RespawnAnchorBlock.findFreeSpotBeside(level, head);
        return spot.isPresent() ? spot : RespawnAnchorBlock.findFreeSpotBeside(level, head.relative(facing.getOpposite()));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, OCCUPIED);
    }
}
