// Stand-in for Brigadier's BoolArgumentType: reads exactly "true" or "false".
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() { }
    public static BoolArgumentType bool() { return new BoolArgumentType(); }
    public static boolean getBool(CommandContext<?> context, String name) { return context.getArgument(name, Boolean.class); }

    @Override
    public Boolean parse(String text) throws CommandSyntaxException {
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        // This stub builds its own message rather than Brigadier's built-in invalid-boolean error.
        throw new CommandSyntaxException("Not a boolean: " + text + " (type true or false)");
    }
}
