/*
 * Manages sound on the client while the local player is in the array dimension: a looping music
 * track plus occasional random ambient sounds. Each local player tick compares the dimension with
 * the previous tick's flag to spot entering and leaving. While the player stays inside, the music
 * is restarted if the sound manager drops it, and an ambient counter plays one random sound every
 * 6000-12000 ticks before re-arming. Logging out stops the music and clears the flag, so the next
 * session treats the dimension as newly entered.
 */
package com.jalviren.array.client;

import com.jalviren.array.sound.ModSounds;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class ArrayMusicHandler {

    /**
     * Null when no music is tracked; stopMusic does nothing then.
     */
    private static SoundInstance currentMusic = null;
    /**
     * Value from the previous tick; comparing it with the current dimension tells apart entering,
     * leaving and staying.
     */
    private static boolean wasInArray = false;

    // Ambient sound loop timer
    private static int ambientTick = 0;
    private static int nextAmbientIn = 0;
    private static final int AMBIENT_MIN = 300 * 20;  // 5 min
    private static final int AMBIENT_MAX = 600 * 20;  // 10 min

    private static final Random RANDOM = new Random();

    // 0 = array_footsteps,  1 = array_heartbeat,  2 = array_grass,  3 = array_zombie,  4 = array_door
    private static final float[][] AMBIENT_PARAMS = {
            // { soundIndex, volume, pitch }
            { 0, 0.8f, 1.3f },  // array_footsteps
            { 1, 0.6f, 1.0f },  // array_heartbeat
            { 2, 0.5f, 0.9f },  // array_grass
            { 3, 0.7f, 0.8f },  // array_zombie
            { 4, 0.5f, 1.0f },  // array_door
    };

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (event.getEntity() != mc.player) return;

        boolean inArray = isInArrayDimension(mc);

        // On entry the music starts and a new random ambient delay is drawn; no ambient sound
        // plays on this tick.
        if (inArray && !wasInArray) {
            startMusic(mc);
            resetAmbientTimer();
        } else if (!inArray && wasInArray) {
            stopMusic(mc);
            ambientTick = 0;
        } else if (inArray) {
            // The music loops, so it becomes inactive only if the sound manager stopped it; it is
            // then restarted from the beginning.
            if (currentMusic != null && !mc.getSoundManager().isActive(currentMusic)) {
                startMusic(mc);
            }
            tickAmbient(mc);
        }

        // Updated last, after the branches above have compared against the previous tick's value.
        wasInArray = inArray;
    }

    private static void tickAmbient(Minecraft mc) {
        ambientTick++;
        // Fires on the tick where the counter reaches nextAmbientIn, after which resetAmbientTimer
        // sets both values again.
        if (ambientTick < nextAmbientIn) return;

        playRandomAmbient(mc);
        resetAmbientTimer();
    }

    private static void playRandomAmbient(Minecraft mc) {
        if (mc.player == null) return;

        // Pick a random index
        int pick = RANDOM.nextInt(AMBIENT_PARAMS.length);
        float[] params = AMBIENT_PARAMS[pick];
        int soundIndex = (int) params[0];
        float volume = params[1];
        // Example: footsteps at base pitch 1.3 play at between 1.25 and 1.35.
        float pitch = params[2] + (RANDOM.nextFloat() * 0.1f - 0.05f); // ±0.05 slight variation

        // Get the sound event by index
        SoundEvent sound = getSoundForIndex(soundIndex);
        // Null only for an index outside 0-4, which the table above never holds.
        if (sound == null) return;

        // Non-looping and listener-relative on the ambient channel, so each sound is heard at full
        // table volume wherever the player stands.
        SoundInstance instance = new SimpleSoundInstance(
                sound.getLocation(),
                SoundSource.AMBIENT,
                volume,
                pitch,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true
        );
        mc.getSoundManager().play(instance);
        System.out.println("[BrokenArray] Array ambient: " + sound.getLocation() + " vol=" + volume + " pitch=" + pitch);
    }

    private static SoundEvent getSoundForIndex(int index) {
        return switch (index) {
            case 0 -> ModSounds.ARRAY_FOOTSTEPS.get();
            case 1 -> ModSounds.ARRAY_HEARTBEAT.get();
            case 2 -> ModSounds.ARRAY_GRASS.get();
            case 3 -> ModSounds.ARRAY_ZOMBIE.get();
            case 4 -> ModSounds.ARRAY_DOOR.get();
            default -> null;
        };
    }

    private static void resetAmbientTimer() {
        ambientTick = 0;
        // 6000 + nextInt(6001) gives an inclusive range of 6000 to 12000 ticks, which is 300 to
        // 600 seconds.
        nextAmbientIn = AMBIENT_MIN + RANDOM.nextInt(AMBIENT_MAX - AMBIENT_MIN + 1);
        System.out.println("[BrokenArray] Next ambient sound in " + nextAmbientIn + " ticks (" + (nextAmbientIn / 20) + "s)");
    }

    /**
     * Stopping first ensures that a restart never leaves two music instances playing together.
     */
    private static void startMusic(Minecraft mc) {
        stopMusic(mc);
        currentMusic = new SimpleSoundInstance(
                ModSounds.ARRAY_MUSIC.get().getLocation(),
                SoundSource.RECORDS,
                0.4f,
                1.0f,
                RandomSource.create(),
                true,
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true
        );
        mc.getSoundManager().play(currentMusic);
    }

    private static void stopMusic(Minecraft mc) {
        if (currentMusic != null) {
            mc.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }

    /**
     * Reads the dimension from the player's own level, so it returns false when there is no
     * player.
     */
    private static boolean isInArrayDimension(Minecraft mc) {
        if (mc.player == null) return false;
        return mc.player.level().dimension().location()
                .equals(ResourceLocation.fromNamespaceAndPath("brokenarray", "the_array"));
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.getInstance();
        stopMusic(mc);
        // Clearing the flag makes the first tick of the next session in the array dimension count
        // as an entry, which starts the music and draws a fresh ambient delay.
        wasInArray = false;
        ambientTick = 0;
    }
}
