// Stand-in for Minecraft's MouseHandler (host): remembers whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public void grabMouse() {
        mouseGrabbed = true;
    }

}
