// Stand-in for GeckoLib's BakedGeoModel (host): the baked model of a geo file; no bones are loaded.
package software.bernie.geckolib.cache.object;

import net.minecraft.resources.ResourceLocation;

public class BakedGeoModel {
    private final ResourceLocation source;

    public BakedGeoModel(ResourceLocation source) {
        this.source = source;
    }

    public ResourceLocation source() {
        return source;
    }
}
