/*
 * Exercises the mod's config file, the /brokenarray force command and the chat listener end to end
 * through a test host that takes text commands and returns what happened as tagged lines such as
 * "[chat]", "[sound]" or "[entity+]". Each test starts from TestHost.fresh(), then sends
 * "!"-prefixed host commands, "/" server commands or plain chat. It advances the game with "!tick
 * n" and asserts on the returned lines and on live server state. Config options a test relies on
 * are set right after fresh(). Waits on random outcomes loop tick by tick under a cap, so a stuck
 * state fails an assert instead of hanging.
 */
package com.jalviren.array;

import static com.jalviren.array.TestHost.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.ExecVoidUnknownEntity;
import com.jalviren.array.events.DontTurnBackEvent;
import com.jalviren.array.events.ModChatListener;
import com.jalviren.array.events.RandomEventTicker;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Config, /brokenarray force, the chat listener. */
class CommandsAndChatTest {


    @Test
    void configFileHoldsTheTenOptionsAndTheClientRegistersItsConfigScreen() throws Exception {
        Launcher host = TestHost.fresh();
        // Each option is matched as a plain substring of the written TOML, so spacing and default
        // values must match exactly; the "Range" text checks that the spawn multiplier's 0.1 to
        // 10.0 bound is written out.
        String toml = Files.readString(host.server.getServerDirectory().resolve("config/brokenarray-common.toml"));
        for (String option : List.of("enableCustomMenu = true", "spawnRateMultiplier = 1.0", "disableAllSpawning = false",
                "enableKicking = true", "enableBanning = true", "enableBlockBreaking = true", "enableScreenFlashes = true",
                "enableHardmode = false", "enableScreenShaking = true", "enableTenebrisEasterEgg = false", "Range: 0.1 ~ 10.0")) {
            assertTrue(toml.contains(option), option + " in\n" + toml);
        }
        // Adding or removing an option breaks this count as well as the list above.
        assertEquals(10, Config.SPEC.getValues().size());
        // Opening the mod's config entry must show the generic ConfigurationScreen.
        assertTrue(TestHost.run("!config brokenarray", "!key 256").contains("[screen] ConfigurationScreen"));
    }

    @Test
    void forceFiresEachOfTheTenEvents() {
        Launcher host = TestHost.fresh();
        Config.DISABLE_ALL_SPAWNING.set(true); // no natural spawn hurts the player while the fake half heart runs out
        // The door at 2 64 0 is what open_doors has to open; it is broken again at the end.
        TestHost.run("!place minecraft:oak_door 2 64 0");
        // At most 600 single ticks are spent waiting for an earlier random event's state to clear.
        for (int i = 0; i < 600 && (DontTurnBackEvent.isActive(host.player) || RandomEventTicker.hasFakeHealth(host.player)); i++) {
            TestHost.run("!tick 1"); // a random event of an earlier test runs out first
        }
        // Each value is tried both as a prefix and as a regex. Prefixes let phantom_sound match
        // any ambient sound, and the regex lets fake_chat match any one of its possible messages.
        // Map.of has no fixed order, so the events fire in an unspecified order.
        Map<String, String> seen = Map.of(
                "force_night", "[screen] SmileyScreen", "fake_explosion", "[sound] minecraft:entity.generic.explode",
                "fake_footsteps", "[payload] brokenarray:fake_footsteps", "force_look", "[payload] brokenarray:force_look_random",
                "dont_turn_back", "[sound] brokenarray:footsteps_approach", "open_doors", "[sound] minecraft:block.wooden_door.open",
                "silent_lightning", "[entity+] minecraft:lightning_bolt at 0.5 64.0 0.5", "phantom_sound", "[sound] minecraft:ambient.",
                "fake_half_heart", "[chat] §a[BrokenArray] §fFake Half Heart fired for §e1 player(s)§f.",
                "fake_chat", "\\[chat] (I see you|exec\\.now|<§kEXEC_VOID> .*|OpenGL Error: .*)");
        for (Map.Entry<String, String> e : seen.entrySet()) {
            List<String> out = new ArrayList<>(TestHost.run("/brokenarray force " + e.getKey()));
            // Checked straight after the command, before ticking moves the clock: force_night puts
            // the day time at 18000 within the 24000-tick cycle.
            if (e.getKey().equals("force_night")) assertEquals(18000, host.server.overworld().getDayTime() % 24000);
            out.addAll(TestHost.run("!tick 2"));
            assertTrue(out.stream().anyMatch(l -> l.startsWith(e.getValue()) || l.matches(e.getValue())), e.getKey() + ": " + out);
            // Every forced event must also send a confirmation carrying the " fired for §e"
            // marker.
            assertTrue(out.stream().anyMatch(l -> l.contains(" fired for §e")), e.getKey() + ": " + out);
        }
        assertTrue(host.server.overworld().getBlockState(new BlockPos(2, 64, 0)).getValue(BlockStateProperties.OPEN));
        // fake_half_heart leaves the player at exactly half a heart.
        assertEquals(0.5F, host.player.getHealth());
        List<String> later = TestHost.run("!tick 40");
        // Forty ticks later the door has closed again, with its sound.
        assertTrue(later.contains("[sound] minecraft:block.wooden_door.close"), later.toString());
        assertFalse(host.server.overworld().getBlockState(new BlockPos(2, 64, 0)).getValue(BlockStateProperties.OPEN));
        // At most 1300 ticks for the fake half heart to wear off; after that, health must be back
        // at the maximum.
        for (int i = 0; i < 1300 && host.player.getHealth() == 0.5F; i++) TestHost.run("!tick 1");
        assertEquals(host.player.getMaxHealth(), host.player.getHealth());
        TestHost.run("!break 2 64 0");
    }

