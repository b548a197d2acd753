// Stand-in for Minecraft's TargetGoal (host): keeps a mob's target while it stays valid and in range.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    private final boolean mustReach;
    @Nullable protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        // No team, sight or unseen-time checks, unlike Minecraft, so mustSee has no effect while
        // the target stays.
        if (target == null || !target.isAlive() || target.isSpectator()) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        mob.setTarget(target);
        return true;
    }

    protected double getFollowDistance() {
        return mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0;
    }

    @Override
    public void start() { }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
