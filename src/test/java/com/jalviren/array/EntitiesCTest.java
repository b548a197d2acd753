/*
 * Drives each brokenarray entity through console commands on the shared test host and checks the
 * lines the player perceives: sounds, chat, payloads, deaths, and entities added or removed. The
 * helpers wrap those command strings. summon stores what was heard at spawn in the static summoned
 * list and returns the newest entity of the type. hit changes the player's attack damage for one
 * blow only, and tickUntil steps single ticks under Resistance V until an awaited line appears.
 * Many steps loop under a cap because strolls and rolls are random, and then assert the awaited
 * line. The Vexorath test reaches into a private counter and the data storage cache by reflection,
 * and restores the record and weather in finally.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.ReinforcedOssusEntity;
import com.jalviren.array.entity.TrueAtlasEntity;
import com.jalviren.array.entity.VexorathEntity;
import com.jalviren.array.entity.ZeroBZeroEntity;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.events.VexorathSpawnManager;
import com.jalviren.array.item.ModItems;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The entities from Pack to 0B0, each from how it comes, through what it does to the player, to how it ends. */
class EntitiesCTest {

    /** What the player perceived while the last summon joined. */
    private static List<String> summoned;

    /** Summons a brokenarray entity as the console does and returns it. */
    private static Entity summon(String id, double x, double y, double z) {
        // The output is kept in the static field so a test can check what was heard as the entity
        // joined, as the Static test does with its ambient sound; each later summon overwrites it.
        summoned = TestHost.run("!summon brokenarray:" + id + " " + x + " " + y + " " + z);
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("brokenarray", id));
        Entity found = null;
        // Earlier summons of the same type can still be in the level (the True Atlas test summons
        // two). The highest entity id, the one created last, wins; null comes back if none of the
        // type exists.
        for (Entity e : TestHost.get().player.serverLevel().getEntities().getAll()) {
            if (e.getType() == type && (found == null || e.getId() > found.getId())) found = e;
        }
        return found;
    }

    /** The player strikes the entity with the given attack damage. */
    private static List<String> hit(Entity e, double damage) {
        // Only the base value is replaced. Any held item's bonus still adds on top of the value
        // passed in.
        var attribute = TestHost.get().player.getAttribute(Attributes.ATTACK_DAMAGE);
        double old = attribute.getBaseValue();
        attribute.setBaseValue(damage);
        // The old base value is restored in finally, so a failing attack command still leaves
        // later blows and tests at the player's usual damage.
        try {
            return TestHost.run("!attack " + e.getId());
        } finally {
            attribute.setBaseValue(old);
        }
    }

    private static void has(List<String> out, String... lines) {
        // Each expected line must equal an element of out exactly, not just start it; the failure
        // message prints the whole output.
        for (String line : lines) assertTrue(out.contains(line), line + " not in " + out);
    }

    /** Runs single ticks, the player kept from harm by Resistance V taken again whenever it is gone, until a line starts with the prefix. */
    private static List<String> tickUntil(int max, String prefix) {
        Launcher host = TestHost.get();
        List<String> out = new ArrayList<>();
        // The prefix is checked before every tick, so the loop stops on the tick whose output
        // first holds a matching line, or after max ticks.
        for (int i = 0; i < max && !TestHost.has(out, prefix); i++) {
            // Amplifier 4 is Resistance V, granted for 60 seconds; it is taken again only when it
            // has worn off, so the timer is not reset each tick.
            if (!host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE)) TestHost.run("!effect minecraft:resistance 60 4");
            out.addAll(TestHost.run("!tick 1"));
        }
        // Running out of ticks without the awaited line fails the test here rather than returning
        // a partial output.
        assertTrue(TestHost.has(out, prefix), prefix + " not in " + out);
        return out;
    }

    @Test
    void packHowlsBitesClonesItselfAndLiesDeadBeforeItLeaves() {
        Launcher host = TestHost.quiet();
        Entity pack = summon("pack", 0.5, 64, 4);
        // Amplifier 3 is Resistance IV, which the assertion below expects the bites to pierce
        // while the player still lives.
        List<String> out = new ArrayList<>(TestHost.run("!effect minecraft:resistance 60 3", "!tick 20"));
        has(out, "[sound] brokenarray:pack_howl");
        // Waits up to 22 rounds of 10 ticks, 220 ticks in all, for a clone to appear.
        for (int i = 0; i < 22 && !TestHost.has(out, "[entity+] brokenarray:pack_clone"); i++) out.addAll(TestHost.run("!tick 10"));
        assertTrue(host.player.isAlive() && host.player.getHealth() < host.player.getMaxHealth(), "bitten through Resistance IV");
        assertTrue(TestHost.has(out, "[entity+] brokenarray:pack_clone"), out.toString());
        has(hit(pack, 40), "[sound] brokenarray:pack_death");
        // The body stays for 59 ticks after the killing blow and is removed on the 60th, so dying
        // lasts exactly three seconds.
        assertFalse(TestHost.has(TestHost.run("!tick 59"), "[entity-] brokenarray:pack at"));
        out = TestHost.run("!tick 1");
        assertTrue(TestHost.has(out, "[entity-] brokenarray:pack at"));
        // It dies as the game's mobs do, so the player's kill drops its experience.
        assertTrue(TestHost.has(out, "[entity+] minecraft:experience_orb"), out.toString());
    }

    @Test
    void reinforcedOssusWakesCountersStrongBlowsAndHealsThePlayerWhenItFalls() {
        Launcher host = TestHost.fresh();
        LivingEntity ossus = (LivingEntity) summon("reinforced_ossus", 0.5, 64, 4);
        TestHost.run("!give brokenarray:wyrmbite", "!tick 1");
        // The first attack only wakes it; the next assertion checks that this blow took no health.
        has(TestHost.run("!attack " + ossus.getId()), "[sound] brokenarray:ossus_wake");
        assertEquals(ossus.getMaxHealth(), ossus.getHealth());
        // Struck with the held wyrmbite (15 a blow) down to its last blows. The player, whom each of its blows (48 to 120)
        // would kill, is kept from harm by Resistance V, and set back on the floor, as the host has no gravity.
        TestHost.run("!effect minecraft:resistance 600 4");
        TestHost.run("!tick 31");
        // Each round returns the player to the floor, strikes, and waits 5 ticks, stopping at or
        // below 45 health, which is three of the wyrmbite's 15-point blows, or after 400 rounds.
        for (int i = 0; i < 400 && ossus.getHealth() > 45; i++) TestHost.run("!tp 0.5 64 0.5", "!attack " + ossus.getId(), "!tick 5");
        // Strength IV lifts the wyrmbite's blow to 27, above the 25 the counter answers.
        List<String> out = TestHost.run("!effect minecraft:strength 10 3", "!attack " + ossus.getId());
        has(out, "[chat] §4§l[Reinforced Ossus] §cInsufficient. Your weapons are beneath me.");
        // The counter spawns exactly four wither skeletons.
        assertEquals(4, out.stream().filter(l -> l.startsWith("[entity+] minecraft:wither_skeleton")).count());
        assertTrue(host.player.hasEffect(MobEffects.WEAKNESS) && host.player.hasEffect(MobEffects.BLINDNESS));
        // Health is dropped to 3 so that the full heal on Ossus's death can be seen in the health
        // check.
        host.player.setHealth(3);
        // out is replaced each round, so the following checks see only the round in which the
        // death sound played.
        for (int i = 0; i < 100 && !out.contains("[sound] brokenarray:ossus_death"); i++) out = TestHost.run("!tp 0.5 64 0.5", "!attack " + ossus.getId(), "!tick 5");
        has(out, "[sound] brokenarray:ossus_death");
        assertEquals(host.player.getMaxHealth(), host.player.getHealth());
        assertTrue(host.player.hasEffect(MobEffects.REGENERATION) && !host.player.hasEffect(MobEffects.WEAKNESS));
        // The body is removed within 100 ticks of its death.
        assertTrue(TestHost.has(TestHost.run("!tick 100"), "[entity-] brokenarray:reinforced_ossus"));
    }

    @Test
    void reinforcedOssusSavedInTheMiddleOfItsChargeFightsOnWhenLoaded() {
        Launcher host = TestHost.fresh();
        LivingEntity ossus = (LivingEntity) summon("reinforced_ossus", 0.5, 64, 4);
        // The first attack wakes it. The teleport puts the player at z 44, 40 blocks from Ossus at
        // z 4, beyond the 20 that starts a charge.
        TestHost.run("!attack " + ossus.getId(), "!effect minecraft:resistance 600 4", "!tp 0.5 64 44");
        // A player 20 blocks away or more is charged; the world is saved and loaded again during the charge.
        has(TestHost.tickUntil(100, l -> l.equals("[sound] brokenarray:ossus_shockwave")), "[sound] brokenarray:ossus_shockwave");
        // The restart saves and reloads the world, so the old entity reference is stale and Ossus
        // is looked up again.
        TestHost.restart();
        ossus = EntitiesBTest.find(host, ReinforcedOssusEntity.class);
        // The player is placed 3 blocks from the reloaded Ossus so that it attacks at close range.
        TestHost.run("!tp " + ossus.getX() + " " + ossus.getY() + " " + (ossus.getZ() + 3));
        // The opening bracket is escaped because the pattern is a regex; any of the three attack
        // sounds counts.
        String attack = "\\[sound] brokenarray:ossus_(hardlift|special_start|liftrotatefirst)";
        List<String> out = TestHost.tickUntil(60, l -> l.matches(attack));
        assertTrue(out.stream().anyMatch(l -> l.matches(attack)), out.toString());
    }

    @Test
    void staticAngeredByAHitForcesAStareScreamsChasesAndKills() {
        Launcher host = TestHost.quiet();
        // The player first looks toward z -10, away from Static at x 4.5, so the later look check
        // shows that Static turned the gaze.
        TestHost.run("!look 0.5 65 -10");
        Entity statik = summon("static", 4.5, 64, 0.5);
        has(summoned, "[sound] brokenarray:static_ambient");
        TestHost.run("!tick 1");
        // A 1-damage blow is enough to anger it.
        hit(statik, 1);
        TestHost.run("!tick 61");
        // The unit vector runs from the player's eye to the top of Static's box; a dot product
        // above 0.99 means the look is within about 8 degrees of it.
        Vec3 toTop = statik.position().add(0, statik.getBbHeight(), 0).subtract(host.player.getEyePosition()).normalize();
        assertTrue(host.player.getLookAngle().dot(toTop) > 0.99, "the player is made to look up at Static");
        has(TestHost.run("!tick 40"), "[sound] brokenarray:static_scream");
        // A random stroll in its first three seconds may have brought it within reach: then it kills as the chase starts.
        List<String> out = new ArrayList<>(TestHost.run("!tick 100"));
        has(out, "[sound] brokenarray:static_chase");
        out.addAll(TestHost.run("!tick 60"));
        has(out, "[death] Player (static_kill)", "[sound] brokenarray:static_kill");
        // The chase sound comes before the death in the collected output, so the kill follows the
        // chase rather than coming with the spawn.
        assertTrue(out.indexOf("[sound] brokenarray:static_chase") < out.indexOf("[death] Player (static_kill)"), out.toString());
        assertTrue(TestHost.has(out, "[entity-] brokenarray:static"));
    }

    @Test
    void stellanStaredAtDrainsThePlayerForTwentySecondsThenKills() {
        Launcher host = TestHost.fresh();
        // Time of day 14000 is night.
        TestHost.run("!time 14000");
        summon("stellan", 0.5, 64, 8);
        // The player looks at Stellan's position one block up, so it is stared at from the first
        // tick.
        TestHost.run("!look 0.5 65 8");
        // The stare payload arrives within 139 ticks, but the chase sound only on the 140th, after
        // seven seconds of staring.
        List<String> out = TestHost.run("!tick 139");
        assertTrue(out.contains("[payload] brokenarray:stellan_stare") && !out.contains("[sound] brokenarray:stellan_chase"));
        has(TestHost.run("!tick 1"), "[sound] brokenarray:stellan_chase");
        assertTrue(host.player.hasEffect(MobEffects.DIG_SLOWDOWN) && host.player.hasEffect(MobEffects.DARKNESS));
        TestHost.run("!tick 40");
        assertTrue(host.player.getHealth() <= 2 && host.player.getFoodData().getFoodLevel() == 0);
        // 40 plus 360 ticks after the chase began makes 400 ticks, the twenty seconds before the
        // kill.
        out = TestHost.run("!tick 360");
        has(out, "[chat] §fIT IS TIME", "[chat] §fDO NOT LOOK AWAY", "[death] Player (stellan_kill)");
        assertTrue(TestHost.has(out, "[entity-] brokenarray:stellan"));
    }

    @Test
    void tenebrisWokenByAHitGraspsLiftsAndExecutesThePlayerThenFlees() {
        Launcher host = TestHost.quiet();
        Entity tenebris = summon("tenebris", 0.5, 64, 6);
        TestHost.run("!tick 21");
        List<String> out = new ArrayList<>(hit(tenebris, 1));
        out.addAll(TestHost.run("!tick 200"));
        has(out, "[sound] brokenarray:tenebris_hurt", "[sound] brokenarray:tenebris_emerge",
                "[payload] brokenarray:tenebris_stun", "[sound] brokenarray:tenebris_grasp");
        // The grasp costs exactly 6 health.
        assertEquals(host.player.getMaxHealth() - 6, host.player.getHealth());
        TestHost.run("!tick 90");
        // After 90 more ticks, the player's feet are 10 blocks above Tenebris's within 0.01.
        assertEquals(tenebris.getY() + 10, host.player.getY(), 0.01, "held ten blocks up");
        out = TestHost.run("!tick 400");
        has(out, "[death] Player (tenebris_kill)", "[sound] brokenarray:tenebris_kill", "[sound] brokenarray:tenebris_flee");
        assertTrue(TestHost.has(out, "[entity-] brokenarray:tenebris"));
    }

    @Test
    void threnSeenFromCloseScreamsAndVanishesAndItsRareVisitLeavesDebuffs() {
        Launcher host = TestHost.quiet();
        // A normal visit leaves after 20 ticks; one in ten stays 200 ticks and debuffs the player.
        for (int i = 0; i < 200; i++) {
            summon("thren", 0.5, 64, 10);
            List<String> out = TestHost.run("!tick 30");
            has(out, "[sound] brokenarray:thren_seen");
            // A normal visit has already left within 30 ticks and leaves no effect; the loop
            // summons another.
            if (TestHost.has(out, "[entity-] brokenarray:thren")) {
                has(out, "[sound] brokenarray:thren_despawn");
                assertTrue(host.player.getActiveEffects().isEmpty());
                continue;
            }
            // A rare visit shows Mining Fatigue and Slowness 110 ticks in, Darkness by 170, and
            // has left by 210.
            TestHost.run("!tick 80");
            assertTrue(host.player.hasEffect(MobEffects.DIG_SLOWDOWN) && host.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
            TestHost.run("!tick 60");
            assertTrue(host.player.hasEffect(MobEffects.DARKNESS));
            out = TestHost.run("!tick 40");
            has(out, "[sound] brokenarray:thren_despawn");
            assertTrue(TestHost.has(out, "[entity-] brokenarray:thren"));
            return;
        }
        throw new AssertionError("no rare Thren in 200 visits");
    }

    @Test
    void transmitHitsThePlayerLosesItsArmsByPhaseAndDies() {
        Launcher host = TestHost.quiet();
        Entity transmit = summon("transmit", 0.5, 64, 3);
        // Within 60 ticks it has hurt the player.
        List<String> out = TestHost.run("!tick 60");
        assertTrue(host.player.getHealth() < host.player.getMaxHealth());
        has(hit(transmit, 25), "[sound] brokenarray:transmit_damage");
        // One 25-point blow leaves it at 40 health.
        assertEquals(40, ((LivingEntity) transmit).getHealth());
        // A second blow at once plays no hurt sound while it loses an arm.
        assertFalse(hit(transmit, 25).contains("[sound] brokenarray:transmit_hurt"), "no damage while it loses an arm");
        // After 42 ticks the third blow plays the hopeless sound, and after another 40 the fourth
        // kills it.
        TestHost.run("!tick 42");
        has(hit(transmit, 25), "[sound] brokenarray:transmit_hopeless");
        TestHost.run("!tick 40");
        out = hit(transmit, 25);
        has(out, "[sound] brokenarray:transmit_death");
        assertTrue(TestHost.has(out, "[entity+] minecraft:experience_orb"), out.toString());
        // The body is removed within 20 ticks.
        assertTrue(TestHost.has(TestHost.run("!tick 20"), "[entity-] brokenarray:transmit"));
    }

    @Test
    void trueAtlasRevealsSummonsVesselsAndTakesThemWithItWhenItDies() {
        Launcher host = TestHost.quiet();
        TrueAtlasEntity atlas = (TrueAtlasEntity) summon("true_atlas", 0.5, 64, 3);
        // A 300-point blow starts the transformation, and 141 ticks later it is in its True Atlas
        // phase.
        has(hit(atlas, 300), "[sound] brokenarray:hazel_transformation");
        TestHost.run("!tick 141");
        assertEquals(TrueAtlasEntity.PHASE_TRUE_ATLAS, atlas.getPhase());
        // The summon is a 6% roll per decision; thousands of ticks make it certain.
        long vessels = tickUntil(6000, "[entity+] brokenarray:vessel_").stream()
                .filter(l -> l.startsWith("[entity+] brokenarray:vessel_")).count();
        assertTrue(vessels >= 2);
        // A 2000-point blow would kill it, yet it lives and blinds the player.
        hit(atlas, 2000);
        assertTrue(atlas.isAlive() && host.player.hasEffect(MobEffects.BLINDNESS), "a lethal blow turns into anger");
        List<String> out = new ArrayList<>();
        // Waits in 10-tick steps, up to 600 ticks, for the death sound.
        for (int i = 0; i < 60 && !out.contains("[sound] brokenarray:true_atlas_death"); i++) out.addAll(TestHost.run("!tick 10"));
        has(out, "[sound] brokenarray:true_atlas_anger", "[sound] brokenarray:true_atlas_rage", "[sound] brokenarray:true_atlas_death");
        // Exactly as many vessels are removed as were counted as summoned.
        assertEquals(vessels, out.stream().filter(l -> l.startsWith("[entity-] brokenarray:vessel_")).count());
        assertTrue(TestHost.has(TestHost.run("!tick 100"), "[entity-] brokenarray:true_atlas"));
        // Its pursuit slows the player it runs at, and lets go of them when they are no longer its target.
        hit(summon("true_atlas", 0.5, 64, 3), 300);
        // A second, transformed Atlas faces a player moved to z 20, from where it pursues.
        TestHost.run("!tick 141", "!tp 0.5 64 20");
        tickUntil(200, "[payload] brokenarray:true_atlas_flash");
        assertTrue(host.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the pursuit slows the player");
        // In creative mode the player is no longer a target; two ticks later the slowness is gone.
        TestHost.run("!gamemode creative", "!tick 2");
        assertFalse(host.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the slowness ends with the pursuit");
    }

    @Test
    void trueConvexStrikesThePlayerAndDiesAsHazelThankingThem() {
        Launcher host = TestHost.quiet();
        Entity convex = summon("true_convex", 0.5, 64, 3);
        List<String> out = new ArrayList<>();
        // Ticks one at a time, up to 200, until the player's health first drops.
        for (int i = 0; i < 200 && host.player.getHealth() == host.player.getMaxHealth(); i++) out.addAll(TestHost.run("!tick 1"));
        assertTrue(out.contains("[sound] brokenarray:true_convex_attack_hit") || out.contains("[sound] brokenarray:true_convex_stab_hit"), out.toString());
        // A 600-point blow brings the Hazel death sound within 40 ticks and the thanks within 200
        // more.
        hit(convex, 600);
        has(TestHost.run("!tick 40"), "[sound] brokenarray:hazel_death");
        out = TestHost.run("!tick 200");
        has(out, "[chat] <Hazel> Thank you... for freeing me...");
        assertTrue(TestHost.has(out, "[entity-] brokenarray:true_convex"));
    }

    @Test
    void vexorathComesOnAnEighthDayBlindsThePlayerAndLeavesOrKills() throws Exception {
        Launcher host = TestHost.fresh();
        ServerLevel overworld = host.server.overworld();
        // Banning and kicking are switched off before any spawn attempt.
        Config.ENABLE_BANNING.set(false);
        Config.ENABLE_KICKING.set(false);
        // Clearing the stored record first lets the spawn manager start as in a world with no past
        // Vexorath.
        forgetVexorath(overworld);
        try {
            // One roll in five per milestone day: sixty milestones make the spawn certain. The spawn director makes the
            // roll every 200 ticks and meanwhile may bring other mobs that kill the player first, so each roll is made due
            // at once, and whatever else came is sent away.
            Field check = ModEvents.class.getDeclaredField("vexorathCheckTickCounter");
            check.setAccessible(true);
            List<String> out = new ArrayList<>();
            VexorathEntity vex = null;
            for (int m = 1; m <= 60 && vex == null; m++) {
                // Setting the counter to 199 makes the next tick reach the 200-tick roll, so every
                // milestone is rolled at once.
                check.setInt(null, 199);
                // Day 8m starts at 8 × m × 24000 ticks; for m = 1 that is 192000.
                out = new ArrayList<>(TestHost.run("!time " + 8L * m * 24000));
                // Ticks up to 20 times until the manager has recorded its attempt for that day.
                for (int t = 0; t < 20 && !VexorathSpawnManager.get(overworld).hasAttempted(8 * m); t++) out.addAll(TestHost.run("!tick 1"));
                // A Vexorath anywhere within 200 blocks of the player ends the loop.
                vex = overworld.getEntitiesOfClass(VexorathEntity.class, host.player.getBoundingBox().inflate(200)).stream().findFirst().orElse(null);
            }
            assertNotNull(vex);
            has(out, "[sound] brokenarray:vexorath_arrive");
            assertTrue(overworld.isThundering() && VexorathSpawnManager.isActive());
            Config.DISABLE_ALL_SPAWNING.set(true);
            // The entities are first copied into a list, so the discards happen after the walk
            // over the level's entities is done.
            List<Entity> others = new ArrayList<>();
            overworld.getEntities().getAll().forEach(others::add);
            for (Entity e : others) if (e != vex && e != host.player) e.discard();
            // The player is moved 20 blocks from it along z; the fate sound plays within 41 ticks.
            has(TestHost.run("!tp " + vex.getX() + " " + vex.getY() + " " + (vex.getZ() + 20), "!tick 41"), "[sound] brokenarray:vexorath_fate");
            assertTrue(host.player.hasEffect(MobEffects.BLINDNESS) && vex.isInvisible());
            out = TestHost.run("!tick 900");
            assertTrue(vex.isRemoved() && !VexorathSpawnManager.isActive());
            // If the player died at all in the 900 ticks, it must be a Vexorath kill, and the
            // manager must remember having killed.
            boolean killed = out.contains("[death] Player (vexorath_kill)");
            assertEquals(killed, TestHost.has(out, "[death]"));
            assertEquals(killed, VexorathSpawnManager.hasEverKilled(overworld));
        } finally {
            // The record and clear weather are reset even when an assertion fails, so later tests
            // start without a Vexorath history.
            forgetVexorath(overworld);
            overworld.setWeatherParameters(0, 0, false, false);
        }
    }

    /** Drops the world's Vexorath record, as a new world has none. */
    @SuppressWarnings("unchecked")
    private static void forgetVexorath(ServerLevel overworld) throws Exception {
        // The private cache field of DimensionDataStorage is opened by reflection; removing the
        // VexorathSpawnData entry drops the loaded record.
        var cache = DimensionDataStorage.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<String, ?>) cache.get(overworld.getDataStorage())).remove("VexorathSpawnData");
    }

    @Test
    void xerathosClawsThePlayerAndDropsWyrmbiteWhenSlain() {
        Launcher host = TestHost.quiet();
        Entity xerathos = summon("xerathos", 0.5, 64, 3);
        // A random stroll in its first two seconds may take it off, and from there it may breathe at the player first.
        List<String> out = new ArrayList<>(TestHost.run("!effect minecraft:resistance 60 3"));
        // Waits up to 400 single ticks for either a claw or a whip hit.
        for (int i = 0; i < 400 && !out.contains("[sound] brokenarray:xerathos_claw_hit") && !out.contains("[sound] brokenarray:xerathos_whip_hit"); i++) {
            out.addAll(TestHost.run("!tick 1"));
        }
        assertTrue(out.contains("[sound] brokenarray:xerathos_claw_hit") || out.contains("[sound] brokenarray:xerathos_whip_hit"), out.toString());
        assertTrue(host.player.getHealth() < host.player.getMaxHealth(), "the blow hurts");
        // A tail whip burrows it out of reach for a while; strike until it dies.
        for (int i = 0; i < 200 && !out.contains("[sound] brokenarray:xerathos_death"); i++) {
            // Each round deals a 2000-point blow and a tick, up to 200 rounds, since a burrowed
            // Xerathos cannot be reached.
            out.addAll(hit(xerathos, 2000));
            out.addAll(TestHost.run("!tick 1"));
        }
        has(out, "[sound] brokenarray:xerathos_death");
        // 39 ticks after death, exactly one wyrmbite item lies within 4 blocks of its box.
        TestHost.run("!tick 39");
        assertTrue(host.player.serverLevel().getEntitiesOfClass(ItemEntity.class, xerathos.getBoundingBox().inflate(4),
                e -> e.getItem().is(ModItems.WYRMBITE.get())).size() == 1);
        // The body is removed within 10 more ticks.
        assertTrue(TestHost.has(TestHost.run("!tick 10"), "[entity-] brokenarray:xerathos"));
    }

    @Test
    void zeroBZeroApproachesWaitsFiveSecondsThenKillsOnTouch() {
        Launcher host = TestHost.quiet();
        ZeroBZeroEntity zero = (ZeroBZeroEntity) summon("0b0", 0.5, 64, 6);
        // A random stroll in its first two seconds may take it some blocks off before it comes for the player.
        for (int i = 0; i < 300 && zero.getStateForRenderer() != ZeroBZeroEntity.STATE_PAUSE; i++) TestHost.run("!tick 1");
        assertTrue(zero.distanceTo(host.player) < 2.5 && host.player.isAlive(), "it stops by the player");
        // No anger sound comes in the first 99 ticks of the pause; the anger and the kill follow
        // within the next 40, from the hundredth tick, five seconds in.
        assertFalse(TestHost.run("!tick 99").contains("[sound] brokenarray:zerobzero_anger"));
        assertTrue(host.player.isAlive());
        List<String> out = TestHost.run("!tick 40");
        has(out, "[sound] brokenarray:zerobzero_anger", "[death] Player (0b0_kill)", "[sound] brokenarray:zerobzero_kill");
        assertTrue(TestHost.has(out, "[entity-] brokenarray:0b0"));
    }
}
