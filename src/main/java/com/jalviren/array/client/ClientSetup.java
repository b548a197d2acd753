/*
 * Hooks the mod's client-side visuals into NeoForge while the game loads. It registers HUD overlay
 * layers, a dimension special-effects object for one dimension key, and a renderer factory for
 * each of the mod's entity types listed here. The class annotation makes NeoForge find the three
 * static @SubscribeEvent methods and call them on the mod event bus, only on the physical client,
 * so a dedicated server never loads this code. The methods share no state apart from the public
 * layer id constants, and their order relative to each other doesn't matter to this code.
 */
package com.jalviren.array.client;

import com.jalviren.array.client.renderers.AnskyRenderer;
import com.jalviren.array.client.renderers.AtlasCowRenderer;
import com.jalviren.array.client.renderers.AtlasCreeperRenderer;
import com.jalviren.array.client.renderers.AtlasFakePlayerRenderer;
import com.jalviren.array.client.renderers.AtlasHorseRenderer;
import com.jalviren.array.client.renderers.AtlasPigRenderer;
import com.jalviren.array.client.renderers.AtlasRenderer;
import com.jalviren.array.client.renderers.AtlasSheepRenderer;
import com.jalviren.array.client.renderers.AtlasSkeletonRenderer;
import com.jalviren.array.client.renderers.AtlasStalkerRenderer;
import com.jalviren.array.client.renderers.AtlasVillagerRenderer;
import com.jalviren.array.client.renderers.AtlasZombieRenderer;
import com.jalviren.array.client.renderers.AxiomBulletRenderer;
import com.jalviren.array.client.renderers.AxiomEXRenderer;
import com.jalviren.array.client.renderers.AxiomRenderer;
import com.jalviren.array.client.renderers.AxiomRocketRenderer;
import com.jalviren.array.client.renderers.BroadcastRenderer;
import com.jalviren.array.client.renderers.ConvexRenderer;
import com.jalviren.array.client.renderers.ExecVoidRenderer;
import com.jalviren.array.client.renderers.ExecVoidUnknownRenderer;
import com.jalviren.array.client.renderers.FrequencyRenderer;
import com.jalviren.array.client.renderers.FriendlyKernelRenderer;
import com.jalviren.array.client.renderers.GalgalimRenderer;
import com.jalviren.array.client.renderers.HazelJumpscareRenderer;
import com.jalviren.array.client.renderers.HazelMiningRenderer;
import com.jalviren.array.client.renderers.HazelRenderer;
import com.jalviren.array.client.renderers.InvalidEntityRenderer;
import com.jalviren.array.client.renderers.IrisRenderer;
import com.jalviren.array.client.renderers.KernelBlasterBulletRenderer;
import com.jalviren.array.client.renderers.KernelRenderer;
import com.jalviren.array.client.renderers.KernelWebRenderer;
import com.jalviren.array.client.renderers.LilIntegryRenderer;
import com.jalviren.array.client.renderers.MortisRenderer;
import com.jalviren.array.client.renderers.NearbyEntityRenderer;
import com.jalviren.array.client.renderers.ObsoletePlayerRenderer;
import com.jalviren.array.client.renderers.ObsoleteRenderer;
import com.jalviren.array.client.renderers.ObsoleteTendrilRenderer;
import com.jalviren.array.client.renderers.OssusRenderer;
import com.jalviren.array.client.renderers.PackRenderer;
import com.jalviren.array.client.renderers.ReinforcedOssusRenderer;
import com.jalviren.array.client.renderers.ShadowEntityRenderer;
import com.jalviren.array.client.renderers.StaticRenderer;
import com.jalviren.array.client.renderers.StellanRenderer;
import com.jalviren.array.client.renderers.TenebrisRenderer;
import com.jalviren.array.client.renderers.ThrenRenderer;
import com.jalviren.array.client.renderers.TransmitRenderer;
import com.jalviren.array.client.renderers.TrueAtlasRenderer;
import com.jalviren.array.client.renderers.TrueConvexRenderer;
import com.jalviren.array.client.renderers.VesselCowRenderer;
import com.jalviren.array.client.renderers.VesselHorseRenderer;
import com.jalviren.array.client.renderers.VesselPigRenderer;
import com.jalviren.array.client.renderers.VesselSheepRenderer;
import com.jalviren.array.client.renderers.VesselSkeletonRenderer;
import com.jalviren.array.client.renderers.VesselVillagerRenderer;
import com.jalviren.array.client.renderers.VesselZombieRenderer;
import com.jalviren.array.client.renderers.VexorathRenderer;
import com.jalviren.array.client.renderers.XerathosRenderer;
import com.jalviren.array.client.renderers.ZeroBZeroRenderer;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.network.TenebrisFlashHandler;

import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The MOD bus is the right bus because all three events are mod lifecycle registration events,
 * which are posted there and not on the game bus.
 */
