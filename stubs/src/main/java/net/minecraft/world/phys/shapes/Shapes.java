// Stand-in for Minecraft's Shapes (host): builds box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    private Shapes() {
    }

    /**
     * A shape here is just the list of boxes given, while Minecraft's shapes rest on a voxel grid.
     */
    static VoxelShape of(List<AABB> boxes) {
        return new VoxelShape(boxes) {
        };
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < 1.0E-7 || maxY - minY < 1.0E-7 || maxZ - minZ < 1.0E-7) return EMPTY;
        return of(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

}
