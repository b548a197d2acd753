/*
 * Drives the shared host with console lines and checks four behaviours end to end. An Ansky
 * anywhere in the world wakes a sleeping player, and the disable flag stops the mod's natural
 * spawns while a command summon still works. A server stop and start brings back world, player and
 * mod state, and the Don't Turn Back shadow comes and goes on a fixed schedule. Each test begins
 * from TestHost.fresh() or quiet(), which reset config, counters, entities and the player, so the
 * tests do not depend on their order.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookMod;
import com.jalviren.array.world.HazelTamedSavedData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The parts of the mod that nothing started or read, and the doubled tick, as the host runs them. */
class JoinsTest {

    @Test
    void sleepIsStoppedWhileAnAnskyLives() {
        Launcher host = TestHost.fresh();
        // Time 18000 is vanilla midnight, so the bed can be slept in; the Ansky is summoned 300
        // blocks away, so its effect does not depend on being near the player.
        TestHost.run("!summon brokenarray:ansky 300 64 300", "!time 18000", "!place minecraft:red_bed 2 64 0", "!useon 2 64 0");
        assertTrue(host.player.isSleeping());
        // The chat line is matched exactly, so any change to the message's wording fails this
        // test.
        List<String> out = TestHost.run("!tick 5");
        assertFalse(host.player.isSleeping());
        assertTrue(out.contains("[chat] You feel a galaxy-like presence around you..."), out.toString());
    }

    @Test
    void disableAllSpawningKeepsTheModsEntitiesFromSpawningOnTheirOwn() {
        TestHost.fresh();
        // The multiplier is set before the flag, so any natural spawn that got past the flag would
        // be as frequent as possible and show up within the run.
        Config.SPAWN_RATE_MULTIPLIER.set(10.0);
        Config.DISABLE_ALL_SPAWNING.set(true);
        // Three days at the highest spawn rate; only the random events' own figures may appear.
        List<String> spawned = TestHost.run("!tick 72000").stream()
                .filter(l -> l.startsWith("[entity+] brokenarray:") && !l.startsWith("[entity+] brokenarray:shadow"))
                .toList();
        assertTrue(spawned.isEmpty(), spawned.toString());
        // Natural spawns are blocked, but a command summon still works; the position prints with
        // one decimal, as 5.0 64.0 5.0.
        assertTrue(TestHost.run("!summon brokenarray:hazel 5 64 5").contains("[entity+] brokenarray:hazel at 5.0 64.0 5.0"));
    }

    @Test
    void theWorldSavedWhenTheServerStopsComesBackWhenItStarts() {
        Launcher host = TestHost.quiet();
        try {
            // Builds up state that must survive the restart: the equation block unlocked with an
            // ember core, a Hazel given the blossom from slot 1 while the player looks at her,
            // night time, a far block and creative mode.
            TestHost.run("!place brokenarray:equation_block 0 64 3", "!give brokenarray:ossus_ember_core", "!useon 0 64 3",
                    "!tp minecraft:overworld 2.5 64 0.5", "!summon brokenarray:hazel 4.5 64 0.5", "!give brokenarray:hazels_blossom",
                    "!select 1", "!look 4.5 65 0.5", "!use", "!time 13000", "!place minecraft:stone 200 64 200", "!gamemode creative");
            host.player.drop(new ItemStack(ModItems.CORE_REMOTE.get()), false);
            // Copied into an ArrayList because Arrays.asList is fixed-size, and the lines from the
            // next tick are added to it below.
            List<String> out = new ArrayList<>(TestHost.restart());
            assertTrue(out.contains("[login] Player in minecraft:overworld at 2.5 64.0 0.5"), out.toString());
            assertEquals(13000L, host.server.overworld().getDayTime());
            out.addAll(TestHost.run("!tick 1"));
            assertTrue(out.contains("[tablist] + Hazel"), out.toString());
            // Exactly one tamed Hazel within 8 blocks means she came back once, not zero or two
            // times.
            assertEquals(1, host.server.overworld().getEntitiesOfClass(HazelEntity.class, host.player.getBoundingBox().inflate(8), HazelEntity::isTamedByPlayer).size());
            assertTrue(host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE));
            assertTrue(host.player.getInventory().contains(new ItemStack(ModItems.HAZEL_PLUSHIE.get())));
            assertTrue(host.player.isCreative());
            assertEquals(1, host.server.overworld().getEntitiesOfClass(ItemEntity.class, host.player.getBoundingBox().inflate(8), e -> e.getItem().is(ModItems.CORE_REMOTE.get())).size());
            // The lore book went at the host's first login; this player's inventory was emptied since, and it stays so.
            assertFalse(host.player.getInventory().contains(new ItemStack(LoreBookMod.LORE_BOOK.get())));
            // Using the block with slot 8 selected still leads to the algorithm, which shows the
            // unlock was read back.
            TestHost.run("!select 8", "!useon 0 64 3");
            assertEquals("brokenarray:algorithm", host.player.level().dimension().location().toString());
            // A block of a chunk nobody came near since stays saved through the next stop.
            TestHost.restart();
            assertTrue(host.server.overworld().getBlockState(new BlockPos(200, 64, 200)).is(Blocks.STONE));
        } finally {
            // The tamed record is cleared even when an assert fails, so later tests in this JVM
            // find no tamed Hazel.
            HazelTamedSavedData.clearTamed(host.server);
        }
    }

    @Test
    void dontTurnBackKeepsItsShadowForItsFullDuration() {
        TestHost.fresh();
        TestHost.run("/brokenarray force dont_turn_back");
        int joined = -1;
        int left = -1;
        // The loop stops after 400 ticks or as soon as the shadow leaves; joined and left stay -1
        // until their lines are printed.
        for (int tick = 0; tick < 400 && left < 0; tick++) {
            List<String> out = TestHost.run("!tick 1");
            if (out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:shadow"))) joined = tick;
            if (out.stream().anyMatch(l -> l.startsWith("[entity-] brokenarray:shadow"))) left = tick;
        }
        // With a one-tick tolerance, the shadow appears about 60 ticks after forcing and stays 220
        // ticks.
        assertEquals(60, joined, 1);
        assertEquals(220, left - joined, 1);
    }
}
