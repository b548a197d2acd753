// Stand-in for Minecraft's GroundPathNavigation (host): navigation for walking mobs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }

    public void setCanPassDoors(boolean canPassDoors) { nodeEvaluator.setCanPassDoors(canPassDoors); }
}
