// Stand-in for Minecraft's InputConstants (host): GLFW key codes and input types.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_X = 88;
    public static final int KEY_Z = 90;

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
