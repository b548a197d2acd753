// Stand-in for Minecraft's RandomState (host): the seed-derived state a generator receives.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

}
