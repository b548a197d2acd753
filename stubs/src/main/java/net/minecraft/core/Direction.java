// Stand-in for Minecraft's Direction (host): the six block faces with their steps and rotations.
package net.minecraft.core;

import javax.annotation.Nullable;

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

    public Vec3i getNormal() {
        return new Vec3i(stepX, stepY, stepZ);
    }

    public String getName() {
        return name;
    }

    public String getSerializedName() {
        return name;
    }

    public int get2DDataValue() {
        return data2d;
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

    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    @Nullable
    public static Direction byName(@Nullable String name) {
        for (Direction d : values()) {
            if (d.name.equals(name)) return d;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
