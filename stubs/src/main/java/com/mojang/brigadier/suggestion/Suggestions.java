// Stand-in for Brigadier's Suggestions: the completion texts offered.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    /**
     * These are plain strings, unlike Brigadier's Suggestion objects with ranges.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    public List<String> getList() {
        return list;
    }
}
