/*
 * Places a one-off structure into the brokenarray:the_finale dimension the first time that
 * dimension loads on the server. onLevelLoad keeps only that dimension, then checks a static
 * per-session flag and after it a persisted SavedData flag. It reads and parses the NBT template
 * on a background thread and hands placement back to the server thread through
 * StructurePlacementScheduler. placeStructure pastes the template, records both flags, marks the
 * surrounding chunks for saving and releases the chunks that were forced just before placement.
 * Loading the overworld clears the session flag, so a new world or server run rechecks the saved
 * data.
 */
package com.jalviren.array.world;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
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
public class FinaleDimensionStructure {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinaleDimensionStructure.class);

    /**
     * Used as both placement position and pivot. It lies in chunk (-3, 1), inside the forced chunk
     * square below.
     */
    private static final BlockPos STRUCTURE_ORIGIN = new BlockPos(-35, -62, 21);
    /**
     * Public coordinate for other classes. It falls in chunk (-2, 2), inside the same chunk range.
     */
    public static final BlockPos VOIDED_BLOCK     = new BlockPos(-17, -59, 39);

    /**
     * Name of the entry in the level's data storage. The stored boolean uses the same string as
     * its tag key.
     */
    private static final String PLACED_KEY = "FinaleStructurePlaced";
    /**
     * Static, so every level shares it and only an overworld load resets it. It lets repeated
     * dimension loads in one server run skip the saved-data lookup.
     */
    private static boolean placedThisSession = false;

    /**
     * Inclusive chunk bounds: x -4..2 and z -1..5 give 7 × 7 = 49 chunks, covering block x -64..47
     * and z -16..95.
     */
    private static final int CHUNK_MIN_X = -4;
    private static final int CHUNK_MAX_X =  2;
    private static final int CHUNK_MIN_Z = -1;
    private static final int CHUNK_MAX_Z =  5;

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // The event may carry a client-side level; only a ServerLevel is handled, since only it
        // has data storage and can be edited here.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ResourceLocation dimLocation = level.dimension().location();

        // The overworld loading is taken as the start of a server run, so the session cache is
        // cleared and the saved flag is consulted again.
        if (dimLocation.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))) {
            placedThisSession = false;
            return;
        }

        ResourceLocation targetDim = ResourceLocation.fromNamespaceAndPath("brokenarray", "the_finale");
        if (!dimLocation.equals(targetDim)) return;

        LOGGER.info("[BrokenArray] === Finale dimension loaded ===");

        if (placedThisSession) {
            LOGGER.info("[BrokenArray] Finale structure already placed this session.");
            return;
        }

        // Falls back to the persisted flag so a structure placed in an earlier run is not pasted
        // again after a restart. A hit is cached in the session flag.
        if (hasStructureBeenPlaced(level)) {
            LOGGER.info("[BrokenArray] Finale structure already placed in previous session.");
            placedThisSession = true;
            return;
        }

        LOGGER.info("[BrokenArray] Loading Finale structure...");

        // Reading the file and parsing the NBT run on the default async pool. The next stage runs
        // on the server thread because the MinecraftServer is passed as its executor.
        // exceptionally logs a throw from either stage, and a null template ends the chain without
        // placing anything.
        CompletableFuture.supplyAsync(() -> loadTemplateFromResources(level, "finale"))
            .thenAcceptAsync(template -> {
                if (template == null) {
                    LOGGER.error("[BrokenArray] Failed to load finale structure template.");
                    return;
                }
                // Placement is handed to the scheduler with the value 100 rather than run at once.
                // Forcing comes first so every chunk the template touches is loaded when it is
                // written.
                StructurePlacementScheduler.schedule(100, () -> {
                    forceLoadStructureChunks(level, true);
                    placeStructure(level, template);
                });
            }, level.getServer())
            .exceptionally(ex -> {
                LOGGER.error("[BrokenArray] Finale structure async error.", ex);
                return null;
            });
    }

    /**
     * Pastes with default settings (no rotation or mirror) and block-update flag 3. It sets the
     * persistent and session flags before releasing chunks, so any later load sees the work as
     * done.
     */
    private static void placeStructure(ServerLevel level, StructureTemplate template) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        template.placeInWorld(level, STRUCTURE_ORIGIN, STRUCTURE_ORIGIN, settings, level.random, 3);
        LOGGER.info("[BrokenArray] Finale structure placed at {}", STRUCTURE_ORIGIN);

        markStructurePlaced(level);
        placedThisSession = true;

        // Chunks are marked for saving while still forced, so the pasted blocks are written out
        // once the chunks are released and unloaded.
        saveStructureChunks(level);
        forceLoadStructureChunks(level, false);

        LOGGER.info("[BrokenArray] Finale structure saved and chunks released.");
    }

    /**
     * Sets or clears the forced state on every chunk in the bounds. The logged count is always 49
     * because it counts loop passes, not state changes.
     */
    private static void forceLoadStructureChunks(ServerLevel level, boolean enable) {
        int count = 0;
        for (int cx = CHUNK_MIN_X; cx <= CHUNK_MAX_X; cx++) {
            for (int cz = CHUNK_MIN_Z; cz <= CHUNK_MAX_Z; cz++) {
                level.setChunkForced(cx, cz, enable);
                count++;
            }
        }
        LOGGER.info("[BrokenArray] {} {} finale chunks.", enable ? "Force-loaded" : "Released", count);
    }

    /**
     * getChunk loads the chunk if needed, and setUnsaved(true) makes the next save write it even
     * when nothing else touched it.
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
        LOGGER.info("[BrokenArray] Marked {} finale chunks unsaved.", saved);
    }

    /**
     * Reads the whole resource into memory first so parseNbt can try the bytes twice from fresh
     * streams. A missing resource, a read error, a failed parse or a failed template build is
     * logged and yields null. The block lookup comes from the level's registry access.
     */
    private static StructureTemplate loadTemplateFromResources(ServerLevel level, String pieceName) {
        String resourcePath = "/data/brokenarray/structures/the_finale/" + pieceName + ".nbt";
        LOGGER.info("[BrokenArray] Looking for: {}", resourcePath);

        byte[] bytes;
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        try (InputStream raw = FinaleDimensionStructure.class.getResourceAsStream(resourcePath)) {
            if (raw == null) {
                LOGGER.error("[BrokenArray] NOT FOUND: {}", resourcePath);
                LOGGER.error("[BrokenArray] Expected at: src/main/resources{}", resourcePath);
                return null;
            }
            bytes = raw.readAllBytes();
            LOGGER.info("[BrokenArray] Read {} bytes for finale structure.", bytes.length);
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] IO error reading finale structure.", e);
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
            LOGGER.info("[BrokenArray] Finale template loaded OK.");
            return template;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Failed to build finale StructureTemplate.", e);
            return null;
        }
    }

    /**
     * Tries gzip-compressed NBT first. If that throws, the same bytes are re-read as raw NBT.
     * unlimitedHeap places no size cap on the read, and the method returns null only when both
     * attempts throw.
     */
    private static CompoundTag parseNbt(byte[] bytes, String pieceName) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
             DataInputStream dis = new DataInputStream(gz)) {
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed finale as GZip NBT.");
            return tag;
        } catch (Exception e) {
            LOGGER.warn("[BrokenArray] GZip parse failed for finale, trying uncompressed.");
        }

        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
            LOGGER.info("[BrokenArray] Parsed finale as uncompressed NBT.");
            return tag;
        } catch (Exception e) {
            LOGGER.error("[BrokenArray] Both parse methods failed for finale.", e);
            return null;
        }
    }

    /**
     * computeIfAbsent loads the stored entry or creates a fresh one with placed false, so a world
     * without the entry reads as not placed.
     */
    private static boolean hasStructureBeenPlaced(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(
            FinaleSavedData.factory(), PLACED_KEY);
        return data.isPlaced();
    }

    /**
     * setDirty is required: without it storage does not write the changed flag, and the structure
     * would be placed again after a restart.
     */
    private static void markStructurePlaced(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(
            FinaleSavedData.factory(), PLACED_KEY);
        data.place();
        data.setDirty();
    }
    /**
     * Persisted per-level record holding one boolean under the FinaleStructurePlaced tag.
     */
    public static class FinaleSavedData extends SavedData {
        private boolean placed = false;

        /**
         * The arguments are a constructor for a missing entry, a loader that reads the boolean
         * (false when the key is absent), and null for the data-fix type, so stored data gets no
         * upgrade step.
         */
        public static Factory<FinaleSavedData> factory() {
            return new Factory<>(
                FinaleSavedData::new,
                (tag, provider) -> {
                    FinaleSavedData d = new FinaleSavedData();
                    d.placed = tag.getBoolean("FinaleStructurePlaced");
                    return d;
                },
                null
            );
        }

        public void place() { placed = true; }
        public boolean isPlaced() { return placed; }

        /**
         * Writes the flag under the same key the loader reads, so a save and a reload round-trip.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putBoolean("FinaleStructurePlaced", placed);
            return tag;
        }
    }
}
