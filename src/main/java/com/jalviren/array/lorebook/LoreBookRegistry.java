/*
 * Holds a fixed, ordered catalogue of lore-book entries keyed by string id, filled once when the
 * class is first loaded and never changed afterwards. The static block calls reg for each entry,
 * and reg builds the texture path from the id before storing the entry. Callers read the catalogue
 * through all, get and exists, so an id acts as the single key for name, description, texture and
 * category. The private constructor leaves the class usable only through these static methods.
 */
package com.jalviren.array.lorebook;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LoreBookRegistry {

    /**
     * A LinkedHashMap keeps the order in which the static block registers entries, so iterating
     * all() yields them in that same order. Registering an existing id again would replace its
     * entry but leave it in its first position.
     */
    private static final LinkedHashMap<String, LoreBookEntry> ENTRIES = new LinkedHashMap<>();

    static {
        // Order in this block sets the iteration order of all(). The id is the lookup key and also
        // forms the texture file name, while the second argument is only the display name.
        reg("convex",     "Convex",
            "She controls the caves. She doesn't want you to meet the same fate as her.",
            LoreBookEntry.Category.VOID_ENTITY);
        reg("atlas",      "Atlas",
            "He can disguise into various of things, possessing it's body and capable to possess the player if outsmarted.",
            LoreBookEntry.Category.VOID_ENTITY);
        reg("pack",       "Pack",
            "Pack is never alone, it will always be with a hoard of it's own territory, once being someone's pet.",
            LoreBookEntry.Category.MAIN);
        reg("nearby",     "Nearby",
            "Here I am.",
            LoreBookEntry.Category.MAIN);
        reg("invalid",    "Invalid",
            "Here we are",
            LoreBookEntry.Category.MAIN);
        reg("frequency",  "Frequency",
            "It is never alone. It can mark you as a target and make sure you leave the area before it's too late.",
            LoreBookEntry.Category.MAIN);
        reg("broadcast",  "Broadcast",
            "Welcome to it's show, once you are invited, you are needed to run, run, run.",
            LoreBookEntry.Category.VOID_ENTITY);
        reg("hazel",      "Hazel",
            "She was once a player, enjoying a Minecraft SMP with her boyfriend, until something bad happened to them. Getting removed from the world",
            LoreBookEntry.Category.MAIN);
        // The id and display name can differ. Lookups and the texture path use "fake_player", and
        // the name "Jacob" appears only in the entry.
        reg("fake_player", "Jacob",
                "i'm sorry i could not protect you, hazel",
                LoreBookEntry.Category.MAIN);
        reg("ansky", "Ansky",
                "The world's energy, consuming everthing and anyone, to it's own world",
                LoreBookEntry.Category.MAIN);
        reg("vexorath", "Vexorath",
                "The World's Fracture, never look at it, never approach it, never stay near it",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("static", "Static",
                "It hears everytime you move, it hears your breathing, behind your back, slowly approaching you. Tuning in your footsteps.",
                LoreBookEntry.Category.MAIN);
        reg("thren", "Thren",
                "It watches in silence. The moment your gaze meets its hollow, it vanishes — but sometimes, it lingers. Those who linger with it never feel quite right after.",
                LoreBookEntry.Category.MAIN);
        reg("zerobzero", "0b0",
                "The base-2 system of the Minecraft's data, similar to a similar counterpart.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("axiom", "Axiom",
                "The power of all enchants and algorithm. It's the ruler of the enchanting and all numbers.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("stellan", "Stellan",
                "Do not look at it. He knows everything. He has seen everything. He will make you learn everything.",
                LoreBookEntry.Category.VOID_ENTITY);
        // Entries in one category need not be registered together. Categories are interleaved
        // here, so grouping by category has to be done by the reader of all().
        reg("galgalim", "Galgalim",
                "REALITY IS CRUMBLING DO NOT BELIEVE THE LIES FOR THE SKY IS BUT A SHROUD OVER THE THOUSAND BURNING EYES THAT WATCH YOUR EVERY THOUGHT",
                LoreBookEntry.Category.VOIDBORN);
        reg("tenebris", "Tenebris",
                "The crowned hollow. Its roots grow where light cannot reach. Do not disturb what sleeps beneath.",
                LoreBookEntry.Category.VOIDBORN);
        reg("iris", "Iris",
                "Do not look it is not real we were never real. Reality is breaking.",
                LoreBookEntry.Category.VOIDBORN);
        reg("transmit", "Transmit",
                "Once was a tool to transmit data, later being thrown away discarded.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("mortis", "Mortis",
                "The reaper, cloaked in the velvet silence of the VOID.",
                LoreBookEntry.Category.VOIDBORN);
        reg("obsolete", "Obsolete",
                "Obsolete destruction, living in a realm of shattered creations.",
                LoreBookEntry.Category.VOIDBORN);
        reg("ossus", "Ossus",
                "It was here before anything else was built.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("execvoid", "Exec Void",
                "The ruler of the Array. He controls everyone around his fingers, with his machine, Kernel.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("kernel", "Kernel",
                "The strongest being, powered by the arachnids, being a sentinel for EXEC_VOID's power.",
                LoreBookEntry.Category.VOID_ENTITY);
        reg("xerathos", "Xerathos",
                "The hollow serpent. It burrows beneath reality, emerging only to consume.",
                LoreBookEntry.Category.VOIDBORN);
        // These TRUE_FORM entries are registered last, so they come last when all() is iterated.
        reg("true_convex", "True Convex",
                "The real form behind Hazel. What was once human is now something beyond recognition. She will never stop hunting.",
                LoreBookEntry.Category.TRUE_FORM);
        reg("true_atlas", "True Atlas",
                "The real form behind Jacob. Deception was only the beginning. His true power is absolute.",
                LoreBookEntry.Category.TRUE_FORM);
        reg("reinforcedossus", "Reinforced Ossus",
                "A stronger iteration. It remembers how you fought the last one.",
                LoreBookEntry.Category.TRUE_FORM);
        reg("axiom_ex", "Axiom EX",
                "The enhanced iteration. Upgraded hardware, upgraded threat. score: player=1. axiom=0. recalculating...",
                LoreBookEntry.Category.TRUE_FORM);
    }

    /**
     * This is the only place entries are added. It runs solely from the static initializer, which
     * is why the map is complete before any public method can read it.
     */
    private static void reg(String id, String name, String description,
                             LoreBookEntry.Category cat) {
        // The texture path is built from the resource namespace, a fixed folder and the id. For
        // example, "true_atlas" gives "brokenarray:textures/gui/lore/true_atlas.png", so each id
        // needs a matching image file of that name.
        String tex = "brokenarray:textures/gui/lore/" + id + ".png";
        ENTRIES.put(id, new LoreBookEntry(id, name, description, tex, cat));
    }

    public static Map<String, LoreBookEntry> all() {
        // This is a read-only view over the live map rather than a copy. Callers cannot add or
        // remove entries, and they see the registration order.
        return Collections.unmodifiableMap(ENTRIES);
    }

    public static LoreBookEntry get(String id) {
        // An id that was never registered returns null, so callers must check for null or call
        // exists first.
        return ENTRIES.get(id);
    }

    public static boolean exists(String id) {
        // This checks only whether the id is registered. It says nothing about whether any player
        // has unlocked the entry.
        return ENTRIES.containsKey(id);
    }

    private LoreBookRegistry() {}
}
