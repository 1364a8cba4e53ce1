// Stand-in for Brigadier's CommandSyntaxException: what went wrong, optionally where in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(input == null ? message : message + " (after '" + input.substring(0, Math.min(cursor, input.length())) + "')");
        this.rawMessage = message;
        this.input = input;
    }

    public static CommandSyntaxException unknown(String input, int cursor) { return new CommandSyntaxException("Unknown or incomplete command", input, cursor); }

    // The same problem, located at cursor in input.
    public CommandSyntaxException at(String input, int cursor) { return new CommandSyntaxException(rawMessage, input, cursor); }
    public String getInput() { return input; }
}
