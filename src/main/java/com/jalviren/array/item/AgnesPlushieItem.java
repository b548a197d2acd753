/*
 * Defines a fire-resistant plushie item whose use plays a sound at a slightly random pitch and
 * puts the item on cooldown. On the client it also starts the shared squeak animation in
 * PlushieRenderState. Both logical sides run use, and neither one consumes the stack.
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

/**
 * Plushie that plays ModSounds.AGNES on use with a half-second cooldown, like the Tiffy plushie.
 */
public class AgnesPlushieItem extends Item {

    /**
     * Counted in ticks, so 10 is the half second at the normal 20 ticks per second.
     */
    private static final int USE_COOLDOWN = 10;

    public AgnesPlushieItem(Item.Properties properties) {
        // fireResistant is added to whatever properties registration passes in, so a dropped
        // plushie survives fire and lava.
        super(properties.fireResistant());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // The gray quote line is added before any lines the superclass appends.
        tooltipComponents.add(Component.literal("\"Squeeze me!\"").withStyle(s -> s.withColor(0xAAAAAA)));
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // A null player on the server sends the sound to every nearby client, the user included.
        // The pitch is 0.9 plus up to 0.2, so nextFloat 0.5 gives 1.0 and the range runs from 0.9
        // to just under 1.1.
        level.playSound(
                null,
                player.blockPosition(),
                ModSounds.AGNES.get(),
                SoundSource.PLAYERS,
                1.0f,
                0.9f + level.getRandom().nextFloat() * 0.2f
        );
        // Both sides set the cooldown, so the client also refuses repeat uses until it runs out.
        player.getCooldowns().addCooldown(this, USE_COOLDOWN);

        // The squeak animation is client state, so only the client side sets it.
        if (level.isClientSide()) {
            PlushieRenderState.triggerSqueak();
        }

        // The stack comes back unchanged: the client gets SUCCESS and swings the arm, and the
        // server gets CONSUME.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
