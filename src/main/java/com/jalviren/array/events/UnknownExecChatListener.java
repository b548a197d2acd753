package com.jalviren.array.events;

import com.jalviren.array.entity.ExecVoidUnknownEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Intercepts player chat messages in the brokenarray:unknown dimension
 * and routes them to the first ExecVoidUnknownEntity found near the player.
 */
@EventBusSubscriber(modid = "brokenarray")
public class UnknownExecChatListener {

    private static final ResourceLocation UNKNOWN_DIM =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown");

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        // Only act in the unknown dimension.
        if (!player.level().dimension().location().equals(UNKNOWN_DIM)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // Find an exec within 100 blocks of the player.
        List<ExecVoidUnknownEntity> execs =
                sl.getEntitiesOfClass(ExecVoidUnknownEntity.class,
                        new AABB(player.blockPosition()).inflate(100));
        // The search box reaches 100 blocks each way from the player's block position, a cube
        // rather than a sphere.
        if (execs.isEmpty()) return;

        // Only the first entity returned is used. Others are ignored even if listening.
        ExecVoidUnknownEntity exec = execs.get(0);
        if (!exec.isListening()) return;   // not in listening mode — ignore

        String message = event.getRawText();
        // The raw text is the message as typed, without chat decoration.
        exec.receivePlayerQuestion(player, message);
        // Note: we do NOT cancel the message. The chat line still shows normally
        // in player chat. Exec just also reads it.
    }
}
