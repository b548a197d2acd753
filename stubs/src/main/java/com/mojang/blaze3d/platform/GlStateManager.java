// Stand-in for Minecraft's GlStateManager (host).
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