    @Test
    void forceRefusesUnknownEventsLowPermissionAndPlayersOutsideTheOverworldUnlessNamed() {
        Launcher host = TestHost.fresh();
        // An unknown id gets an error followed by the list of valid ids, which runs from
        // force_night to fake_chat.
        List<String> out = TestHost.run("/brokenarray force nope");
        assertTrue(out.contains("[chat] §c[BrokenArray] §fUnknown event: §c'nope§c'."), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("§7Valid: §fforce_night§7, ") && l.endsWith("§ffake_chat")), out.toString());

        // A source is built by hand for each permission level. allMatch is true on empty feedback,
        // so at level 2 at least one reply must not be a failure. This means the command needs
        // level 2.
        for (int level : new int[] {1, 2}) {
            CommandSourceStack source = new CommandSourceStack(host.server, host.player.serverLevel(), host.player.position(),
                    host.player, level, "Player", host.player.getName());
            host.server.getCommands().performPrefixedCommand(source, "/brokenarray force phantom_sound");
            assertEquals(level == 1, source.getFeedback().stream().allMatch(CommandSourceStack.Feedback::failure), "level " + level);
        }

        // Moved to the nether, the player is not picked up when no name is given.
        TestHost.run("!tp minecraft:the_nether 0.5 64 0.5");
        assertTrue(TestHost.run("/brokenarray force phantom_sound").contains("[chat] [BrokenArray] No players online."));
        // Naming the player targets them outside the overworld all the same.
        out = TestHost.run("/brokenarray force phantom_sound Player", "!tick 1");
        assertTrue(out.contains("[chat] §a[BrokenArray] §fPhantom Sound fired for §ePlayer§f."), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] minecraft:ambient.")), out.toString());
        // An unknown name gets the vanilla selector error.
        assertTrue(TestHost.run("/brokenarray force phantom_sound Nobody").contains("[chat] No player was found"));
    }

    @Test
    void keywordsGetANullReplyAndInsultsBringAtlasOrAVexorathChase() throws Exception {
        TestHost.fresh();
        // Upper case with a trailing space still counts as the keyword. No reply comes in the
        // first 119 ticks; it must come within the next 25.
        assertTrue(TestHost.run("ATLAS ", "!tick 119").stream().noneMatch(l -> l.contains("<Null>")));
        assertTrue(tickUntil(25, l -> l.equals("[chat] <Null> Stars below")).contains("[chat] <Null> Stars below"));
        assertTrue(TestHost.run("vexorath", "!tick 141").contains("[chat] <Null>"));
        // The keyword inside a longer message gets no reply.
        assertTrue(TestHost.run("the atlas", "!tick 141").stream().noneMatch(l -> l.contains("<Null>")));

        // The insult brings no Atlas within 199 ticks, but one must appear within 5 more.
        assertTrue(TestHost.run("well hazel sucks", "!tick 199").stream().noneMatch(l -> l.startsWith("[entity+] brokenarray:atlas at")));
        List<String> out = tickUntil(5, l -> l.startsWith("[entity+] brokenarray:atlas at"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:atlas at")), out.toString());

        TestHost.fresh();
        // With banning and kicking off, the aggro word is expected to bring a Vexorath between
        // tick 299 and about tick 304.
        Config.ENABLE_BANNING.set(false);
        Config.ENABLE_KICKING.set(false);
        // The private word list is read by reflection, so the test follows whatever its first
        // entry is; renaming the field breaks it.
        Field words = ModChatListener.class.getDeclaredField("VEXORATH_AGGRO_WORDS");
        words.setAccessible(true);
        assertTrue(TestHost.run("you " + ((String[]) words.get(null))[0], "!tick 299").stream().noneMatch(l -> l.startsWith("[entity+] brokenarray:vexorath")));
        out = tickUntil(5, l -> l.startsWith("[entity+] brokenarray:vexorath at"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:vexorath at")), out.toString());
    }

    @Test
    void chatInTheUnknownGoesToTheListeningExecVoidInsteadOfNull() {
        Launcher host = TestHost.fresh();
        TestHost.run("!tp brokenarray:unknown 0.5 80 0.5", "!tick 5");
        TestHost.run("!summon brokenarray:exec_void_unknown " + (host.player.getX() + 3) + " " + host.player.getY() + " " + host.player.getZ());
        // get(0) fails the test if no listener stands within 8 blocks.
        ExecVoidUnknownEntity exec = host.player.serverLevel().getEntitiesOfClass(ExecVoidUnknownEntity.class,
                host.player.getBoundingBox().inflate(8)).get(0);
        // At most 3000 ticks until the entity starts listening; chat before that point is not
        // under test.
        for (int i = 0; i < 3000 && !exec.isListening(); i++) TestHost.run("!tick 1");
        List<String> out = TestHost.run("atlas", "!tick 400");
        // In that dimension the reply comes from EXEC_VOID, and Null stays silent.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] <EXEC_VOID> ")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("<Null>")), out.toString());
    }
}
