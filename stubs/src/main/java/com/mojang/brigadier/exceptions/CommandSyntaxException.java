// Stand-in for Brigadier's CommandSyntaxException (library): a parse or command error with the input and cursor.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // No stack trace is kept here, while Brigadier enables stack traces by default and also
        // takes an exception type.
        super(message, null, true, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() {
        return message;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (c > CONTEXT_AMOUNT) builder.append("...");
        builder.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
