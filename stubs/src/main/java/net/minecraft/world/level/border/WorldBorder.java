// Stand-in for Minecraft's WorldBorder (host): a square border given by its centre and size.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }
}
