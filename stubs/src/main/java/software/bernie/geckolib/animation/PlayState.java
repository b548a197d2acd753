// Stand-in for GeckoLib's PlayState (host).
package software.bernie.geckolib.animation;

public enum PlayState {
}
