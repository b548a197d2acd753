// Stand-in for Minecraft's Advancement (host): its parent, criteria and requirements.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Map<String, Criterion<?>> criteria, AdvancementRequirements requirements) {
}
