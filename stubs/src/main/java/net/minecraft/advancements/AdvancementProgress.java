// Stand-in for Minecraft's AdvancementProgress (host): which criteria of one advancement a player has obtained.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;
    /**
     * Only criterion names are kept; the real class also records when each criterion was obtained.
     */
    private final Set<String> obtained = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        obtained.retainAll(requirements.names());
    }

    public boolean isDone() {
        return requirements.test(obtained::contains);
    }

    public boolean grantProgress(String criterion) {
        return requirements.names().contains(criterion) && obtained.add(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return obtained;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        for (String name : requirements.names()) {
            if (!obtained.contains(name)) remaining.add(name);
        }
        return remaining;
    }
}
