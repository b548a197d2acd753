// Stand-in for Minecraft's BiomeSource (host): where a generator's biomes come from (a single biome here).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public class BiomeSource {
    public static final Codec<BiomeSource> CODEC = Codec.unit(BiomeSource::new);
}
