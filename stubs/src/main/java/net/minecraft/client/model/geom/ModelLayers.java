// Stand-in for Minecraft's ModelLayers (host): the vanilla model layer ids the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation CREEPER = register("creeper", "main");
    public static final ModelLayerLocation PLAYER = register("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", "main");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = register("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = register("player_slim", "outer_armor");

    /**
     * Only builds the location; Minecraft also records it and rejects a duplicate registration.
     */
    private static ModelLayerLocation register(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), layer);
    }
}
