// Stand-in for Minecraft's VertexFormat (host).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
