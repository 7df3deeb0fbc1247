// Stand-in for Brigadier's StringArgumentType: single words and greedy strings.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String read(String remaining) {
        // word takes anything up to a space, while Brigadier's word stops at characters other than
        // letters, digits and _-.+.
        String token = greedy ? remaining : remaining.split(" ", 2)[0];
        return token.isEmpty() ? null : token;
    }
}
