// Stand-in for GeckoLib's GeoModel (host): the model, texture and animation resources of an animatable.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<ResourceLocation, BakedGeoModel> bakedModels = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Any id gets an empty model here; GeckoLib's throws for one it never loaded.
        return bakedModels.computeIfAbsent(location, BakedGeoModel::new);
    }
}
