// Stand-in for Minecraft's NearestAttackableTargetGoal (host): picks the nearest matching entity as the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable protected LivingEntity target;
    @Nullable private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double range = getFollowDistance();
        target = null;
        double best = Double.MAX_VALUE;
        // mustSee and mustReach are never checked here, unlike Minecraft, which also tests sight
        // and the mob's attack rules.
        for (T e : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), e -> e != mob)) {
            if (!e.isAlive() || e.isSpectator()) continue;
            if (e instanceof Player p && p.isCreative()) continue;
            if (selector != null && !selector.test(e)) continue;
            double d = mob.distanceToSqr(e);
            if (d <= range * range && d < best) { best = d; target = e; }
        }
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }
}
