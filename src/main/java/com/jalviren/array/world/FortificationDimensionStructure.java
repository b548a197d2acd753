/*
 * Builds a four-piece structure in the brokenarray:fortification dimension the first time that
 * dimension loads, then spawns one Ossus entity. onLevelLoad uses the same gate as the finale
 * class: a static session flag, reset by the overworld load, then a persisted
 * FortificationSavedData flag. Templates for every piece are read and parsed off-thread, then
 * placed on the server thread through StructurePlacementScheduler while the chunk square is
 * forced. Only when all pieces place does it set both flags, spawn Ossus, mark chunks for saving
 * and unforce them. Otherwise it only unforces, so the dimension retries on its next load.
 */
package com.jalviren.array.world;

import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.OssusEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "brokenarray")
public class FortificationDimensionStructure {

    private static final Logger LOGGER = LoggerFactory.getLogger(FortificationDimensionStructure.class);

    /**
     * Storage entry name and tag key for the placed flag. The helpers below spell this string out
     * directly.
     */
    private static final String PLACED_KEY = "FortificationStructurePlaced";
    private static final String OSSUS_KEY  = "FortificationOssusSpawned";
    private static boolean placedThisSession = false;

    /**
     * Each row is {resource name, x, y, z}, with the block where that piece's corner goes. The
     * casts require a String first and Integers after, or a ClassCastException follows. The
     * corners sit in chunks x -3..1 and z -2..0.
     */
    private static final Object[][] PIECES = {
        { "nether_1", -39, -61,  8 },
        { "nether_2", -16, -61, -26 },
        { "nether_3",   6, -61,  8 },
        { "nether_4",  29, -61, -26 },
    };

    /**
     * Inclusive bounds: 7 chunk columns by 5 rows = 35 chunks, covering block x -48..63 and z
     * -32..47.
     */
    private static final int CHUNK_MIN_X = -3;
    private static final int CHUNK_MAX_X =  3;
    private static final int CHUNK_MIN_Z = -2;
    private static final int CHUNK_MAX_Z =  2;

    /**
     * The spawn is centred on this block by +0.5. It lies in chunk (-2, 1), inside the forced
     * square, so that chunk is loaded when the entity is added.
     */
    private static final BlockPos OSSUS_SPAWN = new BlockPos(-24, -58, 23);

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ResourceLocation dimLocation = level.dimension().location();
        LOGGER.info("[BrokenArray] ServerLevel loaded: {}", dimLocation);

