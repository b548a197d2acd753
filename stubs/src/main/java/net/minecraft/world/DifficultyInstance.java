// Stand-in for Minecraft's DifficultyInstance (host): the difficulty at a place and time, as a plain number.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
        float age = Math.min(1.0F, Math.max(0.0F, (levelTime - 72000.0F) / 1440000.0F));
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : base.getId() * (0.75F + age * 0.25F);
    }

    public Difficulty getDifficulty() {
        return base;
    }

}
