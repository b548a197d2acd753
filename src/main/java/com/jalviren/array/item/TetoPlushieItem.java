/*
 * Plushie item that, on use, has the server pick one of two sounds at random and put the item on
 * cooldown, while the client calls PlushieRenderState.triggerSqueak. The rare sound, at a 5%
 * chance, gives a 60-tick cooldown and records in a static map when that cooldown ends for the
 * player. The common sound gives 10 ticks. isVineBoomActive combines the item cooldown with that
 * stored end time, so callers can tell whether the rare sound's window is still running.
 */
package com.jalviren.array.item;

import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class TetoPlushieItem extends Item {

    /**
     * Cooldowns are in ticks: 10 is half a second and 60 is 3 seconds.
     */
    private static final int NORMAL_COOLDOWN = 10;
    private static final int VINEBOOM_COOLDOWN = 60;
    /**
     * nextDouble falls below 0.05 on about 1 use in 20.
     */
    private static final double VINEBOOM_CHANCE = 0.05;

    /**
     * Game time when each player's last rare-sound cooldown ends, keyed by player UUID. A player
     * with no entry has never triggered it.
     */
    private static final Map<UUID, Long> vineBoomEndTimes = new ConcurrentHashMap<>();

    public TetoPlushieItem(Properties properties) {
        // Fire resistance is added to whatever properties the caller passes.
        super(properties.fireResistant());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.literal("Kasane Teto").withStyle(s -> s.withColor(0xFF4466)));
        tooltipComponents.add(Component.literal("\"Squeeze me!\"").withStyle(s -> s.withColor(0xAAAAAA)));
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!level.isClientSide()) {
            // The roll is made only on the server, so each use has one outcome.
            boolean isVineBoom = level.getRandom().nextDouble() < VINEBOOM_CHANCE;

            if (isVineBoom) {
                level.playSound(
                        null,
                        player.blockPosition(),
                        ModSounds.VINEBOOM.get(),
                        SoundSource.PLAYERS,
                        1.0f,
                        1.0f
                );
                player.getCooldowns().addCooldown(this, VINEBOOM_COOLDOWN);
                // The end time is the current game time plus 60: a use at game time 1000 ends the
                // window at 1060. A later rare roll overwrites the entry.
                vineBoomEndTimes.put(player.getUUID(), level.getGameTime() + VINEBOOM_COOLDOWN);
            } else {
                level.playSound(
                        null,
                        player.blockPosition(),
                        ModSounds.TETO.get(),
                        SoundSource.PLAYERS,
                        1.0f,
                        0.9f + level.getRandom().nextFloat() * 0.2f
                );
                player.getCooldowns().addCooldown(this, NORMAL_COOLDOWN);
            }
        }

        if (level.isClientSide()) {
            PlushieRenderState.triggerSqueak();
        }

        // sidedSuccess returns SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * True only while this player's plushie is on cooldown and this player's end time is still
     * ahead of the player's level time. The end time is written only by the server branch of use.
     */
    public static boolean isVineBoomActive(Player player) {
        if (player == null) return false;
        Long endTime = vineBoomEndTimes.get(player.getUUID());
        // Both conditions are needed. After a rare roll at game time 1000, a common use at 1070
        // puts the item on cooldown until 1080, but 1070 is past the stored 1060, so the result is
        // false.
        return player.getCooldowns().isOnCooldown(ModItems.TETO_PLUSHIE.get())
                && endTime != null
                && player.level().getGameTime() < endTime;
    }
}
