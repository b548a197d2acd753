// Stand-in for Minecraft's VoxelShape (host): a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape move(double x, double y, double z) {
        return Shapes.of(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
