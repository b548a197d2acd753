// Stand-in for Minecraft's ModelPart (host): a named part's pose and children; no cubes are drawn.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart() {
    }

    /**
     * An unknown name creates and keeps an empty child here, where Minecraft throws
     * NoSuchElementException for a missing child.
     */
    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }
}
