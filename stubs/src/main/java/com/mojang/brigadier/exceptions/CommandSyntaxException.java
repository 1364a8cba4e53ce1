// Stand-in for Brigadier's CommandSyntaxException: what went wrong, optionally where in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(input == null ? message : message + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]");
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException unknown(String input, int cursor) { return new CommandSyntaxException("Unknown or incomplete command", input, cursor); }

    // The same problem, located at cursor in input.
    public CommandSyntaxException at(String input, int cursor) { return new CommandSyntaxException(rawMessage, input, cursor); }
    public String getRawMessage() { return rawMessage; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
