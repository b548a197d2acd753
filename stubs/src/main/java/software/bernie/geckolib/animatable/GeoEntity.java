// Stand-in for GeckoLib's GeoEntity (host): an animated entity.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
