// Stand-in for Minecraft's Window (host): a real GLFW window without a client API (nothing is drawn in it), with its size and GUI scale.
package com.mojang.blaze3d.platform;

import net.minecraft.SharedConstants;
import org.lwjgl.glfw.GLFW;

public class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no X display (run under xvfb-run -a)");
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft* " + SharedConstants.getCurrentVersion().getName(), 0L, 0L);
    }

    public long getWindow() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
