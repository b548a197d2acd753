// Stand-in for Minecraft's RespawnAnchorBlock (host): only the search for a free spot beside it.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, Level level, BlockPos pos) {
        return findFreeSpotBeside(level, pos);
    }

    /** The first of the four sides, then the top, where the feet and head are in air above a solid floor. */
    static Optional<Vec3> findFreeSpotBeside(Level level, BlockPos pos) {
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP}) {
            BlockPos feet = pos.relative(d);
            if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()
                    && level.getBlockState(feet.below()).isSolid()) {
                return Optional.of(Vec3.atBottomCenterOf(feet));
            }
        }
        return Optional.empty();
    }
}
