/*
 * A Guava Function that casts each input to Type and passes it to l_2.e_2.c.b.
 */
package com.google.common.reflect;

import java.lang.reflect.Type;

import com.google.common.base.Function;

public final class l_2$a implements Function<Object, Object> {
    @Override // com.google.common.base.Function
    public final Object apply(Object obj) {
        return l_2.e_2.c.b((Type) obj);
    }
}
