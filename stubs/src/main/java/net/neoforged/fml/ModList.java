// Stand-in for FML's ModList (host): the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Set.of("minecraft", "neoforge", "geckolib", "brokenarray");

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
