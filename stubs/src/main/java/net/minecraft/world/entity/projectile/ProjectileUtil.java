// Stand-in for Minecraft's ProjectileUtil (host): sweeps a move against blocks (level clip) and entity boxes.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity target : level.getEntities(projectile, area, filter)) {
            AABB box = target.getBoundingBox().inflate(0.3);
            // Here a start inside the inflated box counts as a hit at distance zero, and the
            // result holds the clip point; Minecraft's version only clips and returns a hit at the
            // target's position.
            Vec3 at = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (at == null) continue;
            double dist = from.distanceToSqr(at);
            if (dist < best) {
                best = dist;
                result = new EntityHitResult(target, at);
            }
        }
        return result;
    }
}
