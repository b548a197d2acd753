// Stand-in for Minecraft's EntityDimensions (host): width, height and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carries no attachment points, unlike Minecraft's record, so scaling and eye-height changes touch
 * only width, height and eye height.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    private static float defaultEyeHeight(float height) { return height * 0.85F; }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, defaultEyeHeight(height), false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, defaultEyeHeight(height), true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) { return scale(factor, factor); }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        if (fixed || widthFactor == 1.0F && heightFactor == 1.0F) return this;
        return new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor, false);
    }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
