// Stand-in for Brigadier's Suggestions (library): an ordered set of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * Sorts by text ignoring case, but keeps no shared range and does not widen suggestions to a
     * common start, unlike Brigadier.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        LinkedHashSet<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions s : input) all.addAll(s.getList());
        List<Suggestion> sorted = new ArrayList<>(all);
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }

    @Override
    public String toString() {
        return "Suggestions" + suggestions;
    }
}
