// Stand-in for Minecraft's LevelAccessor (host): a level as seen by blocks, spawns and events.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;

public interface LevelAccessor extends LevelReader, EntityGetter, LevelWriter {
    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    Difficulty getDifficulty();

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(player, pos, sound, source, 1.0F, 1.0F);
    }
}
