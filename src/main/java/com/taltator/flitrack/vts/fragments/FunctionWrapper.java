package com.taltator.flitrack.vts.fragments;

import h.a.r.f_2;

/**
 * Adapts an l_2 delegate to the f_2 interface by forwarding a to the delegate's j.
 */
final class FunctionWrapper implements f_2 {
    private final j.z.c.l_2 delegate;
    FunctionWrapper(j.z.c.l_2 delegate) {
        this.delegate=delegate;
    }

    @Override
    public final Object a(Object value) {
        return this.delegate.j(value);
    }

}
