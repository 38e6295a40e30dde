/*
 * Hashes a PIN with a salt and reports whether a PIN has been stored.
 */
package app.iconloader

import app.launcher.DesktopConfigStore
import java.security.MessageDigest

/** PIN hashing and presence check. */
class PinManager(val preferences: DesktopConfigStore) {
    /**
     * True only when both the hash key and the salt key hold a value.
     */
    fun isPinSet(): Boolean = preferences.launcherPrefs.getString("pin_hash", null) != null &&
        preferences.launcherPrefs.getString("pin_salt", null) != null

    companion object {
        fun hashPin(pin: String, salt: String): String {
            // PIN and salt are joined with a colon, and the 32-byte digest becomes 64 lowercase
            // hex digits.
            val bytes = MessageDigest.getInstance("SHA-256").digest("$pin:$salt".toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
