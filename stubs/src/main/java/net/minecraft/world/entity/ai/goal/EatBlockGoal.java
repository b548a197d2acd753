// Stand-in for Minecraft's EatBlockGoal (host): a grazing animal's eating timer.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class EatBlockGoal extends Goal {
    private final Mob mob;
    private int eatAnimationTick;

    public EatBlockGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Any non-air block passes, unlike Minecraft's grass check, and tick never eats anything.
        return mob.getRandom().nextInt(mob.isBaby() ? 50 : 1000) == 0 && !mob.level().getBlockState(mob.blockPosition().below()).isAir();
    }

    @Override
    public boolean canContinueToUse() { return eatAnimationTick > 0; }

    @Override
    public void start() {
        eatAnimationTick = adjustedTickDelay(40);
        mob.getNavigation().stop();
    }

    @Override
    public void stop() { eatAnimationTick = 0; }

    @Override
    public void tick() { eatAnimationTick = Math.max(0, eatAnimationTick - 1); }
}
