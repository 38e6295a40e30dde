/*
 * A Mapper that casts each input to Type and passes it to l_2.e_2.c.b.
 */
package com.google.common.reflect;

import java.lang.reflect.Type;

import functional.Mapper;

public final class l_2$a implements Mapper {
    @Override // functional.Mapper
    public final Object apply(Object obj) {
        return l_2.e_2.c.b((Type) obj);
    }
}
