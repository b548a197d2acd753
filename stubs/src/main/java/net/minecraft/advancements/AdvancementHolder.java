// Stand-in for Minecraft's AdvancementHolder (host): an advancement with its id.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
    @Override
    public String toString() {
        return id.toString();
    }
}
