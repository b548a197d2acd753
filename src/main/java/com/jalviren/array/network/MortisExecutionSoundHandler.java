/*
 * Plays the Mortis execute sound on the client as a non-positional UI sound, so the listener hears
 * it the same way wherever they stand.
 */
package com.jalviren.array.network;

import com.jalviren.array.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MortisExecutionSoundHandler {
    public static void play() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() == null) return;
        // forUI takes pitch before volume, so this plays at pitch 1.5 and volume 1.0.
        SimpleSoundInstance instance = SimpleSoundInstance.forUI(
                ModSounds.MORTIS_EXECUTE.get(), 1.5F, 1.0F);
        mc.getSoundManager().play(instance);
    }
}
