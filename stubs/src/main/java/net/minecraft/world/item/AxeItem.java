// Stand-in for Minecraft's AxeItem (host).
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * No log stripping, unlike the real axe.
 */
public class AxeItem extends TieredItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }
}
