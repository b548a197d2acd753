// Stand-in for Minecraft's MenuProvider (host).
package net.minecraft.world;

public interface MenuProvider {
}
