// Stand-in for GeckoLib's GeoAnimatable (host).
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
}
