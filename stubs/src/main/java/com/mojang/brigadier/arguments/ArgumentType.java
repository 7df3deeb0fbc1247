// Stand-in for Brigadier's ArgumentType: reads its token from the rest of the input.
package com.mojang.brigadier.arguments;

/**
 * Brigadier's parses a typed value from a StringReader; this only hands back the raw text.
 */
public interface ArgumentType<T> {
    /** The part of {@code remaining} this argument takes, or null when it takes nothing. */
    String read(String remaining);
}
