// Stand-in for Minecraft's CrossbowItem (host).
package net.minecraft.world.item;

/**
 * Right-click use passes through Item here, unlike Minecraft's crossbow, which loads or fires.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
