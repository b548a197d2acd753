package com.jalviren.array.item;

import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.sound.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

/**
 * A plush toy of Hazel.
 * Hand-held: when used, plays a squeak sound, triggers the client-side squeeze
 * effect and shows hearts above nearby tamed Hazels.
 */
public class HazelPlushieItem extends Item {

    /**
     * 10 ticks is half a second.
     */
    private static final int USE_COOLDOWN = 10; // ticks between squeaks

    public HazelPlushieItem(Properties properties) {
        // fireResistant lets the dropped item survive fire and lava.
        super(properties.fireResistant());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.literal("What does being called a baddie mean?")
                .withStyle(style -> style.withColor(0x8B4513)));
        tooltipComponents.add(Component.literal("\"Squeeze me!\"")
                .withStyle(style -> style.withColor(0xAAAAAA)));
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Play squeak sound with a slightly randomised pitch (0.8 - 1.0)
        float pitch = 0.8f + level.getRandom().nextFloat() * 0.2f;
        // With a null player, the server sends the sound to everyone nearby, including the user.
        level.playSound(
                null,
                player.blockPosition(),
                ModSounds.PLUSHIE_SQUEAK.get(),
                SoundSource.PLAYERS,
                1.0f,
                pitch
        );

        // Simple cooldown to prevent sound spam
        player.getCooldowns().addCooldown(this, USE_COOLDOWN);

        // Trigger the "squeeze" render effect. PlushieRenderState is client-only,
        // so this only runs on the client.
        if (level.isClientSide()) {
            // triggerFacePlayer is marked @OnlyIn(Dist.CLIENT), so every call to it must stay
            // behind an isClientSide check.
            triggerFacePlayer(player);
        }

        // Server-side: show hearts above nearby tamed Hazels
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The search box is the player's bounding box grown by 3 blocks in each direction.
            List<HazelEntity> nearbyHazels = serverLevel.getEntitiesOfClass(
                    HazelEntity.class,
                    player.getBoundingBox().inflate(3.0),
                    hazel -> hazel.isAlive() && !hazel.isRemoved() && hazel.isTamedByPlayer()
            );

            // One heart appears per Hazel, 0.3 above the top of its bounding box.
            for (HazelEntity hazel : nearbyHazels) {
                // Send a hearts particle
                serverLevel.sendParticles(
                        ParticleTypes.HEART,
                        hazel.getX(), hazel.getY() + hazel.getBbHeight() + 0.3, hazel.getZ(),
                        1, 0.0, 0.05, 0.0, 0.0
                );
            }
        }

        // sidedSuccess gives SUCCESS on the client and CONSUME on the server. The stack itself is
        // never shrunk.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Client-only helper. Calls PlushieRenderState.triggerSqueak(), which must
     * only be invoked on the physical client.
     */
    @OnlyIn(Dist.CLIENT)
    private void triggerFacePlayer(Player player) {
        PlushieRenderState.triggerSqueak();
    }
}
