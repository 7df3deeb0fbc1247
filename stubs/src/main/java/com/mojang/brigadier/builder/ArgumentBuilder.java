// Stand-in for Brigadier's ArgumentBuilder: children, requirement and command of a node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    protected abstract T getThis();

    protected abstract CommandNode<S> createNode();

    public T then(ArgumentBuilder<S, ?> argument) {
        // The child is built only in build(), so later changes to it still count, while Brigadier
        // builds it here at once.
        children.add(argument);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode();
        node.setRequirement(requirement);
        node.setCommand(command);
        for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
        return node;
    }
}
