// Stand-in for Minecraft's NodeEvaluator (host): the route options a navigation was given.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
}
