// Stand-in for Minecraft's Level (host): dimension, entities and blocks kept in maps, time, weather, rules; sounds, particles and explosions recorded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Holds a whole dimension in memory: block states in sorted per-column maps and entities in id and
 * UUID maps. Sounds, particles and explosions are appended to public lists rather than sent
 * anywhere.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<BlockPos, Integer> lightSources = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** The blocks set after generation, which a server level saves. */
    protected final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private GameRules gameRules = new GameRules();
    private Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    private final WorldBorder worldBorder = new WorldBorder();
    private Holder<Biome> biome = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
    @Nullable
    private DamageSources damageSources;

    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<SentParticles> particles = new ArrayList<>();
    public final List<Explosion> explosions = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public record PlayedSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch, boolean local) {
    }

    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count,
                                double xDist, double yDist, double zDist, double speed) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        // Always null here, even when isClientSide is false; a server-side level in Minecraft
        // returns its server.
        return null;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /**
     * Linear, unlike Minecraft's sun-angle curve: darkening ramps over ticks 12000 to 13000 and
     * 23000 to 24000. For example, dayTime 12500 gives round(0.5 * 11) = 6, plus 3 for rain or 5
     * for thunder, capped at 11.
     */
    public int getSkyDarken() {
        if (dimensionType.fixedTime().isPresent()) return dimensionType.hasSkyLight() ? 0 : 11;
        long t = Math.floorMod(dayTime, 24000L);
        double dark;
        if (t < 12000L) dark = 0.0;
        else if (t < 13000L) dark = (t - 12000L) / 1000.0;
        else if (t < 23000L) dark = 1.0;
        else dark = (24000L - t) / 1000.0;
        int darken = (int) Math.round(dark * 11.0);
        if (thundering) darken += 5;
        else if (raining) darken += 3;
        return Math.min(11, darken);
    }

    public boolean isDay() {
        return dimensionType.fixedTime().isEmpty() && getSkyDarken() < 4;
    }

    public boolean isNight() {
        return dimensionType.fixedTime().isEmpty() && !isDay();
    }

    public boolean isThundering() {
        return thundering;
    }

    protected void tickTime() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    // ---- blocks ----

    private static long column(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        TreeMap<Integer, BlockState> col = columns.get(column(pos.getX(), pos.getZ()));
        BlockState state = col == null ? null : col.get(pos.getY());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockState putBlockState(BlockPos pos, BlockState state) {
        long key = column(pos.getX(), pos.getZ());
        BlockState old;
        if (state.isAir()) {
            TreeMap<Integer, BlockState> col = columns.get(key);
            old = col == null ? null : col.remove(pos.getY());
            if (col != null && col.isEmpty()) columns.remove(key);
        } else {
            old = columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.getY(), state);
        }
        int light = state.getLightEmission();
        if (light > 0) lightSources.put(pos.immutable(), light);
        else lightSources.remove(pos);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        BlockPos at = pos.immutable();
        putBlockState(at, state);
        if (!isClientSide) {
            changedBlocks.put(at, state);
            old.onRemove(this, at, state, false);
            state.onPlace(this, at, old, false);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always sets air and ignores isMoving; Minecraft instead places the old state's fluid
        // block, so a waterlogged block becomes water there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos);
        // Leaves air with no break particles or sound; Minecraft leaves the block's fluid in its
        // place and plays the break effect.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null) {
            for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet()) {
                if (type.isOpaque().test(e.getValue())) return e.getKey() + 1;
            }
        }
        return getMinBuildHeight();
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        TreeMap<Integer, BlockState> col = columns.get(column(pos.getX(), pos.getZ()));
        if (col == null) return true;
        for (BlockState above : col.tailMap(pos.getY(), false).values()) {
            if (above.canOcclude() || above.liquid() || above.is(BlockTags.LEAVES)) return false;
        }
        return true;
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int sky = canSeeSky(pos) ? 15 - getSkyDarken() : 0;
        int block = 0;
        // Block light drops one per block of Manhattan distance from each stored emitter, even
        // through walls, unlike Minecraft's light engine. For example, level 14 three blocks off
        // gives 11.
        for (Map.Entry<BlockPos, Integer> e : lightSources.entrySet()) {
            BlockPos p = e.getKey();
            int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
            block = Math.max(block, e.getValue() - d);
        }
        return Math.max(sky, block);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        // A chunk object is made on first request and then reused, so hasChunk is true only for
        // chunks already asked for.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entitiesById.remove(entity.getId()) != null) {
            entitiesByUuid.remove(entity.getUUID());
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    protected void pruneRemovedEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved() || e.level() != this) removeEntity(e);
        }
    }

    public void tickEntities(Predicate<Entity> which) {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved() || e.level() != this || !which.test(e)) continue;
            // As the server does: a live entity may despawn before it ticks; once it has moved, its passengers sit at its riding position.
            e.checkDespawn();
            if (e.isRemoved()) continue;
            e.tick();
            for (Entity passenger : e.getPassengers()) passenger.setPos(e.getPassengerRidingPosition(passenger));
        }
        pruneRemovedEntities();
    }

    private boolean present(Entity e) {
        return !e.isRemoved() && e.level() == this;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e != null && present(e) ? e : null;
    }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity get(int id) {
                return getEntity(id);
            }

            @Override
            public Entity get(UUID uuid) {
                Entity e = entitiesByUuid.get(uuid);
                return e != null && present(e) ? e : null;
            }

            @Override
            public Iterable<Entity> getAll() {
                return entitiesById.values().stream().filter(Level.this::present).toList();
            }
        };
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e != except && present(e) && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (entityClass.isInstance(e) && present(e) && e.getBoundingBox().intersects(box)) {
                T t = entityClass.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e instanceof Player p && present(p)) out.add(p);
        }
        return out;
    }

    // ---- sounds, particles, explosions ----

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Recorded, not sent: Minecraft's server level broadcasts the sound to nearby players
        // other than the given one.
        sounds.add(new PlayedSound(player, x, y, z, sound, source, volume, pitch, false));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // Recorded even on a server level, where Minecraft does nothing; distanceDelay is ignored.
        sounds.add(new PlayedSound(null, x, y, z, sound, source, volume, pitch, true));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // Recorded on either side, with count 0, speed 1.0 and the speeds stored in the distance
        // fields; a server level in Minecraft ignores it.
        particles.add(new SentParticles(particle, x, y, z, 0, xSpeed, ySpeed, zSpeed, 1.0));
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                             Level.ExplosionInteraction interaction) {
        // Fixed here; Minecraft picks DESTROY or DESTROY_WITH_DECAY for BLOCK, MOB and TNT from
        // its explosion drop-decay game rules.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> Explosion.BlockInteraction.DESTROY;
            case MOB -> gameRules.getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
            case TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        explosions.add(explosion);
        if (isClientSide) return explosion;
        // The blast is heard; what it breaks and hurts is the engine's and is left out.
        playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0F, 1.0F);
        return explosion;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
