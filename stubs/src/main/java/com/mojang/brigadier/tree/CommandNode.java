// Stand-in for Brigadier's CommandNode: a literal node (no type) or an argument node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;
    private SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** A node registered again under the same name replaces the earlier one. */
    public void addChild(CommandNode<S> node) {
        // Brigadier instead merges a same-named node into the existing one, keeping its children
        // and taking any new command.
        children.put(node.getName(), node);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(SuggestionProvider<S> suggestions) {
        this.suggestions = suggestions;
    }

    /** The token this node takes from the start of {@code remaining}, or null when it doesn't match. */
    public String read(String remaining) {
        if (type != null) return type.read(remaining);
        boolean matches = remaining.startsWith(name)
            && (remaining.length() == name.length() || remaining.charAt(name.length()) == ' ');
        return matches ? name : null;
    }
}
