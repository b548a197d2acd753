// Stand-in for Minecraft's SharedSuggestionProvider (host): filters candidate words against what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(String[] strings, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String s : strings) {
            if (matchesSubStr(typed, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        }
        return builder.buildFuture();
    }

    /**
     * Here a word may start after _ . : or /; Minecraft only counts an underscore.
     */
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; i <= candidate.length(); i++) {
            boolean wordStart = i == 0 || "_.:/".indexOf(candidate.charAt(i - 1)) >= 0;
            if (wordStart && candidate.startsWith(input, i)) return true;
        }
        return false;
    }
}
