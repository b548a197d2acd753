/*
 * Registers the mod's blocks through one NeoForge DeferredRegister. Each DeferredHolder resolves
 * only after BLOCKS has been registered with the mod event bus and registration has run, so
 * calling get() any earlier fails. Custom behaviour lives in the block classes passed in as
 * factories. The ten math symbol blocks are plain Block instances that share mathBlockProperties.
 */
package com.jalviren.array.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {

    /**
     * Each name below becomes an id such as brokenarray:array_block. Renaming an entry changes the
     * id that worlds store for that block.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, "brokenarray");

    /**
     * Factories are method references or lambdas, so each block is built during registration
     * rather than when this class loads.
     */
    public static final DeferredHolder<Block, Block> ARRAY_BLOCK =
            BLOCKS.register("array_block", ArrayBlock::new);

    /**
     * Typed as a plain Block holder, so get() returns Block, not EmptySpaceBlock.
     */
    public static final DeferredHolder<Block, Block> EMPTYSPACE = BLOCKS.register(
            "emptyspace",
            EmptySpaceBlock::new
    );

    /**
     * Properties are passed in here rather than set inside the class: hardness 1.5, blast
     * resistance 6, stone sounds.
     */
    public static final DeferredHolder<Block, ArrayConsoleBlock> ARRAY_CONSOLE = BLOCKS.register(
            "array_console",
            () -> new ArrayConsoleBlock(
                    BlockBehaviour.Properties.of()
                            .strength(1.5F, 6.0F)
                            .sound(SoundType.STONE)
            )
    );

    // Array Teleporter — sends the player to The Array or Unknown
    public static final DeferredHolder<Block, ArrayTeleporterBlock> ARRAY_TELEPORTER =
            BLOCKS.register("array_teleporter", () -> new ArrayTeleporterBlock());

    // Array Exit — returns player to Overworld
    public static final DeferredHolder<Block, Block> ARRAY_EXIT =
            BLOCKS.register("array_exit", ArrayExitBlock::new);

    // Block of Fortification — teleports to the Fortification dimension
    public static final DeferredHolder<Block, ArrayFortificationBlock> ARRAY_FORTIFICATION =
            BLOCKS.register("array_fortification", () -> new ArrayFortificationBlock());

    // ── Math blocks ───────────────────────────────────────────────────────────
    // All indestructible (hardness -1, blast resistance huge).

    private static BlockBehaviour.Properties mathBlockProperties() {
        // A new Properties object is built on each call, so the math blocks never share one
        // mutable builder. Hardness -1 means they cannot be mined, and Float.MAX_VALUE resistance
        // stops any explosion.
        return BlockBehaviour.Properties.of()
                .strength(-1.0F, Float.MAX_VALUE)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    // Equation block — unlocked with an Ossus Ember Core, leads to the Algorithm dimension
    public static final DeferredHolder<Block, EquationBlock> EQUATION_BLOCK =
            BLOCKS.register("equation_block", EquationBlock::new);

    /**
     * Each math block is a bare Block, so it keeps vanilla default behaviour for everything
     * mathBlockProperties does not set.
     */
    public static final DeferredHolder<Block, Block> DELTA =
            BLOCKS.register("delta", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> EQUALS =
            BLOCKS.register("equals", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> FX =
            BLOCKS.register("fx", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> INFINITY =
            BLOCKS.register("infinity", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> INTEGRAL =
            BLOCKS.register("integral", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> PI =
            BLOCKS.register("pi", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> SIGMA =
            BLOCKS.register("sigma", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> SQRT =
            BLOCKS.register("sqrt", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> THEREFORE =
            BLOCKS.register("therefore", () -> new Block(mathBlockProperties()));

    public static final DeferredHolder<Block, Block> VOID =
            BLOCKS.register("void", () -> new Block(mathBlockProperties()));

    // Reality — indestructible, unobtainable
    public static final DeferredHolder<Block, RealityBlock> REALITY =
            BLOCKS.register("reality", RealityBlock::new);

    /**
     * This holder and the two below are typed as plain Block, so callers must cast the result of
     * get() to reach class-specific members.
     */
    public static final DeferredHolder<Block, Block> HAZELS_BLOSSOM =
            BLOCKS.register("hazels_blossom", HazelsBlossomBlock::new);

    public static final DeferredHolder<Block, Block> VOIDED_BLOCK =
            BLOCKS.register("voided_block", VoidedBlock::new);

    public static final DeferredHolder<Block, Block> THE_FINALITY =
            BLOCKS.register("the_finality", TheFinalityBlock::new);

}
