// Stand-in for Minecraft's StructureTemplateManager (host): templates loaded from structure files on the classpath, by id.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::load);
    }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        // Reads classpath resources under both folder names instead of going through Minecraft's
        // resource manager.
        for (String folder : new String[]{"structure", "structures"}) {
            String path = "/data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".nbt";
            try (InputStream raw = StructureTemplateManager.class.getResourceAsStream(path)) {
                if (raw == null) continue;
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
                    CompoundTag tag = NbtIo.read(in, NbtAccounter.unlimitedHeap());
                    StructureTemplate template = new StructureTemplate();
                    // Passes a null block lookup, where Minecraft passes its block registry
                    // lookup.
                    template.load(null, tag);
                    return Optional.of(template);
                }
            } catch (Exception e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
