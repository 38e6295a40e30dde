/*
 * Stand-in for Guava's Types under its shrunk name, for what com/google/common/reflect/l_2$a calls:
 * the JavaVersion in force (e_2.c) and the name it gives a type (b).
 */
package com.google.common.reflect;

import java.lang.reflect.Type;

public final class l_2 {
    public static final class e_2 {
        public static final e_2 c = new e_2();

        public String b(Type type) {
            return type.getTypeName();
        }
    }
}
