/*
 * Plushie item that, on every use, plays a squeak at a slightly raised random pitch and puts
 * itself on a 10-tick cooldown. On the client only, it also calls PlushieRenderState.triggerSqueak
 * through a client-only helper.
 */
package com.jalviren.array.item;

import com.jalviren.array.sound.ModSounds;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public class TiffyPlushieItem extends Item {

    /**
     * 10 ticks is half a second at 20 ticks per second.
     */
    private static final int USE_COOLDOWN = 10;

    public TiffyPlushieItem(Item.Properties properties) {
        // Fire resistance is added to whatever properties the caller passes.
        super(properties.fireResistant());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.literal("Meow meow meow").withStyle(s -> s.withColor(0xFFFF55)));
        tooltipComponents.add(Component.literal("\"Squeeze me!\"").withStyle(s -> s.withColor(0xAAAAAA)));
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Runs on both sides, with a pitch between 1.1 and 1.3.
        level.playSound(
                null,
                player.blockPosition(),
                ModSounds.PLUSHIE_SQUEAK.get(),
                SoundSource.PLAYERS,
                1.0f,
                1.1f + level.getRandom().nextFloat() * 0.2f
        );

        player.getCooldowns().addCooldown(this, USE_COOLDOWN);

        // This guard keeps the OnlyIn(CLIENT) helper from being called on a dedicated server,
        // where that method is stripped.
        if (level.isClientSide()) {
            triggerFacePlayer(player);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Exists so the client-only call sits behind a method marked for the client distribution.
     */
    @OnlyIn(Dist.CLIENT)
    private void triggerFacePlayer(Player player) {
        PlushieRenderState.triggerSqueak();
    }
}
