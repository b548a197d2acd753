// Stand-in for Minecraft's Blocks (host): the vanilla blocks the mod names, with their tags, by id.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block GRANITE = register("granite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block POLISHED_GRANITE = register("polished_granite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block DIORITE = register("diorite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block ANDESITE = register("andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Grass block, podzol and mycelium are plain blocks here, without the snowy property that
     * Minecraft gives them.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(0.6F).randomTicks()), BlockTags.DIRT);
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)), BlockTags.DIRT);
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)), BlockTags.DIRT);
    public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of().strength(0.5F)), BlockTags.DIRT);
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)), BlockTags.DIRT);
    public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of().strength(0.6F).randomTicks()), BlockTags.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().strength(0.65F)));
    /**
     * Farmland has no moisture property here, unlike Minecraft's farmland.
     */
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of().strength(0.6F).randomTicks()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * The planks carry no tags here, though Minecraft puts them in the planks tag; tags exist only
     * where register is given them.
     */
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block BAMBOO_PLANKS = register("bamboo_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block WARPED_PLANKS = register("warped_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    /**
     * The light level is fixed at 15, and there is no level property, unlike Minecraft's light
     * block, whose level comes from its state.
     */
    public static final Block LIGHT = register("light", new Block(BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollission().lightLevel(state -> 15)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F).noLootTable().liquid().lightLevel(state -> 15)));
    /**
     * Sand, red sand and gravel are plain blocks here, so they don't fall as they do in Minecraft.
     */
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block IRON_ORE = register("iron_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block COAL_ORE = register("coal_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    /**
     * Redstone ore has no lit property here, unlike Minecraft's, which glows while lit.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(BlockBehaviour.Properties.of().strength(30.0F, 1200.0F).requiresCorrectToolForDrops()));
    /**
     * The leaves are plain blocks without the distance, persistent and waterlogged properties of
     * Minecraft's leaves.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block BIRCH_LEAVES = register("birch_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new Block(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()), BlockTags.LEAVES);
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    /**
     * The pane has none of the north, east, south, west and waterlogged connection properties that
     * Minecraft's panes have.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().noCollission().requiresCorrectToolForDrops().strength(4.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    /**
     * Tall grass, large fern, sunflower, lilac, rose bush and peony are single blocks here,
     * without the half property of Minecraft's double plants.
     */
    public static final Block TALL_GRASS = register("tall_grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    /**
     * The flowers carry no flower tags here, unlike in Minecraft.
     */
    public static final Block DANDELION = register("dandelion", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block POPPY = register("poppy", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block BLUE_ORCHID = register("blue_orchid", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block ALLIUM = register("allium", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block RED_TULIP = register("red_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block ORANGE_TULIP = register("orange_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WHITE_TULIP = register("white_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block PINK_TULIP = register("pink_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block CORNFLOWER = register("cornflower", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block SUNFLOWER = register("sunflower", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block LILAC = register("lilac", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block ROSE_BUSH = register("rose_bush", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block PEONY = register("peony", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().strength(0.3F).lightLevel(state -> 15)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().strength(0.4F, 0.4F).requiresCorrectToolForDrops()));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * Basalt, and deepslate further down, lack the axis property of Minecraft's rotated pillar
     * blocks.
     */
    public static final Block BASALT = register("basalt", new Block(BlockBehaviour.Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(BlockBehaviour.Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops()));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of().strength(3.0F, 9.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    public static final Block CALCITE = register("calcite", new Block(BlockBehaviour.Properties.of().strength(0.75F, 0.75F).requiresCorrectToolForDrops()));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 1.0F).requiresCorrectToolForDrops()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        // Unlike Minecraft's Blocks, which puts each block into BuiltInRegistries.BLOCK, this only
        // names the block, attaches the given tags and records it in BY_ID. Minecraft's tags come
        // from data-pack tag files instead.
        block.setHostId("minecraft:" + id);
        for (TagKey<Block> tag : tags) block.addTag(tag);
        BY_ID.put("minecraft:" + id, block);
        return block;
    }

    public static Map<String, Block> vanillaById() {
        return Collections.unmodifiableMap(BY_ID);
    }
}
