package com.jalviren.array;

import static com.jalviren.array.TestHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.AxiomEXEntity;
import com.jalviren.array.entity.AxiomEntity;
import com.jalviren.array.entity.ExecVoidEntity;
import com.jalviren.array.entity.ExecVoidUnknownEntity;
import com.jalviren.array.entity.KernelEntity;
import com.jalviren.array.entity.KernelWebProjectile;
import com.jalviren.array.item.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/** The entities' jobs: how each comes, what it does to the player and how it ends. */
class EntitiesATest {

    /** Ticks in steps of 10 until a printed line starts with {@code line}, at most {@code max} ticks; every line seen. */
    static List<String> until(int max, String line) {
        List<String> seen = new ArrayList<>();
        for (int t = 0; t < max && seen.stream().noneMatch(l -> l.startsWith(line)); t += 10) TestHost.run("!tick 10").stream().filter(l -> !l.isEmpty()).forEach(seen::add);
        return seen;
    }

    @Test
    void execVoidUnknownComesInTheUnknownRegionTalksOpensTheBarrierAndAnswersQuestions() {
        Launcher host = TestHost.quiet();
        ExecVoidUnknownEntity.resetSessionFlag(); // as each overworld load does
        var unknown = host.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown")));
        unknown.setBlock(new BlockPos(9, -55, -40), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        List<String> out = new ArrayList<>(TestHost.run("!tp brokenarray:unknown 12 -59 -42", "!tp 12 -59 -42", "!tick 850"));
        assertTrue(out.contains("[entity+] brokenarray:exec_void_unknown at 12.5 -60.0 -41.5"), out.toString());
        assertTrue(out.contains("[chat] <EXEC_VOID> Greetings.") && out.contains("[chat] <EXEC_VOID> There's also the exit behind you."), out.toString());
        assertTrue(unknown.getBlockState(new BlockPos(9, -55, -40)).isAir(), "the barrier opens as the intro ends");
        out = TestHost.run("who is axiom", "!tick 250");
        assertTrue(out.contains("[chat] <EXEC_VOID> My finest creation.") && out.contains("[chat] <EXEC_VOID> Axiom also did the same for his lover, Hazel."), out.toString());
        // A name that holds "die" inside a word is a question, not a threat.
        out = TestHost.run("who is ram2die", "!tick 100");
        assertTrue(out.contains("[chat] <EXEC_VOID> Do not say that name.") && host.player.getHealth() == host.player.getMaxHealth(), out.toString());
        assertEquals(1, unknown.getEntitiesOfClass(ExecVoidUnknownEntity.class, new AABB(new BlockPos(12, -60, -42)).inflate(60)).size());
    }

    @Test
    void convexStalkerTurnsIntoAChaserThatKillsAndKicksThePlayer() {
        Launcher host = TestHost.quiet();
        List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:convex_mineshaft_stalk 10.5 64 0.5"));
        out.addAll(until(1500, "[entity+] brokenarray:convex at"));
        // The chaser makes for a player who runs, out of hardmode too.
        Entity convex = WorldTest.alive(host.player.serverLevel(), "brokenarray:convex").get(0);
        Vec3 from = convex.position();
        out.addAll(TestHost.run("!tp 0.5 64 30.5", "!tick 8"));
        assertTrue(convex.position().distanceTo(from) > 2, "still at " + convex.position());
        out.addAll(until(1500, "[kick]"));
        assertTrue(out.contains("[sound] brokenarray:convex_spawn"), out.toString());
        assertTrue(out.contains("[sound] brokenarray:convex_jumpscare") && has(out, "[entity+] brokenarray:convex at"), out.toString());
        assertTrue(out.contains("[death] Player (convex_kill)") && out.contains("[kick] §f§lERROR.PLAYER.NOT_FOUND"), out.toString());
        assertTrue(has(out, "[entity-] brokenarray:convex at"), out.toString());
    }

    @Test
    void atlasDisguisesRevealAnAtlasThatBringsTheNightAndKillsThePlayerAndInHardmodeShakesTheWindow() {
        for (String disguise : List.of("cow", "horse", "pig", "sheep", "villager", "zombie", "skeleton", "creeper")) {
            Launcher host = TestHost.quiet();
            List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:atlas_" + disguise + " 2.5 64 0.5", "!look 2.5 64.8 0.5"));
            // The passive disguises are struck down (10 health): their death reveal brings the Atlas.
            if (List.of("cow", "horse", "pig", "sheep", "villager").contains(disguise)) {
                for (int i = 0; i < 10; i++) out.addAll(TestHost.run("!attack"));
            }
            out.addAll(until(3000, "[death]"));
            assertTrue(has(out, "[entity+] brokenarray:atlas at") && has(out, "[entity-] brokenarray:atlas_" + disguise), disguise + ": " + out);
            assertTrue(out.contains("[death] Player (atlas_kill)") && has(out, "[entity-] brokenarray:atlas at"), disguise + ": " + out);
            assertTrue(host.player.level().getDayTime() % 24000 >= 13000, disguise + ": night");
        }
        // In hardmode an Atlas shakes the game window while it hunts, and puts it back where it was when it is gone.
        Launcher host = TestHost.quiet();
        Config.ENABLE_HARDMODE.set(true);
        int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
        GLFW.glfwGetWindowPos(host.mc.getWindow().getWindow(), x, y);
        GLFW.glfwGetWindowSize(host.mc.getWindow().getWindow(), w, h);
        List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:atlas 6.5 64 0.5"));
        out.addAll(until(1000, "[entity-] brokenarray:atlas at"));
        List<String> window = out.stream().filter(l -> l.startsWith("[window] ")).toList();
        assertTrue(window.size() >= 3 && window.get(window.size() - 1).equals("[window] " + x[0] + " " + y[0] + " " + w[0] + " " + h[0]), out.toString());
        // Its kill leaves the death screen open, so the player respawns through its button.
        out = TestHost.run("!respawn");
        assertTrue(has(out, "[respawn] in minecraft:overworld"), out.toString());
    }

    @Test
    void atlasStalkerLookedAtVanishesOrTwitchesIntoAnAtlas() {
        TestHost.quiet();
        List<String> out = TestHost.run("!summon brokenarray:atlas_stalker 10.5 64 0.5", "!tick 70");
        assertTrue(out.contains("[payload] brokenarray:atlas_stalker_look"), out.toString());
        out = TestHost.run("!look 10.5 66 0.5", "!tick 80");
        assertTrue(has(out, "[entity-] brokenarray:atlas_stalker"), out.toString());
        boolean chase = out.contains("[sound] brokenarray:atlas_twitch");
        assertEquals(chase, has(out, "[entity+] brokenarray:atlas at"), out.toString());
        assertEquals(!chase, out.contains("[sound] brokenarray:atlas_vanish"), out.toString());
        // In hardmode the Atlas shakes the screen as it comes, and the stalker shakes it again 70 ticks later.
        out = List.of();
        for (int i = 0; i < 30 && !has(out, "[entity+] brokenarray:atlas at"); i++) {
            TestHost.quiet();
            Config.ENABLE_HARDMODE.set(true);
            TestHost.run("!summon brokenarray:atlas_stalker 10.5 64 0.5", "!tick 70", "!look 10.5 66 0.5");
            out = new ArrayList<>();
            for (int t = 0; t < 80 && !has(out, "[entity+] brokenarray:atlas at"); t++) out.addAll(TestHost.run("!tick 1"));
        }
        out.addAll(TestHost.run("!tick 10"));
        assertEquals(1, out.stream().filter(l -> l.equals("[payload] brokenarray:atlas_hud_shake")).count(), out.toString());
        out = TestHost.run("!tp 200.5 64 0.5", "!tick 65");
        assertTrue(out.contains("[payload] brokenarray:atlas_hud_shake"), out.toString());
    }

    @Test
    void atlasFakePlayerJoinsAsJacobAndBecomesAnAtlasWhenApproached() {
        TestHost.quiet();
        List<String> out = TestHost.run("!summon brokenarray:atlas_fake_player 10.5 64 0.5", "!tick 5");
        assertTrue(out.contains("[chat] Jacob joined the game") && out.contains("[tablist] + Jacob"), out.toString());
        out = new ArrayList<>(TestHost.run("!tp 4.5 64 0.5", "!tick 2"));
        assertTrue(out.contains("[chat] Jacob left the game") && has(out, "[tablist] - "), out.toString());
        assertTrue(has(out, "[entity+] brokenarray:atlas at") && out.contains("[sound] brokenarray:atlas_chasenewshort"), out.toString());
        out.addAll(until(600, "[death]"));
        assertTrue(out.contains("[death] Player (atlas_kill)"), out.toString());
        // A Jacob saved with the world still leaves by name once it is read back.
        TestHost.quiet();
        TestHost.run("!summon brokenarray:atlas_fake_player 10.5 64 0.5", "!tick 5");
        TestHost.restart();
        out = TestHost.run("!tp 4.5 64 0.5", "!tick 2");
        assertTrue(out.contains("[chat] Jacob left the game"), out.toString());
    }

    @Test
    void anskyAtNightJumpscaresChasesAndSendsThePlayerAwayThenKills() {
        Launcher host = TestHost.quiet();
        var seen = host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("brokenarray", "what_was_that"));
        boolean before = host.player.getAdvancements().getOrStartProgress(seen).isDone();
        List<String> out = new ArrayList<>(TestHost.run("!time 14000", "!summon brokenarray:ansky 10.5 64 0.5"));
        out.addAll(until(600, before ? "[death]" : "[dimension]"));
        assertTrue(out.contains("[payload] brokenarray:ansky_jumpscare") && out.contains("[sound] brokenarray:ansky_chasenew"), out.toString());
        if (!before) {
            assertTrue(out.contains("[dimension] minecraft:overworld -> brokenarray:the_array"), out.toString());
            assertTrue(host.player.getAdvancements().getOrStartProgress(seen).isDone());
            out = new ArrayList<>(TestHost.run("!tp minecraft:overworld 0.5 64 0.5", "!time 14000", "!summon brokenarray:ansky 10.5 64 0.5"));
            out.addAll(until(600, "[death]"));
        }
        assertTrue(out.contains("[death] Player (ansky_void)") && has(out, "[entity-] brokenarray:ansky"), out.toString());
    }

