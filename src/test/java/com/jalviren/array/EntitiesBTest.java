/*
 * Drives a host server through TestHost command strings (summon, tick, tp, look, use, attack and
 * others) and checks both the returned output lines and the live player and entity state, one test
 * per entity of the mod. The output lines are matched as tagged text such as "[sound]", "[chat]",
 * "[entity+]", "[entity-]", "[death]", "[payload]" and "[dimension]". Tests start from
 * TestHost.quiet() or fresh(), and several undo world or saved-data changes in finally blocks.
 * Where an outcome is left to chance, some tests reach private fields of ModEvents and OssusEntity
 * by reflection to force it or to watch for it.
 */
package com.jalviren.array;

import static com.jalviren.array.TestHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.FrequencyEntity;
import com.jalviren.array.entity.FriendlyKernelEntity;
import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.entity.HazelJumpscareEntity;
import com.jalviren.array.entity.HazelMiningEntity;
import com.jalviren.array.entity.InvalidScareEntity;
import com.jalviren.array.entity.InvalidWatchingEntity;
import com.jalviren.array.entity.IrisEntity;
import com.jalviren.array.entity.LilIntegryEntity;
import com.jalviren.array.entity.MortisEntity;
import com.jalviren.array.entity.NearbyEntity;
import com.jalviren.array.entity.ObsoleteEntity;
import com.jalviren.array.entity.OssusEntity;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.world.HazelTamedSavedData;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Entities as the host brings them to the player: how each comes, what it does, how it ends. */
class EntitiesBTest {

    /**
     * Scans every loaded level, so a null result also proves the entity is gone from all
     * dimensions, not just the player's; tests use it both to fetch an entity and to assert its
     * absence.
     */
    static <T extends Entity> T find(Launcher host, Class<T> type) {
        for (ServerLevel level : host.server.getAllLevels()) {
            // Only the first match in iteration order is returned, so with several entities of one
            // class the test gets whichever the level lists first.
            for (Entity e : level.getEntities().getAll()) if (type.isInstance(e)) return type.cast(e);
        }
        return null;
    }

    /** True when the player's view points at the point within a few degrees. */
    static boolean looksAt(Launcher host, double x, double y, double z) {
        // Normalising makes the dot product below equal the cosine of the angle between the view
        // and the target direction.
        Vec3 to = new Vec3(x, y, z).subtract(host.player.getEyePosition()).normalize();
        // A cosine above 0.99 means an angle under about 8.1 degrees; a target straight ahead
        // gives 1.0.
        return host.player.getLookAngle().dot(to) > 0.99;
    }

    @Test
    void frequencyAlertsANearPlayerPullsTheirViewAndAfterFifteenSecondsBecomesAnAggressor() {
        // The first half checks how it leaves when the player goes away; the second half checks
        // the alert, the view pull and the 15-second turn.
        Launcher host = TestHost.quiet();
        // Alerted, then left for another dimension, it counts the player gone and leaves its Signal.
        TestHost.run("!summon brokenarray:frequency 4.5 64 0.5", "!tick 2", "!tp minecraft:the_nether 0.5 64 0.5", "!tick 720");
        // Takes the first item entity anywhere; the assertion then requires it to be the Signal
        // and the frequency to be gone from every level.
        ItemEntity signal = find(host, ItemEntity.class);
        assertTrue(find(host, FrequencyEntity.class) == null && signal.getItem().is(ModItems.SIGNAL.get()), "gone, its Signal left");
        // Removing the Signal keeps this item out of anything later searches or output could pick
        // up.
        signal.discard();
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5");
        // Looking toward x -10 turns the player away from the frequency at x 4.5, so the looksAt
        // check below proves the view was moved, not left there.
        List<String> out = TestHost.run("!summon brokenarray:frequency 4.5 64 0.5", "!look -10 65 0.5", "!tick 2");
        assertTrue(out.contains("[sound] brokenarray:frequency_alert"), out.toString());
        Entity frequency = find(host, FrequencyEntity.class);
        assertTrue(looksAt(host, frequency.getX(), frequency.getEyeY(), frequency.getZ()), "view pulled to it");
        // With the 2 ticks above, 298 more make 300 ticks, 15 seconds at 20 ticks a second, and it
        // must still be present.
        out = TestHost.run("!tick 298");
        assertFalse(has(out, "[entity-] brokenarray:frequency"), out.toString());
        out = TestHost.run("!tick 1");
        // The very next tick removes it at its summon position.
        assertTrue(out.contains("[entity-] brokenarray:frequency at 4.5 64.0 0.5"), out.toString());
        // The aggressor that replaces it may be any one of three kinds, so the line is matched by
        // pattern.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[entity\\+] brokenarray:(atlas|convex|broadcast) at .*")), out.toString());
    }

