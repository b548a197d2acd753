// Stand-in for Minecraft's BlockGetter (host): block and fluid lookup, and a ray cast stepping through block cells.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Casts a ray through whole block cells in order of crossing, returning the first cell clipHits
 * accepts, else a miss at the end point.
 */
public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction back = backFace(dx, dy, dz);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        BlockPos start = new BlockPos(x, y, z);
        if (clipHits(context, getBlockState(start))) return new BlockHitResult(from, back, start, true);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - (from.z - z) : from.z - z);
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i < steps; i++) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
            BlockPos pos = new BlockPos(x, y, z);
            if (clipHits(context, getBlockState(pos))) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, pos, false);
            }
        }
        return BlockHitResult.miss(to, back, new BlockPos(endX, endY, endZ));
    }

    /**
     * Tests whole cells: COLLIDER hits solid states, other block modes any non-air, non-liquid
     * state; Minecraft instead clips the ray against each block's collision or outline shape.
     */
    private static boolean clipHits(ClipContext context, BlockState state) {
        boolean block = context.getBlockMode() == ClipContext.Block.COLLIDER
                ? state.isSolid() : !state.isAir() && !state.liquid();
        if (block) return true;
        FluidState fluid = state.getFluidState();
        return switch (context.getFluidMode()) {
            case NONE -> false;
            case ANY -> !fluid.isEmpty();
            case SOURCE_ONLY -> fluid.isSource();
            case WATER -> fluid.is(Fluids.WATER);
        };
    }

    private static Direction backFace(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax >= ay && ax >= az) return dx > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return dy > 0 ? Direction.DOWN : Direction.UP;
        return dz > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
