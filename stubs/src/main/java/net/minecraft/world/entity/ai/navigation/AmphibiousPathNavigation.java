// Stand-in for Minecraft's AmphibiousPathNavigation (host).
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation extends PathNavigation {
}