    @Test
    void friendlyKernelComesFromTheRemoteFollowsItsOwnerAndGoesBackIntoTheRemote() {
        Launcher host = TestHost.quiet();
        // The kernel appears at the player's own position, and slot 0 is emptied because the
        // remote is consumed.
        List<String> out = TestHost.run("!select 0", "!give brokenarray:core_remote", "!use");
        assertTrue(out.contains("[entity+] brokenarray:friendly_kernel at 0.5 64.0 0.5"), out.toString());
        assertTrue(host.player.getInventory().getItem(0).isEmpty(), "the remote is spent");
        FriendlyKernelEntity kernel = find(host, FriendlyKernelEntity.class);
        assertEquals(host.player.getUUID(), kernel.getOwnerUUID());

        // The owner is moved 12 blocks away; within 60 ticks (3 seconds) the kernel must close to
        // under 5 blocks.
        TestHost.run("!tp 12.5 64 0.5", "!tick 60");
        assertTrue(kernel.distanceTo(host.player) < 5.0, "kernel at " + kernel.position());

        // Ridden, it lets its rider off when they hold sneak, and when they are teleported.
        TestHost.run("!look " + kernel.getX() + " 64.5 " + kernel.getZ(), "!use");
        // Looking at its body half a block above the floor and using it mounts the player.
        assertEquals(kernel, host.player.getVehicle());
        // The rider's jump, once let go, makes it jump.
        TestHost.run("!move 0 0 jump", "!tick 3", "!move 0 0", "!tick 4");
        assertTrue(kernel.getY() > 65, "kernel at " + kernel.position());
        TestHost.run("!tick 30");
        // Exact equality: after 30 more ticks it has landed back on the floor.
        assertEquals(64.0, kernel.getY());
        // Two ticks of sneaking are enough to dismount.
        TestHost.run("!sneak on", "!tick 2", "!sneak off");
        assertFalse(host.player.isPassenger());
        // The player remounts and is then teleported; landing exactly on the target shows the
        // teleport took the rider off instead of being held back by the mount.
        TestHost.run("!look " + kernel.getX() + " 64.5 " + kernel.getZ(), "!use", "!tp 12.5 64 0.5", "!tick 1");
        assertEquals(new Vec3(12.5, 64, 0.5), host.player.position());

        // A sneaking use on the kernel, after a chest is given, removes the kernel and puts a
        // remote back in the inventory.
        out = TestHost.run("!give minecraft:chest", "!look " + kernel.getX() + " 64.5 0.5", "!sneak on", "!use", "!sneak off", "!tick 1");
        assertTrue(has(out, "[entity-] brokenarray:friendly_kernel"), out.toString());
        assertTrue(host.player.getInventory().contains(new ItemStack(ModItems.CORE_REMOTE.get())));
    }

    @Test
    void galgalimPlaysItsSongLocksOntoTheWatcherThenRevealsChasesAndKills() {
        Launcher host = TestHost.quiet();
        try {
            // The song starts with a sound whose id begins "galgalim_fake_", matched by prefix
            // because the suffix varies.
            List<String> out = TestHost.run("!summon brokenarray:galgalim 0.5 64 12.5");
            assertTrue(has(out, "[sound] brokenarray:galgalim_fake_"), out.toString());
            // The player looks 10 blocks above its feet; after 25 ticks the view must be held 20
            // blocks above them, with Mining Fatigue, showing it has locked on.
            TestHost.run("!look 0.5 74 12.5", "!tick 25");
            assertTrue(host.player.hasEffect(MobEffects.DIG_SLOWDOWN) && looksAt(host, 0.5, 84, 12.5), "locked on the watcher");

            // Within 600 ticks: a farm animal is spawned, the scream and chase sounds play, the
            // player dies with the galgalim_kill cause, and the galgalim is removed.
            out = TestHost.run("!tick 600");
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[entity\\+] minecraft:(cow|sheep|pig|chicken) at .*")), out.toString());
            assertTrue(out.contains("[sound] brokenarray:galgalim_scream") && out.contains("[sound] brokenarray:galgalim_chase"), out.toString());
            assertTrue(out.contains("[death] Player (galgalim_kill)"), out.toString());
            assertTrue(has(out, "[entity-] brokenarray:galgalim"), out.toString());
        } finally {
            // Clears rain and thunder with zero durations; being in finally, it runs even when an
            // assertion above fails.
            host.server.overworld().setWeatherParameters(0, 0, false, false); // his chase brings a storm
        }
    }

