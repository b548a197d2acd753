/*
 * Uses each brokenarray item through the same console host as the player would: giving it, then
 * using, clicking, pressing keys or attacking, and checking perceived lines, effects, health,
 * inventory and cooldowns. Each test starts with TestHost.fresh(). zombie places a zombie at a
 * fixed spot in front and returns the new one, chosen by its full 20 health. relog disconnects the
 * player on the server thread and logs back in, for the first-login lore book.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.entity.FriendlyKernelEntity;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.item.PlushieRenderState;
import com.jalviren.array.lorebook.LoreBookMod;
import com.jalviren.array.lorebook.LoreBookSavedData;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The mod's items as the player uses them. */
class ItemsTest {

    /** Summons a zombie in front of the player with the given health; returns its entity id. */
    static int zombie(float health) {
        // Every zombie appears at the same spot, two blocks along z from 0.5 64 0.5.
        TestHost.run("!summon minecraft:zombie 0.5 64 2.5");
        ServerLevel level = TestHost.get().player.serverLevel();
        // The new zombie is the one at full 20 health; zombies from earlier calls were set lower
        // or killed. If none has 20, orElseThrow fails the test.
        LivingEntity z = (LivingEntity) WorldTest.alive(level, "minecraft:zombie").stream().filter(e -> ((LivingEntity) e).getHealth() == 20).findFirst().orElseThrow();
        // Health is set after spawning, so a value of 0.5 makes any blow lethal.
        z.setHealth(health);
        return z.getId();
    }

