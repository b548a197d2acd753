// Stand-in for Minecraft's VertexConsumer (host).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
