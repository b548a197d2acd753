// Stand-in for GeckoLib's AnimatableInstanceCache (host).
package software.bernie.geckolib.animatable.instance;

public abstract class AnimatableInstanceCache {
}
