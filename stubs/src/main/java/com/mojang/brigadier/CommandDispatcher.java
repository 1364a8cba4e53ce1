// Stand-in for Brigadier's CommandDispatcher: a real command tree; parses space-separated input and runs the matched node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // Registering a literal that already exists merges the new children into it.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // This stub returns the node already in the tree when the name was taken, unlike
        // Brigadier, which returns the newly built node.
        return root.getChild(built.getName()) instanceof LiteralCommandNode<S> merged ? merged : built;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = walk(root, input, 0, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    // cursor is where the next word starts; past the end means all input is consumed.
    private Command<S> walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (cursor > input.length()) {
            if (node.getCommand() != null) return node.getCommand();
            throw CommandSyntaxException.unknown(input, input.length());
        }
        int space = input.indexOf(' ', cursor);
        int wordEnd = space < 0 ? input.length() : space;
        CommandNode<S> literal = node.getChild(input.substring(cursor, wordEnd));
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return walk(literal, input, wordEnd + 1, source, arguments);
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            int end = argument.getType().greedy() ? input.length() : wordEnd;
            try {
                arguments.put(child.getName(), argument.getType().parse(input.substring(cursor, end)));
                return walk(child, input, end + 1, source, arguments);
            } catch (CommandSyntaxException exception) {
                arguments.remove(child.getName());
                if (failure == null) failure = exception.getInput() == null ? exception.at(input, cursor) : exception;
            }
        }
        throw failure != null ? failure : CommandSyntaxException.unknown(input, cursor);
    }
}
