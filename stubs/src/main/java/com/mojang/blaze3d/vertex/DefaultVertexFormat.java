// Stand-in for Minecraft's DefaultVertexFormat (host).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
