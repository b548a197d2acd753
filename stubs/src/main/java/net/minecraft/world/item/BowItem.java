// Stand-in for Minecraft's BowItem (host).
package net.minecraft.world.item;

/**
 * Has no shooting on release, unlike the real bow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }
}