        if (dimLocation.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))) {
            placedThisSession = false;
            LOGGER.info("[BrokenArray] Overworld loaded — Fortification session flag reset.");
            return;
        }

        ResourceLocation targetDim = ResourceLocation.fromNamespaceAndPath(
            "brokenarray", "fortification");
        if (!dimLocation.equals(targetDim)) return;

        LOGGER.info("[BrokenArray] === Fortification dimension confirmed ===");
        LOGGER.info("[BrokenArray] Session flag: {}", placedThisSession);

        if (placedThisSession) {
            LOGGER.info("[BrokenArray] Already placed this session, skipping.");
            return;
        }

        // The persisted flag covers earlier server runs. A hit is cached so further loads in this
        // run return at the session check.
        final boolean alreadyPlaced = hasStructureBeenPlaced(level);
        LOGGER.info("[BrokenArray] Persistent placed flag: {}", alreadyPlaced);

        if (alreadyPlaced) {
            LOGGER.info("[BrokenArray] Fortification structure already placed in a previous session.");
            placedThisSession = true;
            return;
        }

        LOGGER.info("[BrokenArray] Loading Fortification NBT on background thread...");

        // Pieces load in PIECES order, and a failed piece is kept as null. That keeps list index i
        // matched to PIECES row i during placement.
        CompletableFuture.supplyAsync(() -> {
                List<StructureTemplate> templates = new ArrayList<>();
                for (Object[] piece : PIECES) {
                    String pieceName = (String) piece[0];
                    StructureTemplate t = loadTemplateFromResources(level, pieceName);
                    templates.add(t);
                }
                return templates;
            })
            .thenAcceptAsync(templates -> {
                // Handed to the scheduler with the value 60. The chunk square is forced first so
                // every target chunk stays loaded while the pieces are pasted.
                StructurePlacementScheduler.schedule(60, () -> {
                    LOGGER.info("[BrokenArray] Placing Fortification structure on server thread...");
                    forceLoadStructureChunks(level, true);

                    StructurePlaceSettings settings = new StructurePlaceSettings();
                    int ok = 0, fail = 0;
                    for (int i = 0; i < PIECES.length; i++) {
                        StructureTemplate t = templates.get(i);
                        // A failed piece is counted and skipped, and the remaining pieces are
                        // still pasted.
                        if (t == null) { fail++; continue; }
                        String pieceName = (String) PIECES[i][0];
                        int x = (int) PIECES[i][1];
                        int y = (int) PIECES[i][2];
                        int z = (int) PIECES[i][3];
                        BlockPos origin = new BlockPos(x, y, z);
                        // Same origin for position and pivot, default settings and block-update
                        // flag 3, as in the finale placement.
                        t.placeInWorld(level, origin, origin, settings, level.random, 3);
                        LOGGER.info("[BrokenArray] Placed: {} at {}", pieceName, origin);
                        ok++;
                    }

                    LOGGER.info("[BrokenArray] Result: {} placed, {} failed.", ok, fail);
                    // Bookkeeping is all-or-nothing: on any failure nothing is recorded, so the
                    // next load of this dimension repeats the whole load and paste. Ossus spawns
                    // before the chunks are released, while its chunk is still forced.
                    if (fail == 0) {
                        markStructurePlaced(level);
                        placedThisSession = true;
                        spawnOssus(level);
                        saveStructureChunks(level);
                        forceLoadStructureChunks(level, false);
                        LOGGER.info("[BrokenArray] Fortification structure placed successfully.");
                    } else {
                        forceLoadStructureChunks(level, false);
                        LOGGER.error("[BrokenArray] Fortification placement failed.");
                    }
                });
            }, level.getServer())
            .exceptionally(ex -> {
                LOGGER.error("[BrokenArray] Fortification structure async error.", ex);
                return null;
            });
    }

    /**
     * Toggles the forced state for all 35 chunks. The logged count is the number of loop passes
     * and is printed with the bounds for checking.
     */
    private static void forceLoadStructureChunks(ServerLevel level, boolean enable) {
        int count = 0;
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++) {
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++) {
                level.setChunkForced(cx, cz, enable);
                count++;
            }
        }
        LOGGER.info("[BrokenArray] {} {} chunks in range [{},{}] to [{},{}].",
            enable ? "Force-loaded" : "Unforced", count,
            CHUNK_MIN_X, CHUNK_MIN_Z, CHUNK_MAX_X, CHUNK_MAX_Z);
    }

    /**
     * Loads each chunk in the square if needed and flags it for the next save, so the pasted
     * blocks persist after the chunks are unforced.
     */
    private static void saveStructureChunks(ServerLevel level) {
        int saved = 0;
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++) {
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                if (chunk != null) {
                    chunk.setUnsaved(true);
                    saved++;
                }
            }
        }
        LOGGER.info("[BrokenArray] Marked {} chunks as unsaved.", saved);
    }

    /**
     * Synchronous counterpart of the async path: it loads and pastes each piece in turn on the
     * calling thread. It returns true only when nothing failed; for example, one missing file
     * gives 3 placed, 1 failed and false.
     */
    private static boolean placeAllPieces(ServerLevel level) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        int successCount = 0;
        int failCount    = 0;

        for (Object[] piece : PIECES) {
            String pieceName = (String) piece[0];
            int    x = (int) piece[1];
            int    y = (int) piece[2];
            int    z = (int) piece[3];

            LOGGER.info("[BrokenArray] Loading piece: {}", pieceName);
            StructureTemplate template = loadTemplateFromResources(level, pieceName);

            if (template == null) {
                LOGGER.error("[BrokenArray] FAILED to load piece: {}", pieceName);
                failCount++;
                continue;
            }

            BlockPos origin = new BlockPos(x, y, z);
            template.placeInWorld(level, origin, origin, settings, level.random, 3);
            LOGGER.info("[BrokenArray] Placed: {} at {}", pieceName, origin);
            successCount++;
        }

        LOGGER.info("[BrokenArray] Result: {} placed, {} failed.", successCount, failCount);
        return failCount == 0;
    }

    /**
     * Reads the whole resource into memory so parseNbt can retry on the same bytes. Each failure
     * step is logged with the piece name and yields null, which the caller counts as a failed
     * piece.
     */
    private static StructureTemplate loadTemplateFromResources(ServerLevel level, String pieceName) {
        String resourcePath = "/data/brokenarray/structures/fortification/" + pieceName + ".nbt";
        LOGGER.info("[BrokenArray] Looking for: {}", resourcePath);

        byte[] bytes;
        try (InputStream raw = FortificationDimensionStructure.class.getResourceAsStream(resourcePath)) {
            if (raw == null) {
                LOGGER.error("[BrokenArray] NOT FOUND on classpath: {}", resourcePath);
                return null;
            }
            bytes = raw.readAllBytes();
            LOGGER.info("[BrokenArray] Read {} bytes for: {}", bytes.length, pieceName);
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] IO error reading: {}", resourcePath, e);
            return null;
        }

        CompoundTag tag = parseNbt(bytes, pieceName);
        if (tag == null) return null;

        try {
            var template = new StructureTemplate();
            template.load(
                level.registryAccess().lookupOrThrow(Registries.BLOCK),
                tag
            );
            LOGGER.info("[BrokenArray] Template loaded OK: {}", pieceName);
            return template;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Failed to build StructureTemplate for: {}", pieceName, e);
            return null;
        }
    }

    /**
     * Tries gzip first and logs only the message of that failure, then re-reads the same bytes as
     * uncompressed NBT. It returns null only if both reads throw.
     */
    private static CompoundTag parseNbt(byte[] bytes, String pieceName) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
             DataInputStream dis = new DataInputStream(gz)) {
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed as GZip NBT: {}", pieceName);
            return tag;
        } catch (Exception e) {
            LOGGER.warn("[BrokenArray] GZip parse failed for {}: {} — trying uncompressed.", pieceName, e.getMessage());
        }

        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed as uncompressed NBT: {}", pieceName);
            return tag;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Both GZip and uncompressed parse failed for: {}", pieceName, e);
            return null;
        }
    }

    /**
     * Checks the ossusSpawned flag in the same saved-data entry as the placed flag, so later calls
     * skip creating another entity. A null from create ends the method without setting the flag,
     * leaving a later call free to try again.
     */
    private static void spawnOssus(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(
            FortificationSavedData.factory(), "FortificationStructurePlaced");
        if (data.isOssusSpawned()) {
            LOGGER.info("[BrokenArray] Ossus already spawned, skipping.");
            return;
        }

        OssusEntity ossus = ModEntities.OSSUS.get().create(level);
        if (ossus == null) {
            LOGGER.error("[BrokenArray] Failed to create OssusEntity.");
            return;
        }
        ossus.moveTo(OSSUS_SPAWN.getX() + 0.5, OSSUS_SPAWN.getY(), OSSUS_SPAWN.getZ() + 0.5, 0.0F, 0.0F);
        // Keeps the entity from despawning when no player is near.
        ossus.setPersistenceRequired();
        level.addFreshEntity(ossus);

        // The flag is set only after addFreshEntity. setDirty makes storage write it, and without
        // it a restart would allow a second spawn.
        data.markOssusSpawned();
        data.setDirty();

        LOGGER.info("[BrokenArray] Ossus spawned at {}", OSSUS_SPAWN);
    }

    /**
     * computeIfAbsent returns the stored entry or a fresh one with both flags false, so a new
     * world reads as not placed.
     */
    private static boolean hasStructureBeenPlaced(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(
            FortificationSavedData.factory(), "FortificationStructurePlaced");
        LOGGER.info("[BrokenArray] Loaded saved data, placed={}", data.isPlaced());
        return data.isPlaced();
    }

    /**
     * setDirty makes the placed flag reach disk. Without it, the pieces would be pasted again on a
     * later run.
     */
    private static void markStructurePlaced(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(
            FortificationSavedData.factory(), "FortificationStructurePlaced");
        data.place();
        data.setDirty();
        LOGGER.info("[BrokenArray] Fortification marked placed and set dirty.");
    }
    /**
     * Persisted per-level record with two booleans, one for placement and one for the Ossus spawn,
     * each under its own tag key.
     */
    public static class FortificationSavedData extends SavedData {
        private boolean placed = false;
        private boolean ossusSpawned = false;

        /**
         * The loader reads each key separately, and a missing key reads as false. The data-fix
         * type is null, so stored data gets no upgrade step.
         */
        public static Factory<FortificationSavedData> factory() {
            return new Factory<>(
                FortificationSavedData::new,
                (tag, provider) -> {
                    FortificationSavedData d = new FortificationSavedData();
                    d.placed       = tag.getBoolean("FortificationStructurePlaced");
                    d.ossusSpawned = tag.getBoolean("FortificationOssusSpawned");
                    return d;
                },
                null
            );
        }

        public void place()           { placed = true; }
        public boolean isPlaced()     { return placed; }
        public void markOssusSpawned(){ ossusSpawned = true; }
        public boolean isOssusSpawned(){ return ossusSpawned; }

        /**
         * Writes both flags under the keys the loader reads, so each survives a save and reload on
         * its own.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putBoolean("FortificationStructurePlaced", placed);
            tag.putBoolean("FortificationOssusSpawned",    ossusSpawned);
            return tag;
        }
    }
}
