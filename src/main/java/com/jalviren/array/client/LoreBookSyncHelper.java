/*
 * Passes a synced set of unlocked lore entries into LoreBookScreen's client state.
 */
package com.jalviren.array.client;

import com.jalviren.array.lorebook.LoreBookScreen;

import java.util.Set;

public class LoreBookSyncHelper {

    public static void handleSync(Set<String> unlocked) {
        LoreBookScreen.setClientUnlocked(unlocked);
    }
}
