/*
 * Bootstraps the mod: the loader constructs this class once and passes in the mod event bus and
 * the mod container. The constructor first hands that bus to each content holder so their entries
 * join the game's registries. It then subscribes a set of listener classes to the game-wide
 * NeoForge bus and finally attaches the common config spec. Content goes on the mod bus because
 * registration happens during loading, while the listener classes react to in-game events for the
 * rest of the session.
 */
package com.jalviren.array;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.events.DimensionProtectionEvents;
import com.jalviren.array.events.ModChatListener;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.events.StructureProtectionEvents;
import com.jalviren.array.events.TabListEvents;
import com.jalviren.array.events.UnknownExecChatListener;
import com.jalviren.array.item.ModCreativeTab;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.item.armor.ModArmorMaterials;
import com.jalviren.array.lorebook.LoreBookKeepOnDeath;
import com.jalviren.array.lorebook.LoreBookMod;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AlgorithmChunkGeneratorType;
import com.jalviren.array.world.ModSpawns;
import com.jalviren.array.world.UnknownDimensionStructure;
import com.jalviren.array.world.UnknownRegionHandler;
import com.jalviren.array.world.UnknownSpawnHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

@Mod(BrokenArray.MOD_ID)
public class BrokenArray {

    /**
     * Must match the id declared in the mod's metadata file; the client entry class and resource
     * locations across the mod also use it as their namespace.
     */
    public static final String MOD_ID = "brokenarray";

    /**
     * The loader injects both arguments, and this constructor runs only once, at mod construction.
     */
    public BrokenArray(IEventBus modEventBus, ModContainer modContainer) {

        // ── Mod content registration ──────────────────────────────────────
        ModEntities.ENTITY_TYPES.register(modEventBus);
        // Each holder gets the same mod event bus here, during construction, so they are in place
        // before the registry events are posted.
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModParticles.PARTICLE_TYPES.register(modEventBus);
        ModArmorMaterials.ARMOR_MATERIALS.register(modEventBus);
        LoreBookMod.register(modEventBus);
        AlgorithmChunkGeneratorType.CHUNK_GENERATORS.register(modEventBus);
        ModCreativeTab.register(modEventBus);

        // ── Game event listeners ──────────────────────────────────────────
        NeoForge.EVENT_BUS.register(ModEvents.class);
        // Passing a Class, not an instance, subscribes only that class's static @SubscribeEvent
        // methods, so instance handlers in these classes would never be called.
        NeoForge.EVENT_BUS.register(ModChatListener.class);
        NeoForge.EVENT_BUS.register(ModSpawns.ForgeBusEvents.class);
        NeoForge.EVENT_BUS.register(LoreBookKeepOnDeath.class);
        NeoForge.EVENT_BUS.register(DimensionProtectionEvents.class);
        NeoForge.EVENT_BUS.register(StructureProtectionEvents.class);
        NeoForge.EVENT_BUS.register(UnknownDimensionStructure.class);
        NeoForge.EVENT_BUS.register(UnknownSpawnHandler.class);
        NeoForge.EVENT_BUS.register(UnknownRegionHandler.class);
        NeoForge.EVENT_BUS.register(UnknownExecChatListener.class);
        NeoForge.EVENT_BUS.register(TabListEvents.class);


        // COMMON configs load on both client and server, so every value in Config.SPEC can be read
        // on either side.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }
}
