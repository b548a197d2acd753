// Stand-in for GeckoLib's RawAnimation (host).
package software.bernie.geckolib.animation;

public class RawAnimation {
}
