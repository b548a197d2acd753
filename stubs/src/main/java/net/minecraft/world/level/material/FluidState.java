// Stand-in for Minecraft's FluidState (host): a fluid with its amount; tag checks for water and lava.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmptyFluid();
    }

    public boolean isSource() {
        return !isEmpty() && amount == 8;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    /**
     * Only Fluids.WATER and Fluids.LAVA answer, each to its own tag, while Minecraft checks the
     * fluid's real tag membership.
     */
    public boolean is(TagKey<Fluid> tag) {
        if (fluid == Fluids.WATER) return tag.equals(FluidTags.WATER);
        if (fluid == Fluids.LAVA) return tag.equals(FluidTags.LAVA);
        return false;
    }

    @Override
    public String toString() {
        return fluid + "[amount=" + amount + "]";
    }
}
