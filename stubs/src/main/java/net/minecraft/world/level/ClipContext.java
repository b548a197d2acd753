// Stand-in for Minecraft's ClipContext (host): the ends and modes of a ray cast through blocks.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a ray's ends and its block and fluid modes; the entity is kept but never read, unlike
 * Minecraft, which builds a collision context from it.
 */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    @Nullable
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public ClipContext.Block getBlockMode() {
        return block;
    }

    public ClipContext.Fluid getFluidMode() {
        return fluid;
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING;
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;
    }
}
