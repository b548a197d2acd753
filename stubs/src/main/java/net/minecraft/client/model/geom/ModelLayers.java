// Stand-in for Minecraft's ModelLayers (host).
package net.minecraft.client.model.geom;

public class ModelLayers {
}
