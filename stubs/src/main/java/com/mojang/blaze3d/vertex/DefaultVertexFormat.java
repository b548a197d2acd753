// Stand-in for Minecraft's DefaultVertexFormat (host): the standard vertex formats by name.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
}