    @Test
    void hazelJoinsWhispersInCipherAndTamedWithHerBlossomFightsForHerOwner() {
        Launcher host = TestHost.quiet();
        try {
            // Summoning her also posts a chat join line as if a player had joined.
            List<String> out = TestHost.run("!summon brokenarray:hazel 3.5 64 0.5");
            assertTrue(out.contains("[chat] Hazel joined the game"), out.toString());
            // Her once-only jumpscare (a small chance each tick) would leap her out of reach: she comes as saved with it spent.
            HazelEntity hazel = find(host, HazelEntity.class);
            // Saving to a tag, setting the key and loading it back is how the flag is set without
            // a setter, before any of the 400 ticks can roll the jumpscare.
            CompoundTag saved = hazel.saveWithoutId(new CompoundTag());
            saved.putBoolean("HazelJsUsed", true);
            hazel.load(saved);
            out = TestHost.run("!tick 400");
            // At least one of her whispers, in the cipher named by the test, must arrive within
            // 400 ticks.
            assertTrue(out.contains("[chat] Hazel: Mjqqt?"), out.toString());

            // The use targets a point one block above her feet; it leaves a plushie in the
            // inventory and marks the server as having tamed her.
            TestHost.run("!select 0", "!give brokenarray:hazels_blossom", "!look " + hazel.getX() + " " + (hazel.getY() + 1) + " " + hazel.getZ(), "!use");
            assertTrue(host.player.getInventory().contains(new ItemStack(ModItems.HAZEL_PLUSHIE.get())));
            assertTrue(HazelTamedSavedData.hasBeenTamed(host.server));

            // The player stands 12 blocks off, the zombie 6 blocks beyond the player; within 200
            // ticks it must die by a mob attack, and no chat line from her may appear while tamed.
            out = TestHost.run("!tp 15.5 64 0.5", "!tick 40", "!summon minecraft:zombie 21.5 64 0.5", "!tick 200");
            assertTrue(out.contains("[death] zombie (mob_attack)"), out.toString());
            assertFalse(has(out, "[chat] Hazel"), out.toString());

            // Her owner gone to the nether, she does not take the owner's coordinates in the overworld.
            HazelEntity tamed = find(host, HazelEntity.class);
            // With the owner in the Nether at x 60.5, she must stay in the overworld and not
            // approach that x there; below 40 keeps clear of the owner's coordinates.
            TestHost.run("!tp minecraft:the_nether 60.5 64 0.5", "!tick 20");
            assertTrue(tamed.level() == host.server.overworld() && tamed.getX() < 40, tamed.toString());
        } finally {
            // The tamed mark is saved server data, so it is cleared here even when an assertion
            // fails.
            HazelTamedSavedData.clearTamed(host.server);
        }
    }

    @Test
    void untamedHazelLeavesAfterHerSeventhWhisper() {
        TestHost.quiet();
        // 3000 ticks is 150 seconds, enough for all of her whispers and her leaving.
        List<String> out = TestHost.run("!summon brokenarray:hazel 3.5 64 0.5", "!tick 3000");
        // The "Hazel: " prefix counts only whispers; the join and leave lines have no colon and
        // are not counted.
        assertEquals(7, out.stream().filter(l -> l.startsWith("[chat] Hazel: ")).count(), out.toString());
        assertTrue(out.contains("[chat] Hazel: Ofhtg N qtaj dtz..."), out.toString());
        assertTrue(out.contains("[chat] Hazel left the game") && has(out, "[entity-] brokenarray:hazel"), out.toString());
    }

    @Test
    void hazelJumpscareLeapsAtThePlayerTurnsTheirHeadAndVanishes() {
        Launcher host = TestHost.quiet();
        // Summoned 30 blocks away, it must stay silent for the first 5 ticks.
        List<String> out = TestHost.run("!summon brokenarray:hazel_jumpscare 30.5 64 0.5", "!tick 5");
        assertFalse(out.contains("[sound] brokenarray:hazel_jumpscare"), out.toString());
        out = TestHost.run("!tick 1");
        // The sixth tick brings the leap and its sound.
        assertTrue(out.contains("[sound] brokenarray:hazel_jumpscare"), out.toString());
        HazelJumpscareEntity scare = find(host, HazelJumpscareEntity.class);
        // Only horizontal distance is checked, so its height after the leap does not matter; it
        // must land within 5 blocks and the player's view must point at its feet.
        double dx = scare.getX() - host.player.getX(), dz = scare.getZ() - host.player.getZ();
        assertTrue(Math.sqrt(dx * dx + dz * dz) <= 5.0 && looksAt(host, scare.getX(), scare.getY(), scare.getZ()), scare.toString());
        out = TestHost.run("!tick 30");
        // Within 30 more ticks it is gone.
        assertTrue(has(out, "[entity-] brokenarray:hazel_jumpscare"), out.toString());
    }

