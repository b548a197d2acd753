// Stand-in for Minecraft's SwellGoal (host): a creeper's wish to swell while its target is close.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;

public class SwellGoal extends Goal {
    private final Creeper creeper;
    private LivingEntity target;

    public SwellGoal(Creeper creeper) {
        this.creeper = creeper;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = creeper.getTarget();
        return creeper.getSwellDir() > 0 || target != null && creeper.distanceToSqr(target) < 9.0;
    }

    @Override
    public void start() {
        creeper.getNavigation().stop();
        target = creeper.getTarget();
    }

    @Override
    public void stop() { target = null; }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    /**
     * Ignores line of sight, unlike Minecraft, which also stops swelling when the creeper can't
     * see its target.
     */
    @Override
    public void tick() { creeper.setSwellDir(target != null && creeper.distanceToSqr(target) <= 49.0 ? 1 : -1); }
}