@EventBusSubscriber(modid = "brokenarray",
        value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public class ClientSetup {

    /**
     * Each constant names one GUI layer in the brokenarray namespace. The path is only an
     * identifier for the layer, not a file location, and the constants are public so other client
     * code can refer to a layer by the same id.
     */
    public static final ResourceLocation CONVEX_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "convex_overlay");
    public static final ResourceLocation ATLAS_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "atlas_overlay");
    public static final ResourceLocation ANSKY_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "ansky_overlay");
    public static final ResourceLocation BROADCAST_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "broadcast_overlay");
    public static final ResourceLocation RANDOM_EVENT_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "random_event_overlay");
    public static final ResourceLocation VEXORATH_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "vexorath_overlay");
    public static final ResourceLocation INVALID_HEREIAM_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "invalid_hereiam_overlay");
    public static final ResourceLocation TRUE_ATLAS_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "true_atlas_overlay");
    public static final ResourceLocation TENEBRIS_OVERLAY_LAYER =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "tenebris_overlay");

    /**
     * Called once while the HUD layer list is built. Each registerAboveAll call appends its layer
     * after every layer registered so far, so the layers are drawn in the order of these calls.
     * Each method reference is called on every HUD frame with the GuiGraphics and the frame's
     * delta tracker, so it must match that layer callback shape.
     */
    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ATLAS_OVERLAY_LAYER, AtlasHudRenderer::renderLayer);
        event.registerAboveAll(CONVEX_OVERLAY_LAYER, ConvexHudRenderer::renderLayer);
        event.registerAboveAll(ANSKY_OVERLAY_LAYER, AnskyHudRenderer::renderLayer);
        event.registerAboveAll(BROADCAST_OVERLAY_LAYER, BroadcastHudRenderer::renderLayer);
        event.registerAboveAll(VEXORATH_OVERLAY_LAYER, VexorathHudRenderer::renderLayer);

        // These three are registered after the five above, so they are drawn over them. The
        // invalid_hereiam layer comes last and is therefore drawn over every layer registered in
        // this method.
        event.registerAboveAll(TRUE_ATLAS_OVERLAY_LAYER, TrueAtlasHudRenderer::renderLayer);
        event.registerAboveAll(TENEBRIS_OVERLAY_LAYER, TenebrisFlashHandler::renderLayer);
        event.registerAboveAll(INVALID_HEREIAM_OVERLAY_LAYER, InvalidHereIAmOverlay::renderLayer);

    }

    /**
     * Binds one shared effects instance to the key brokenarray:obsolete. A dimension type gets
     * these effects only when its effects field names that same key; any other key falls back to
     * the default overworld effects.
     */
    @SubscribeEvent
    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("brokenarray", "obsolete"),
                new ObsoleteDimensionEffects());
    }

    /**
     * Maps each entity type to a renderer factory. The game calls each factory with a renderer
     * context whenever it builds entity renderers, on first load and again on resource reloads, so
     * a constructor may run more than once. The ModEntities values are deferred holders, and
     * calling get() is valid here because entity types are registered before this event is posted.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.CONVEX.get(), ConvexRenderer::new);
        // Two entity types share one renderer class. Each type still gets its own renderer
        // instance from the same constructor, and the generic bounds require that the renderer
        // accepts both entity classes.
        event.registerEntityRenderer(ModEntities.CONVEX_MINESHAFT_STALK.get(), ConvexRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS.get(), AtlasRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_STALKER.get(), AtlasStalkerRenderer::new);
        // The sit, stand, loom and stalk variants all use the stalker renderer, the same one as
        // ATLAS_STALKER above. They look alike unless that renderer reads something from each
        // entity.
        event.registerEntityRenderer(ModEntities.ATLAS_SIT.get(), AtlasStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_STAND.get(), AtlasStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_LOOM.get(), AtlasStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_STALK.get(), AtlasStalkerRenderer::new);
        // From here on, each mob variant of the atlas group has its own renderer class, unlike the
        // stalker group.
        event.registerEntityRenderer(ModEntities.ATLAS_COW.get(), AtlasCowRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_HORSE.get(), AtlasHorseRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_PIG.get(), AtlasPigRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_SHEEP.get(), AtlasSheepRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_VILLAGER.get(), AtlasVillagerRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_ZOMBIE.get(), AtlasZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_SKELETON.get(), AtlasSkeletonRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_CREEPER.get(), AtlasCreeperRenderer::new);
        event.registerEntityRenderer(ModEntities.ATLAS_FAKE_PLAYER.get(), AtlasFakePlayerRenderer::new);
        event.registerEntityRenderer(ModEntities.ANSKY.get(), AnskyRenderer::new);
        event.registerEntityRenderer(ModEntities.BROADCAST.get(), BroadcastRenderer::new);
        event.registerEntityRenderer(ModEntities.PACK.get(), PackRenderer::new);
        // The clone type reuses PackRenderer, so any visual difference from PACK has to come from
        // the entity itself.
        event.registerEntityRenderer(ModEntities.PACK_CLONE.get(), PackRenderer::new);
        event.registerEntityRenderer(ModEntities.FREQUENCY.get(), FrequencyRenderer::new);
        event.registerEntityRenderer(ModEntities.HAZEL.get(), HazelRenderer::new);
        event.registerEntityRenderer(ModEntities.HAZEL_MINING.get(), HazelMiningRenderer::new);
        event.registerEntityRenderer(ModEntities.HAZEL_JUMPSCARE.get(), HazelJumpscareRenderer::new);
        event.registerEntityRenderer(ModEntities.VEXORATH.get(), VexorathRenderer::new);
        event.registerEntityRenderer(ModEntities.STATIC.get(), StaticRenderer::new);
        event.registerEntityRenderer(ModEntities.IRIS.get(), IrisRenderer::new);
        event.registerEntityRenderer(ModEntities.NEARBY.get(), NearbyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.TRANSMIT.get(), TransmitRenderer::new);
        // All five invalid types share InvalidEntityRenderer, each with a separate instance built
        // from the same constructor.
        event.registerEntityRenderer(ModEntities.INVALID_WATCHING.get(), InvalidEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.INVALID_BASE.get(), InvalidEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.INVALIDD.get(), InvalidEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.INVALID_SCARE.get(), InvalidEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.INVALID_HEREIAM.get(), InvalidEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ZERO_B_ZERO.get(), ZeroBZeroRenderer::new);
        // The axiom types each get their own renderer class, so changing one doesn't affect the
        // others.
        event.registerEntityRenderer(ModEntities.AXIOM.get(), AxiomRenderer::new);
        event.registerEntityRenderer(ModEntities.AXIOM_EX.get(), AxiomEXRenderer::new);
        event.registerEntityRenderer(ModEntities.AXIOM_ROCKET.get(), AxiomRocketRenderer::new);
        event.registerEntityRenderer(ModEntities.AXIOM_BULLET.get(), AxiomBulletRenderer::new);
        event.registerEntityRenderer(ModEntities.EXEC_VOID.get(), ExecVoidRenderer::new);
        event.registerEntityRenderer(ModEntities.EXEC_VOID_UNKNOWN.get(), ExecVoidUnknownRenderer::new);
        event.registerEntityRenderer(ModEntities.KERNEL.get(), KernelRenderer::new);
        event.registerEntityRenderer(ModEntities.KERNEL_WEB.get(), KernelWebRenderer::new);
        event.registerEntityRenderer(ModEntities.KERNEL_BLASTER_BULLET.get(), KernelBlasterBulletRenderer::new);
        event.registerEntityRenderer(ModEntities.FRIENDLY_KERNEL.get(), FriendlyKernelRenderer::new);
        event.registerEntityRenderer(ModEntities.STELLAN.get(), StellanRenderer::new);
        event.registerEntityRenderer(ModEntities.GALGALIM.get(), GalgalimRenderer::new);
        event.registerEntityRenderer(ModEntities.SHADOW.get(), ShadowEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.THREN.get(), ThrenRenderer::new);
        event.registerEntityRenderer(ModEntities.MORTIS.get(), MortisRenderer::new);

        event.registerEntityRenderer(ModEntities.LIL_INTEGRY.get(), LilIntegryRenderer::new);

        // The obsolete, ossus, true and vessel groups below each give every entity type a
        // dedicated renderer, with the one exception of VESSEL_CREEPER.
        event.registerEntityRenderer(ModEntities.OBSOLETE.get(), ObsoleteRenderer::new);
        event.registerEntityRenderer(ModEntities.OBSOLETE_PLAYER.get(), ObsoletePlayerRenderer::new);
        event.registerEntityRenderer(ModEntities.OBSOLETE_TENDRIL.get(), ObsoleteTendrilRenderer::new);
        event.registerEntityRenderer(ModEntities.OSSUS.get(), OssusRenderer::new);
        event.registerEntityRenderer(ModEntities.REINFORCED_OSSUS.get(), ReinforcedOssusRenderer::new);
        event.registerEntityRenderer(ModEntities.TRUE_CONVEX.get(), TrueConvexRenderer::new);
        event.registerEntityRenderer(ModEntities.TRUE_ATLAS.get(), TrueAtlasRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_ZOMBIE.get(), VesselZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_SKELETON.get(), VesselSkeletonRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_COW.get(), VesselCowRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_PIG.get(), VesselPigRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_SHEEP.get(), VesselSheepRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_VILLAGER.get(), VesselVillagerRenderer::new);
        // The vanilla CreeperRenderer is used here instead of a vessel renderer. This only
        // compiles if the type's entity class is Creeper or a subclass of it, and the entity is
        // drawn with the vanilla creeper model and texture.
        event.registerEntityRenderer(ModEntities.VESSEL_CREEPER.get(), CreeperRenderer::new);
        event.registerEntityRenderer(ModEntities.VESSEL_HORSE.get(), VesselHorseRenderer::new);
        event.registerEntityRenderer(ModEntities.XERATHOS.get(), XerathosRenderer::new);
        // A newly added entity type needs its own line in this method; a type left out has no
        // renderer on the client.
        event.registerEntityRenderer(ModEntities.TENEBRIS.get(), TenebrisRenderer::new);
    }
}