    @Test
    void hazelMiningComesWithACaveSoundHitsHardAndVanishesWhenStruck() {
        Launcher host = TestHost.quiet();
        List<String> out = TestHost.run("!summon brokenarray:hazel_mining 3.5 64 0.5");
        // The cave sound is any vanilla ambient sound, matched by the "minecraft:ambient." prefix.
        assertTrue(has(out, "[sound] minecraft:ambient."), out.toString());
        out = TestHost.run("!tick 60");
        // After 60 ticks the player is at exactly 10 health, half of the 20 they start with.
        assertEquals(10.0F, host.player.getHealth(), out.toString());
        Entity miner = find(host, HazelMiningEntity.class);
        // A single strike, then one tick, removes it and plays a sound whose id starts with
        // "player_deceive_".
        out = TestHost.run("!attack " + miner.getId(), "!tick 1");
        assertTrue(has(out, "[entity-] brokenarray:hazel_mining"), out.toString());
        assertTrue(has(out, "[sound] brokenarray:player_deceive_"), out.toString());
    }

    @Test
    void invalidBaseAnswersAnApproachingPlayerTheScareStrikesFromInFrontAndTheWatchingOneLooksOn() throws Exception {
        Launcher host = TestHost.quiet();
        // Within 50 ticks the base is removed at its summon point, 10 blocks from the player.
        List<String> out = TestHost.run("!summon brokenarray:invalid_base 10.5 64 0.5", "!tick 50");
        assertTrue(out.contains("[entity-] brokenarray:invalid_base at 10.5 64.0 0.5"), out.toString());
        // Either ending passes: it vanishes with its sound, or one of three other Invalid kinds
        // takes its exact place.
        assertTrue(out.contains("[sound] brokenarray:invalid_vanish")
                || out.stream().anyMatch(l -> l.matches("\\[entity\\+] brokenarray:(invalid_hereiam|invalidd|invalid_scare) at 10.5 64.0 0.5")), out.toString());

        TestHost.quiet();
        // The view points straight along +z at about eye height; the scare is summoned well off to
        // the side.
        out = TestHost.run("!look 0.5 65.6 10.5", "!summon brokenarray:invalid_scare 20.5 64 20.5", "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:invalid_scare"), out.toString());
        // One tick later the player has lost 4 of 20 health.
        assertEquals(16.0F, host.player.getHealth());
        Entity scare = find(host, InvalidScareEntity.class);
        // It was moved in front of the player, to z 2.0 on the line of sight, within 0.01.
        assertEquals(2.0, scare.getZ(), 0.01);
        out = TestHost.run("!tick 20");
        assertTrue(has(out, "[entity-] brokenarray:invalid_scare"), out.toString());

