// Stand-in for GeckoLib's GeoItem (host).
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
