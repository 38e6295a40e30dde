/*
 * Filters the types given to b, keeping each element whose class from c.d is not an interface,
 * then hands the filtered result to the superclass; c ignores its argument.
 */
package com.google.common.reflect;

import com.google.common.collect.A0_2;
import com.google.common.collect.M0_2;
import com.google.common.collect.y0_2;

public final class i_2 extends TypeToken.i_2.c_2<Object> {
    public i_2(TypeToken.i_2 delegate) {
        super(delegate);
    }

    @Override
    public final A0_2 b(y0_2 types) {
        A0_2.a_2 builder = A0_2.v();
        for (Object obj : types) {
            // Interfaces are dropped here, so the superclass only ever sees non-interface types.
            if (!c.d(obj).isInterface()) {
                builder.b(obj);
            }
        }
        return super.b(builder.d());
    }

    @Override
    public final Iterable<Object> c(Object obj) {
        return M0_2.F();
    }
}
