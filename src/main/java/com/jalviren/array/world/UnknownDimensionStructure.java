/*
 * Builds a four-piece structure once per world in the brokenarray:unknown dimension. When the
 * overworld loads, the in-memory session flag resets. When the unknown dimension loads, placement
 * is skipped if the flag or the saved UnknownSavedData says the structure exists. Otherwise the
 * templates are read and parsed off the server thread. Back on the server thread, a task is
 * scheduled 100 ticks later that force-loads a chunk rectangle and places each piece at
 * STRUCTURE_ORIGIN plus its offset. Only a run with no failed piece records placement, sets the
 * session flag and marks the chunks for saving; after any failure the chunks are released, so the
 * next load tries again.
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
 * Handles structure placement in the brokenarray:unknown dimension.
 *
 * 4 pieces, each placed at its own offset from STRUCTURE_ORIGIN:
 *
 *   piece_0_0 →  offset (  0,  0,   0)
 *   piece_0_1 →  offset (  0,  0,  39)
 *   piece_0_2 →  offset ( 40,  0,  45)
 *   piece_0_3 →  offset (  0,  0, -20)
 */
@EventBusSubscriber(modid = "brokenarray")
public class UnknownDimensionStructure {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnknownDimensionStructure.class);

    private static final ResourceLocation TARGET_DIM = ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown");

    // String fileName, int ox, int oy, int oz
    private static final Object[][] PIECES = {
            { "piece_0_0",  0,  0,   0 },
            { "piece_0_1",  0,  0,  39 },
            { "piece_0_2", 40,  0,  45 },
            { "piece_0_3",  0,  0, -20 },
    };

    /**
     * Piece offsets are added to this, e.g. piece_0_2 at (40, 0, 45) lands at (42, -62, 14).
     */
    private static final BlockPos STRUCTURE_ORIGIN = new BlockPos(2, -62, -31);

    /**
     * The four bounds are inclusive chunk coordinates, an 8 by 9 rectangle of 72 chunks covering
     * blocks x -16 to 111 and z -80 to 63.
     */
    private static final int CHUNK_MIN_X = -1;
    private static final int CHUNK_MAX_X =  6;
    private static final int CHUNK_MIN_Z = -5;
    private static final int CHUNK_MAX_Z =  3;

    /**
     * Used both as the data-storage name and as the boolean's tag key inside UnknownSavedData.
     */
    private static final String PLACED_KEY = "UnknownStructurePlaced";
    /**
     * Static and not saved; it only avoids repeat storage lookups within one server run.
     */
    private static boolean placedThisSession = false;

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ResourceLocation dimLoc = level.dimension().location();

        // Reset the session flag when the overworld loads
        if (dimLoc.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))) {
            // The overworld loading marks a new server session, so the flag is cleared before any
            // other dimension is checked.
            placedThisSession = false;
            return;
        }

        if (!dimLoc.equals(TARGET_DIM)) return;

        LOGGER.info("[BrokenArray] Unknown dimension confirmed.");

        if (placedThisSession) {
            LOGGER.info("[BrokenArray] Unknown structure already placed this session.");
            return;
        }

        if (hasBeenPlaced(level)) {
            LOGGER.info("[BrokenArray] Unknown structure already placed in a previous session.");
            // The saved result is copied into the session flag, so later loads in this run return
            // before the storage lookup.
            placedThisSession = true;
            return;
        }

        LOGGER.info("[BrokenArray] Loading Unknown NBT async...");
        // supplyAsync runs template loading on the common pool; the list keeps PIECES order, and
        // any entry may be null when that piece failed to load.
        CompletableFuture.supplyAsync(() -> {
            List<StructureTemplate> templates = new ArrayList<>();
            for (Object[] piece : PIECES) {
                templates.add(loadTemplate(level, (String) piece[0]));
            }
            return templates;
        }).thenAcceptAsync(templates -> {
            // thenAcceptAsync uses the server as executor, so scheduling happens on the server
            // thread; exceptionally logs a failure from either stage.
            StructurePlacementScheduler.schedule(100, () -> {
                // Chunks are forced before placement so every piece writes into loaded chunks.
                forceLoadChunks(level, true);
                placeAll(level, templates);
            });
        }, level.getServer()).exceptionally(ex -> {
            LOGGER.error("[BrokenArray] Unknown structure async error.", ex);
            return null;
        });
    }

    /**
     * Index i pairs templates.get(i) with PIECES row i, which holds because the loading loop kept
     * the array order.
     */
    private static void placeAll(ServerLevel level, List<StructureTemplate> templates) {
        StructurePlaceSettings settings = new StructurePlaceSettings();

        int ok = 0, fail = 0;
        for (int i = 0; i < PIECES.length; i++) {
            StructureTemplate t = templates.get(i);
            // A missing template counts as a failure but the remaining pieces are still placed, so
            // a failed run can leave some pieces in the world.
            if (t == null) { fail++; continue; }

            String name = (String) PIECES[i][0];
            int ox = (int) PIECES[i][1];
            int oy = (int) PIECES[i][2];
            int oz = (int) PIECES[i][3];
            BlockPos origin = STRUCTURE_ORIGIN.offset(ox, oy, oz);

            // Flag 3 combines neighbour updates (1) with sending changes to clients (2).
            t.placeInWorld(level, origin, origin, settings, level.random, 3);
            LOGGER.info("[BrokenArray] Placed unknown/{} at {}", name, origin);
            ok++;
        }

        LOGGER.info("[BrokenArray] Unknown: {} placed, {} failed.", ok, fail);

        // Only a run with every piece placed is recorded; e.g. 3 placed and 1 failed leaves the
        // saved flag false and placement reruns on the next load.
        if (fail == 0) {
            markPlaced(level);
            placedThisSession = true;
            saveChunks(level);
        } else {
            // After a failed run the forced chunks are released; after a successful one they stay
            // forced.
            forceLoadChunks(level, false);
        }
    }

    private static void forceLoadChunks(ServerLevel level, boolean enable) {
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++)
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++)
                level.setChunkForced(cx, cz, enable);
    }

    /**
     * setUnsaved(true) flags each chunk in the rectangle so the placed blocks get written to disk.
     */
    private static void saveChunks(ServerLevel level) {
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++)
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                if (chunk != null) chunk.setUnsaved(true);
            }
    }

    /**
     * Returns null on a missing resource, a read error, a parse failure or a template build error;
     * placeAll counts each of these as a failed piece.
     */
    private static StructureTemplate loadTemplate(ServerLevel level, String pieceName) {
        // The leading slash makes getResourceAsStream resolve the path from the classpath root.
        String path = "/data/brokenarray/structures/unknown/" + pieceName + ".nbt";
        byte[] bytes;
        try (InputStream raw = UnknownDimensionStructure.class.getResourceAsStream(path)) {
            if (raw == null) { LOGGER.error("[BrokenArray] Not found: {}", path); return null; }
            bytes = raw.readAllBytes();
        } catch (Exception e) { LOGGER.error("[BrokenArray] IO error: {}", path, e); return null; }

        CompoundTag tag = parseNbt(bytes, pieceName);
        if (tag == null) return null;
        try {
            StructureTemplate t = new StructureTemplate();
            t.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
            return t;
        } catch (Exception e) { LOGGER.error("[BrokenArray] Template build failed: {}", pieceName, e); return null; }
    }

    private static CompoundTag parseNbt(byte[] bytes, String name) {
        // Gzip is tried first; if that throws, the same bytes are read again as uncompressed NBT,
        // and only the second failure is logged.
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
             DataInputStream dis = new DataInputStream(gz)) {
            // unlimitedHeap places no size limit on the data read.
            return NbtIo.read(dis, NbtAccounter.unlimitedHeap());
        } catch (Exception e) { /* not gzipped: try uncompressed below */ }
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return NbtIo.read(dis, NbtAccounter.unlimitedHeap());
        } catch (Exception e) { LOGGER.error("[BrokenArray] NBT parse failed: {}", name, e); return null; }
    }

    /**
     * Checking also creates an empty, unplaced entry in storage when none exists.
     */
    private static boolean hasBeenPlaced(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(UnknownSavedData.factory(), PLACED_KEY)
                .isPlaced();
    }

    private static void markPlaced(ServerLevel level) {
        UnknownSavedData data = level.getDataStorage()
                .computeIfAbsent(UnknownSavedData.factory(), PLACED_KEY);
        // place() only sets the field, so setDirty is needed for the flag to reach disk.
        data.place();
        data.setDirty();
    }

    /**
     * Holds one persisted placed flag, stored under PLACED_KEY within the data saved under that
     * same name.
     */
    public static class UnknownSavedData extends net.minecraft.world.level.saveddata.SavedData {

        private boolean placed = false;

        public static SavedData.Factory<UnknownSavedData> factory() {
            return new SavedData.Factory<>(
                    UnknownSavedData::new,
                    (tag, provider) -> {
                        UnknownSavedData d = new UnknownSavedData();
                        // A missing key reads as false, so placement runs.
                        d.placed = tag.getBoolean(PLACED_KEY);
                        return d;
                    },
                    null
            );
        }

        public void place() { this.placed = true; }
        public boolean isPlaced() { return placed; }

        @Override
        public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag,
                                                   HolderLookup.Provider provider) {
            tag.putBoolean(PLACED_KEY, placed);
            return tag;
        }
    }
}
