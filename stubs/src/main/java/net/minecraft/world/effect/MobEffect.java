// Stand-in for Minecraft's MobEffect (host): a category and a color; effects do nothing by themselves here.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }
}
