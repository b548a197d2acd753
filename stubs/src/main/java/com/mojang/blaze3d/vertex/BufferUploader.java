// Stand-in for Minecraft's BufferUploader (host): uploads are dropped, nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
