// Stand-in for Brigadier's Suggestion (library): a completion text replacing the input from a position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }

    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }
}
