// Stand-in for GeckoLib's GeoModel (host).
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
