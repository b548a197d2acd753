// Stand-in for Minecraft's RenderSystem (host).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
