/*
 * Stand-ins for the androidx.core font helpers that BackgroundTask kind 17 (emoji2's font-request
 * metadata load) names: FontTypefaceBuilder.impl.createTypeface = TypefaceCompat.createFromFontInfo,
 * FontFileReader.mapFile = TypefaceCompatUtil.mmap, both over the served androidx.core.
 */
package app.typeface

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import java.nio.MappedByteBuffer

object FontTypefaceBuilder {
    val impl = this

    fun createTypeface(context: Context, fonts: Array<FontsContractCompat.FontInfo>, style: Int): Typeface? =
        TypefaceCompat.createFromFontInfo(context, null, fonts, style)
}

object FontFileReader {
    fun mapFile(context: Context, uri: Uri): MappedByteBuffer? =
        TypefaceCompatUtil.mmap(context, null, uri) as MappedByteBuffer?
}
