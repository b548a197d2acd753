/*
 * Drives a running client and server through TestHost with text commands such as "!tick", "!tp",
 * "!key" and "!click", then asserts on the tagged log lines each run returns ("[gui]", "[screen]",
 * "[sound]", "[payload]" and so on). Client effects are started by sending payloads to the player
 * through PacketDistributor and stopped with their off counterparts. Most tests begin from
 * quiet(), which parks the player in the nether. A fresh TestHost.quiet() also restores config
 * values, as the screen-flash test shows: its second summon sends a flash again after the first
 * half turned flashes off.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.item.ModItems;
import com.jalviren.array.network.AnskyJumpscarePacket;
import com.jalviren.array.network.AtlasHudShakePacket;
import com.jalviren.array.network.AtlasOverlayPacket;
import com.jalviren.array.network.AtlasProximityFlashPacket;
import com.jalviren.array.network.BroadcastFlashPacket;
import com.jalviren.array.network.ConvexDeathLockPacket;
import com.jalviren.array.network.ConvexOverlayPacket;
import com.jalviren.array.network.DomainExpansionPayload;
import com.jalviren.array.network.HazelAuraPacket;
import com.jalviren.array.network.InvalidHereIAmFlashPacket;
import com.jalviren.array.network.MortisStunPacket;
import com.jalviren.array.network.NearbyChasePacket;
import com.jalviren.array.network.NearbyJumpscarePacket;
import com.jalviren.array.network.StellanForceLookPacket;
import com.jalviren.array.network.StellanStarePacket;
import com.jalviren.array.network.TenebrisFlashPacket;
import com.jalviren.array.network.TenebrisStunPacket;
import com.jalviren.array.network.TrueAtlasFlashPacket;
import com.jalviren.array.network.VexorathFlashPacket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import standin.Launcher;

/** The client side: title screen, HUD overlays, music, input locks, fog, keys, death screen, renderers and particles. */
class ClientTest {

    /** A fresh host with the player in the nether and spawning off, where no random event or spawned entity interferes. */
    private static Launcher quiet() {
        // TestHost.quiet() supplies the fresh host; the teleport below moves the player to the
        // nether.
        Launcher host = TestHost.quiet();
        // The single tick lets the teleport take effect before the caller's first check.
        TestHost.run("!tp minecraft:the_nether 0.5 64 0.5", "!tick 1");
        return host;
    }

    private static void send(Launcher host, CustomPacketPayload payload) {
        // Sends from the server player, so the client handler runs as it would for a real packet
        // once the next tick is run.
        PacketDistributor.sendToPlayer(host.player, payload);
    }

    private static boolean drew(List<String> out, String texture) {
        // A prefix match, so a stem such as "textures/hud/atlas_flash_" matches any numbered frame
        // texture.
        return out.stream().anyMatch(l -> l.startsWith("[gui] texture brokenarray:" + texture));
    }

