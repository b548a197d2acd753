/*
 * Registers the operator command "brokenarray force <event> [player]" and runs the named event
 * either for one player or for every player in the overworld. forceEvent resolves the targets and
 * then takes one of two routes. Some events send a client packet to each target. Others call the
 * server-side helpers in RandomEventTicker or DontTurnBackEvent. Success messages are sent with
 * broadcast enabled so that other operators see them. The result is 1 when an event ran and 0 on
 * any failure.
 */
package com.jalviren.array.commands;

import com.jalviren.array.events.DontTurnBackEvent;
import com.jalviren.array.events.RandomEventTicker;
import com.jalviren.array.network.FakeExplosionPacket;
import com.jalviren.array.network.FakeFootstepsPacket;
import com.jalviren.array.network.ForceLookRandomPacket;
import com.jalviren.array.network.ForceNightPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class BrokenArrayCommand {

    /**
     * A single shared generator supplies the random view angles for force_look.
     */
    private static final Random RANDOM = new Random();

    /**
     * This list feeds both the tab suggestions and the error text for unknown names. It has to
     * match the case labels in the forceEvent switch, or suggestions and the error text will list
     * names that do nothing, or miss names that work.
     */
    private static final String[] EVENT_NAMES = {
        "force_night", "fake_explosion", "fake_footsteps", "force_look",
        "dont_turn_back", "open_doors", "silent_lightning",
        "fake_half_heart", "phantom_sound", "fake_chat"
    };

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_EVENTS =
        (ctx, builder) -> SharedSuggestionProvider.suggest(EVENT_NAMES, builder);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is the usual operator level. The form without a player passes null,
        // which forceEvent reads as every player in the overworld.
        dispatcher.register(
            Commands.literal("brokenarray")
                .requires(src -> src.hasPermission(2))

                .then(Commands.literal("force")
                    .then(Commands.argument("event", StringArgumentType.word())
                        .suggests(SUGGEST_EVENTS)
                        .executes(ctx -> forceEvent(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "event"),
                            null))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> forceEvent(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "event"),
                                EntityArgument.getPlayer(ctx, "player")))))));
    }

    private static int forceEvent(CommandSourceStack src, String eventName,
                                   @Nullable ServerPlayer target) {
        // The overworld is needed even when a player is named, because force_night sets its time
        // and targets are otherwise taken from it.
        ServerLevel overworld = src.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            src.sendFailure(Component.literal("[BrokenArray] Overworld not found."));
            return 0;
        }

        // A named player is used wherever they are. Without a name, only players in the overworld
        // are included, so players in other dimensions are left out.
        List<ServerPlayer> players = target != null
            ? List.of(target)
            : overworld.players();

        if (players.isEmpty()) {
            src.sendFailure(Component.literal("[BrokenArray] No players online."));
            return 0;
        }

        // The count text is built before any event skips players, so events that can skip players
        // report their own triggered and skipped counts instead.
        String targetDesc = target != null
            ? target.getName().getString()
            : players.size() + " player(s)";

        // Event names are matched case-insensitively, and StringArgumentType.word() limits the
        // argument to one unquoted word.
        switch (eventName.toLowerCase()) {

            case "force_night" -> {
                // Rounds down to the start of the current day and adds 18000. For example, a time
                // of 30000 is in day 1, giving 24000+18000=42000. A time already past 18000 within
                // the day, such as 20000, is set back to 18000.
                long currentDay = overworld.getDayTime() / 24000L;
                long nightTime  = (currentDay * 24000L) + 18000L;
                overworld.setDayTime(nightTime);
                for (ServerPlayer p : players) {
                    PacketDistributor.sendToPlayer(p, new ForceNightPacket());
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fForce Night fired for §e" + targetDesc + "§f."), true);
            }

            case "fake_explosion" -> {
                for (ServerPlayer p : players) {
                    PacketDistributor.sendToPlayer(p, new FakeExplosionPacket());
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fFake Explosion fired for §e" + targetDesc + "§f."), true);
            }

            case "fake_footsteps" -> {
                for (ServerPlayer p : players) {
                    PacketDistributor.sendToPlayer(p, new FakeFootstepsPacket());
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fFake Footsteps fired for §e" + targetDesc + "§f."), true);
            }

            case "force_look" -> {
                for (ServerPlayer p : players) {
                    // Each player gets their own angles: yaw runs from 0 to 360 and pitch from -90
                    // to 90.
                    float yaw   = RANDOM.nextFloat() * 360f;
                    float pitch = (RANDOM.nextFloat() * 180f) - 90f;
                    PacketDistributor.sendToPlayer(p, new ForceLookRandomPacket(yaw, pitch));
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fForce Look fired for §e" + targetDesc + "§f."), true);
            }

            case "dont_turn_back" -> {
                int triggered = 0;
                int skipped   = 0;
                for (ServerPlayer p : players) {
                    // Players who already have the event active are counted as skipped rather than
                    // triggered again.
                    if (DontTurnBackEvent.isActive(p)) { skipped++; continue; }
                    DontTurnBackEvent.trigger(p);
                    triggered++;
                }
                // The counters are copied into final locals because the message lambda can only
                // capture effectively final variables.
                final int t = triggered, s = skipped;
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fDon't Turn Back fired for §e" + t + " player(s)§f." +
                    (s > 0 ? " §7(" + s + " skipped — already active)" : "")), true);
            }

            case "open_doors" -> {
                for (ServerPlayer p : players) {
                    // Each player's own level is passed, so players in other dimensions are
                    // handled in their dimension, unlike force_night, which always changes the
                    // overworld.
                    RandomEventTicker.openDoorsForCommand(p.serverLevel(), p);
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fOpen Doors fired for §e" + targetDesc + "§f."), true);
            }

            case "silent_lightning" -> {
                for (ServerPlayer p : players) {
                    RandomEventTicker.strikeLightningForCommand(p.serverLevel(), p);
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fSilent Lightning fired for §e" + targetDesc + "§f."), true);
            }

            case "fake_half_heart" -> {
                int triggered = 0, skipped = 0;
                for (ServerPlayer p : players) {
                    // Creative and spectator players, and players who already have fake health
                    // active, are skipped.
                    if (p.isCreative() || p.isSpectator() || RandomEventTicker.hasFakeHealth(p)) {
                        skipped++; continue;
                    }
                    RandomEventTicker.startFakeHealthForCommand(p);
                    triggered++;
                }
                final int t = triggered, s = skipped;
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fFake Half Heart fired for §e" + t + " player(s)§f." +
                    (s > 0 ? " §7(" + s + " skipped)" : "")), true);
            }

            case "phantom_sound" -> {
                for (ServerPlayer p : players) {
                    RandomEventTicker.playPhantomSoundForCommand(p.serverLevel(), p);
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fPhantom Sound fired for §e" + targetDesc + "§f."), true);
            }

            case "fake_chat" -> {
                for (ServerPlayer p : players) {
                    RandomEventTicker.startFakeChatForCommand(p);
                }
                src.sendSuccess(() -> Component.literal(
                    "§a[BrokenArray] §fFake Chat fired for §e" + targetDesc + "§f."), true);
            }

            // An unknown name reports a failure that lists the valid names, and returns 0 so the
            // command counts as not run.
            default -> {
                src.sendFailure(Component.literal(
                    "§c[BrokenArray] §fUnknown event: §c'" + eventName + "§c'.\n" +
                    "§7Valid: §f" + String.join("§7, §f", EVENT_NAMES)));
                return 0;
            }
        }
        // Every known event reaches this point, even if all targets were skipped, so the command
        // counts as successful.
        return 1;
    }
}
