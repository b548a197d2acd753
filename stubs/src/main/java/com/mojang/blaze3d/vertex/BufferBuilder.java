// Stand-in for Minecraft's BufferBuilder (host).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
}
