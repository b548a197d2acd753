// Stand-in for Minecraft's Path (host): a straight route to a target block (no pathfinding).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() { return target; }

    public boolean canReach() { return reached; }
}
