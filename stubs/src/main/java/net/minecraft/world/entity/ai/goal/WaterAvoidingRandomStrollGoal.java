// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (host): now and then walks to a random nearby spot.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    public static final float PROBABILITY = 0.001F;
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected final float probability;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected int interval = 120;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, PROBABILITY);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.probability = probability;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle()) return false;
        if (mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        // Picks a spot up to 10 blocks away on each axis at the same height, with no water or
        // reachability check, unlike Minecraft's land-position search.
        wantedX = mob.getX() + mob.getRandom().nextInt(21) - 10;
        wantedY = mob.getY();
        wantedZ = mob.getZ() + mob.getRandom().nextInt(21) - 10;
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
