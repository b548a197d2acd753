// Stand-in for GeckoLib's AnimationController (host).
package software.bernie.geckolib.animation;

public class AnimationController<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
