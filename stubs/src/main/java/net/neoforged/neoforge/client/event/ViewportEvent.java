// Stand-in for NeoForge's ViewportEvent (host): the camera's angles and the fog colour of a frame, which handlers may change.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * NeoForge's ViewportEvent also carries the renderer, camera and partial tick, and these
 * subclasses keep only their own values.
 */
public abstract class ViewportEvent extends Event {
    /**
     * Roll has no accessors and yaw can be set but not read here, unlike NeoForge's event.
     */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;

        public ComputeCameraAngles(float yaw, float pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public void setYaw(float yaw) {
            this.yaw = yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(float red, float green, float blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public float getGreen() {
            return green;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public float getBlue() {
            return blue;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }
}
