// Stand-in for Minecraft's NbtUtils (host): a block state as its block id and properties, written and read back.
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Writing falls back to a search of Blocks.vanillaById, else air, when the registry has no key,
 * and reading ignores blockGetter, resolving names through Blocks.vanillaById, then the built-in
 * registry, else air.
 */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        Block block = state.getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", id != null ? id.toString() : Blocks.vanillaById().entrySet().stream()
                .filter(e -> e.getValue() == block).map(Map.Entry::getKey).findFirst().orElse("minecraft:air"));
        CompoundTag properties = new CompoundTag();
        for (Property<?> p : state.getProperties()) properties.putString(p.getName(), nameOf(p, state));
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String nameOf(Property<T> property, BlockState state) {
        return property.getName(state.getValue(property));
    }

    public static BlockState readBlockState(HolderGetter<Block> blockGetter, CompoundTag tag) {
        String name = tag.getString("Name");
        Block block = Blocks.vanillaById().get(name);
        if (block == null) block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(name)).orElse(Blocks.AIR);
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> p : block.getStateDefinition().getProperties()) {
            if (properties.contains(p.getName())) state = withValue(state, p, properties.getString(p.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }
}
