/*
 * Client-only shared countdown for a plushie's squeak face: triggerSqueak restarts it, tick must
 * run once per client tick to drain it, and the readers report whether it is active and how far it
 * has faded.
 */
package com.jalviren.array.item;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class PlushieRenderState {

    private static final int FACE_DURATION = 15; // ticks (0.75s total flash)
    private static int faceTicksRemaining = 0;

    public static void triggerSqueak() {
        faceTicksRemaining = FACE_DURATION;
    }

    public static void tick() {
        if (faceTicksRemaining > 0) {
            faceTicksRemaining--;
        }
    }

    public static boolean isSqueaking() {
        return faceTicksRemaining > 0;
    }

    /**
     * For example, 5 ticks after a squeak, 10/15 ≈ 0.67.
     */
    public static float getProgress() {
        // 1.0 = just hit, 0.0 = fading back
        return faceTicksRemaining / (float) FACE_DURATION;
    }

    public static void reset() {
        faceTicksRemaining = 0;
    }
}
