// Stand-in for Minecraft's BufferUploader (host).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
