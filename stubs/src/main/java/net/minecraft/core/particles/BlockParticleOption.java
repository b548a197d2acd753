// Stand-in for Minecraft's BlockParticleOption (host): a particle drawn from a block state.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
