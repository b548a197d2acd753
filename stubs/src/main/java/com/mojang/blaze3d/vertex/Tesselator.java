// Stand-in for Minecraft's Tesselator (host).
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
