// Stand-in for Minecraft's PlayerRideableJumping (host): a ridden mob that takes its rider's jump key as a riding jump.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int jumpPower);

    boolean canJump();

    void handleStartJump(int jumpPower);

    void handleStopJump();
}
