package com.jalviren.array.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.GAME)
public class AnskyDoomsdayEvent {

    private static final long TICKS_PER_DAY   = 24000L;
    // Time of day (in ticks) at which the message is sent.
    private static final long SEND_AT_TIME    = 60L;

    // Tracks which day we've already fired on, so we never double-fire.
    private static long lastDayMessageSent = -1L;

    private static final Random RANDOM = new Random();

    // Candidate sounds; one of the registered ones is picked at random.
    private static final String[] CAVE_SOUND_IDS = {
            "minecraft:ambient.cave",
            "minecraft:ambient.underwater.enter",
            "minecraft:ambient.basalt_deltas.additions",
            "minecraft:ambient.crimson_forest.additions",
            "minecraft:ambient.soul_sand_valley.additions",
            "minecraft:ambient.warped_forest.additions"
    };

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // This runs once per level per tick, but only the server-side overworld can trigger the
        // message.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(Level.OVERWORLD)) return;

        long totalDayTime = level.getDayTime();
        long dayNumber    = totalDayTime / TICKS_PER_DAY;   // 0-based
        long timeOfDay    = totalDayTime % TICKS_PER_DAY;
        // Example: dayTime 96060 gives dayNumber 4, timeOfDay 60 and humanDay 5, so it fires. If
        // the clock never lands exactly on tick 60 of a fifth day, nothing is sent that day.
        long humanDay     = dayNumber + 1;                   // 1-based

        // ── Condition 1: every 5th human-day ────────────────────────
        if (humanDay % 5L != 0) return;

        // ── Condition 2: exact time window ──────────────────────────
        // Directly check whether we are right at the fire-time.
        if (timeOfDay != SEND_AT_TIME) return;

        // ── Condition 3: once per day ────────────────────────────────
        // Guards against firing again on the same day, e.g. while the day clock is stopped.
        if (lastDayMessageSent == dayNumber) return;
        // This static field is not saved, so it resets to -1 whenever the server restarts.
        lastDayMessageSent = dayNumber;

        System.out.println("[BrokenArray] DOOMSDAY! humanDay=" + humanDay);

        Component message = Component.literal("Doomsday")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(false));

        // One sound is picked per event and shared by every player. Each player gets their own
        // pitch in the range 0.85 to 1.15.
        SoundEvent chosenSound = getRandomCaveSound();

        // The message goes to every player on the server. The sound is played in each player's own
        // level at their coordinates.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
            if (chosenSound != null) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        chosenSound, SoundSource.AMBIENT, 1.0f, 0.85f + RANDOM.nextFloat() * 0.3f);
            }
        }
    }

    /** Returns a randomly selected cave/ambient sound from the available list, or null. */
    private static SoundEvent getRandomCaveSound() {
        // Ids not found in the registry are skipped. If none resolve, this returns null and the
        // caller sends only the message.
        List<SoundEvent> available = new ArrayList<>();
        for (String id : CAVE_SOUND_IDS) {
            BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.parse(id)).ifPresent(available::add);
        }
        if (available.isEmpty()) return null;
        return available.get(RANDOM.nextInt(available.size()));
    }
}
