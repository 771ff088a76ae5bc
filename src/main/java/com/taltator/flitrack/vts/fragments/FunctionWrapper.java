package com.taltator.flitrack.vts.fragments;

import io.reactivex.functions.Function;
import kotlin.jvm.functions.Function1;

/**
 * Adapts a Kotlin function delegate to the Rx Function interface by forwarding apply to its invoke.
 */
final class FunctionWrapper implements Function {
    private final Function1 delegate;
    FunctionWrapper(Function1 delegate) {
        this.delegate=delegate;
    }

    @Override
    public final Object apply(Object value) {
        return this.delegate.invoke(value);
    }

}
