// Stand-in for GeckoLib's GeoEntityRenderer (host).
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
