package com.jalviren.array.events;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class DimensionStructureProtection {

    /**
     * Decides whether a specific structure should be blocked in the given level.
     * Returns true if the structure should be PREVENTED from generating.
     */
    public static boolean shouldBlockStructure(ServerLevel level, ResourceLocation structureId) {
        // This dimension test must match DimensionProtectionEvents.isProtectedDimension for both
        // to cover the same dimensions.
        ResourceKey<Level> dim = level.dimension();

        // Not our dimension — leave completely untouched
        if (dim.equals(Level.OVERWORLD) || dim.equals(Level.NETHER) || dim.equals(Level.END)) {
            return false;
        }
        // Structures are matched by their id's namespace, so vanilla structures are blocked here
        // too.
        if (!dim.location().getNamespace().equals("brokenarray")) {
            return false;
        }

        // Our dimension — only allow structures from our own mod
        if (structureId.getNamespace().equals("brokenarray")) {
            return false;
        }

        return true; // block everything else
    }
}
