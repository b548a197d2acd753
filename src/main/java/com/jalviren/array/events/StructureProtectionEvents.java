/*
 * On each chunk load in a server level whose dimension id has the "brokenarray" namespace, drops
 * every structure start whose registry id belongs to a namespace other than "brokenarray" or
 * "minecraft". Starts that are null, invalid or missing from the structure registry are kept as
 * they are. The chunk's start map is replaced only when at least one entry was dropped.
 */
package com.jalviren.array.events;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class StructureProtectionEvents {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() == null)
            return;
        if (event.getLevel().isClientSide())
            return;
        if (!(event.getLevel() instanceof ServerLevel sl))
            return;

        ResourceKey<Level> dim = sl.dimension();
        boolean isVanilla = dim.equals(Level.OVERWORLD) ||
                dim.equals(Level.NETHER) ||
                dim.equals(Level.END);
        if (isVanilla)
            return;

        // A dimension such as "brokenarray:unknown" passes here, while one in any other mod's
        // namespace returns with its starts untouched.
        if (!dim.location().getNamespace().equals("brokenarray"))
            return;

        ChunkAccess chunk = event.getChunk();
        Map<Structure, StructureStart> starts = chunk.getAllStarts();

        if (starts.isEmpty())
            return;

        Map<Structure, StructureStart> filtered = new HashMap<>();
        boolean changed = false;

        for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
            Structure structure = entry.getKey();
            StructureStart start = entry.getValue();

            // Null or invalid starts go into the filtered map unchanged, so the filter only ever
            // removes valid, registered starts.
            if (start == null || !start.isValid()) {
                filtered.put(structure, start);
                continue;
            }

            // registryOrThrow throws if the level has no structure registry, and getKey returns
            // null for a structure that is not registered, which the next check handles.
            ResourceLocation structureId = sl.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);

            if (structureId == null) {
                filtered.put(structure, start);
                continue;
            }

            if (structureId.getNamespace().equals("brokenarray")) {
                filtered.put(structure, start);
            } else if (structureId.getNamespace().equals("minecraft")) {
                filtered.put(structure, start);
            } else {
                // A valid start keyed by, for example, an "othermod" structure is left out of
                // filtered and marks the map as changed.
                changed = true;
            }
        }

        // When nothing was dropped the chunk keeps its original map and is not written to.
        if (changed) {
            chunk.setAllStarts(filtered);
        }
    }
}
