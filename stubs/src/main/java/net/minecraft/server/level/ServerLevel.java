// Stand-in for Minecraft's ServerLevel (host): a server dimension with saved data, chunk source and generator; particles and forced chunks recorded.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private final Map<Integer, Set<ServerPlayer>> seenBy = new HashMap<>();
    @Nullable
    private ChunkGenerator generator;
    private RandomState randomState = new RandomState(0L);
    private int clearWeatherTime;
    @Nullable private Map<Long, List<CompoundTag>> savedBlocks;
    private int weatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        this.folder = dimension.equals(OVERWORLD) ? root : dimension.equals(NETHER) ? root.resolve("DIM-1") : dimension.equals(END) ? root.resolve("DIM1")
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess);
    }

    /** The blocks changed after generation that save() wrote, read back as each chunk is generated again. */
    private Map<Long, List<CompoundTag>> savedBlocks() {
        if (savedBlocks == null) {
            savedBlocks = new HashMap<>();
            Path file = folder.resolve("blocks.dat");
            try {
                if (Files.exists(file)) {
                    for (Tag tag : NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Blocks", Tag.TAG_COMPOUND)) {
                        BlockPos pos = BlockPos.of(((CompoundTag) tag).getLong("Pos"));
                        savedBlocks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), k -> new ArrayList<>()).add((CompoundTag) tag);
                    }
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return savedBlocks;
    }

    /** Saves the level as the game does when the server stops: its saved data, its entities (type id and own save each) in entities.dat, and the blocks changed since generation in blocks.dat, those read from it and not set again this session among them. */
    public void save() throws IOException {
        dataStorage.save();
        ListTag entities = new ListTag();
        for (Entity e : getEntities().getAll()) {
            CompoundTag tag = new CompoundTag();
            if (e.save(tag)) entities.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", entities);
        Files.createDirectories(folder);
        NbtIo.writeCompressed(root, folder.resolve("entities.dat"));
        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", pos.asLong());
            tag.put("State", NbtUtils.writeBlockState(state));
            blocks.add(tag);
        });
        savedBlocks().values().forEach(tags -> tags.stream().filter(tag -> !changedBlocks.containsKey(BlockPos.of(tag.getLong("Pos")))).forEach(blocks::add));
        CompoundTag blockRoot = new CompoundTag();
        blockRoot.put("Blocks", blocks);
        NbtIo.writeCompressed(blockRoot, folder.resolve("blocks.dat"));
    }

    /** Adds the entities save() wrote, each made by its type's factory and read by its own load. */
    public void loadEntities() throws IOException {
        Path file = folder.resolve("entities.dat");
        if (!Files.exists(file)) return;
        for (Tag tag : NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND)) {
            EntityType.create((CompoundTag) tag, this).ifPresent(this::addFreshEntity);
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            if (clearWeatherTime > 0) clearWeatherTime--;
            // Weather only ends here: once weatherTime counts down to zero, rain and thunder stop,
            // and nothing starts new weather as the game's cycle does at random.
            if (weatherTime > 0 && --weatherTime == 0) {
                raining = false;
                thundering = false;
            }
        }
        tickTime();
        List<ServerPlayer> players = players();
        // Every player must have slept at least 100 ticks; the game goes by the
        // playersSleepingPercentage rule, skips spectators and needs doDaylightCycle on to move
        // time.
        if (!players.isEmpty() && players.stream().allMatch(p -> p.isSleeping() && p.getSleepTimer() >= 100)) {
            setDayTime(getDayTime() + 24000L - getDayTime() % 24000L);
            players.forEach(p -> p.stopSleepInBed(false, false));
        }
        tickEntities(e -> !(e instanceof ServerPlayer));
        trackEntities();
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /**
     * A chunk seen for the first time gets only the generator's noise fill, without the game's
     * later steps such as surface, carvers or features.
     */
    @Override
    public LevelChunk getChunk(int x, int z) {
        boolean fresh = !hasChunk(x, z);
        LevelChunk chunk = super.getChunk(x, z);
        if (fresh && generator != null) {
            generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
        }
        if (fresh) {
            for (CompoundTag tag : savedBlocks().getOrDefault(ChunkPos.asLong(x, z), List.of())) {
                BlockPos pos = BlockPos.of(tag.getLong("Pos"));
                BlockState state = NbtUtils.readBlockState(registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK), tag.getCompound("State"));
                putBlockState(pos, state);
                changedBlocks.put(pos, state);
            }
        }
        if (fresh) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        generate(pos.getX(), pos.getZ());
        return super.getBlockState(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        generate(x, z);
        return super.getHeight(type, x, z);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        generate(pos.getX(), pos.getZ());
        return super.canSeeSky(pos);
    }

    private void generate(int blockX, int blockZ) {
        if (generator != null && !hasChunk(blockX >> 4, blockZ >> 4)) getChunk(blockX >> 4, blockZ >> 4);
    }

    public void setChunkGenerator(@Nullable ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    /**
     * Forced chunks are kept only in memory and save() doesn't write them; the game keeps them in
     * saved data across restarts.
     */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (changed && forced) getChunk(x, z);
        return changed;
    }

    /**
     * Records the call and returns the level's player count whatever the distance; the game sends
     * only to players in range and returns how many it reached.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xOffset, double yOffset, double zOffset, double speed) {
        particles.add(new SentParticles(type, x, y, z, count, xOffset, yOffset, zOffset, speed));
        return players().size();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return getEntities().get(uuid);
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    /**
     * The reason is ignored and the player just leaves the level; the game's version passes it to
     * remove, which sets the removal reason.
     */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        removeEntity(player);
    }

    private void trackEntities() {
        List<ServerPlayer> players = players();
        for (Entity e : getEntities().getAll()) {
            if (e instanceof ServerPlayer) continue;
            // Distance is measured in 3D against clientTrackingRange chunks times 16, so 10 gives
            // 160 blocks; the game measures only horizontally and also caps the range by view
            // distance.
            double range = e.getType().clientTrackingRange() * 16.0;
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(e.getId(), id -> new HashSet<>());
            for (ServerPlayer p : players) {
                if (p.distanceToSqr(e) < range * range) {
                    if (seen.add(p)) e.startSeenByPlayer(p);
                } else if (seen.remove(p)) {
                    e.stopSeenByPlayer(p);
                }
            }
        }
    }

    @Override
    public void removeEntity(Entity entity) {
        Set<ServerPlayer> seen = seenBy.remove(entity.getId());
        if (seen != null) seen.forEach(entity::stopSeenByPlayer);
        if (entity instanceof ServerPlayer p) {
            seenBy.forEach((id, players) -> {
                Entity tracked = getEntity(id);
                if (players.remove(p) && tracked != null) tracked.stopSeenByPlayer(p);
            });
        }
        super.removeEntity(entity);
    }
}
