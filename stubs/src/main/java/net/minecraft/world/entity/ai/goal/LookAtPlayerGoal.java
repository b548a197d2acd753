// Stand-in for Minecraft's LookAtPlayerGoal (host): now and then looks at the nearest entity of a class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    @Nullable protected Entity lookAt;
    protected final float lookDistance;
    protected final float probability;
    protected final Class<? extends LivingEntity> lookAtType;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.probability = probability;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= probability) return false;
        if (mob.getTarget() != null) lookAt = mob.getTarget();
        else {
            lookAt = null;
            double best = Double.MAX_VALUE;
            List<? extends LivingEntity> found = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance),
                    e -> e != mob && e.isAlive() && !e.isSpectator());
            for (LivingEntity e : found) {
                double d = mob.distanceToSqr(e);
                if (d < best) { best = d; lookAt = e; }
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() { lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40)); }

    @Override
    public void stop() { lookAt = null; }

    @Override
    public void tick() {
        if (lookAt != null && lookAt.isAlive()) {
            // Always aims at the entity's eye height; Minecraft's class also offers an
            // onlyHorizontal option that keeps the mob's own eye height.
            mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
            lookTime--;
        }
    }
}
