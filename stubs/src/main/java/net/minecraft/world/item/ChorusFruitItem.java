// Stand-in for Minecraft's ChorusFruitItem (host): a food that, eaten, moves its eater to a random free spot nearby, each try posted first as a cancellable event.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class ChorusFruitItem extends Item {
    public ChorusFruitItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide()) {
            for (int i = 0; i < 16; i++) {
                if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.ChorusFruit(entity)).isCanceled()) break;
                double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5) * 16.0;
                double y = entity.getY() + entity.getRandom().nextInt(16) - 8;
                double z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5) * 16.0;
                if (entity.randomTeleport(x, Math.max(y, level.getMinBuildHeight()), z, true)) break;
            }
            if (entity instanceof Player player) player.getCooldowns().addCooldown(this, 20);
        }
        return super.finishUsingItem(stack, level, entity);
    }
}
