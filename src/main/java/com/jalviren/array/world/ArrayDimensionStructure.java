/*
 * Places a fixed three-piece NBT build into the brokenarray:the_array dimension once per world,
 * when that level loads on the server. onLevelLoad checks a static per-process flag first and then
 * a SavedData record on the Array level. If neither says the build exists, it reads the templates
 * from classpath resources on a background thread and hands placement back to the server executor
 * through StructurePlacementScheduler. placeStructure stamps each piece at STRUCTURE_ORIGIN plus
 * its offset. Only when every piece loaded does it record the placement and mark the surrounding
 * chunks for saving; otherwise it releases the forced chunks.
 */
package com.jalviren.array.world;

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

/**
 * Places 3 stitched NBT pieces in the Array dimension.
 *
 * Base position (anchor) :  (2, -62, -31)
 * piece_0_0              :  anchor + (  0,  0,  0)  → (2,  -62, -31)
 * piece_0_1              :  anchor + (  0,  0, 39)  → (2,  -62,   8)
 * piece_0_2              :  anchor + ( 40,  0, 45)  → (42, -62,  14) ← end
 *
 * Chunks force-loaded: -1,-4 through 6,3
 */
@EventBusSubscriber(modid = "brokenarray")
public class ArrayDimensionStructure {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayDimensionStructure.class);

    /**
     * Shared anchor for every piece offset, e.g. piece_0_2 at (40,0,45) lands at (42,-62,14).
     */
    private static final BlockPos STRUCTURE_ORIGIN = new BlockPos(2, -62, -31);
    /**
     * Serves both as the SavedData file name and as the tag key of the boolean inside
     * ArraySavedData.
     */
    private static final String PLACED_KEY = "ArrayStructurePlaced";
    /**
     * Static, so it lives for the whole JVM rather than per world. It is set true after a
     * successful placement or when saved data already records one, and reset when the overworld
     * loads so that a newly started server checks the saved data again.
     */
    private static boolean placedThisSession = false;

    /**
     * Inclusive chunk bounds, 8 by 8 = 64 chunks, covering block x -16 to 111 and z -64 to 63,
     * which contain all three piece origins.
     */
    private static final int CHUNK_MIN_X = -1;
    private static final int CHUNK_MAX_X =  6;
    private static final int CHUNK_MIN_Z = -4;
    private static final int CHUNK_MAX_Z =  3;

    // piece name, x offset, y offset, z offset from STRUCTURE_ORIGIN
    private static final Object[][] PIECES = {
        { "piece_0_0",  0,   0,  0 },
        { "piece_0_1",  0,   0, 39 },
        { "piece_0_2", 40,   0, 45 },
    };

    /**
     * Runs for every level load; only the overworld and the Array dimension lead anywhere, and any
     * other dimension returns early.
     */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Client-side levels fire this event too; only a ServerLevel can be placed into or hold
        // saved data.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ResourceLocation dimLocation = level.dimension().location();

        // The overworld loads at every server start, which makes it the point where the
        // per-process flag is cleared.
        if (dimLocation.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))) {
            placedThisSession = false;
            LOGGER.info("[BrokenArray] Overworld loaded — session flag reset.");
            return;
        }

        ResourceLocation targetDim = ResourceLocation.fromNamespaceAndPath("brokenarray", "the_array");
        if (!dimLocation.equals(targetDim)) return;

        LOGGER.info("[BrokenArray] === Array dimension confirmed ===");

        // The in-memory check comes first, so repeat loads in one session skip the saved-data
        // lookup.
        if (placedThisSession) {
            LOGGER.info("[BrokenArray] Already placed this session, skipping.");
            return;
        }

        boolean alreadyPlaced = hasStructureBeenPlaced(level);
        if (alreadyPlaced) {
            LOGGER.info("[BrokenArray] Structure already placed in a previous session.");
            placedThisSession = true;
            return;
        }

        LOGGER.info("[BrokenArray] Loading Array NBT on background thread...");
        // Resource reading and NBT parsing run on the common fork-join pool. thenAcceptAsync with
        // the server as executor brings the result back to the server thread, where world edits
        // belong. An exception from either stage ends in exceptionally, which only logs it.
        CompletableFuture
            .supplyAsync(() -> {
                // Load all templates off the main thread
                List<StructureTemplate> templates = new ArrayList<>();
                // Templates are added in PIECES order, with null for a piece that failed to load,
                // so placeStructure can match them by index.
                for (Object[] piece : PIECES) {
                    String pieceName = (String) piece[0];
                    StructureTemplate t = loadTemplateFromResources(level, pieceName);
                    templates.add(t);
                }
                return templates;
            })
            .thenAcceptAsync(
                templates -> StructurePlacementScheduler.schedule(100, () -> {
                    // Chunks are forced before placement so every target chunk is loaded while the
                    // templates write into it.
                    forceLoadStructureChunks(level, true);
                    placeStructure(level, templates);
                }),
                level.getServer()
            )
            .exceptionally(ex -> {
                // exceptionally needs a value of the future's Void type, so null is returned after
                // logging.
                LOGGER.error("[BrokenArray] Array structure async error.", ex);
                return null;
            });
    }

    /**
     * A null template only raises the fail count, so the remaining pieces are still placed.
     */
    private static void placeStructure(ServerLevel level, List<StructureTemplate> templates) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        int ok = 0, fail = 0;

        for (int i = 0; i < PIECES.length; i++) {
            StructureTemplate t = templates.get(i);
            if (t == null) { fail++; continue; }

            String pieceName = (String) PIECES[i][0];
            int ox = (int) PIECES[i][1];
            int oy = (int) PIECES[i][2];
            int oz = (int) PIECES[i][3];

            // offset adds each component to the anchor; for piece_0_1, (0,0,39) gives (2,-62,8).
            BlockPos origin = STRUCTURE_ORIGIN.offset(ox, oy, oz);
            // Flag 3 makes the changes update neighbours and reach clients. The origin is passed
            // as both position and pivot, and default settings apply no rotation or mirroring.
            t.placeInWorld(level, origin, origin, settings, level.random, 3);
            LOGGER.info("[BrokenArray] Placed: {} at {}", pieceName, origin);
            ok++;
        }

        LOGGER.info("[BrokenArray] Result: {} placed, {} failed.", ok, fail);

        // Success persists the marker and leaves the chunks forced. On any failure nothing is
        // recorded, so the next Array load in the session tries again.
        if (fail == 0) {
            markStructurePlaced(level);
            placedThisSession = true;
            saveStructureChunks(level);
            LOGGER.info("[BrokenArray] Array structure placed and saved.");
        } else {
            // Unforcing with the same bounds releases exactly the chunks forced before placement.
            forceLoadStructureChunks(level, false);
            LOGGER.error("[BrokenArray] Array placement failed.");
        }
    }

    /**
     * Visits every chunk in the inclusive bounds, so count is always 64.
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
            enable ? "Force-loaded" : "Unforced",
            count, CHUNK_MIN_X, CHUNK_MIN_Z, CHUNK_MAX_X, CHUNK_MAX_Z);
    }

    /**
     * getChunk loads each chunk if needed, and setUnsaved makes the next world save write the
     * placed blocks to disk.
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
        LOGGER.info("[BrokenArray] Marked {} chunks as unsaved — will write to disk on next save.", saved);
    }

    /**
     * Loads and places every piece on the calling thread in one pass and returns true only if all
     * templates loaded, using the same offsets, settings and flags as placeStructure.
     */
    private static boolean placeAllPieces(ServerLevel level) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        int successCount = 0;
        int failCount    = 0;

        for (Object[] piece : PIECES) {
            String pieceName = (String) piece[0];
            int    offsetX   = (int)    piece[1];
            int    offsetY   = (int)    piece[2];
            int    offsetZ   = (int)    piece[3];

            LOGGER.info("[BrokenArray] Loading piece: {}", pieceName);
            StructureTemplate template = loadTemplateFromResources(level, pieceName);

            if (template == null) {
                LOGGER.error("[BrokenArray] FAILED to load piece: {}", pieceName);
                failCount++;
                continue;
            }

            BlockPos pieceOrigin = STRUCTURE_ORIGIN.offset(offsetX, offsetY, offsetZ);
            template.placeInWorld(level, pieceOrigin, pieceOrigin, settings, level.random, 3);
            LOGGER.info("[BrokenArray] Placed: {} at {}", pieceName, pieceOrigin);
            successCount++;
        }

        LOGGER.info("[BrokenArray] Result: {} placed, {} failed.", successCount, failCount);
        return failCount == 0;
    }

    /**
     * Loads a StructureTemplate directly from the datapack resources on the classpath.
     * Handles both GZip-compressed and uncompressed NBT files.
     * No vanilla jigsaw system involved.
     */
    private static StructureTemplate loadTemplateFromResources(ServerLevel level, String pieceName) {
        // The leading slash makes getResourceAsStream resolve from the classpath root rather than
        // this class's package; piece_0_1 gives
        // /data/brokenarray/structures/the_array/piece_0_1.nbt.
        String resourcePath = "/data/brokenarray/structures/the_array/" + pieceName + ".nbt";

        LOGGER.info("[BrokenArray] Looking for: {}", resourcePath);

        byte[] bytes;
        // The whole resource is buffered into bytes so parseNbt can read it twice, once per
        // format.
        try (InputStream raw = ArrayDimensionStructure.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null for a missing resource instead of throwing.
            if (raw == null) {
                LOGGER.error("[BrokenArray] NOT FOUND on classpath: {}", resourcePath);
                LOGGER.error("[BrokenArray] Check it exists at: src/main/resources{}", resourcePath);
                return null;
            }
            bytes = raw.readAllBytes();
            LOGGER.info("[BrokenArray] Read {} bytes for: {}", bytes.length, pieceName);
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] IO error reading: {}", resourcePath, e);
            return null;
        }

        // Parse NBT — try GZip first, then uncompressed
        CompoundTag tag = parseNbt(bytes, pieceName);
        // Every failure path returns null instead of throwing, which is how callers count failed
        // pieces.
        if (tag == null) return null;

        // Build StructureTemplate from raw NBT
        try {
            StructureTemplate template = new StructureTemplate();
            // The block registry lookup resolves the block state names stored in the template's
            // palette.
            template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
            LOGGER.info("[BrokenArray] Template loaded OK: {}", pieceName);
            return template;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Failed to build StructureTemplate for: {}", pieceName, e);
            return null;
        }
    }

    /**
     * Returns null only when both the GZip and the uncompressed attempt fail.
     */
    private static CompoundTag parseNbt(byte[] bytes, String pieceName) {
        // Try GZip first (standard .nbt compression)
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
             DataInputStream dis = new DataInputStream(gz)) {
            // unlimitedHeap puts no size limit on the parsed tag.
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed as GZip NBT: {}", pieceName);
            return tag;
        } catch (Exception e) {
            // Uncompressed data fails the GZip header check, so this path is the normal route for
            // plain NBT.
            LOGGER.warn("[BrokenArray] GZip parse failed for {}: {} — trying uncompressed.", pieceName, e.getMessage());
        }

        // Try uncompressed
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed as uncompressed NBT: {}", pieceName);
            return tag;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Both GZip and uncompressed parse failed for: {}", pieceName, e);
            return null;
        }
    }

    // SAVED DATA

    private static boolean hasStructureBeenPlaced(ServerLevel level) {
        // computeIfAbsent registers an empty record in the Array level's own storage if none
        // exists, so a world without a stored record answers false.
        ArraySavedData data = level.getDataStorage().computeIfAbsent(
            ArraySavedData.factory(), PLACED_KEY);
        LOGGER.info("[BrokenArray] Loaded saved data, placed={}", data.isPlaced());
        return data.isPlaced();
    }

    private static void markStructurePlaced(ServerLevel level) {
        // Uses the same key as the check, so both reach the same instance.
        ArraySavedData data = level.getDataStorage().computeIfAbsent(
            ArraySavedData.factory(), PLACED_KEY);
        data.place();
        // Without setDirty the flag would change only in memory and never be written.
        data.setDirty();
        LOGGER.info("[BrokenArray] Marked placed and set dirty.");
    }

    /**
     * Holds one boolean, stored per Array level under PLACED_KEY.
     */
    public static class ArraySavedData extends SavedData {
        private boolean placed = false;

        /**
         * The first function creates a fresh unplaced record; the second rebuilds one from disk,
         * reading false when the key is absent.
         */
        public static SavedData.Factory<ArraySavedData> factory() {
            return new SavedData.Factory<>(
                ArraySavedData::new,
                (tag, provider) -> {
                    ArraySavedData d = new ArraySavedData();
                    d.placed = tag.getBoolean(PLACED_KEY);
                    return d;
                },
                null
            );
        }

        public void place()      { this.placed = true; }
        public boolean isPlaced() { return placed; }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putBoolean(PLACED_KEY, placed);
            return tag;
        }
    }
}
