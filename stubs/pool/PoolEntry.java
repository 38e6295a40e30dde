/*
 * Stand-in for Glide's Poolable under the name com/google/common/reflect/k_2 queues: a key that
 * goes back to its pool for reuse.
 */
package pool;

public interface PoolEntry {
}
