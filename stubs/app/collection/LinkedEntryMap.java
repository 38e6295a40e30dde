/*
 * Stand-in for androidx.arch.core's SafeIterableMap under the shrunk name app/lifecycle/
 * SavedStateRegistry uses: a linked list of key/value nodes (head, tail, size) that the registry
 * appends to itself, and getNode to find a key's node.
 */
package app.collection;

public class LinkedEntryMap<K, V> {
    public Node<K, V> head;
    public Node<K, V> tail;
    public int size;

    public Node<K, V> getNode(K key) {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    public static class Node<K, V> {
        public final K key;
        public final V value;
        public Node<K, V> next;
        public Node<K, V> previous;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
