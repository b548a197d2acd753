/*
 * Exercises the mod's scares and punishments through the shared host. It covers the random-event
 * interval, forced events, nightfall spawns and their removal at dawn, tab-list entries, the
 * length of the spawn director's rounds, cleanup of surplus entities, kicks and bans after a kill,
 * and items kept through death. Small helpers gather entities from every level, list inventory
 * item ids and measure horizontal distance. Several tests use reflection on private static fields
 * to read counters or to undo lasting state, such as a ban file, a kill flag or the stop on
 * Vexorath spawns, so that later tests in the same JVM start clean.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.AnskyEntity;
import com.jalviren.array.entity.ConvexEntity;
import com.jalviren.array.entity.ShadowEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.events.DontTurnBackEvent;
import com.jalviren.array.events.ModChatListener;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.events.RandomEventTicker;
import com.jalviren.array.events.VexorathSpawnManager;
import com.jalviren.array.lorebook.LoreBookKeepOnDeath;
import com.jalviren.array.network.FakeTabListManager;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Random events, Don't Turn Back, Ansky and Stellan nights, tab list, spawn director, kicks and bans, items kept through death. */
class ScaresTest {

    /** Ticks one at a time until a printed line matches, at most max ticks; returns every line printed meanwhile. */
    static void tickUntil(int max, BooleanSupplier done) {
        // This version checks game state rather than printed lines, and it throws the lines away.
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) TestHost.run("!tick 1");
    }

    static <T extends Entity> List<T> all(Launcher host, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Each loaded level is searched with a box ±30000 blocks wide across the build range from
        // -64 to 320, so the entity is found whichever dimension it is in.
        host.server.getAllLevels().forEach(l -> found.addAll(l.getEntitiesOfClass(type, new AABB(-3e4, -64, -3e4, 3e4, 320, 3e4))));
        return found;
    }

    /**
     * Lists the registry ids of all non-empty slots in slot order, keeping duplicates; the death
     * tests sort both sides before comparing, so slot positions don't matter.
     */
    static List<String> items(Launcher host) {
        Inventory inv = host.player.getInventory();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!inv.getItem(i).isEmpty()) ids.add(BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).toString());
        }
        return ids;
    }

    static double flatDistance(Entity e, Launcher host) {
        // Y is ignored; an entity at (50.5, 70, 0.5) with the player at (0.5, 64, 0.5) measures
        // 50.
        return Math.hypot(e.getX() - host.player.getX(), e.getZ() - host.player.getZ());
    }

    @Test
    void randomEventsComeEveryFiveToTenMinutesAndTwiceAsOftenInHardmode() throws Exception {
        TestHost.quiet();
        // eventTick is only read here. An event is detected when the counter rises by less than
        // the 1000 ticks just run, which means it was reset to zero.
        Field sinceLast = RandomEventTicker.class.getDeclaredField("eventTick");
        sinceLast.setAccessible(true);
        List<Integer> fires = new ArrayList<>();
        // t is the total number of ticks run so far in this loop, and before is the counter's
        // previous reading. A fire is dated t - now; for example, t=8000 with now=300 dates it at
        // 7700.
        for (int t = 1000, before = sinceLast.getInt(null); fires.size() < 4; t += 1000) {
            // Hardmode is switched on only after two normal fires, so fires 0–1 give a normal
            // interval and fires 2–3 a hardmode one; the gap between fire 1 and fire 2 spans the
            // switch and is not checked.
            if (fires.size() == 2) Config.ENABLE_HARDMODE.set(true);
            TestHost.run("!tick 1000");
            int now = sinceLast.getInt(null);
            if (now < before + 1000) fires.add(t - now);
            before = now;
            // Stops the loop at 45000 ticks, so a ticker that never fires fails the test instead
            // of looping forever.
            assertTrue(t < 45000, "events at " + fires);
        }
        int normal = fires.get(1) - fires.get(0);
        int hard = fires.get(3) - fires.get(2);
        // At 20 ticks per second, 6000–12000 ticks is five to ten minutes, and 3000–6000 is half
        // of that.
        assertTrue(normal >= 6000 && normal <= 12000, "normal interval " + normal);
        assertTrue(hard >= 3000 && hard <= 6000, "hardmode interval " + hard);
        TestHost.run("!tick 601"); // the last event's effects run out before the next test
    }

    @Test
    void aPlayerWhoLeavesDuringTheFakeHalfHeartComesBackWithTheirRealHealth() {
        Launcher host = TestHost.fresh();
        // Health 14 is set first, so the test can tell the real value from the 0.5 that the forced
        // event shows.
        host.player.setHealth(14F);
        TestHost.run("/brokenarray force fake_half_heart", "!tick 1");
        assertEquals(0.5F, host.player.getHealth());
        TestHost.restart();
        // After the restart the real health must be back, not the faked half heart.
        assertEquals(14F, host.player.getHealth());
    }

    @Test
    void lookingAtTheShadowBlindsThePlayerAndEndsDontTurnBack() {
        Launcher host = TestHost.fresh();
        // Waits up to 300 ticks for any earlier Don't Turn Back on this player to end, so the
        // forced run starts from an inactive state.
        tickUntil(300, () -> !DontTurnBackEvent.isActive(host.player));
        // About 60 ticks pass before the shadow appears. It appears at z -2, 2.5 blocks behind a
        // player at z 0.5 with the default yaw facing +Z.
        assertTrue(TestHost.run("/brokenarray force dont_turn_back", "!tick 61").contains("[entity+] brokenarray:shadow at 0.5 64.0 -2.0"));
        // Looking toward +X turns the player, so the shadow must move to -X, which is behind the
        // new facing.
        TestHost.run("!look 10 65.6 0.5", "!tick 1");
        ShadowEntity shadow = all(host, ShadowEntity.class).get(0);
        assertEquals(-2.0, shadow.getX(), 0.1, "snapped behind the player's new facing");
        // Looking straight at the shadow's spot at -2 must, within two ticks, remove it, send the
        // payload, blind the player and end the event.
        List<String> out = TestHost.run("!look -2 65 0.5", "!tick 2");
        assertTrue(out.contains("[entity-] brokenarray:shadow at -2.0 64.0 0.5"), out.toString());
        assertTrue(out.contains("[payload] brokenarray:dont_turn_back"), out.toString());
        assertTrue(host.player.hasEffect(MobEffects.BLINDNESS));
        assertFalse(DontTurnBackEvent.isActive(host.player));
    }

    @Test
    void leavingTheDimensionEndsDontTurnBackAndTakesTheShadowAway() {
        Launcher host = TestHost.fresh();
        tickUntil(300, () -> !DontTurnBackEvent.isActive(host.player));
        // The dimension change happens after the shadow has appeared, so this checks its removal,
        // not just that it never appeared.
        TestHost.run("/brokenarray force dont_turn_back", "!tick 61", "!tp minecraft:the_nether 0.5 64 0.5", "!tick 2");
        assertFalse(DontTurnBackEvent.isActive(host.player));
        assertTrue(all(host, ShadowEntity.class).isEmpty());
    }

    @Test
    void everyFifthDayBringsDoomsdayAndAnAnskyAtNightfallGoneByMorning() {
        Launcher host = TestHost.fresh();
        // A day no other test reaches, since the mod remembers the last doomsday and Ansky night.
        long doomsday = 4999 * 24000L;
        // Time is set 58 ticks into the previous day; no Doomsday line there means the
        // announcement depends on the day number, not on the time of day.
        assertFalse(TestHost.run("!time " + (doomsday - 24000 + 58), "!tick 3").contains("[chat] Doomsday"));
        assertTrue(TestHost.run("!time " + (doomsday + 58), "!tick 3").contains("[chat] Doomsday"));
        // 12990 is just before vanilla nightfall at 13000; the 60 ticks then give the nightfall
        // spawn time to happen.
        List<String> out = TestHost.run("!time " + (doomsday + 12990), "!tick 60");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:ansky at ")), out.toString());
        double d = flatDistance(all(host, AnskyEntity.class).get(0), host);
        // The Ansky must stand between 40 and 61 blocks away horizontally.
        assertTrue(d >= 40 && d <= 61, "Ansky at " + d);
        // The start of the next day is morning; within 41 ticks the Ansky must be gone.
        out = TestHost.run("!time " + (doomsday + 24000), "!tick 41");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity-] brokenarray:ansky at ")), out.toString());
        // One that came otherwise, here by command, goes by day too.
        out = TestHost.run("!summon brokenarray:ansky 50.5 64 0.5", "!tick 41");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity-] brokenarray:ansky at ")), out.toString());
    }

    @Test
    void stellansComeOutOfTheTreetopsAtNightAndLeaveAtDawn() {
        Launcher host = TestHost.fresh();
        ServerLevel level = host.server.overworld();
        List<BlockPos> canopy = new ArrayList<>();
        // Lays a ring of oak leaves at Y 64, 18 to 62 blocks from the origin, so treetops surround
        // the spawn point; a Stellan standing on them is at Y 65, which the assertion checks.
        for (int x = -62; x <= 62; x++) {
            for (int z = -62; z <= 62; z++) {
                if (Math.hypot(x, z) >= 18 && Math.hypot(x, z) <= 62) canopy.add(new BlockPos(x, 64, z));
            }
        }
        canopy.forEach(p -> level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL));
        try {
            long day30 = 29 * 24000L;
            // 12999 is one tick before nightfall, so the 22 ticks cover the switch to night.
            List<String> out = TestHost.run("!time " + (day30 + 12999), "!tick 22");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:stellan at ") && l.contains(" 65.0 ")), out.toString());
            out = TestHost.run("!time " + (day30 + 24000), "!tick 21");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity-] brokenarray:stellan at ")), out.toString());
        } finally {
            // The leaves are cleared even if an assert fails, so later tests keep a flat area
            // around the spawn.
            canopy.forEach(p -> level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
        }
    }

    @Test
    void anAtlasFakePlayerIsListedAsJacobWhileItIsInTheWorld() {
        Launcher host = TestHost.fresh();
        assertTrue(TestHost.run("!summon brokenarray:atlas_fake_player 40 64 0", "!tick 1").contains("[tablist] + Jacob"));
        all(host, AtlasFakePlayerEntity.class).forEach(Entity::discard);
        // The removal line names the fixed UUID rather than "Jacob", so the test matches on that
        // constant.
        assertTrue(TestHost.run("!tick 1").contains("[tablist] - " + FakeTabListManager.JACOB_TAB_UUID));
    }

    @Test
    void zeroBZeroComesForAPlayerInTheAlgorithmWithinHalfAMinute() {
        Launcher host = TestHost.fresh();
        TestHost.run("!tp brokenarray:algorithm 0.5 100 0.5", "!tick 5");
        // 610 ticks is half a minute (600 ticks) plus a small margin.
        tickUntil(610, () -> !all(host, ZeroBZeroEntity.class).isEmpty());
        ZeroBZeroEntity z = all(host, ZeroBZeroEntity.class).get(0);
        assertEquals(host.player.level(), z.level());
        // The 0B0 must come for this player in this level, between 19 and 81 blocks away, standing
        // on a solid block.
        assertTrue(flatDistance(z, host) >= 19 && flatDistance(z, host) < 81, "at " + flatDistance(z, host));
        assertTrue(z.level().getBlockState(z.blockPosition().below()).isSolid());
    }

    @Test
    void spawnRateMultiplierAndHardmodeShortenTheSpawnRoundsTogether() throws Exception {
        TestHost.fresh();
        Config.DISABLE_ALL_SPAWNING.set(true); // the rounds still count; nothing spawns meanwhile
        Config.SPAWN_RATE_MULTIPLIER.set(2.0);
        Config.ENABLE_HARDMODE.set(true);
        // fresh() has set every *TickCounter field to 0; here a drop in spawnTickCounter marks the
        // start of a new round.
        Field counter = ModEvents.class.getDeclaredField("spawnTickCounter");
        counter.setAccessible(true);
        List<Integer> rounds = new ArrayList<>();
        for (int t = 0, before = counter.getInt(null); t < 8000 && rounds.size() < 2; t++) {
            TestHost.run("!tick 1");
            int now = counter.getInt(null);
            if (now < before) rounds.add(t);
            before = now;
        }
        int period = rounds.get(1) - rounds.get(0);
        // Expects rounds of 1350 to 1485 ticks, the 5400-tick base cut to a quarter, which fits
        // the multiplier of 2 and hardmode halving it again.
        assertTrue(period >= 5400 / 4 && period < 5400 / 4 * 1.1, "a round every " + period + " ticks");
    }

    @Test
    void cleanupKeepsTwentyMineshaftConvexAndRemovesThemAfterTenMinutes() {
        Launcher host = TestHost.fresh();
        // Within 32 blocks of the player, so the game's random despawn of idle far mobs leaves them to the mod's cleanup.
        TestHost.run("!gamemode creative", "!tp 20.5 64 10.5");
        // 21 stalkers at x 40, z 0 to 20, one more than the cap of 20.
        for (int i = 0; i < 21; i++) TestHost.run("!summon brokenarray:convex_mineshaft_stalk 40 64 " + i);
        all(host, ConvexEntity.class).forEach(c -> c.setNoAi(true)); // as summoned with {NoAI:1}: they stay inside the scan box
        // After 620 ticks the surplus one is removed and exactly 20 remain.
        TestHost.run("!tick 620");
        assertEquals(20, all(host, ConvexEntity.class).size());
        // A further 12620 ticks passes the ten-minute mark of 12000 ticks, so all of them must be
        // gone.
        TestHost.run("!tick 12620");
        assertEquals(0, all(host, ConvexEntity.class).size());
    }

    @Test
    void aConvexKillKicksThePlayerWhoComesBackAliveAtSpawnWithTheirCrown() throws Exception {
        Launcher host = TestHost.fresh();
        // The flag file is named with the player's UUID in the world root; a Convex kill creates
        // it and the next login uses it up.
        Path flag = host.server.getWorldPath(LevelResource.ROOT).resolve("brokenarray_convex_kill.flag_" + host.player.getUUID());
        TestHost.run("!tp 20.5 64 20.5", "!give brokenarray:divine_crown", "!summon brokenarray:convex 23 64 20.5");
        List<String> out = TestHost.tickUntil(800, l -> l.startsWith("[kick]"));
        // The kick reason is matched exactly, including its § formatting codes.
        assertTrue(out.contains("[kick] §f§lERROR.PLAYER.NOT_FOUND"), out.toString());
        assertTrue(Files.exists(flag));
        // After logging back in, the player is alive at the spawn point (0.5, 0.5), the flag is
        // deleted, and the crown is still in the inventory.
        TestHost.run("!login", "!tick 1");
        assertTrue(host.player.isAlive());
        assertEquals(0.5, host.player.getX());
        assertEquals(0.5, host.player.getZ());
        assertFalse(Files.exists(flag));
        assertTrue(items(host).contains("brokenarray:divine_crown"), items(host).toString());
    }

    @Test
    void withKickingOffAConvexKillLeavesThePlayerConnected() throws Exception {
        Launcher host = TestHost.fresh();
        Config.ENABLE_KICKING.set(false);
        TestHost.run("!summon brokenarray:convex 3 64 0");
        List<String> out = TestHost.tickUntil(800, l -> l.startsWith("[death] Player"));
        // 100 more ticks after the death rule out a delayed kick.
        out.addAll(TestHost.run("!tick 100"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[death] Player")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[kick]")), out.toString());
        assertFalse(host.player.hasDisconnected());
        // Deletes any flag the kill left, so it does not affect a later login.
        Files.deleteIfExists(host.server.getWorldPath(LevelResource.ROOT).resolve("brokenarray_convex_kill.flag_" + host.player.getUUID()));
    }

    @Test
    void aVexorathKillBansThePlayerUnlessBanningIsOff() throws Exception {
        Launcher host = TestHost.fresh();
        Path ban = VexorathEntity.getVexorathBanPath(host.server, host.player.getUUID());
        Field words = ModChatListener.class.getDeclaredField("VEXORATH_AGGRO_WORDS");
        words.setAccessible(true);
        // The first entry of the private word list is sent as the chat line, so the test follows
        // whatever the list holds.
        String slur = ((String[]) words.get(null))[0]; // the chat line that sends a chasing Vexorath
        try {
            // First half: with banning and kicking off, the kill must still happen, with cause
            // vexorath_kill, but no ban file is written.
            Config.ENABLE_BANNING.set(false);
            Config.ENABLE_KICKING.set(false);
            List<String> o = new ArrayList<>(TestHost.run(slur));
            o.addAll(TestHost.tickUntil(3000, l -> l.startsWith("[death] Player")));
            assertTrue(o.contains("[death] Player (vexorath_kill)"), o.toString());
            assertFalse(Files.exists(ban));

            // fresh() restores the config defaults, which turns banning and kicking back on for
            // the second half.
            TestHost.fresh();
            TestHost.run(slur);
            assertTrue(TestHost.tickUntil(3000, l -> l.startsWith("[death] Player")).contains("[death] Player (vexorath_kill)"));
            assertTrue(Files.exists(ban));
            List<String> out = new ArrayList<>();
            // Sleeping 50 ms per tick gives up to about five seconds of real time, because the
            // kick comes after a wall-clock delay rather than after a number of ticks.
            for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.startsWith("[kick]")); i++) {
                Thread.sleep(50); // the kick follows two seconds after the kill
                out.addAll(TestHost.run("!tick 1"));
            }
            assertTrue(out.contains("[kick] §e§lYOU HAVE BEEN FRACTURED"), out.toString());
            // While the ban file exists, logging in again is refused with the same message.
            assertTrue(TestHost.run("!login", "!tick 1").contains("[kick] §e§lYOU HAVE BEEN FRACTURED"));
        } finally {
            Files.deleteIfExists(ban);
            Field killed = VexorathSpawnManager.class.getDeclaredField("killedPlayer"); // a kill stops natural Vexorath spawns for good
            killed.setAccessible(true);
            // The flag is cleared on the saved-data instance that VexorathSpawnManager.get returns
            // for the overworld.
            killed.setBoolean(VexorathSpawnManager.get(host.server.overworld()), false);
        }
    }

    @Test
    void specialItemsComeBackAfterDeathAndOrdinaryOnesDoNot() throws Exception {
        Launcher host = TestHost.fresh();
        Config.ENABLE_KICKING.set(false);
        // These six must survive death; the five dirt added below must not.
        List<String> kept = List.of("brokenarray:lore_book", "brokenarray:axioms_fragment", "brokenarray:ossus_ember_core",
                "brokenarray:divine_crown", "brokenarray:reaper_scythe", "brokenarray:obsolete_fragment");
        kept.forEach(id -> TestHost.run("!give " + id));
        TestHost.run("!give minecraft:dirt 5", "!summon brokenarray:convex 3 64 0");
        assertTrue(TestHost.tickUntil(800, l -> l.startsWith("[death] Player")).contains("[death] Player (convex_kill)"));
        TestHost.run("!respawn", "!tick 1");
        // Sorted comparison: the inventory must hold exactly the six kept items, once each, with
        // the dirt gone.
        assertEquals(kept.stream().sorted().toList(), items(host).stream().sorted().toList());
        Files.deleteIfExists(host.server.getWorldPath(LevelResource.ROOT).resolve("brokenarray_convex_kill.flag_" + host.player.getUUID()));

        // Dead when the server stops, the player is back in the next start, whose process remembers nothing of the last.
        host.player.kill();
        TestHost.run("!tick 1");
        Field stash = LoreBookKeepOnDeath.class.getDeclaredField("STASHED");
        stash.setAccessible(true);
        ((Map<?, ?>) stash.get(null)).clear();
        for (Field backup : ModEvents.class.getDeclaredFields()) {
            if (!backup.getName().endsWith("Backup")) continue;
            backup.setAccessible(true);
            ((Map<?, ?>) backup.get(null)).clear();
        }
        TestHost.restart();
        // The ember core is checked on its own first, so a failure names the missing item.
        assertTrue(items(host).contains("brokenarray:ossus_ember_core"), items(host).toString());
        assertEquals(kept.stream().sorted().toList(), items(host).stream().sorted().toList());
    }
}
