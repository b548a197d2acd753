// Stand-in for GeckoLib's GeoEntity (host).
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
