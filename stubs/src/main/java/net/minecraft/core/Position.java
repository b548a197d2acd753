// Stand-in for Minecraft's Position (host): anything with double x, y, z.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
