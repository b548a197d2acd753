/*
 * Holds a fixed list of title-art textures and one static current index. The first getCurrent
 * picks the index at random, and rotate moves it to a different random entry, so every title
 * screen shows the art chosen last.
 */
package com.jalviren.array.client.menu;

import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public class MenuArtRegistry {

    private static final Random RANDOM = new Random();

    private static final List<ResourceLocation> ARTS = List.of(
            res("tba-0b0"),
            res("tba-ansky"),
            res("tba-broadcast"),
            res("tba-convex"),
            res("tba-end"),
            res("tba-equation"),
            res("tba-mineshaft"),
            res("tba-stalk"),
            res("tba-static1"),
            res("tba-static2"),
            res("tba-stellan"),
            res("tba-hazel1"),
            res("tba-hazel2"),
            res("tba-hazel3"),
            res("tba-vexorath")
    );

    /**
     * -1 means nothing has been picked yet.
     */
    private static int currentIndex = -1;

    private static ResourceLocation res(String name) {
        // For example, res("tba-end") gives brokenarray:textures/gui/title/tba-end.png.
        return ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/gui/title/" + name + ".png");
    }

    public static ResourceLocation getCurrent() {
        if (currentIndex < 0 || currentIndex >= ARTS.size()) {
            currentIndex = RANDOM.nextInt(ARTS.size());
        }
        return ARTS.get(currentIndex);
    }

    public static void rotate() {
        // With one entry or none there is no different index to find, and the loop below would
        // never end.
        if (ARTS.size() <= 1) return;
        int next;
        do {
            // Redraws until the pick differs from the current index, so two arts in a row always
            // differ; while the index is still -1 the first draw ends the loop.
            next = RANDOM.nextInt(ARTS.size());
        } while (next == currentIndex);
        currentIndex = next;
    }

    public static int getCount() {
        return ARTS.size();
    }
}
