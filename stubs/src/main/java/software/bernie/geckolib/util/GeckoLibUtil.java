// Stand-in for GeckoLib's GeckoLibUtil (host).
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
