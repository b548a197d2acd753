// Stand-in for Minecraft's BuiltinStructures (host): keys of the vanilla structures the mod names.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructures {
    ResourceKey<Structure> MINESHAFT = create("mineshaft");
    ResourceKey<Structure> MINESHAFT_MESA = create("mineshaft_mesa");
    ResourceKey<Structure> ANCIENT_CITY = create("ancient_city");

    private static ResourceKey<Structure> create(String name) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
