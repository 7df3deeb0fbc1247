// Stand-in for Cobblemon's EventObservable: handlers called in order for each posted event.
package com.cobblemon.mod.common.api.reactive;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventObservable<T> {
    private final List<Function1<? super T, Unit>> handlers = new CopyOnWriteArrayList<>();

    public void subscribe(Function1<? super T, Unit> handler) {
        handlers.add(handler);
    }

    public void post(T event) {
        handlers.forEach(handler -> handler.invoke(event));
    }
}
