// Stand-in for GeckoLib's PlayState (host): whether a controller keeps playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
