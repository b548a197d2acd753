// Stand-in for GeckoLib's AnimatableManager (host).
package software.bernie.geckolib.animation;

public class AnimatableManager<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
