// Stand-in for Minecraft's PathNavigation (host): records the target and steers straight at it through the move control.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new NodeEvaluator();
    @Nullable protected Path path;
    protected double speedModifier;
    @Nullable private Entity targetEntity;
    @Nullable private Vec3 targetPos;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }

    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        // Always returns a one-target path without searching the world, unlike Minecraft, which
        // runs the pathfinder and can return null; accuracy and the visited-node multiplier are
        // ignored.
        return new Path(pos.immutable(), true);
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        Path p = createPath(x, y, z, 1);
        this.targetEntity = null;
        this.targetPos = new Vec3(x, y, z);
        return moveTo(p, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        if (p == null) return false;
        this.path = p;
        this.speedModifier = speed;
        this.targetEntity = entity;
        this.targetPos = null;
        return true;
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        if (targetPos == null && targetEntity == null) {
            BlockPos t = path.getTarget();
            this.targetPos = new Vec3(t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
        }
        return true;
    }

    @Nullable public Path getPath() { return path; }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public boolean isDone() { return path == null; }

    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        this.path = null;
        this.targetEntity = null;
        this.targetPos = null;
    }

    public void tick() {
        if (isDone()) return;
        Vec3 target = targetEntity != null ? targetEntity.position() : targetPos;
        if (target == null || targetEntity != null && targetEntity.isRemoved()) {
            stop();
            return;
        }
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0 + 0.5);
        if (dx * dx + dz * dz < reach * reach && Math.abs(target.y - mob.getY()) < 1.0) {
            this.path = null;
            return;
        }
        // Steers straight at the target each tick with no obstacle handling, following a target
        // entity's live position, where Minecraft walks the computed path's nodes.
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }
}
