// Stand-in for Minecraft's Blender (host): blending with old terrain (none).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
