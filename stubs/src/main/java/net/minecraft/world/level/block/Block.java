// Stand-in for Minecraft's Block (host): a block kind with its properties, state definition, tags and plain callbacks.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    @Nullable
    private String hostId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.registerDefaultState(this.stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public void addTag(TagKey<Block> tag) {
        tags.add(tag);
    }

    public void setHostId(String id) {
        this.hostId = id;
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // blockEntity and tool are ignored here; Minecraft's version also awards stats and
        // exhaustion, and lets the tool shape the drops.
        dropResources(state, level, pos);
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide() || !state.getBlock().properties().hasLootTable()) return;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Minecraft rolls the block's loot table; here one item of the block itself drops, and for
        // ids outside minecraft only when a loot table JSON is on the classpath.
        if (id != null && !id.getNamespace().equals("minecraft")
                && Block.class.getResource("/data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json") == null) return;
        popResource(level, pos, new ItemStack(state.getBlock()));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // The item appears at the block centre; Minecraft offsets it randomly and honours the
        // block-drops game rule.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() {
        if (hostId != null) return "Block{" + hostId + "}";
        Object key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key != null ? key : getClass().getSimpleName()) + "}";
    }
}