    @Test
    void anskyBridgingWaterLeavesItsOwnBlockFree() {
        Launcher host = TestHost.quiet();
        TestHost.run("!place minecraft:water 40 64 40", "!summon brokenarray:ansky 40.5 64 40.5", "!tick 10");
        assertTrue(host.player.serverLevel().getBlockState(new BlockPos(40, 64, 40)).is(Blocks.WATER), "no cobblestone laid where it stands");
    }

    @Test
    void axiomHuntsThePlayerDownAndInTheAlgorithmLeavesWithThePlayer() {
        Launcher hunted = TestHost.quiet();
        List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:axiom 3.5 64 0.5"));
        // The zombies it calls up go for the player too, and the Wither it may cast wears them down; the zombies are
        // sent away and the Wither taken off, so that the kill is its own.
        for (int t = 0; t < 1500 && !has(out, "[death]"); t++) {
            hunted.player.serverLevel().getEntitiesOfClass(Zombie.class, hunted.player.getBoundingBox().inflate(64)).forEach(Entity::discard);
            hunted.player.removeEffect(MobEffects.WITHER);
            out.addAll(TestHost.run("!tick 1"));
        }
        assertTrue(out.contains("[death] Player (mob_attack)") && out.contains("[chat] <Axiom> f(x) = 0"), out.toString());
        Launcher host = TestHost.quiet();
        TestHost.run("!tp brokenarray:algorithm 0.5 100 0.5", "!summon brokenarray:axiom 30.5 78 10.5", "!tick 20");
        var algorithm = only(host, AxiomEntity.class).level();
        TestHost.run("!tp minecraft:overworld 0.5 64 0.5");
        assertTrue(algorithm.getEntitiesOfClass(AxiomEntity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000)).isEmpty());
    }

    @Test
    void axiomExTransformsThenShootsAtRangeAndSpreadsItsDomainAtLowHealth() {
        Launcher host = TestHost.quiet();
        List<String> out = TestHost.run("!summon brokenarray:axiom_ex 2.5 64 0.5", "!tick 620");
        assertTrue(out.contains("[chat] <Axiom> result(player) == 1. noted.") && out.contains("[chat] <Axiom_EX> AHAHAHAH"), out.toString());
        out = new ArrayList<>(TestHost.run("!tp 30.5 64 0.5"));
        for (int t = 0; t < 400 && host.player.getHealth() == 20.0F; t++) out.addAll(TestHost.run("!tick 1"));
        assertTrue(has(out, "[entity+] brokenarray:axiom_rocket") || has(out, "[entity+] brokenarray:axiom_bullet"), out.toString());
        assertTrue(host.player.isAlive() && host.player.getHealth() < 20.0F, "hit by a rocket or a bullet");
        AxiomEXEntity boss = only(host, AxiomEXEntity.class);
        // Struck with the held wyrmbite (15 a blow) down to its last 100 health, then left to start its domain between
        // attacks. The host has no gravity, so the player its shockwave throws up is set back on the floor.
        TestHost.run("!give brokenarray:wyrmbite", "!summon cow 30.5 64 3.5", "!tick 1");
        float lost = blow(host, boss, "!tp 30.5 64 0.5", "!attack " + boss.getId());
        assertEquals(0.8 * host.player.getAttributeValue(Attributes.ATTACK_DAMAGE), lost, 1.0E-3, "a blow less its Resistance I");
        for (int i = 0; i < 600 && boss.getHealth() > 100.0F; i++) fight(host, 5, "-", "!tp 30.5 64 0.5", "!attack " + boss.getId());
        out = until(400, "[payload] brokenarray:domain_expansion");
        assertTrue(has(out, "[payload] brokenarray:domain_expansion"), out.toString());
        assertEquals(255, host.player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // Saved and read back in the middle of it, the domain still ends and lets the mob it froze go.
        assertTrue(only(host, Cow.class).isNoAi());
        TestHost.restart();
        boss = only(host, AxiomEXEntity.class);
        out = until(400, "[payload] brokenarray:domain_expansion");
        assertFalse(only(host, Cow.class).isNoAi());
        assertTrue(has(out, "[payload] brokenarray:domain_expansion") && host.player.getHealth() < 20.0F, "the domain ends and its arrows fly: " + out);
        if (host.player.isDeadOrDying()) TestHost.run("!respawn", "!give brokenarray:wyrmbite", "!tick 1"); // when the arrows landed apart and killed
        out = fight(host, 1000, "[chat] <Axiom_EX> score: player=2. axiom_ex=0. :(", "!tp 30.5 64 0.5", "!attack " + boss.getId());
        out.addAll(TestHost.run("!tick 80"));
        host.player.setHealth(10.0F);
        out.addAll(TestHost.run("!tick 80"));
        assertTrue(out.contains("[chat] <Axiom_EX> score: player=2. axiom_ex=0. :(") && boss.isRemoved(), out.toString());
        assertEquals(20.0F, host.player.getHealth(), "healed as it fades");
    }

    @Test
    void axiomExCannotBeStruckOnTheTickItPhasesAway() {
        Launcher host = TestHost.quiet();
        TestHost.run("!summon brokenarray:axiom_ex 2.5 64 0.5", "!tick 620");
        AxiomEXEntity boss = only(host, AxiomEXEntity.class);
        // A player kept 6 blocks above it (out of its reach) is countered with a phase.
        List<String> out = new ArrayList<>();
        for (int t = 0; t < 600 && !out.contains("[sound] brokenarray:axiom_ex_phaseout"); t++) {
            TestHost.run("!effect minecraft:resistance 1 4", "!tp " + boss.getX() + " " + (boss.getY() + 6) + " " + boss.getZ());
            out.addAll(TestHost.run("!tick 1"));
        }
        assertTrue(out.contains("[sound] brokenarray:axiom_ex_phaseout"), out.toString());
        float health = boss.getHealth();
        TestHost.run("!attack " + boss.getId());
        assertEquals(health, boss.getHealth(), "not struck as it phases: " + out);
    }

    @Test
    void broadcastWalksUpTalksAndRewardsAPlayerWhoGotAway() {
        Launcher host = TestHost.quiet();
        List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:broadcast 10.5 64 0.5"));
        out.addAll(until(400, "[actionbar]"));
        assertTrue(has(out, "[sound] minecraft:ambient."), out.toString());
        assertTrue(out.contains("[actionbar] The game has begun. Get ready...") && out.contains("[sound] brokenarray:broadcast_talk"), out.toString());
        out = TestHost.run("!tp 100.5 64 0.5", "!tick 870");
        assertTrue(out.contains("[actionbar] You have successfully escaped."), out.toString());
        assertTrue(host.player.getInventory().contains(new ItemStack(ModItems.ANTENNA.get())) && host.player.getInventory().contains(new ItemStack(ModItems.SIGNAL.get())));
    }

    @Test
    void execVoidTalksFightsAndLeavesWhenThePlayerFalls() {
        TestHost.quiet();
        List<String> out = new ArrayList<>(TestHost.run("!summon brokenarray:exec_void 3.5 64 0.5"));
        out.addAll(until(3000, "[sound] brokenarray:exec_loss"));
        assertTrue(out.contains("[sound] brokenarray:exec_appear") && out.contains("[chat] <EXEC_VOID> Greetings, player."), out.toString());
        assertTrue(out.contains("[sound] brokenarray:the_final_execution1") && has(out, "[death] Player"), out.toString());
        assertTrue(out.contains("[sound] brokenarray:exec_loss") && has(out, "[entity-] brokenarray:exec_void"), out.toString());
    }

    @Test
    void execVoidInItsLastPhaseCallsTheKernelAndIsShieldedUntilTheKernelFalls() {
        Launcher host = TestHost.quiet();
        TestHost.run("!summon brokenarray:exec_void 3.5 64 0.5", "!give brokenarray:wyrmbite");
        ExecVoidEntity exec = only(host, ExecVoidEntity.class);
        fight(host, 1000, "[sound] brokenarray:the_final_execution1");
        // A blow over 20 (a second of Strength II) lands; under Strength III it is over-powered and countered instead.
        float lost = blow(host, exec, "!effect minecraft:strength 1 1", "!attack " + exec.getId());
        assertEquals(host.player.getAttributeValue(Attributes.ATTACK_DAMAGE), lost, 1.0E-3, "a Strength II blow lands");
        List<String> out = fight(host, 300, "[chat] <EXEC_VOID> Nice try...", "!effect minecraft:strength 1 2", "!attack " + exec.getId());
        assertTrue(out.contains("[chat] <EXEC_VOID> Nice try..."), out.toString());
        // Struck with the held wyrmbite (15 a blow): cracked at half its health, it calls the Kernel at 15%. The host has no
        // gravity, so the player thrown up is set back on the floor.
        fight(host, 3000, "[sound] brokenarray:exec_crack", "!tp 0.5 64 0.5", "!attack " + exec.getId());
        // A save and load in the crack starts it again, so phase two still comes.
        TestHost.restart();
        exec = only(host, ExecVoidEntity.class);
        out = fight(host, 3000, "[sound] brokenarray:the_final_execution2", "!tp 0.5 64 0.5", "!attack " + exec.getId());
        assertTrue(out.contains("[chat] <EXEC_VOID> ...You have actually put a crack in me."), out.toString());
        out = fight(host, 3000, "[entity+] brokenarray:kernel", "!tp 0.5 64 0.5", "!attack " + exec.getId());
        assertTrue(out.contains("[chat] <EXEC_VOID> WHY CAN'T YOU JUST FALL??") && out.contains("[sound] brokenarray:exec_kernel"), out.toString());
        float health = exec.getHealth();
        fight(host, 100, "-", "!attack " + exec.getId());
        // Not lower: its wither skulls, killing the Kernel's spiders, heal it as the game's skulls heal their owner.
        assertTrue(exec.getHealth() >= health, "shielded while the Kernel lives");
        KernelEntity kernel = only(host, KernelEntity.class);
        out = fight(host, 3000, "[sound] brokenarray:kernel_death", "!tp 0.5 64 0.5", "!attack " + kernel.getId());
        out.addAll(fight(host, 300, "-"));
        assertTrue(out.contains("[sound] brokenarray:kernel_death") && kernel.isRemoved(), out.toString());
        lost = blow(host, exec, "!attack " + exec.getId());
        assertEquals(0.8 * host.player.getAttributeValue(Attributes.ATTACK_DAMAGE), lost, 1.0E-3, "open to hits again, a blow less its Resistance I");
    }

    @Test
    void kernelBlasterBulletHurtsAndItsWebOnThePlayerBringsItsSkitterAndSpiders() {
        Launcher host = TestHost.quiet();
        TestHost.run("!summon brokenarray:kernel 6.5 64 0.5", "!give brokenarray:wyrmbite", "!tick 1");
        KernelEntity kernel = only(host, KernelEntity.class);
        // Fired as the Kernel fires it (it holds still for its first 20 ticks): from 2 blocks up at a block above the player's feet.
        KernelWebProjectile web = new KernelWebProjectile(kernel.level(), kernel, host.player.position().add(0, 1, 0).subtract(kernel.position().add(0, 2, 0)).normalize());
        web.setPos(kernel.getX(), kernel.getY() + 2, kernel.getZ());
        kernel.level().addFreshEntity(web);
        List<String> out = until(200, "[sound] brokenarray:kernel_summon");
        assertTrue(has(out, "[entity-] brokenarray:kernel_web") && out.contains("[sound] brokenarray:kernel_skitter") && has(out, "[entity+] minecraft:spider"), out.toString());
        // Struck with the held wyrmbite (15 a blow) to half its health, it takes to its blaster on a later roll. The host has
        // no gravity or collision, so the player is set back on the floor meanwhile; then kept 16 blocks off, out of its
        // melee (which holds off its rolls) and far enough that its bullets fly over the spiders it summoned (which the
        // host leaves standing still).
        for (int i = 0; i < 300 && kernel.getHealth() > kernel.getMaxHealth() / 2; i++) fight(host, 5, "-", "!tp 0.5 64 0.5", "!attack " + kernel.getId());
        for (int i = 0; i < 1600 && !has(out, "[sound] brokenarray:kernel_aim"); i++) out = fight(host, 5, "-", "!tp " + (kernel.getX() + 16) + " 64 " + kernel.getZ());
        host.player.setHealth(20.0F);
        for (int t = 0; t < 100 && host.player.getHealth() == 20.0F; t++) out = TestHost.run("!tick 1");
        assertTrue(has(out, "[entity-] brokenarray:kernel_blaster_bullet") && host.player.getHealth() == 18.0F, out + " health " + host.player.getHealth());
    }

    /**
     * What the target loses to the first blow that lands of the lines (ending in an attack), run every 5 ticks of a fight
     * while it is not flashing from an earlier hurt (which would take only what the blow has above that hurt).
     */
    static float blow(Launcher host, LivingEntity target, String... lines) {
        for (int i = 0; i < 100; i++) {
            float before = target.getHealth();
            if (target.hurtTime == 0) TestHost.run(lines);
            if (target.getHealth() < before) return before - target.getHealth();
            fight(host, 5, "-");
        }
        return 0.0F;
    }

    static <T extends Entity> T only(Launcher host, Class<T> type) {
        List<T> found = host.player.serverLevel().getEntitiesOfClass(type, host.player.getBoundingBox().inflate(64));
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    /**
     * Like {@link #until}, tick by tick with the {@code each} lines run every 5 ticks, the player kept from harm by a second
     * of Resistance V, taken again whenever it has run out or been stripped.
     */
    static List<String> fight(Launcher host, int max, String line, String... each) {
        List<String> seen = new ArrayList<>();
        for (int t = 0; t < max && seen.stream().noneMatch(l -> l.startsWith(line)); t++) {
            if (!host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE)) TestHost.run("!effect minecraft:resistance 1 4");
            for (String e : t % 5 == 0 ? each : new String[0]) TestHost.run(e).stream().filter(l -> !l.isEmpty()).forEach(seen::add);
            TestHost.run("!tick 1").stream().filter(l -> !l.isEmpty()).forEach(seen::add);
            assertTrue(host.player.isAlive(), "the player stays up: " + seen);
        }
        return seen;
    }
}
