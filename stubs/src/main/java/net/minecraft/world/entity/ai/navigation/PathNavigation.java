// Stand-in for Minecraft's PathNavigation (host).
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