        // Each Invalid check is made due at once; an Invalid of another kind that came first is sent away, with the
        // player's spawn cooldown, so the watching one's roll comes within a few hundred checks.
        TestHost.fresh();
        Config.SPAWN_RATE_MULTIPLIER.set(10.0);
        // Both private static fields are found by name as strings, so renaming either in ModEvents
        // makes getDeclaredField throw NoSuchFieldException here.
        Field due = ModEvents.class.getDeclaredField("invalidTickCounter");
        Field lastSpawn = ModEvents.class.getDeclaredField("lastSpawnNearPlayer");
        due.setAccessible(true);
        lastSpawn.setAccessible(true);
        InvalidWatchingEntity watcher = null;
        // Up to 400 attempts, each ending as soon as a watching Invalid exists; if none comes,
        // assertNotNull below fails.
        for (int i = 0; i < 400 && watcher == null; i++) {
            // Every monster within 128 blocks is discarded, so an Invalid of another kind from the
            // last attempt cannot stand in the way.
            host.player.level().getEntitiesOfClass(Monster.class, host.player.getBoundingBox().inflate(128)).forEach(Entity::discard);
            ((Map<?, ?>) lastSpawn.get(null)).clear();
            // Resistance amplifier 4 is level V, which in vanilla blocks all damage; it is applied
            // only when absent, not on every attempt.
            if (!host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE)) TestHost.run("!effect minecraft:resistance 60 4");
            // The counter is set just short before each single tick, which makes the check due.
            due.setInt(null, 6199);
            TestHost.run("!tick 1");
            watcher = find(host, InvalidWatchingEntity.class);
        }
        assertNotNull(watcher);
        // It must appear at least 40 blocks above the floor at 64 and at least 47 blocks
        // horizontally from 0.5, 0.5.
        assertTrue(watcher.getY() >= 104 && Math.hypot(watcher.getX() - 0.5, watcher.getZ() - 0.5) >= 47, watcher.position().toString());
        for (String at : new String[] {"20.5 64 0.5", "0.5 64 -20.5"}) {
            TestHost.run("!tp " + at, "!tick 1");
            // The direction to the player is flattened to the horizontal, so a dot above 0.99
            // needs the watcher's yaw on the player and its pitch near level.
            Vec3 toPlayer = host.player.position().subtract(watcher.position()).multiply(1, 0, 1).normalize();
            assertTrue(watcher.getLookAngle().dot(toPlayer) > 0.99, "faces the player at " + at);
        }
    }

    @Test
    void invalidHereIAmAndTheChasingInvalidKillThePlayerTheyLockOnto() {
        TestHost.quiet();
        // Summoned 5 blocks away; for 59 ticks it sends the flash payload and the dark red (§4,
        // then §r to reset) chat line, but no death happens.
        List<String> out = TestHost.run("!summon brokenarray:invalid_hereiam 5.5 64 0.5", "!tick 59");
        assertTrue(out.contains("[payload] brokenarray:invalid_hereiam_flash") && out.contains("[chat] §4HERE WE ARE§r"), out.toString());
        assertFalse(has(out, "[death]"), out.toString());
        // The 60th tick kills the player with the invalid_void cause.
        out = TestHost.run("!tick 1");
        assertTrue(out.contains("[death] Player (invalid_void)"), out.toString());

        TestHost.quiet();
        out = TestHost.run("!summon brokenarray:invalidd 12.5 64 0.5");
        // The chase sound comes at once on summoning, 12 blocks away.
        assertTrue(out.contains("[sound] brokenarray:invalid_chase"), out.toString());
        out = TestHost.run("!tick 100");
        // Within 100 ticks the player dies by invalid_kill and the chaser is removed.
        assertTrue(out.contains("[death] Player (invalid_kill)") && has(out, "[entity-] brokenarray:invalidd"), out.toString());

        TestHost.quiet(); // a player in the Nether at the same coordinates is nowhere near them
        // Both are summoned in the overworld, then the player moves to the Nether at the same x
        // and z; 100 ticks pass with no death.
        out = TestHost.run("!summon brokenarray:invalid_hereiam 5.5 64 0.5", "!summon brokenarray:invalidd 12.5 64 0.5",
                "!tp minecraft:the_nether 5.5 64 0.5", "!tick 100");
        assertFalse(has(out, "[death]"), out.toString());
    }

    @Test
    void irisEmergesNearThePlayerAndBeatenDownTakesThemToTheObsoleteDimension() {
        Launcher host = TestHost.quiet();
        // After 31 ticks it has played its emerge sound and rests in the idle state.
        List<String> out = TestHost.run("!summon brokenarray:iris 2.5 64 0.5", "!tick 31");
        assertTrue(out.contains("[sound] brokenarray:iris_emerge"), out.toString());
        IrisEntity iris = find(host, IrisEntity.class);
        assertEquals(IrisEntity.STATE_IDLE, iris.getState());
        // Each blow waits out the hurt cooldown of the one before it; each takes one of its 10 health, once.
        out = TestHost.run(java.util.Collections.nCopies(9, List.of("!attack " + iris.getId(), "!tick 10")).stream()
                .flatMap(List::stream).toArray(String[]::new));
        // Nine blows leave 1 of 10 health, so no jitter yet.
        assertFalse(out.contains("[sound] brokenarray:iris_jitter"), out.toString());
        out = TestHost.run("!attack " + iris.getId(), "!tick 10");
        // The tenth blow brings it to zero and starts the jitter.
        assertTrue(out.contains("[sound] brokenarray:iris_jitter"), out.toString());
        out = TestHost.run("!tick 132"); // the teleport is sent again on the next tick
        assertTrue(out.contains("[sound] brokenarray:iris_hereiam"), out.toString());
        // The player is taken from the overworld to the obsolete dimension at about y 110, with
        // Slow Falling.
        assertTrue(out.contains("[dimension] minecraft:overworld -> brokenarray:obsolete"), out.toString());
        assertEquals(110.0, host.player.getY(), 0.5);
        assertTrue(host.player.hasEffect(MobEffects.SLOW_FALLING));
        // find searches every level, so null means the Iris is gone everywhere.
        assertNull(find(host, IrisEntity.class));
    }

    @Test
    void irisRefusesAWitherRoseButTakesAFlowerBlindsTheGiverAndLeavesAGift() {
        Launcher host = TestHost.quiet();
        // The rose goes in slot 0 and the poppy in slot 1; the look aims 2 blocks above its feet.
        TestHost.run("!summon brokenarray:iris 2.5 64 0.5", "!tick 31", "!select 0", "!give minecraft:wither_rose", "!give minecraft:poppy",
                "!look 2.5 66 0.5", "!use");
        // The rose is refused: slot 0 still holds one, and the Iris stays.
        assertEquals(1, host.player.getInventory().getItem(0).getCount());
        assertNotNull(find(host, IrisEntity.class));
        // Offering the poppy from slot 1 makes it accept and leave.
        List<String> out = TestHost.run("!select 1", "!use", "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:iris_accept") && has(out, "[entity-] brokenarray:iris"), out.toString());
        // It drops an item at its own position and blinds the giver, and the poppy is used up.
        assertTrue(has(out, "[entity+] minecraft:item at 2.5 64.0 0.5"), out.toString());
        assertTrue(host.player.hasEffect(MobEffects.BLINDNESS) && host.player.getInventory().getItem(1).isEmpty());
    }

    @Test
    void lilIntegryTamedWithTheInvalidItemFollowsItsOwnerIntoAnotherDimension() {
        Launcher host = TestHost.quiet();
        // Using the item on it tames it and empties slot 0.
        TestHost.run("!summon brokenarray:lil_integry 2.5 64 0.5", "!select 0", "!give brokenarray:invaliditemid", "!look 2.5 64.5 0.5", "!use");
        assertTrue(host.player.getInventory().getItem(0).isEmpty(), "the item is used up in taming");
        // The player goes to another dimension; one tick later the Lil Integry is added there at
        // exactly the player's new position.
        List<String> out = TestHost.run("!tick 5", "!tp brokenarray:the_array 0.5 100 0.5", "!tick 1");
        assertTrue(out.contains("[entity+] brokenarray:lil_integry at 0.5 100.0 0.5"), out.toString());
        LilIntegryEntity lil = find(host, LilIntegryEntity.class);
        assertEquals(host.player.level(), lil.level());
        // Same level as the player, and the owner is unchanged by the move.
        assertEquals(host.player.getUUID(), lil.getOwnerUUID());
    }

    @Test
    void mortisSlashesAwayMaxHealthThenExecutesAndGivesItBack() {
        Launcher host = TestHost.quiet();
        // Summoned 3 blocks away; within 60 ticks its slash has landed.
        List<String> out = TestHost.run("!summon brokenarray:mortis 3.5 64 0.5", "!tick 60");
        assertTrue(out.contains("[sound] brokenarray:mortis_slash_hit"), out.toString());
        // The slash takes 2 from the maximum health of 20 and slows the player.
        assertEquals(18.0F, host.player.getMaxHealth());
        assertTrue(host.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        out = TestHost.run("!tick 400");
        // Within 400 more ticks it stuns, stabs and kills the player with the magic cause, and the
        // 2 max health come back.
        assertTrue(out.contains("[payload] brokenarray:mortis_stun") && out.contains("[sound] brokenarray:mortis_stab"), out.toString());
        assertTrue(out.contains("[death] Player (magic)"), out.toString());
        assertEquals(20.0F, host.player.getMaxHealth());

        TestHost.quiet(); // a mob held by the stab gets its AI back when the world is loaded again
        // Creative mode keeps the player out of its attacks; the zombie stands 3 blocks past it,
        // and after 40 ticks it is held with AI turned off.
        TestHost.run("!gamemode creative", "!summon brokenarray:mortis 3.5 64 0.5", "!summon zombie 6.5 64 0.5", "!tick 40");
        assertTrue(find(host, Zombie.class).isNoAi());
        TestHost.restart();
        TestHost.run("!tick 1");
        // After the restart and one tick, the zombie runs its AI again.
        assertFalse(find(host, Zombie.class).isNoAi());
    }

    @Test
    void milkGivesBackTheMaxHealthMortisTook() {
        Launcher host = TestHost.quiet();
        // After the slash the player is teleported about 300 blocks away, out of its reach, still
        // at 18 max health.
        TestHost.run("!summon brokenarray:mortis 3.5 64 0.5", "!tick 60", "!tp 300.5 64 0.5", "!tick 1");
        assertEquals(18.0F, host.player.getMaxHealth());
        // Drinking milk takes 32 ticks in vanilla, so the bucket is fully drunk by the end of this
        // run.
        TestHost.run("!select 0", "!give minecraft:milk_bucket", "!use", "!tick 32");
        assertEquals(20.0F, host.player.getMaxHealth());
        // The shared record of removed health is emptied too, not just the attribute restored.
        assertTrue(MortisEntity.GLOBAL_PLAYER_HEALTH_REMOVED.isEmpty());
    }

    @Test
    void nearbyLeavesAtDayAndAtNightAnswersTheLookWithAJumpscareOrAVanishing() {
        Launcher host = TestHost.quiet();
        // At the starting time of day, being looked at for 21 ticks makes it leave without any of
        // its own sounds.
        List<String> out = TestHost.run("!summon brokenarray:nearby 0.5 64 20.5", "!look 0.5 65 20.5", "!tick 21");
        assertTrue(has(out, "[entity-] brokenarray:nearby") && !has(out, "[sound] brokenarray:nearby"), out.toString());

        // Time 18000 is midnight; under the same look it must stay for 20 ticks.
        out = TestHost.run("!time 18000", "!summon brokenarray:nearby 0.5 64 20.5", "!tick 20");
        assertFalse(has(out, "[entity-] brokenarray:nearby"), out.toString());
        // Within 120 more ticks it is gone, with either a jumpscare (sound and payload) or the
        // leave sound.
        out = TestHost.run("!tick 120");
        assertTrue(has(out, "[entity-] brokenarray:nearby"), out.toString());
        assertTrue(out.contains("[sound] brokenarray:nearby_jumpscare") && out.contains("[payload] brokenarray:nearby_jumpscare")
                || out.contains("[sound] brokenarray:nearby_leave"), out.toString());

        // In hardmode one look in five turns it on the player instead, with its chase health of 70.
        Config.ENABLE_HARDMODE.set(true);
        // Up to 20 tries, each a fresh summon under the look, waiting up to 60 ticks for the chase
        // sound; the loop ends as soon as it is heard.
        for (int i = 0; i < 20 && !out.contains("[sound] brokenarray:nearby_chase"); i++) {
            TestHost.run("!summon brokenarray:nearby 0.5 64 20.5", "!look 0.5 65 20.5");
            out = TestHost.tickUntil(60, l -> l.equals("[sound] brokenarray:nearby_chase"));
        }
        assertTrue(out.contains("[sound] brokenarray:nearby_chase"), out.toString());
        // Earlier Nearby entities may still be around, so the chaser is picked by its max health
        // of 70; get(0) throws when none matches.
        NearbyEntity chaser = host.player.serverLevel().getEntitiesOfClass(NearbyEntity.class,
                host.player.getBoundingBox().inflate(64), e -> e.getMaxHealth() == 70.0F).get(0);
        // It starts the chase at full health.
        assertEquals(70.0F, chaser.getHealth());
    }

    @Test
    void obsoletePlayerWalksUpTalksAndBecomesTheObsoleteWhichFleesAnEmptyDimension() {
        Launcher host = TestHost.quiet();
        // The player is in the obsolete dimension with the obsolete player summoned 40 blocks
        // away; its arrival posts a join line.
        List<String> out = TestHost.run("!tp brokenarray:obsolete 0.5 110 0.5", "!summon brokenarray:obsolete_player 0.5 110 40.5");
        assertTrue(out.contains("[chat] Player joined the game"), out.toString());
        StringBuilder seen = new StringBuilder();
        // Ticks one at a time, up to 900, keeping all output as text, until an ObsoleteEntity
        // exists.
        for (int i = 0; i < 900 && find(host, ObsoleteEntity.class) == null; i++) seen.append(TestHost.run("!tick 1"));
        // Each line must appear somewhere in the collected output; their order is not checked.
        for (String line : List.of("Hey!!", "It's me!", "Don't you remember me...?", "...No?", "Maybe this will remind you.")) {
            assertTrue(seen.indexOf("[chat] <Player> " + line) >= 0, line);
        }
        // The obsolete player is removed as the Obsolete comes.
        assertTrue(seen.indexOf("[entity-] brokenarray:obsolete_player") >= 0, seen.toString());
        out = TestHost.run("!tick 30");
        assertTrue(out.contains("[sound] brokenarray:obsolete_appear"), out.toString());

        // With the player back in the overworld, the Obsolete is gone within 20 ticks.
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!tick 20");
        assertNull(find(host, ObsoleteEntity.class));
        // No item entity anywhere, since find searches every level.
        assertNull(find(host, ItemEntity.class), "fleeing unbeaten leaves no fragment");
    }

    @Test
    void obsoleteTendrilStrikesAndThrowsUpwardOnceThenGoes() {
        Launcher host = TestHost.quiet();
        try {
            // Summoned 2 blocks away; within 3 ticks it has struck for 15 of 20 health and thrown
            // the player upward faster than one block a tick.
            TestHost.run("!summon brokenarray:obsolete_tendril 2.5 64 0.5", "!tick 3");
            assertEquals(5.0F, host.player.getHealth());
            assertTrue(host.player.getDeltaMovement().y > 1.0);
            // By 40 ticks in total it is removed, and health is still 5: it struck only once.
            List<String> out = TestHost.run("!tick 37");
            assertTrue(has(out, "[entity-] brokenarray:obsolete_tendril"), out.toString());
            assertEquals(5.0F, host.player.getHealth());
        } finally {
            host.player.setDeltaMovement(Vec3.ZERO); // the host has no gravity to bring the thrown player down
        }
    }

    @Test
    void ossusSleepsUntilStruckThenWakesGoesForThePlayerAndFallsLeavingItsEmberCore() throws Exception {
        Launcher host = TestHost.quiet();
        // For 100 ticks it makes no sound and deals no damage while asleep.
        List<String> out = TestHost.run("!summon brokenarray:ossus 3.5 64 0.5", "!tick 100");
        assertFalse(has(out, "[sound] brokenarray:ossus"), out.toString());
        assertEquals(20.0F, host.player.getHealth());
        OssusEntity ossus = find(host, OssusEntity.class);
        // One strike wakes it with its sound.
        out = TestHost.run("!attack " + ossus.getId());
        assertTrue(out.contains("[sound] brokenarray:ossus_wake"), out.toString());
        out = TestHost.run("!tick 32");
        // Within 32 ticks it begins one of two attacks.
        assertTrue(out.contains("[sound] brokenarray:ossus_hardlift") || out.contains("[sound] brokenarray:ossus_special_start"), out.toString());
        // Struck down with the held wyrmbite (15 a blow). The player, whom each of its blows (20 to 50) would kill, is kept
        // from harm by fight's Resistance V, and set back on the floor, as the host has no gravity.
        // Struck past half health in a double swing, it still cracks, and its faster attacks lock in.
        Field swinging = OssusEntity.class.getDeclaredField("doubleSwingActive");
        Field locked = OssusEntity.class.getDeclaredField("crackLocked");
        swinging.setAccessible(true);
        locked.setAccessible(true);
        // Calls fight with a count of 1, at most 2000 times, until the double swing is seen to be
        // active.
        for (int i = 0; i < 2000 && !swinging.getBoolean(ossus); i++) EntitiesATest.fight(host, 1, "", "!tp 0.5 64 0.5");
        assertTrue(swinging.getBoolean(ossus), "no double swing");
        // Sets the damage so one blow takes it one point past half; with max health 200 and health
        // 180 the base becomes 81, leaving 99.
        host.player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(ossus.getHealth() - ossus.getMaxHealth() / 2 + 1);
        assertTrue(TestHost.run("!attack " + ossus.getId()).contains("[sound] brokenarray:ossus_crack"));
        // Back to 1, so the next rounds hardly hurt it while the crack plays out.
        host.player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
        EntitiesATest.fight(host, 25, "[none]", "!tp 0.5 64 0.5");
        // After 25 rounds the crack must have finished, locking in its faster attacks.
        assertTrue(locked.getBoolean(ossus), "the crack never finished");
        TestHost.run("!give brokenarray:wyrmbite", "!tick 1");
        // Rounds that also attack it each time, until its death sound, at most 2000.
        out = EntitiesATest.fight(host, 2000, "[sound] brokenarray:ossus_death", "!tp 0.5 64 0.5", "!attack " + ossus.getId());
        assertTrue(out.contains("[sound] brokenarray:ossus_death"), out.toString());
        // The first item entity found must be its ember core.
        assertEquals(ModItems.OSSUS_EMBER_CORE.get(), find(host, ItemEntity.class).getItem().getItem());
    }
}
