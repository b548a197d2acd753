/*
 * Registers the brokenarray items through one deferred register: block items that wrap blocks from
 * ModBlocks, plushies, fragments, tools, music discs and a few plain items. Each field holds a
 * supplier that runs only when the item registry event fires, so block holders are read inside the
 * lambdas, after blocks have been registered. Most entries start from props(), which gives fire
 * resistance, then add a stack size or rarity; a few build their properties directly and so are
 * not fire resistant. Other code reaches each item through its holder's get().
 */
package com.jalviren.array.item;

import com.jalviren.array.block.ModBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    /**
     * Ids below are prefixed with this namespace, so "equation" becomes brokenarray:equation.
     * Saved worlds and data files refer to items by that id, so a registry string can't be renamed
     * without breaking them, while a field can.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "brokenarray");

    /**
     * Returns a fresh builder on each call because Item.Properties is mutable; sharing one
     * instance would carry one item's stacksTo or rarity over to the next. Fire resistance keeps
     * dropped items from burning in fire or lava.
     */
    private static Item.Properties props() {
        return new Item.Properties().fireResistant();
    }

    // ================== BLOCKS ==================
    public static final DeferredHolder<Item, BlockItem> ARRAY_BLOCK =
            ITEMS.register("array_block",
                    () -> new BlockItem(ModBlocks.ARRAY_BLOCK.get(), props()));

    /**
     * Block items read the block from its holder inside the supplier; calling ModBlocks get() at
     * field initialisation would run before blocks are registered and fail.
     */
    public static final DeferredHolder<Item, BlockItem> EMPTYSPACE =
            ITEMS.register("emptyspace",
                    () -> new BlockItem(ModBlocks.EMPTYSPACE.get(), props()));

    /**
     * Uses the ArrayConsoleItem subclass rather than a plain BlockItem, and the holder's type
     * exposes that class to callers.
     */
    public static final DeferredHolder<Item, ArrayConsoleItem> ARRAY_CONSOLE =
            ITEMS.register("array_console", () ->
                new ArrayConsoleItem(ModBlocks.ARRAY_CONSOLE.get(), props())
            );

    public static final DeferredHolder<Item, BlockItem> ARRAY_EXIT =
            ITEMS.register("array_exit",
                    () -> new BlockItem(ModBlocks.ARRAY_EXIT.get(), props()));

    /**
     * A plain Item with no block and no settings beyond props().
     */
    public static final DeferredHolder<Item, Item> INVALID_ITEM_ID =
            ITEMS.register("invaliditemid",
                    () -> new Item(props()));

    /**
     * The id is "equation", so it differs from the field and block holder names.
     */
    public static final DeferredHolder<Item, BlockItem> EQUATION_BLOCK =
            ITEMS.register("equation",
                    () -> new BlockItem(ModBlocks.EQUATION_BLOCK.get(), props()));

    public static final DeferredHolder<Item, BlockItem> DELTA =
            ITEMS.register("delta",
                    () -> new BlockItem(ModBlocks.DELTA.get(), props()));

    public static final DeferredHolder<Item, BlockItem> EQUALS =
            ITEMS.register("equals",
                    () -> new BlockItem(ModBlocks.EQUALS.get(), props()));

    public static final DeferredHolder<Item, BlockItem> FX =
            ITEMS.register("fx",
                    () -> new BlockItem(ModBlocks.FX.get(), props()));

    public static final DeferredHolder<Item, BlockItem> INFINITY =
            ITEMS.register("infinity",
                    () -> new BlockItem(ModBlocks.INFINITY.get(), props()));

    public static final DeferredHolder<Item, BlockItem> INTEGRAL =
            ITEMS.register("integral",
                    () -> new BlockItem(ModBlocks.INTEGRAL.get(), props()));

    public static final DeferredHolder<Item, BlockItem> PI =
            ITEMS.register("pi",
                    () -> new BlockItem(ModBlocks.PI.get(), props()));

    public static final DeferredHolder<Item, BlockItem> SIGMA =
            ITEMS.register("sigma",
                    () -> new BlockItem(ModBlocks.SIGMA.get(), props()));

    public static final DeferredHolder<Item, BlockItem> SQRT =
            ITEMS.register("sqrt",
                    () -> new BlockItem(ModBlocks.SQRT.get(), props()));

    public static final DeferredHolder<Item, BlockItem> THEREFORE =
            ITEMS.register("therefore",
                    () -> new BlockItem(ModBlocks.THEREFORE.get(), props()));

    public static final DeferredHolder<Item, BlockItem> VOID =
            ITEMS.register("void",
                    () -> new BlockItem(ModBlocks.VOID.get(), props()));

    /**
     * Built with new Item.Properties() rather than props(), so unlike the other block items it is
     * not fire resistant.
     */
    public static final DeferredHolder<Item, BlockItem> REALITY =
        ITEMS.register("reality",
                () -> new BlockItem(ModBlocks.REALITY.get(), new Item.Properties()));


    // ================== PLUSHIES ==================
    public static final DeferredHolder<Item, LegendsNDPlushieItem> LEGENDSND_PLUSHIE =
            ITEMS.register("legendsnd_plushie",
                    () -> new LegendsNDPlushieItem(props().stacksTo(1)));

    /**
     * Plushies are capped at one per stack; the limit is set on the fresh builder from props(), so
     * it never leaks to other items.
     */
    public static final DeferredHolder<Item, AgnesPlushieItem> AGNES_PLUSHIE =
            ITEMS.register("agnes_plushie",
                    () -> new AgnesPlushieItem(props().stacksTo(1)));

    public static final DeferredHolder<Item, TetoPlushieItem> TETO_PLUSHIE =
            ITEMS.register("teto_plushie",
                    () -> new TetoPlushieItem(props().stacksTo(1)));

    public static final DeferredHolder<Item, TiffyPlushieItem> TIFFY_PLUSHIE =
            ITEMS.register("tiffy_plushie",
                    () -> new TiffyPlushieItem(props().stacksTo(1)));

    public static final DeferredHolder<Item, HazelPlushieItem> HAZEL_PLUSHIE =
            ITEMS.register("hazel_plushie",
                    () -> new HazelPlushieItem(props().stacksTo(1)));

    public static final DeferredHolder<Item, MiyabiPlushieItem> MIYABI_PLUSHIE =
            ITEMS.register("miyabi_plushie",
                    () -> new MiyabiPlushieItem(props().stacksTo(1)));

    public static final DeferredHolder<Item, OkayuPlushieItem> OKAYU_PLUSHIE =
            ITEMS.register("okayu_plushie",
                    () -> new OkayuPlushieItem(props().stacksTo(1)));


    // ================== CORE REMOTE ITEM ==================
    public static final DeferredHolder<Item, CoreRemoteItem> CORE_REMOTE =
	    ITEMS.register("core_remote",
            () -> new CoreRemoteItem(props().stacksTo(64))
);

   /**
    * Skips props(), so this fragment is not fire resistant and keeps the default stack size of 64;
    * only EPIC rarity is set.
    */
   public static final DeferredHolder<Item, CrownFragmentItem> CROWN_FRAGMENT =
        ITEMS.register("crown_fragment", () ->
            new CrownFragmentItem(new Item.Properties()
                .rarity(net.minecraft.world.item.Rarity.EPIC)
            )
        );
    // ================== AXIOMS FRAGMENT + GAUNTLET ==================

