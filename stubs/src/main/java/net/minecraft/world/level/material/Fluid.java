// Stand-in for Minecraft's Fluid (host): a fluid kind with its default state.
package net.minecraft.world.level.material;

/**
 * Concrete here and made from a name and an empty flag, while the game's Fluid is abstract.
 */
public class Fluid {
    private final String name;
    private final boolean empty;
    private final FluidState defaultFluidState;

    public Fluid(String name, boolean empty) {
        this.name = name;
        this.empty = empty;
        this.defaultFluidState = new FluidState(this, empty ? 0 : 8);
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    boolean isEmptyFluid() {
        return empty;
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
