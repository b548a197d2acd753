// Stand-in for Minecraft's GlStateManager (host): the blend factor names only.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor {
        DST_COLOR,
        ONE
    }

    public enum DestFactor {
        SRC_COLOR,
        ZERO
    }
}
