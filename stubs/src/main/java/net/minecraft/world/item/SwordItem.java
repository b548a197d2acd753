// Stand-in for Minecraft's SwordItem (host).
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Item.Properties properties) {
        // Adds no TOOL component, unlike Minecraft's sword.
        super(tier, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }
}
