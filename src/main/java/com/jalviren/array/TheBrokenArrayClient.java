/*
 * Client-side entry point. It wires up the config screen, an item model property and the particle
 * providers, and it forwards GUI rendering and player re-creation to the HUD renderer. Two
 * listener paths are used: mod-bus events are added by hand in the constructor, while the
 * annotated static methods receive game-bus events through the subscriber annotation. During
 * client setup, a plushie item gains a "vineboom" property that switches between 1.0 and 0.0
 * depending on whether its holder's effect is active, so item models can switch on it.
 */
package com.jalviren.array;

import com.jalviren.array.client.StellanHudRenderer;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.item.TetoPlushieItem;
import com.jalviren.array.particle.AxiomMathParticle;
import com.jalviren.array.particle.BinaryOneParticle;
import com.jalviren.array.particle.BinaryZeroParticle;
import com.jalviren.array.particle.InvalidSquareParticle;
import com.jalviren.array.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loaded only on the physical client, so client-only classes such as Minecraft and the renderers
 * are never loaded on a dedicated server.
 */
@Mod(value = BrokenArray.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = BrokenArray.MOD_ID, value = Dist.CLIENT)
public class TheBrokenArrayClient {

    private static final Logger LOGGER = LogManager.getLogger();

    public TheBrokenArrayClient(ModContainer container) {
        // Lets the mods list open NeoForge's generic configuration screen for this mod's
        // registered config.
        container.registerExtensionPoint(
            IConfigScreenFactory.class,
            (IConfigScreenFactory) ConfigurationScreen::new
        );
        container.getEventBus().addListener(TheBrokenArrayClient::onClientSetup);
        container.getEventBus().addListener(TheBrokenArrayClient::onRegisterParticles);
    }

    static void onClientSetup(FMLClientSetupEvent event) {
        LOGGER.info("HELLO FROM CLIENT SETUP");
        // Logs the local user's account name once, at client setup.
        LOGGER.info("MINECRAFT NAME >> {}",
            Minecraft.getInstance().getUser().getName());

        // Setup events run in parallel across mods and ItemProperties is not thread-safe, so
        // registration is deferred to the main thread.
        event.enqueueWork(() -> {
            // Vine boom state (1.0 while active for the holding player, else 0.0)
            ItemProperties.register(
                ModItems.TETO_PLUSHIE.get(),
                ResourceLocation.fromNamespaceAndPath(BrokenArray.MOD_ID, "vineboom"),
                (stack, level, entity, seed) -> {
                    // A null or non-player entity, such as a stack drawn without a holder, falls
                    // through to 0.0.
                    if (entity instanceof Player player) {
                        return TetoPlushieItem.isVineBoomActive(player) ? 1.0f : 0.0f;
                    }
                    return 0.0f;
                }
            );
        });
    }

    /**
     * Render the Stellan HUD overlay after the rest of the GUI.
     */
    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        StellanHudRenderer.renderLayer(event.getGuiGraphics(), event.getPartialTick());
    }

    /**
     * When the client makes its player again (a respawn or a change of dimension), clear the HUD's
     * direct entity reference.
     */
    @SubscribeEvent
    static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        StellanHudRenderer.resetDirect();
    }

static void onRegisterParticles(RegisterParticleProvidersEvent event) {

    // Each call binds a particle type to a provider constructor that receives that type's sprite
    // set.
    event.registerSpriteSet(
            ModParticles.BINARY_ZERO.get(),
            BinaryZeroParticle.Provider::new);

    event.registerSpriteSet(
            ModParticles.BINARY_ONE.get(),
            BinaryOneParticle.Provider::new);

    // Axiom particles
    event.registerSpriteSet(ModParticles.AXIOM_SIGMA.get(),      AxiomMathParticle.SigmaProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_PI.get(),         AxiomMathParticle.PiProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_INFINITY.get(),   AxiomMathParticle.InfinityProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_INTEGRAL.get(),   AxiomMathParticle.IntegralProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_DELTA.get(),      AxiomMathParticle.DeltaProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_SQRT.get(),       AxiomMathParticle.SqrtProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_FX.get(),         AxiomMathParticle.FxProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_EQUALS.get(),     AxiomMathParticle.EqualsProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_VOID.get(),       AxiomMathParticle.VoidProvider::new);
    event.registerSpriteSet(ModParticles.AXIOM_THEREFORE.get(),  AxiomMathParticle.ThereforeProvider::new);

    // Invalid square particle
    event.registerSpriteSet(ModParticles.INVALID_SQUARE.get(),   InvalidSquareParticle.Provider::new);
}
}
