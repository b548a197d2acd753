// Stand-in for Minecraft's WorldGenRegion (host): the area a generator works in; every call goes to its server level.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Reads in this stub go straight to the whole server level, unlike the game's region, which sees
 * only the chunks it was built over.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkAccess getCenter() {
        return center;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public RandomSource getRandom() {
        return level.getRandom();
    }

    @Override
    public Difficulty getDifficulty() {
        return level.getDifficulty();
    }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return level.getBiome(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return level.getChunk(x, z);
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return level.canSeeSky(pos);
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return level.getMaxLocalRawBrightness(pos);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return level.getEntities(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> filter) {
        return level.getEntitiesOfClass(entityClass, box, filter);
    }

    @Override
    public List<? extends Player> players() {
        return level.players();
    }

    /**
     * Every write lands in the center chunk whatever the position, and the flags are ignored;
     * success means the chunk handed back a previous state.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return center.setBlockState(pos, state, false) != null;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return level.removeBlock(pos, isMoving);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        return level.destroyBlock(pos, dropBlock, entity, recursionLeft);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return level.addFreshEntity(entity);
    }
}
