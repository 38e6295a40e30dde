/*
 * Creation extras that start with every entry of initialExtras copied into their own map.
 */
package R

public class MutableCreationExtras(
    initialExtras: CreationExtras,
) : CreationExtras() {
    init {
        extras.putAll(initialExtras.extras)
    }
}
