// Stand-in for Brigadier's SuggestionProvider (library).
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