    @Test
    void crownFragmentTurnsFiveHostileKillsIntoAMarkSpentOnUse() {
        Launcher host = TestHost.fresh();
        TestHost.run("!give brokenarray:crown_fragment");
        // Using the fragment before any kill plays no sound.
        assertTrue(TestHost.run("!use").stream().noneMatch(l -> l.startsWith("[sound]")), "no mark yet");
        List<String> out = List.of();
        // Each round kills a zombie at 0.5 health with one attack; out keeps only the last round,
        // in which the fifth kill plays the mark sound.
        for (int i = 0; i < 5; i++) out = TestHost.run("!attack " + zombie(0.5F), "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:ossus_hardlift"), out.toString());
        out = TestHost.run("!use", "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:ossus_empower"), out.toString());
        for (var effect : List.of(MobEffects.POISON, MobEffects.WITHER, MobEffects.CONFUSION, MobEffects.DAMAGE_BOOST, MobEffects.HUNGER)) {
            assertTrue(host.player.hasEffect(effect), effect.toString());
        }
        assertTrue(host.player.getCooldowns().isOnCooldown(ModItems.CROWN_FRAGMENT.get()));
    }

    @Test
    void divineCrownWornGivesItsEffectsAndThreeKeyAbilities() {
        Launcher host = TestHost.fresh();
        // Using the crown puts it on the head, the slot the crown is later taken from; the two
        // ticks apply its effects.
        TestHost.run("!give brokenarray:divine_crown", "!tick 1", "!use", "!tick 2");
        // Max health falls from 20 to 16 while it is worn and returns to 20 once it is off.
        assertEquals(16.0F, host.player.getMaxHealth());
        assertTrue(host.player.hasEffect(MobEffects.DAMAGE_BOOST) && host.player.hasEffect(MobEffects.DAMAGE_RESISTANCE));

        zombie(20);
        // Looks at the zombie's middle, so the key abilities aim at it.
        TestHost.run("!look 0.5 64.5 2.5");
        assertTrue(TestHost.run("!key key.brokenarray.sky_judgement", "!tick 6").contains("[death] zombie (magic)"));
        List<String> out = TestHost.run("!key key.brokenarray.tendril_slam", "!tick 6");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:obsolete_tendril")) && out.contains("[sound] brokenarray:obsolete_bury_hit"), out.toString());
        // Pressing again at once reports 29 seconds left.
        assertTrue(TestHost.run("!key key.brokenarray.tendril_slam", "!tick 6").contains("[actionbar] Tendril Slam ready in 29s"));
        assertTrue(TestHost.run("!key key.brokenarray.summon_transmit", "!tick 6").stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:transmit")));

        // The crown is moved into the inventory and the head emptied; without it, the summon key
        // brings nothing.
        host.player.getInventory().add(host.player.getItemBySlot(EquipmentSlot.HEAD));
        host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        TestHost.run("!tick 1");
        assertEquals(20.0F, host.player.getMaxHealth());
        assertTrue(TestHost.run("!key key.brokenarray.summon_transmit", "!tick 6").stream().noneMatch(l -> l.contains("transmit")));
    }

    @Test
    void reaperScytheExecutesAWoundedMobThenWaitsItsCooldown() {
        Launcher host = TestHost.fresh();
        TestHost.run("!give brokenarray:reaper_scythe", "!tick 1");
        // The held scythe's 11, less the zombie's armor, leaves a wounded zombie below 4, a fifth of its health: executed.
        List<String> out = TestHost.run("!attack " + zombie(14), "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:mortis_execute") && out.contains("[death] zombie (magic)"), out.toString());
        assertTrue(host.player.hasEffect(MobEffects.REGENERATION));
        int second = zombie(15);
        out = TestHost.run("!attack " + second, "!tick 30");
        assertFalse(out.contains("[sound] brokenarray:mortis_execute"), "cooling down");
        // This attack comes 60 ticks after the execution, when the cooldown has run out.
        assertTrue(TestHost.run("!tick 30", "!attack " + second, "!tick 1").contains("[sound] brokenarray:mortis_execute"));
    }

    @Test
    void wyrmbiteBreathBurnsWhatIsInFrontThenCoolsDown() {
        TestHost.fresh();
        TestHost.run("!give brokenarray:wyrmbite", "!effect minecraft:resistance 60 4");
        zombie(20);
        TestHost.run("!look 0.5 64.5 2.5");
        // A single use runs the whole breath, start to end, within 200 ticks and burns the zombie
        // in view.
        List<String> out = TestHost.run("!use", "!tick 200");
        assertTrue(out.contains("[sound] brokenarray:xerathos_breath_start") && out.contains("[sound] brokenarray:xerathos_breath_loop"), out.toString());
        assertTrue(out.contains("[death] zombie (player_attack)") && out.contains("[sound] brokenarray:xerathos_breath_end"), out.toString());
        // A second use after 30 ticks plays no breath sound.
        assertTrue(TestHost.run("!use", "!tick 30").stream().noneMatch(l -> l.contains("xerathos_breath")), "a minute's cooldown");
    }

    @Test
    void gauntletSwitchesModesOnSneakRightClickAndShootsPunchesOrFiresRockets() {
        Launcher host = TestHost.fresh();
        String anim = "[anim] brokenarray:axioms_gauntlet animation.gauntlet.";
        // Giving the gauntlet shows it in finger mode.
        assertTrue(TestHost.run("!give brokenarray:axioms_gauntlet", "!tick 1").contains(anim + "finger"));
        // Two right clicks a tick apart fire only one shot.
        List<String> out = TestHost.run("!click right", "!tick 1", "!click right");
        assertEquals(1, out.stream().filter(l -> l.equals("[sound] brokenarray:gauntlet_pew")).count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:axiom_bullet")));

        TestHost.run("!tick 30", "!sneak on", "!tick 1");
        // Sneaking and right-clicking plays the transition, then the fist animation, within 11
        // ticks.
        out = TestHost.run("!click right", "!sneak off", "!tick 11");
        assertTrue(out.contains("[sound] brokenarray:gauntlet_switch"));
        assertEquals(List.of(anim + "fisttransition", anim + "fist"), out.stream().filter(l -> l.startsWith("[anim]")).toList());
        int target = zombie(20);
        TestHost.run("!look 0.5 64.5 2.5");
        out = TestHost.run("!click left", "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:gauntlet_punch") && out.contains("[sound] brokenarray:axiom_ex_impact"), out.toString());
        // 18 against armor 2 deals 17.712, so 20 − 17.712 = 2.288 is left.
        assertEquals(2.288F, ((LivingEntity) host.player.serverLevel().getEntity(target)).getHealth(), 1.0E-4F, "18 less the zombie's 2 armor");
        // A right press held 110 ticks, then let go, lands the charged punch (40), which a full-health zombie doesn't survive.
        // The first zombie has meanwhile walked into the player, where no punch reaches; a new one stands in front.
        TestHost.run("!effect minecraft:resistance 60 4", "!tick 30", "!click right down", "!tick 110");
        zombie(20);
        out = TestHost.run("!click right up", "!tick 1");
        assertTrue(out.contains("[death] zombie (player_attack)"), out.toString());

        // A second switch goes from fist to rocket mode, so the modes cycle finger, fist, rocket.
        out = TestHost.run("!tick 30", "!sneak on", "!tick 1", "!click right", "!sneak off", "!tick 11");
        assertEquals(List.of(anim + "rockettransition", anim + "rocket"), out.stream().filter(l -> l.startsWith("[anim]")).toList());
        out = TestHost.run("!click left", "!tick 1");
        assertTrue(out.contains("[sound] brokenarray:gauntlet_rocket") && out.stream().anyMatch(l -> l.startsWith("[entity+] brokenarray:axiom_rocket")), out.toString());
    }

    @Test
    void plushiesSqueakAndTetoSometimesVineBooms() {
        TestHost.fresh();
        // Each pair holds a plushie's item name prefix and the sound its use must play.
        String[][] plushies = {{"hazel", "plushie_squeak"}, {"tiffy", "plushie_squeak"}, {"legendsnd", "plushie_squeak"}, {"agnes", "agnes"},
                {"miyabi", "plushie_squeak"}, {"okayu", "okayu"}};
        for (String[] p : plushies) {
            TestHost.run("!give brokenarray:" + p[0] + "_plushie", "!tick 1");
            assertTrue(TestHost.run("!use").contains("[sound] brokenarray:" + p[1]), p[0]);
            assertTrue(PlushieRenderState.isSqueaking());
            // A second use at once is silent during the cooldown.
            assertTrue(TestHost.run("!use").stream().noneMatch(l -> l.startsWith("[sound] brokenarray:")), p[0] + " cooling down");
            TestHost.run("!tick 11");
            // Inventory slot 0 is emptied before the next plushie is given.
            TestHost.get().player.getInventory().setItem(0, ItemStack.EMPTY);
        }
        TestHost.run("!give brokenarray:teto_plushie", "!tick 1");
        List<String> out = List.of();
        // Each use comes 11 ticks after the last and must play the teto sound or the vine boom,
        // for up to 600 tries.
        for (int i = 0; i < 600 && !out.contains("[sound] brokenarray:vineboom"); i++) {
            out = TestHost.run("!use", "!tick 11");
            assertTrue(out.contains("[sound] brokenarray:teto") || out.contains("[sound] brokenarray:vineboom"), out.toString());
        }
        assertTrue(out.contains("[sound] brokenarray:vineboom") && out.contains("[item] brokenarray:teto_plushie brokenarray:vineboom 1.0"), out.toString());
        // Only the mod's sounds count: fake footsteps, whose thread steps on in real time, may still sound from an earlier test.
        assertTrue(TestHost.run("!use", "!tick 40").stream().noneMatch(l -> l.startsWith("[sound] brokenarray:")), "the vine boom's longer cooldown");
        assertTrue(TestHost.run("!tick 10", "!use").stream().anyMatch(l -> l.startsWith("[sound] brokenarray:")));
    }

    @Test
    void coreRemoteBringsOutAFriendlyKernelOwnedByThePlayer() {
        Launcher host = TestHost.fresh();
        TestHost.run("!give brokenarray:core_remote");
        // The kernel appears at 0.5 64.0 0.5 and belongs to the user.
        assertTrue(TestHost.run("!use").contains("[entity+] brokenarray:friendly_kernel at 0.5 64.0 0.5"));
        FriendlyKernelEntity kernel = (FriendlyKernelEntity) WorldTest.alive(host.player.serverLevel(), "brokenarray:friendly_kernel").get(0);
        assertEquals(host.player.getUUID(), kernel.getOwnerUUID());
        assertTrue(host.player.getMainHandItem().isEmpty(), "spent");
        // In creative mode a second use spawns a second kernel and keeps the remote in hand.
        TestHost.run("!gamemode creative", "!give brokenarray:core_remote", "!use");
        assertEquals(2, WorldTest.alive(host.player.serverLevel(), "brokenarray:friendly_kernel").size());
        assertEquals(ModItems.CORE_REMOTE.get(), host.player.getMainHandItem().getItem(), "kept in creative");
    }

    static List<String> relog(Launcher host) {
        // The disconnect is queued on the server thread; one tick runs it before the login.
        host.server.execute(() -> host.player.connection.disconnect(Component.literal("relog")));
        return TestHost.run("!tick 1", "!login");
    }

    @Test
    void loreBookIsGivenAtFirstLoginUnlocksNearbyEntriesAndOpensItsScreen() {
        Launcher host = TestHost.fresh();
        // Removing the given marker and the Hazel unlock makes the next login behave as a first
        // one.
        LoreBookSavedData.get(host.server).getUnlocked(host.player.getUUID()).removeAll(Set.of("__book_given__", "hazel"));
        List<String> out = relog(host);
        assertTrue(out.contains("[payload] brokenarray:sync_lore_book"), out.toString());
        assertEquals(LoreBookMod.LORE_BOOK.get(), host.player.getInventory().getItem(0).getItem());
        // A second login must not add another book.
        relog(host);
        assertTrue(host.player.getInventory().getItem(1).isEmpty(), "given only once");

        TestHost.run("!give brokenarray:lore_book", "!summon brokenarray:hazel 4 64 4");
        // Within 41 ticks near Hazel the entry unlocks and is synced to the client.
        out = TestHost.run("!tick 41");
        assertTrue(out.contains("[payload] brokenarray:sync_lore_book"), out.toString());
        assertTrue(LoreBookSavedData.get(host.server).isUnlocked(host.player.getUUID(), "hazel"));
        out = TestHost.run("!use", "!tick 1");
        assertTrue(out.contains("[screen] LoreBookScreen") && out.contains("[gui] texture brokenarray:textures/gui/lore/hazel.png"), out.toString());
        // Hazel, the eighth entry, is the fourth cell of the second row of the book centred in the 854x480 window.
        out = TestHost.run("!click left 390 205", "!tick 1", "!key 256");
        assertTrue(out.contains("[gui] text She was once a"), out.toString());
    }

    @Test
    void creativeTabListsTheModsItemsWithTheLoreBookFirst() {
        TestHost.fresh();
        List<String> out = TestHost.run("!gamemode creative", "!key key.inventory");
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("brokenarray:brokenarray_tab"));
        assertEquals(ModItems.VOID.get(), tab.getIconItem().getItem());
        // Expected: every registered brokenarray item except the gauntlet.
        List<String> mod = BuiltInRegistries.ITEM.stream().filter(i -> BuiltInRegistries.ITEM.getKey(i).getNamespace().equals("brokenarray")
                && i != ModItems.AXIOMS_GAUNTLET.get()).map(i -> BuiltInRegistries.ITEM.getKey(i).toString()).toList();
        // The tab line must begin with the lore book, so it comes first.
        String line = out.stream().filter(l -> l.startsWith("[creative] The Broken Array: brokenarray:lore_book ")).findFirst().orElseThrow(() -> new AssertionError(out));
        List<String> shown = List.of(line.substring(line.indexOf(": ") + 2).split(" "));
        // Equal sets and equal sizes together mean each item shows exactly once.
        assertEquals(Set.copyOf(mod), Set.copyOf(shown));
        assertEquals(mod.size(), shown.size());
        TestHost.run("!key 256");
    }
}
