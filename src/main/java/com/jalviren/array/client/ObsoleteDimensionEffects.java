/*
 * Client sky settings for the Obsolete dimension: no cloud layer (NaN height), a normal sky, and
 * fog that ObsoleteSkyRenderer's fade factor tints toward dark red.
 */
package com.jalviren.array.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ObsoleteDimensionEffects extends DimensionSpecialEffects {

    public ObsoleteDimensionEffects() {
        super(Float.NaN, true, SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        float factor = ObsoleteSkyRenderer.getCurrentFactor();
        // brightness * 0.94 + 0.06 keeps 6 percent of the colour even at zero brightness;
        // brightness 0.5 scales it by 0.53.
        if (factor <= 0.0f) return fogColor.scale(brightness * 0.94f + 0.06f);
        // Shift the fog towards dark red as the Obsolete presence fades in
        double r = lerp(fogColor.x, 0.4, factor);
        // With factor 0.5, a green of 0.6 becomes 0.6 + (0.02 - 0.6) * 0.5 = 0.31.
        double g = lerp(fogColor.y, 0.02, factor);
        double b = lerp(fogColor.z, 0.02, factor);
        Vec3 shifted = new Vec3(r, g, b);
        return shifted.scale(brightness * 0.94f + 0.06f);
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // False for every position, so the thick close-range fog never applies.
        return false;
    }

    private static double lerp(double from, double to, double t) {
        // t is clamped to 0..1, so the result stays between from and to.
        return from + (to - from) * Math.max(0.0, Math.min(1.0, t));
    }
}
