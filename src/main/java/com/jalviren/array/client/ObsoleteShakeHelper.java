/*
 * Triggers the HUD shake unless screen shaking is off in config; a failed config read still
 * shakes.
 */
package com.jalviren.array.client;

import com.jalviren.array.Config;

public class ObsoleteShakeHelper {

    public static void handle() {
        try {
            if (!Config.ENABLE_SCREEN_SHAKING.get()) return;
        } catch (Exception ignored) {}
        ObsoleteHudShakeHandler.trigger();
    }
}
