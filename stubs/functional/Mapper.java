/*
 * Stand-in for Guava's Function under the shrunk name com/google/common/reflect/l_2$a implements:
 * maps one object to another.
 */
package functional;

public interface Mapper {
    Object apply(Object obj);
}
