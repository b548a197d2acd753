// Stand-in for Minecraft's Direction (host): the six block faces with their steps and rotations.
package net.minecraft.core;


public enum Direction {
    DOWN("down", 0, -1, 0, -1),
    UP("up", 0, 1, 0, -1),
    NORTH("north", 0, 0, -1, 2),
    SOUTH("south", 0, 0, 1, 0),
    WEST("west", -1, 0, 0, 1),
    EAST("east", 1, 0, 0, 3);

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(String name, int stepX, int stepY, int stepZ, int data2d) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    public float toYRot() {
        return (data2d & 3) * 90;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    @Override
    public String toString() {
        return name;
    }
}
