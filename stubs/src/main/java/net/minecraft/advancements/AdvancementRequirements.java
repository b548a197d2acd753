// Stand-in for Minecraft's AdvancementRequirements (host): groups of criterion names, one of each group being needed.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public boolean test(Predicate<String> isDone) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(isDone)) return false;
        }
        return true;
    }

    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        requirements.forEach(names::addAll);
        return names;
    }
}
