// Stand-in for Minecraft's Window (host): a size and GUI scale; it has no native window, so it refuses its handle and keeps GLFW calls from running.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        throw new UnsupportedOperationException("the stand-in window has no native handle");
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