    @Test
    void aKickOpensTheModsMenuInsteadOfTheTitleScreenUnlessTheCustomMenuIsOff() {
        Launcher host = quiet();
        // The disconnect is queued on the server thread with execute; the next tick delivers it
        // and opens the menu.
        host.server.execute(() -> host.player.connection.disconnect(Component.literal("kicked")));
        List<String> out = TestHost.run("!tick 1");
        // These layout numbers (Singleplayer at x 25, y 168, 256 wide, 20 high) are the custom
        // menu's own; vanilla's differ further down.
        assertTrue(out.contains("[screen] BrokenArrayTitleScreen") && out.contains("[gui] button Singleplayer 25 168 256 20")
                && out.contains("[gui] button Language... 2 456 20 20") && out.contains("[gui] text Minecraft 1.21.1"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[gui] button Copyright")), out.toString());
        // The next frame keeps the layout: no button moves to another group once its width is set.
        assertFalse(TestHost.run("!tick 1").stream().anyMatch(l -> l.startsWith("[gui] button")));
        // A click the Multiplayer button handles brings new art; Singleplayer joins the world.
        String art = out.stream().filter(l -> l.startsWith("[gui] texture brokenarray:textures/gui/title/tba-")).findFirst().orElseThrow();
        // The Singleplayer button spans y 168 to 188, so y 200 falls below it.
        out = TestHost.run("!click left 100 200");
        // The art drawn after the click must differ from the one recorded before it.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[gui] texture brokenarray:textures/gui/title/tba-")) && !out.contains(art), out.toString());
        // y 178 lies inside Singleplayer's 168–188 span, so this click starts a login.
        assertTrue(TestHost.has(TestHost.run("!click left 100 178"), "[login]"));
        assertNull(host.mc.screen, "the login leaves the menu");

        // With the custom menu turned off, the same kick must open vanilla's TitleScreen instead.
        Config.ENABLE_CUSTOM_MENU.set(false);
        host.server.execute(() -> host.player.connection.disconnect(Component.literal("kicked")));
        out = TestHost.run("!tick 1");
        // Vanilla's layout puts Singleplayer at x 327 and 200 wide, which proves the custom screen
        // did not draw.
        assertTrue(out.contains("[screen] TitleScreen") && out.contains("[gui] button Singleplayer 327 168 200 20"), out.toString());
    }

    @Test
    void eachOverlayPayloadDrawsItsOverlayUntilItsOffPayload() {
        Launcher host = quiet();
        // Each row holds the payload that turns the overlay on, the one that turns it off (null
        // for the two jumpscares, which end by themselves), and the texture prefix that must be
        // drawn.
        Object[][] overlays = {
            {new ConvexOverlayPacket(true), new ConvexOverlayPacket(false), "textures/hud/convex_flash_"},
            {new AtlasOverlayPacket(true), new AtlasOverlayPacket(false), "textures/hud/atlas_flash_"},
            {new AtlasProximityFlashPacket(true), new AtlasProximityFlashPacket(false), "textures/hud/atlas_flash_"},
            {new BroadcastFlashPacket(2), new BroadcastFlashPacket(0), "textures/hud/broadcast_flash_"},
            {new VexorathFlashPacket(true), new VexorathFlashPacket(false), "textures/hud/vexorath_flash_"},
            {new TrueAtlasFlashPacket(true), new TrueAtlasFlashPacket(false), "textures/hud/true_atlas_flash_1"},
            {new TenebrisFlashPacket(true), new TenebrisFlashPacket(false), "textures/hud/tenebris_flash"},
            {new NearbyChasePacket(true), new NearbyChasePacket(false), "textures/hud/nearby_flash"},
            {new StellanStarePacket(0.5F, false), new StellanStarePacket(0F, false), "textures/hud/stellan_static_"},
            {new StellanStarePacket(0F, true), new StellanStarePacket(0F, false), "textures/hud/stellan_flash_"},
            {new NearbyJumpscarePacket(), null, "textures/hud/nearby_jumpscare"},
            {new AnskyJumpscarePacket(), null, "textures/hud/ansky_flash_"},
        };
        for (Object[] overlay : overlays) {
            send(host, (CustomPacketPayload) overlay[0]);
            // Gives each overlay 100 ticks to draw at least one frame carrying its texture.
            assertTrue(drew(TestHost.run("!tick 100"), (String) overlay[2]), overlay[0].toString());
            // Turning the overlay off and ticking once keeps one row's overlay out of the next
            // row's check.
            if (overlay[1] != null) send(host, (CustomPacketPayload) overlay[1]);
            TestHost.run("!tick 1");
        }
        // The Ansky overlay runs until the player is in the_array; then a new frame draws the aura alone.
        TestHost.run("!tp brokenarray:the_array 0 100 0", "!tick 1", "!tp minecraft:the_nether 0.5 64 0.5", "!tick 1");
        // After the teleport round trip has ended the Ansky overlay, the aura is turned on alone.
        send(host, new HazelAuraPacket(true));
        List<String> frame = TestHost.run("!tick 1").stream().filter(l -> l.startsWith("[gui]")).toList();
        // Requiring the frame's [gui] lines to be exactly this one line proves that every overlay
        // turned on earlier has stopped drawing.
        assertEquals(List.of("[gui] texture brokenarray:textures/hud/hazel_aura.png"), frame);
        TestHost.run("!tick 60");
    }

    @Test
    void screenFlashesOffKeepsTheServerFromSendingFlashes() {
        Launcher host = TestHost.quiet();
        // With flashes turned off, the summon below must still spawn the entity but send no flash
        // payload.
        Config.ENABLE_SCREEN_FLASHES.set(false);
        List<String> out = TestHost.run("!summon brokenarray:invalid_hereiam 4 64 4", "!tick 1");
        assertTrue(out.contains("[entity+] brokenarray:invalid_hereiam at 4.0 64.0 4.0"), out.toString());
        assertFalse(out.contains("[payload] brokenarray:invalid_hereiam_flash"), out.toString());

        // A fresh quiet host brings flashes back, since the flash payload is now expected again.
        TestHost.quiet();
        out = TestHost.run("!summon brokenarray:invalid_hereiam 4 64 4", "!tick 1");
        // "ff000000" is the fill colour the flash draws on the client, which shows the payload
        // reached it.
        assertTrue(out.contains("[payload] brokenarray:invalid_hereiam_flash") && out.contains("[gui] fill ff000000"), out.toString());
        TestHost.fresh();
        // The off packet ends the flash that the second summon started.
        send(host, new InvalidHereIAmFlashPacket(false));
    }

    @Test
    void eachModDimensionPlaysItsMusicUntilThePlayerLeaves() {
        Launcher host = TestHost.quiet(); // no 0B0 comes while the algorithm's song runs its length
        // Pairs each dimension id with the sound id it must play on arrival.
        String[][] music = {
            {"the_array", "array_music"}, {"unknown", "music.shattered_memories"}, {"fortification", "abandoned"},
            {"algorithm", "mathematical"}, {"obsolete", "obsolete"},
        };
        for (String[] m : music) {
            // Two ticks after each teleport, that dimension's sound must be in the log.
            List<String> out = TestHost.run("!tp brokenarray:" + m[0] + " 0 100 0", "!tick 2");
            assertTrue(out.contains("[sound] brokenarray:" + m[1]), m[0] + ": " + out);
        }
        // The algorithm's song starts again once its 4,460 ticks have run, not before.
        TestHost.run("!tp brokenarray:algorithm 0 100 0", "!tick 1");
        // Counting from the tick that started the song, 4,459 more ticks pass without a restart.
        assertFalse(TestHost.run("!tick 4459").contains("[sound] brokenarray:mathematical"));
        // The next tick, the 4,460th, starts the song again.
        assertTrue(TestHost.run("!tick 1").contains("[sound] brokenarray:mathematical"));
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!tick 2");
        // After the move to the overworld, none of the five sounds may still be active.
        for (String[] m : music) {
            assertTrue(host.mc.getSoundManager().getActiveSounds().stream()
                    .noneMatch(s -> s.getLocation().equals(ResourceLocation.fromNamespaceAndPath("brokenarray", m[1]))), m[1]);
        }
    }

    @Test
    void escapeCannotPauseTheGameDuringAConvexAtlasOrStellanLock() {
        Launcher host = quiet();
        // Each pair turns a lock on and then off again.
        CustomPacketPayload[][] locks = {
            {new ConvexOverlayPacket(true), new ConvexOverlayPacket(false)},
            {new AtlasHudShakePacket(true), new AtlasHudShakePacket(false)},
            {new StellanStarePacket(0F, true), new StellanStarePacket(0F, false)},
        };
        try {
            for (CustomPacketPayload[] lock : locks) {
                send(host, lock[0]);
                // 256 is the Escape key code; the pause screen is still logged as opening, but
                // host.mc.screen is null straight after, so the lock closes it at once.
                assertTrue(TestHost.run("!key 256").contains("[screen] PauseScreen"));
                assertNull(host.mc.screen, lock[0].toString());
                send(host, lock[1]);
            }
            // Unlocked, or with an Atlas lock past its 45 s safety stop, Escape pauses the game.
            send(host, new AtlasHudShakePacket(true));
            // 900 ticks at 20 per second is the 45 seconds after which the Atlas lock no longer
            // blocks Escape.
            TestHost.run("!tick 900", "!key 256");
            assertTrue(host.mc.screen instanceof PauseScreen);
            // A second Escape closes the pause screen normally.
            TestHost.run("!key 256");
            assertNull(host.mc.screen);
        } finally {
            // Clears any screen left open, so a failed assertion does not leave a pause screen for
            // later tests.
            host.mc.setScreen(null);
        }
    }

    @Test
    void aDomainFreezesAndStellanTurnsTheViewAndADomainOrStunHoldsMovement() {
        Launcher host = quiet();
        // From (0.5, 64, 0.5), looking at z 10 faces straight along +Z, which is yaw 0.
        TestHost.run("!look 0.5 65.6 10");
        send(host, new DomainExpansionPayload(true, 40));
        // Looking toward x 10 would turn the yaw to -90, but the active domain keeps it at 0.
        TestHost.run("!look 10 65.6 0.5", "!tick 1");
        assertEquals(0F, host.player.getYRot(), 0.01F);
        send(host, new DomainExpansionPayload(false, 0));
        TestHost.run("!look 10 65.6 0.5", "!tick 1");
        // With the domain off, the same look now takes effect and gives -90.
        assertEquals(-90F, host.player.getYRot(), 0.01F);
        send(host, new StellanForceLookPacket(0.5, 65.6, 10.5));
        TestHost.run("!look 10 65.6 0.5", "!tick 1");
        // The forced look toward (0.5, 65.6, 10.5) overrides the look at +X, and the yaw goes back
        // to 0.
        assertEquals(0F, host.player.getYRot(), 0.01F);
        TestHost.run("!tick 10");

        CustomPacketPayload[][] holds = {
            {new DomainExpansionPayload(true, 40), new DomainExpansionPayload(false, 0)},
            {new TenebrisStunPacket(true), new TenebrisStunPacket(false)},
            {new MortisStunPacket(true), new MortisStunPacket(false)},
        };
        // Holds forward input 1 and jump for the rest of the test, so each hold below has movement
        // to cancel.
        TestHost.run("!move 1 0 jump");
        for (CustomPacketPayload[] hold : holds) {
            for (CustomPacketPayload payload : hold) {
                send(host, payload);
                TestHost.run("!tick 1");
                // The first payload of each pair starts the hold and the second releases it.
                boolean held = payload == hold[0];
                // While held, forward impulse is 0 and jumping is false; once released they return
                // to 1 and true.
                assertEquals(held ? 0F : 1F, host.mc.player.input.forwardImpulse, payload.toString());
                assertEquals(!held, host.mc.player.input.jumping, payload.toString());
            }
        }
    }

    @Test
    void dontTurnBackKeepsTheCameraInFirstPersonUntilItEnds() {
        Launcher host = quiet();
        try {
            // 294 is the F5 key code; while the event runs, pressing it must leave the camera in
            // first person.
            TestHost.run("/brokenarray force dont_turn_back Player", "!key 294", "!tick 1");
            assertEquals(CameraType.FIRST_PERSON, host.mc.options.getCameraType());
            long phases = TestHost.run("!tick 400").stream().filter(l -> l.equals("[payload] brokenarray:dont_turn_back")).count();
            // Over 400 ticks the client receives exactly two dont_turn_back payloads.
            assertEquals(2, phases);
            TestHost.run("!key 294", "!tick 1");
            // Once the event has ended, F5 switches the camera to third person as usual.
            assertEquals(CameraType.THIRD_PERSON_BACK, host.mc.options.getCameraType());
        } finally {
            // Puts the camera back in first person for later tests even if an assertion fails.
            host.mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void anObsoleteInItsDimensionTintsTheFogRedAndBringsItsDestructionMusic() {
        // Starts from a fresh host so that no earlier tint or music carries over.
        TestHost.fresh();
        List<String> out = TestHost.run("!tp brokenarray:obsolete 0.5 100 0.5", "!tick 1");
        // The untinted fog colour in the dimension is 0.5 0.6 1.0.
        assertTrue(out.contains("[sky] brokenarray:obsolete fog 0.5 0.6 1.0 foggy false sky NORMAL clouds NaN"), out.toString());
        out = TestHost.run("!summon brokenarray:obsolete 20 100 0.5", "!tick 40");
        assertTrue(out.contains("[sound] brokenarray:obsoletedestruction"), out.toString());
        // Within 40 ticks of the Obsolete appearing, the fog turns to 0.5 0.4 0.7 and its
        // destruction track plays.
        assertTrue(out.contains("[sky] brokenarray:obsolete fog 0.5 0.4 0.7 foggy false sky NORMAL clouds NaN"), out.toString());
        // Leaving the dimension clears the tint at once.
        out = TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!tick 1", "!tp brokenarray:obsolete 0.5 100 0.5", "!tick 1");
        assertTrue(out.contains("[sky] brokenarray:obsolete fog 0.5 0.6 1.0 foggy false sky NORMAL clouds NaN"), out.toString());
    }

    @Test
    void crownKeysAndGauntletClicksReachTheServer() {
        Launcher host = quiet();
        // The crown goes in the head slot so the crown keys below act.
        host.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.DIVINE_CROWN.get()));
        // A transmit entity must spawn from the summon_transmit key in the same tick.
        List<String> out = TestHost.run("!place minecraft:stone 0 63 4", "!select 0", "!look 0.5 65.6 10", "!key key.brokenarray.summon_transmit", "!tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:transmit")), out.toString());
        // The three keys share one cooldown: a second key within 5 ticks is dropped.
        out = TestHost.run("!key key.brokenarray.tendril_slam", "!tick 1");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:obsolete_tendril")), out.toString());
        // Z, the key the mapping is bound to, presses it as the mapping's name does.
        out = TestHost.run("!tick 5", "!key 90", "!tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:obsolete_tendril")), out.toString());

        // With the gauntlet held, a right click must spawn an axiom bullet.
        out = TestHost.run("!break 0 63 4", "!give brokenarray:axioms_gauntlet", "!tick 1", "!click right", "!tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:axiom_bullet")), out.toString());
    }

    @Test
    void aConvexDeathLockHidesRespawnAndDisconnectsWhenTheServerNeverUnlocksAndAShaderModBringsAWarning() throws Exception {
        Launcher host = quiet();
        // Float.MAX_VALUE generic-kill damage kills the player outright and brings up the death
        // screen.
        host.player.hurt(host.player.damageSources().genericKill(), Float.MAX_VALUE);
        List<String> out = TestHost.run("!tick 1");
        // Without a lock, the death screen shows the Respawn button at x 327, y 192.
        assertTrue(out.contains("[screen] DeathScreen") && out.contains("[gui] button Respawn 327 192 200 20"), out.toString());
        assertTrue(TestHost.run("!respawn").stream().anyMatch(l -> l.startsWith("[respawn]")));
        assertNull(host.mc.screen);
        // The server's unlock brings the hidden Respawn button back.
        host.player.hurt(host.player.damageSources().genericKill(), Float.MAX_VALUE);
        // A lock followed by an unlock leaves respawning working.
        send(host, new ConvexDeathLockPacket(true));
        TestHost.run("!tick 1");
        send(host, new ConvexDeathLockPacket(false));
        assertTrue(TestHost.run("!tick 1", "!respawn").stream().anyMatch(l -> l.startsWith("[respawn]")));

        host.player.hurt(host.player.damageSources().genericKill(), Float.MAX_VALUE);
        send(host, new ConvexDeathLockPacket(true));
        // Under a lock that is never released, 1 + 298 = 299 ticks pass with the death screen
        // showing and no Respawn button, kick or respawn.
        out = TestHost.run("!tick 1", "!respawn", "!tick 298");
        assertTrue(out.contains("[screen] DeathScreen"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[gui] button Respawn") || l.startsWith("[kick]") || l.startsWith("[respawn]")), out.toString());
        out = TestHost.run("!tick 2");
        // By two ticks later, 301 ticks after the death, the client is disconnected with this
        // message.
        assertTrue(out.contains("[kick] §f§lERROR.PLAYER.NOT_FOUND"), out.toString());
        // No shader mod is loaded, so logging in again brings no shader warning.
        out = TestHost.run("!login");
        // The login must succeed and bring no shader warning while no shader mod is loaded.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[login]")) && out.stream().noneMatch(l -> l.contains("Shader mod detected")), out.toString());
        // A jar declaring a shader mod (iris) in the game folder's mods/ is loaded at the next start, and the login brings the warning.
        Path jar = host.server.getServerDirectory().resolve("mods/iris.jar");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream zip = new JarOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            // A minimal mods.toml declaring modId "iris" is enough for the jar to be loaded as
            // that mod.
            zip.write("modLoader = \"javafml\"\n[[mods]]\nmodId = \"iris\"\n".getBytes(StandardCharsets.UTF_8));
        }
        try {
            // The restart loads the new jar, and the login it performs must bring all three
            // warning chat lines.
            out = TestHost.restart();
            assertTrue(out.containsAll(List.of("[chat] §e§l[BrokenArray] §rShader mod detected.", "[chat] §7Shaders may cause severe FPS drops or visual issues with entities.",
                    "[chat] §7Lower shader quality or disable them if performance is poor.")), out.toString());
        } finally {
            // Deleting the jar and restarting again means later tests run with no shader mod
            // loaded.
            Files.delete(jar);
            TestHost.restart();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyEntityTypeHasARendererAndASummonedOneIsAnimated() {
        Launcher host = quiet();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only the mod's own entity types are checked.
            if (!id.getNamespace().equals(BrokenArray.MOD_ID)) continue;
            // The failure message names any mod entity type that has no registered renderer.
            assertNotNull(host.renderers.get(type), id.toString());
            if (host.renderers.get(type) instanceof GeoEntityRenderer renderer) {
                GeoModel model = renderer.getGeoModel();
                // Creates an unspawned instance so the model can resolve paths for that entity.
                GeoAnimatable entity = (GeoAnimatable) type.create(host.player.serverLevel());
                for (String[] res : new String[][] {
                        {model.getModelResource(entity).toString(), "geo/", ".geo.json"},
                        {model.getTextureResource(entity).toString(), "textures/", ".png"},
                        {model.getAnimationResource(entity).toString(), "animations/", ".animation.json"}}) {
                    // Each resource must sit under the mod namespace with its matching folder and
                    // suffix, for example brokenarray:geo/... ending in .geo.json.
                    assertTrue(res[0].startsWith("brokenarray:" + res[1]) && res[0].endsWith(res[2]), id + ": " + res[0]);
                }
            }
        }
        TestHost.run("!summon brokenarray:lil_integry 3 64 3");
        // Finds the summoned entity within 8 blocks of the player by its registered type.
        Entity integry = host.player.serverLevel().getEntitiesOfClass(Entity.class, host.player.getBoundingBox().inflate(8),
                e -> e.getType() == BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("brokenarray:lil_integry"))).get(0);
        TestHost.run("!tick 1");
        var controllers = ((GeoAnimatable) integry).getAnimatableInstanceCache().getManagerForId(integry.getId()).getAnimationControllers();
        // After one tick, at least one of its animation controllers must be playing an animation
        // named animation.lil_integry.*.
        assertTrue(controllers.values().stream().anyMatch(c -> c.getCurrentAnimation() != null
                && c.getCurrentAnimation().animation().name().startsWith("animation.lil_integry.")), controllers.toString());
    }

    @Test
    void particlesAreMadeByTheModsProvidersAndSentOnesReachTheClient() {
        Launcher host = quiet();
        // The list grows after each add below, so it reflects the engine's particles as they
        // change.
        List<Particle> particles = host.mc.particleEngine.getParticles();
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (!id.getNamespace().equals(BrokenArray.MOD_ID)) continue;
            int before = particles.size();
            // Every mod particle type is treated as a SimpleParticleType here; each add must
            // append exactly one particle.
            host.mc.level.addParticle((SimpleParticleType) type, 0.5, 66, 0.5, 0, 0, 0);
            assertEquals(before + 1, particles.size(), id.toString());
            // The path picks the expected class: any axiom_ prefix, binary_zero, binary_one, and
            // every other mod particle.
            String expected = id.getPath().startsWith("axiom_") ? "AxiomMathParticle"
                    : id.getPath().equals("binary_zero") ? "BinaryZeroParticle" : id.getPath().equals("binary_one") ? "BinaryOneParticle" : "InvalidSquareParticle";
            assertEquals(expected, particles.get(before).getClass().getSimpleName(), id.toString());
        }
        TestHost.run("!tick 100");
        // 100 ticks outlast the 40-tick lifetime that the binary-zero and invalid-square particles
        // set, so the list must be empty afterward.
        assertTrue(particles.isEmpty(), particles.toString());

        List<String> out = TestHost.run("!summon brokenarray:0b0 6 64 6", "!tick 50");
        // A summoned 0b0 must send at least one binary_ particle to the client within 50 ticks.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particle] brokenarray:binary_")), out.toString());
    }
}
