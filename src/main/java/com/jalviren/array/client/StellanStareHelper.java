/*
 * Routes a stare update to StellanHudRenderer, leaving chase mode through setChasing(false) only
 * when it is currently active.
 */
package com.jalviren.array.client;

public class StellanStareHelper {

    public static void handleStare(float progress, boolean chasing) {
        StellanHudRenderer.setStareProgress(progress);
        if (chasing) {
            StellanHudRenderer.setChasing(true);
        } else if (StellanHudRenderer.isChasing()) {
            StellanHudRenderer.setChasing(false);
        }
    }
}
