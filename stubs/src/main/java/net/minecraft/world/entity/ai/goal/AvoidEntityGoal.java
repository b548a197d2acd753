// Stand-in for Minecraft's AvoidEntityGoal (host): walks away from the nearest entity of a class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Flees toward a point 8 blocks straight away from the nearest living match, with no line-of-sight
 * or path check, whereas Minecraft picks a random spot away and gives up without a path.
 */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    @Nullable protected T toAvoid;
    protected final float maxDist;
    protected final Class<T> avoidClass;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier, double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        toAvoid = null;
        double best = Double.MAX_VALUE;
        for (T e : mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist), e -> e != mob && e.isAlive())) {
            double d = mob.distanceToSqr(e);
            if (d < best) { best = d; toAvoid = e; }
        }
        return toAvoid != null;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() {
        if (toAvoid == null) return;
        double dx = mob.getX() - toAvoid.getX();
        double dz = mob.getZ() - toAvoid.getZ();
        double len = Math.max(1.0E-4, Math.sqrt(dx * dx + dz * dz));
        mob.getNavigation().moveTo(mob.getX() + dx / len * 8.0, mob.getY(), mob.getZ() + dz / len * 8.0, walkSpeedModifier);
    }

    @Override
    public void stop() { toAvoid = null; }

    @Override
    public void tick() {
        if (toAvoid != null) mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
    }
}