public static final DeferredHolder<Item, AxiomFragmentItem> AXIOMS_FRAGMENT =
        ITEMS.register("axioms_fragment", () ->
            new AxiomFragmentItem(props().stacksTo(1))
        );

/**
 * Also built without props(): one per stack and EPIC rarity, but no fire resistance.
 */
public static final DeferredHolder<Item, AxiomsGauntletItem> AXIOMS_GAUNTLET =
        ITEMS.register("axioms_gauntlet", () ->
            new AxiomsGauntletItem(
                new Item.Properties()
                    .stacksTo(1)
                    .rarity(net.minecraft.world.item.Rarity.EPIC)
            )
        );

    /**
     * Starts from props(), so unlike the crown fragment it keeps fire resistance alongside the
     * one-per-stack limit and EPIC rarity.
     */
    public static final DeferredHolder<Item, ObsoleteFragmentItem> OBSOLETE_FRAGMENT =
        ITEMS.register("obsolete_fragment", () ->
            new ObsoleteFragmentItem(
                props()
                    .stacksTo(1)
                    .rarity(net.minecraft.world.item.Rarity.EPIC)
            )
        );

        // ================== DIVINE CROWN ==================

public static final DeferredHolder<Item, DivineCrownItem> DIVINE_CROWN =
    ITEMS.register("divine_crown", () ->
        new DivineCrownItem(
            props()
                .stacksTo(1)
                .rarity(net.minecraft.world.item.Rarity.EPIC)
        )
    );


    /**
     * Constructed with no arguments, so neither props() nor any stack or rarity setting is passed
     * from here; its properties come from the ReaperScytheItem constructor.
     */
    public static final DeferredHolder<Item, ReaperScytheItem> REAPER_SCYTHE =
    ITEMS.register("reaper_scythe", () ->
        new ReaperScytheItem()
    );
    public static final DeferredHolder<Item, OssusEmberCoreItem> OSSUS_EMBER_CORE =
    ITEMS.register("ossus_ember_core", () ->
        new OssusEmberCoreItem(
            props()
                .stacksTo(1)
        )
    );


    /**
     * This and the next three are plain BlockItems built from props(), so all four are fire
     * resistant.
     */
    public static final DeferredHolder<Item, BlockItem> ARRAY_TELEPORTER =
            ITEMS.register("array_teleporter",
                    () -> new BlockItem(ModBlocks.ARRAY_TELEPORTER.get(), props()));

    public static final DeferredHolder<Item, BlockItem> ARRAY_FORTIFICATION =
            ITEMS.register("array_fortification",
                    () -> new BlockItem(ModBlocks.ARRAY_FORTIFICATION.get(), props()));

    public static final DeferredHolder<Item, BlockItem> VOIDED_BLOCK =
            ITEMS.register("voided_block",
                    () -> new BlockItem(ModBlocks.VOIDED_BLOCK.get(), props()));

    public static final DeferredHolder<Item, BlockItem> THE_FINALITY =
            ITEMS.register("the_finality",
                    () -> new BlockItem(ModBlocks.THE_FINALITY.get(), props()));
                    /**
                     * Where a field sits in this class does not set its place in the creative tab;
                     * the accept order in ModCreativeTab does.
                     */
                    public static final DeferredHolder<Item, BlockItem> HAZELS_BLOSSOM =
    ITEMS.register("hazels_blossom",
            () -> new BlockItem(ModBlocks.HAZELS_BLOSSOM.get(), props()));
    /**
     * stacksTo(64) equals the default limit, so these three differ from a bare props() only by
     * their item class.
     */
    public static final DeferredHolder<Item, AntennaItem> ANTENNA =
        ITEMS.register("antenna", () -> new AntennaItem(props().stacksTo(64)));

    public static final DeferredHolder<Item, SignalItem> SIGNAL =
        ITEMS.register("signal", () -> new SignalItem(props().stacksTo(64)));

    public static final DeferredHolder<Item, StarCoreItem> STAR_CORE =
        ITEMS.register("star_core", () -> new StarCoreItem(props().stacksTo(64)));
        /**
         * WyrmbiteItem::new is itself the supplier, so this needs a no-argument constructor and
         * passes no properties from here.
         */
        public static final DeferredHolder<Item, WyrmbiteItem> WYRMBITE =
    ITEMS.register("wyrmbite",
            WyrmbiteItem::new);

    /**
     * jukeboxPlayable stores only a key into the jukebox song registry, here
     * brokenarray:binary_disc. The song is looked up by that key when the disc is played, so a
     * song entry with that id must exist.
     */
    public static final DeferredHolder<Item, Item> BINARY_DISC =
    ITEMS.register("binary_disc",
            () -> new Item(props()
                    .stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(
                    Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "binary_disc")
            ))));

/**
 * Same pattern as the binary disc; each disc's song key path equals its item id, so disc_21 plays
 * brokenarray:disc_21.
 */
public static final DeferredHolder<Item, Item> DISC_21 =
    ITEMS.register("disc_21",
            () -> new Item(props()
                    .stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(
                    Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "disc_21")
            ))));

public static final DeferredHolder<Item, Item> DISC_22 =
    ITEMS.register("disc_22",
            () -> new Item(props()
                    .stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(
                    Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "disc_22")
            ))));

public static final DeferredHolder<Item, Item> DISC_23 =
    ITEMS.register("disc_23",
            () -> new Item(props()
                    .stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(
                    Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "disc_23")
            ))));

public static final DeferredHolder<Item, Item> DISC_24 =
    ITEMS.register("disc_24",
            () -> new Item(props()
                    .stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(
                    Registries.JUKEBOX_SONG,
                    ResourceLocation.fromNamespaceAndPath("brokenarray", "disc_24")
            ))));


}
