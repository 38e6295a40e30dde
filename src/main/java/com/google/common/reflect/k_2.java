/*
 * Walks reflective types and sends each one to a handler chosen by its kind. Subclasses must
 * supply the type-variable and wildcard handlers, and may override the class, array and
 * parameterized ones, which do nothing by default. The collection in a records the types already
 * visited.
 */
package com.google.common.reflect;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.HashSet;

import numeric.CharTable;
import pool.PoolEntry;

public abstract class k_2 {
    public final AbstractCollection a;

    /**
     * Mode 1 backs a with an ArrayDeque of initial capacity 20. Every other mode uses a HashSet,
     * and that is what lets b skip repeats.
     */
    public k_2(int mode) {
        switch (mode) {
            case 1:
                char[] chars = CharTable.CHARS;
                this.a = new ArrayDeque(20);
                break;
            default:
                this.a = new HashSet();
                break;
        }
    }

    // Keeps at most 20 entries for reuse.
    public void a(PoolEntry entry) {
        // Works only for mode 1; any other mode leaves a HashSet in a, and this cast throws
        // ClassCastException.
        ArrayDeque deque = (ArrayDeque) this.a;
        if (deque.size() < 20) {
            deque.offer(entry);
        }
    }

    public void b(Type... typeArr) {
        for (Type type : typeArr) {
            // With a HashSet, add returns false for a type already seen, so each type is handled
            // once. With an ArrayDeque, add always succeeds and nothing is skipped.
            if (type != null && this.a.add(type)) {
                try {
                    if (type instanceof TypeVariable) {
                        f((TypeVariable) type);
                    } else if (type instanceof WildcardType) {
                        g((WildcardType) type);
                    } else if (type instanceof ParameterizedType) {
                        e((ParameterizedType) type);
                    } else if (type instanceof Class) {
                        c((Class) type);
                    } else {
                        if (!(type instanceof GenericArrayType)) {
                            throw new AssertionError("Unknown type: " + type);
                        }
                        d((GenericArrayType) type);
                    }
                } catch (Throwable th) {
                    // Removing the type on failure lets a later call visit it again instead of
                    // treating it as done.
                    this.a.remove(type);
                    throw th;
                }
            }
        }
    }

    public void c(Class<?> cls) {
    }

    public void d(GenericArrayType genericArrayType) {
    }

    public void e(ParameterizedType parameterizedType) {
    }

    public abstract void f(TypeVariable<?> typeVariable);

    public abstract void g(WildcardType wildcardType);
}
