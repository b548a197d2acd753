// Stand-in for Minecraft's RelativeMovement (host): which teleport coordinates are relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
