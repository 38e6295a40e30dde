/*
 * Stand-in for Glide's Util under the name com/google/common/reflect/k_2 reads (its class is
 * loaded by the key pool's constructor): the hex digits Glide formats keys with.
 */
package numeric;

public final class CharTable {
    public static final char[] CHARS = "0123456789abcdef".toCharArray();
}
