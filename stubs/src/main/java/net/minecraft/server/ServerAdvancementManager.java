// Stand-in for Minecraft's ServerAdvancementManager (host): the loaded advancements by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Advancements come only from add here; the game loads them from data packs.
     */
    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }
}
