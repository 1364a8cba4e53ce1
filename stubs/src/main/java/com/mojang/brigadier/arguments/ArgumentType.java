// Stand-in for Brigadier's ArgumentType: parses one word, or the rest of the line when greedy.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Takes the word as a String here; Brigadier's parse reads from a StringReader.
     */
    T parse(String text) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
