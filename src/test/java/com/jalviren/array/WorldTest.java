/*
 * Checks the mod's dimensions from the player's side. It covers the blocks that carry the player
 * between dimensions, where each arrival lands, arrival effects, the void arena and its single
 * boss, and the terrain the algorithm and obsolete generators produce. It also covers the refusal
 * of levitation, tracking of placed blocks, chunk tickets, the unknown region's boss and the
 * five-boss finale. Helpers look up mod levels, format the player's position as "dimension x y z"
 * for exact comparison, grant and revoke advancements, wait for printed lines and find living
 * entities by registry id. Advancements, finale completion and the console unlock outlast fresh(),
 * so the tests reset them themselves.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.data.FinaleCompletionData;
import com.jalviren.array.entity.ExecVoidUnknownEntity;
import com.jalviren.array.world.ArrayConsoleSavedData;
import com.jalviren.array.world.PlayerPlacedBlocksTracker;
import com.jalviren.array.world.VoidDimensionStructure.VoidSavedData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Travel between the mod's dimensions, their structures, generators, protection, the unknown region and the finale. */
class WorldTest {

    static ServerLevel level(String dim) {
        // Looks the level up by path in the brokenarray namespace, using the server's level map.
        return TestHost.get().server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("brokenarray", dim)));
    }

    static String at() {
        Launcher host = TestHost.get();
        // Produces strings such as "brokenarray:the_array 27.5 -60.0 10.5"; doubles print with
        // Java's default formatting, so 64 shows as 64.0.
        return host.player.level().dimension().location() + " " + host.player.getX() + " " + host.player.getY() + " " + host.player.getZ();
    }

    static boolean has(String advancement) {
        Launcher host = TestHost.get();
        return host.player.getAdvancements().getOrStartProgress(host.server.getAdvancements().get(ResourceLocation.parse(advancement))).isDone();
    }

    static void revoke(String advancement) {
        Launcher host = TestHost.get();
        var holder = host.server.getAdvancements().get(ResourceLocation.parse(advancement));
        // Setting empty requirements drops the recorded criteria; setting the real ones again adds
        // them back with no progress, so the advancement is no longer done.
        host.player.getAdvancements().getOrStartProgress(holder).update(AdvancementRequirements.EMPTY);
        host.player.getAdvancements().getOrStartProgress(holder).update(holder.value().requirements());
    }

    /** Ticks one at a time until a printed line starts with {@code prefix}; returns every line printed. */
    static List<String> until(String prefix, int maxTicks) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < maxTicks && all.stream().noneMatch(l -> l.startsWith(prefix)); i++) all.addAll(TestHost.run("!tick 1"));
        // Fails with every collected line in the message if the prefix never came.
        assertTrue(all.stream().anyMatch(l -> l.startsWith(prefix)), prefix + " never came: " + all);
        return all;
    }

    static List<Entity> alive(ServerLevel level, String type) {
        List<Entity> found = new ArrayList<>();
        level.getEntities().getAll().forEach(e -> {
            // Matches the exact registry id and counts only living entities, so an entity that has
            // been discarded but is still listed is left out.
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type) && e.isAlive()) found.add(e);
        });
        return found;
    }

    static Entity only(ServerLevel level, String type) {
        List<Entity> found = alive(level, type);
        // Asserts there is exactly one, which is how the tests check that a boss was not
        // duplicated.
        assertEquals(1, found.size(), type + ": " + found);
        return found.get(0);
    }

    @Test
    void teleporterLeadsToTheArrayOrUnknownAndTheExitBringsThePlayerBack() {
        TestHost.fresh();
        // With error_protocol revoked, the teleporter leads to the_array rather than to unknown.
        revoke("brokenarray:error_protocol");
        TestHost.run("!tp 5.5 64 5.5", "!place brokenarray:array_teleporter 6 64 7", "!useon 6 64 7");
        assertEquals("brokenarray:the_array 27.5 -60.0 10.5", at());
        TestHost.run("!place brokenarray:array_exit 28 -60 12", "!useon 28 -60 12");
        // The exit returns the player to the spot they left from, 5.5 64 5.5.
        assertEquals("minecraft:overworld 5.5 64.0 5.5", at());
        // A second exit without a saved spot leads to the world spawn.
        TestHost.run("!tp brokenarray:the_array 27.5 -60 10.5", "!useon 28 -60 12");
        assertEquals("minecraft:overworld 0.5 64.0 0.5", at());
        // Breaking the teleporter must print exactly one item-entity spawn at x 6.5, which is the
        // block's own drop.
        assertEquals(1, TestHost.run("!break 6 64 7").stream().filter(l -> l.startsWith("[entity+] minecraft:item at 6.5")).count(), "mined, it drops itself once");

        TestHost.run("!place brokenarray:array_teleporter 6 64 7");
        // Granting the exec_void_defeated criterion completes error_protocol, which turns the
        // teleporter's destination to unknown.
        TestHost.get().player.getAdvancements().award(TestHost.get().server.getAdvancements().get(ResourceLocation.parse("brokenarray:error_protocol")), "exec_void_defeated");
        List<String> out = TestHost.run("!useon 6 64 7");
        // Revoked before the asserts, so a failed assert does not leave the advancement granted
        // for later tests.
        revoke("brokenarray:error_protocol");
        assertTrue(out.contains("[dimension] minecraft:overworld -> brokenarray:unknown"), out.toString());
        assertEquals("brokenarray:unknown 27.5 -60.0 10.5", at());
    }

    @Test
    void fortificationEquationIrisAndEachDimensionsArrival() {
        Launcher host = TestHost.fresh();
        // The console is locked again, since an earlier test may have unlocked it.
        ArrayConsoleSavedData.get(host.server.overworld()).setUnlocked(false);
        TestHost.run("!place brokenarray:array_fortification 2 64 0", "!useon 2 64 0");
        assertEquals("brokenarray:fortification 49.5 -58.0 -14.5", at());

        TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!place brokenarray:equation_block 3 64 0", "!useon 3 64 0");
        // Used without the core, the block must leave the player in the overworld.
        assertEquals("minecraft:overworld 0.5 64.0 0.5", at(), "locked until an ember core is used on it");
        TestHost.run("!give brokenarray:ossus_ember_core", "!useon 3 64 0");
        assertEquals("brokenarray:algorithm 27.5 78.0 10.5", at(), "on the generated surface");
        assertTrue(host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE) && host.player.hasEffect(MobEffects.SLOW_FALLING));
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!select 1", "!useon 3 64 0", "!select 0");
        assertEquals("brokenarray:algorithm 27.5 78.0 10.5", at(), "stays unlocked for an empty hand");

        // Teleporting to 0 0 0 in the_void still lands at the mod's arrival point.
        List<String> out = TestHost.run("!tp brokenarray:the_void 0 0 0");
        assertEquals("brokenarray:the_void -56.5 -48.0 29.5", at());
        assertTrue(out.contains("[sound] brokenarray:exec_appear"), out.toString());
        // Effects are cleared so that the resistance checked next can only come from arriving in
        // the finale.
        host.player.removeAllEffects();
        TestHost.run("!tp brokenarray:the_finale 0 0 0");
        assertEquals("brokenarray:the_finale -32.5 -59.0 53.5", at());
        assertTrue(host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE));

        // Iris beaten down sends the players near her to the obsolete dimension at Y 110.
        host.player.removeAllEffects();
        // 120 ticks let Iris appear before the player looks at her.
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!summon brokenarray:iris 3.5 64 0.5", "!tick 120", "!look 3.5 65 0.5");
        // Ten hits, 21 ticks apart, so each lands after vanilla's 20-tick damage cooldown.
        for (int i = 0; i < 10; i++) TestHost.run("!attack", "!tick 21");
        until("[dimension] minecraft:overworld -> brokenarray:obsolete", 200);
        TestHost.run("!tick 3");
        assertEquals("brokenarray:obsolete 0.5 110.0 0.5", at());
        assertTrue(host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE) && host.player.hasEffect(MobEffects.SLOW_FALLING));
    }

    @Test
    void voidArenaBringsBackOneExecVoidAndRefusesASecond() {
        // A new world places the arena's (blank) pieces as its level loads, and brings the boss
        // (once the first world's own placement, 20 ticks after its start, is done).
        TestHost.run("!tick 30");
        TestHost.restart(true);
        TestHost.fresh();
        TestHost.run("!tp brokenarray:the_void 0 0 0", "!tick 30");
        ServerLevel voidLevel = level("the_void");
        // Reads the saved data under the same key "VoidStructurePlaced", so data is the record
        // that says whether the arena is placed and whether its boss is alive.
        VoidSavedData data = voidLevel.getDataStorage().computeIfAbsent(VoidSavedData.factory(), "VoidStructurePlaced");
        assertTrue(data.isPlaced());
        Entity boss = only(voidLevel, "brokenarray:exec_void");
        assertEquals(new net.minecraft.world.phys.Vec3(11.5, -47, 25.5), boss.position());
        assertTrue(data.isBossAlive());
        // A second Exec Void summoned by command must not add a second one.
        TestHost.run("!summon brokenarray:exec_void -50 -48 29", "!tick 1");
        assertEquals(boss, only(voidLevel, "brokenarray:exec_void"), "a second is refused");

        // Gone when the world is next loaded, the boss of a placed arena comes back.
        boss.discard();
        TestHost.run("!tick 1");
        assertFalse(data.isBossAlive());
        // After a normal restart a placed arena with no living boss must bring it back; the new
        // one is then discarded so later tests start without it.
        TestHost.restart();
        only(level("the_void"), "brokenarray:exec_void").discard();
    }

    @Test
    void algorithmAndObsoleteGeneratorsFillTheirChunks() {
        TestHost.fresh();
        ServerLevel algorithm = level("algorithm");
        // Column at x 0, z 0: void at the bottom, Delta at 63 and 64, the teleporter pillar topped
        // at 68, and air above it.
        assertEquals(ModBlocks.VOID.get(), algorithm.getBlockState(new BlockPos(0, -64, 0)).getBlock());
        assertEquals(ModBlocks.INFINITY.get(), algorithm.getBlockState(new BlockPos(1, 0, 0)).getBlock());
        assertEquals(ModBlocks.DELTA.get(), algorithm.getBlockState(new BlockPos(0, 63, 0)).getBlock());
        assertEquals(ModBlocks.DELTA.get(), algorithm.getBlockState(new BlockPos(0, 64, 0)).getBlock(), "surface");
        assertEquals(ModBlocks.ARRAY_TELEPORTER.get(), algorithm.getBlockState(new BlockPos(0, 68, 0)).getBlock(), "pillar");
        assertTrue(algorithm.getBlockState(new BlockPos(0, 69, 0)).isAir());
        assertEquals(ModBlocks.FX.get(), algorithm.getBlockState(new BlockPos(27, 77, 10)).getBlock());
        // The height 78 at 27, 10 matches the arrival Y in
        // fortificationEquationIrisAndEachDimensionsArrival.
        assertEquals(78, algorithm.getHeight(Heightmap.Types.MOTION_BLOCKING, 27, 10));

        ServerLevel obsolete = level("obsolete");
        assertEquals(ModBlocks.VOID.get(), obsolete.getBlockState(new BlockPos(-7, 0, 9)).getBlock());
        assertEquals(net.minecraft.world.level.block.Blocks.STONE, obsolete.getBlockState(new BlockPos(-7, 49, 9)).getBlock());
        assertEquals(net.minecraft.world.level.block.Blocks.GRASS_BLOCK, obsolete.getBlockState(new BlockPos(-7, 50, 9)).getBlock());
        // Obsolete column at -7, 9: stone up to 49, grass at 50, so the top is 51.
        assertEquals(51, obsolete.getHeight(Heightmap.Types.MOTION_BLOCKING, -7, 9));
    }

    @Test
    void modDimensionsRefuseLevitationTrackPlacedBlocksAndKeepChunksNearPlayersLoaded() {
        Launcher host = TestHost.fresh();
        // In the overworld the effect is accepted, so the later refusal comes from the dimension.
        assertTrue(host.player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200)));
        TestHost.run("!tp brokenarray:the_array 27.5 -60 10.5", "!tick 1");
        assertFalse(host.player.hasEffect(MobEffects.LEVITATION), "carried in");
        // addEffect returns false here, meaning the array refuses new levitation.
        assertFalse(host.player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200)));

        ServerLevel array = level("the_array");
        BlockPos pos = new BlockPos(30, -60, 10);
        TestHost.run("!place minecraft:stone 30 -60 10");
        assertTrue(PlayerPlacedBlocksTracker.get(array).isPlayerPlaced(pos));
        TestHost.run("!break 30 -60 10");
        assertFalse(PlayerPlacedBlocksTracker.get(array).isPlayerPlaced(pos));

        // Clearing the tickets means only the ones added during the next 80 ticks count: one at
        // the player's chunk with radius 3 and the player's id as value.
        array.getChunkSource().getTickets().clear();
        TestHost.run("!tick 80");
        assertTrue(array.getChunkSource().getTickets().stream().anyMatch(t -> t.pos().equals(new ChunkPos(host.player.blockPosition()))
                && t.radius() == 3 && t.value().equals(host.player.getId())), array.getChunkSource().getTickets().toString());
    }

    @Test
    void steppingIntoTheUnknownRegionBringsExecVoidUnknownOnce() {
        TestHost.fresh();
        // Resets the once-per-session flag, so the first entry in this test can bring the boss.
        ExecVoidUnknownEntity.resetSessionFlag();
        // Neither the array position nor the unknown origin brings the boss; nothing mentioning
        // exec_void_unknown may print.
        List<String> out = TestHost.run("!tp brokenarray:the_array 15 -58 -40", "!tick 20", "!tp brokenarray:unknown 0 0 0", "!tick 20");
        assertTrue(out.stream().noneMatch(l -> l.contains("exec_void_unknown")), out.toString());
        // A !tp without a dimension keeps the player in unknown, where 15 -58 -40 brings the boss
        // at 12.5 -60 -41.5.
        out = TestHost.run("!tp 15 -58 -40", "!tick 10");
        assertTrue(out.contains("[entity+] brokenarray:exec_void_unknown at 12.5 -60.0 -41.5"), out.toString());
        TestHost.run("!tick 40");
        // 40 ticks later there is still exactly one, so staying in the region does not bring
        // another.
        only(level("unknown"), "brokenarray:exec_void_unknown");
    }

    /** Waits for the boss to appear near the player, removes it as if beaten, and returns what was printed meanwhile. */
    static List<String> beat(String boss, int maxTicks) {
        // Each boss appears at -16.5 -59 39.5, the centre of the trigger block's column.
        List<String> out = until("[entity+] brokenarray:" + boss + " at -16.5 -59.0 39.5", maxTicks);
        // Discarding the boss stands in for beating it, which moves the run on to the next one.
        only(level("the_finale"), "brokenarray:" + boss).discard();
        return out;
    }

    @Test
    void finalityBlockRunsFiveBossesResumesAfterAWipeAndFixesTheArray() {
        Launcher host = TestHost.fresh();
        // Completion and the advancement are cleared first, so the block starts a run instead of
        // refusing.
        FinaleCompletionData.get(host.server).setCompleted(false);
        revoke("brokenarray:fixed_the_array");
        ServerLevel finale = level("the_finale");
        BlockPos trigger = new BlockPos(-17, -59, 39);
        // Creative mode keeps the bosses from ending the run early; using the block removes it, as
        // the next assert checks.
        TestHost.run("!tp brokenarray:the_finale 0 0 0", "!gamemode creative", "!place brokenarray:the_finality -17 -59 39", "!useon -17 -59 39");
        assertTrue(finale.getBlockState(trigger).isAir());
        // 1300 ticks allow for the opening lines and music before the first boss.
        List<String> out = beat("true_convex", 1300);
        assertTrue(out.contains("[chat] <???> So you made it this far...") && out.contains("[sound] brokenarray:bossrush1"), out.toString());
        until("[entity+] brokenarray:true_atlas", 300);

        // A wipe ends the run and puts the block back; the next run resumes at the boss that won.
        TestHost.run("!gamemode survival");
        host.player.kill();
        TestHost.run("!tick 1");
        // After the wipe the block is back at the trigger and the waiting boss is removed.
        assertTrue(finale.getBlockState(trigger).is(ModBlocks.THE_FINALITY.get()));
        assertTrue(alive(finale, "brokenarray:true_atlas").isEmpty());
        TestHost.run("!respawn", "!tp brokenarray:the_finale 0 0 0", "!gamemode creative", "!useon -17 -59 39");
        out = beat("true_atlas", 300);
        // The resumed run greets with a different line and skips true_convex, starting at
        // true_atlas.
        assertTrue(out.contains("[chat] <???> Back again?") && out.stream().noneMatch(l -> l.contains("true_convex")), out.toString());
        beat("reinforced_ossus", 300);
        // The fourth boss, axiom_ex, comes with the second music track and its own line.
        out = beat("axiom_ex", 800);
        assertTrue(out.contains("[chat] <???> But do not get your hopes up.") && out.contains("[sound] brokenarray:bossrush2"), out.toString());
        beat("xerathos", 300);
        // A wipe while the array is being fixed leaves no boss to fight; the next run fixes it.
        TestHost.run("!tick 1", "!gamemode survival");
        host.player.kill();
        // After a wipe during the fixing stage, using the block again goes straight to fixing,
        // with no boss to fight.
        TestHost.run("!tick 1", "!respawn", "!tp brokenarray:the_finale 0 0 0", "!gamemode creative", "!useon -17 -59 39", "!tick 200");
        until("[chat] §6§lThe Array has been fixed! All entities have been freed.", 200);

        assertTrue(FinaleCompletionData.get(host.server).isCompleted());
        assertTrue(has("brokenarray:fixed_the_array"));
        // The trigger column is filled with five exit blocks stacked upward.
        for (int y = 0; y < 5; y++) assertTrue(finale.getBlockState(trigger.above(y)).is(ModBlocks.ARRAY_EXIT.get()));
        TestHost.run("!place brokenarray:the_finality -20 -59 50", "!tick 200");
        // Once completed, a new finality block only answers that there is nothing left to fight.
        assertTrue(TestHost.run("!useon -20 -59 50").contains("[chat] §7The array has already been fixed. There is nothing left to fight."));
        TestHost.run("!useon -17 -59 39");
        assertEquals("minecraft:overworld 0.5 64.0 0.5", at(), "the exit pillar leads home");

        // Resets completion and the advancement, so other tests that use the finale find it
        // unfinished.
        FinaleCompletionData.get(host.server).setCompleted(false);
        revoke("brokenarray:fixed_the_array");
    }
}
