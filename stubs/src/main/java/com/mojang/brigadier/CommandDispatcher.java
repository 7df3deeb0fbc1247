// Stand-in for Brigadier's CommandDispatcher: a small working parser, executor and completer over
// literal and argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            CommandNode<S> next = null;
            // The first usable child that matches wins, in registration order, while Brigadier
            // prefers a matching literal and keeps the best parse.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                String token = child.read(input.substring(cursor));
                if (token == null) continue;
                if (child.getType() != null) arguments.put(child.getName(), token);
                cursor += token.length();
                next = child;
                break;
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command at position " + cursor + ": " + input);
            node = next;
            if (cursor < input.length()) {
                if (input.charAt(cursor) != ' ') throw new CommandSyntaxException("Expected whitespace at position " + cursor + ": " + input);
                cursor++;
            }
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completes the last word of a partial input; literals complete by prefix, arguments ask their provider. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int start = 0;
        int space;
        // Input is split on spaces, so an earlier greedy argument takes only one word.
        while ((space = input.indexOf(' ', start)) >= 0) {
            String word = input.substring(start, space);
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source) && child.read(word) != null) {
                    if (child.getType() != null) arguments.put(child.getName(), word);
                    next = child;
                    break;
                }
            }
            if (next == null) return Suggestions.empty();
            node = next;
            start = space + 1;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.getType() == null) {
                // This prefix test is case-sensitive, while Brigadier compares in lower case.
                if (child.getName().startsWith(builder.getRemaining())) builder.suggest(child.getName());
            } else if (child.getSuggestions() != null) {
                try {
                    // The returned future is dropped, so only what the provider adds to builder is
                    // offered, while Brigadier merges the returned futures.
                    child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), builder);
                } catch (CommandSyntaxException ignored) {
                    // A provider that fails offers nothing.
                }
            }
        }
        return builder.buildFuture();
    }
}
