/*
 * Extension functions that forward Size and SizeF values to the Bundle member methods with the
 * same names, since a member always wins over an extension.
 */
package util.bundle

import android.annotation.TargetApi
import android.os.Bundle
import android.util.Size
import android.util.SizeF

@TargetApi(21)
fun Bundle.putSize(key: String, size: Size?) = putSize(key, size)

@TargetApi(21)
fun Bundle.putSizeF(key: String, f: SizeF?) = putSizeF(key, f)
