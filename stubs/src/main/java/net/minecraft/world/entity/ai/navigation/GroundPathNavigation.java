// Stand-in for Minecraft's GroundPathNavigation (host).
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
}
