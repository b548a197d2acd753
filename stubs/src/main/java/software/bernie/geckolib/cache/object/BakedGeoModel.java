// Stand-in for GeckoLib's BakedGeoModel (host).
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
