// Stand-in for Minecraft's MeshData (host): the vertex count a BufferBuilder collected.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {
    }
}
