// Stand-in for GeckoLib's Animation (host).
package software.bernie.geckolib.animation;

public class Animation {
}
