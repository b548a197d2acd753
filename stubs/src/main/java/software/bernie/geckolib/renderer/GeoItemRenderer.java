// Stand-in for GeckoLib's GeoItemRenderer (host).
package software.bernie.geckolib.renderer;

public class GeoItemRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.animatable.GeoAnimatable> extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer {
}
