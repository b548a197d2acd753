/*
 * Picks splash texts the same way MenuArtRegistry picks art: a fixed list and one static index,
 * chosen at random on the first getCurrent and moved by rotate to a different random entry.
 */
package com.jalviren.array.client.menu;

import java.util.List;
import java.util.Random;

public class SplashRegistry {

    private static final Random RANDOM = new Random();

    private static final List<String> SPLASHES = List.of(
            "Do not look behind you!",
            "He is no more.",
            "Be not afraid.",
            "Trust no one.",
            "It's watching.",
            "Can you hear it?",
            "Don't blink.",
            "The void awaits.",
            "Run.",
            "You are not safe",
            "They were just players...",
            "★★★",
            "☾☾☾",
            "Count the eyes.",
            "The roots grow deeper.",
            "It is not real."
    );

    /**
     * -1 means nothing has been picked yet; getCurrent also redraws any index outside the list.
     */
    private static int currentIndex = -1;

    public static String getCurrent() {
        if (currentIndex < 0 || currentIndex >= SPLASHES.size()) {
            currentIndex = RANDOM.nextInt(SPLASHES.size());
        }
        return SPLASHES.get(currentIndex);
    }

    public static void rotate() {
        // With one entry or none, the loop below could never find a different index.
        if (SPLASHES.size() <= 1) return;
        int next;
        do {
            // Repeats until the draw differs from the current index, so the splash always changes
            // on rotate.
            next = RANDOM.nextInt(SPLASHES.size());
        } while (next == currentIndex);
        currentIndex = next;
    }
}
