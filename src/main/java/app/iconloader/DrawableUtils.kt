/*
 * Helpers that turn package and resource data into drawables and check them: reflective icon
 * lookups on PackageManager, XML attribute search, downsampled bitmap decoding, picking a sample
 * colour from a bitmap and dropping drawables that are not wide enough. The functions share no
 * state and report failure as null or -1 instead of throwing.
 */
package app.iconloader

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Parcelable
import android.util.TypedValue
import kotlin.math.max

/**
 * Вспомогательные функции для загрузки и проверки Drawable из пакетов и ресурсов.
 */
object DrawableUtils {
    val DEFAULT_COLOR: Int = Color.rgb(49, 78, 121)

    class Item(val name: String, val index: Int) {
        var dirty: Boolean = false
        var cached: Boolean = false

    }

    /**
     * Вызывает метод PackageManager с именем [methodName] через рефлексию; при ошибке повторяет
     * с типом параметра ApplicationInfo или ComponentName.
     */
    fun loadIconViaMethod(manager: PackageManager, methodName: String, parcelable: Parcelable): Drawable? =
        runCatching {
            // getMethod needs exact parameter types, so this first try uses the argument's runtime
            // class; a result that is not a Drawable becomes null.
            PackageManager::class.java.getMethod(methodName, parcelable.javaClass).invoke(manager, parcelable) as? Drawable
        }.getOrElse {
            runCatching {
                // On failure, retries with a declared type, e.g.
                // getApplicationIcon(ApplicationInfo) or getActivityIcon(ComponentName). Any error
                // here yields null.
                val paramType = if (parcelable is ApplicationInfo) {
                    ApplicationInfo::class.java
                } else {
                    ComponentName::class.java
                }
                PackageManager::class.java.getMethod(methodName, paramType)
                    .invoke(manager, parcelable) as? Drawable
            }.getOrNull()
        }

    /** Найти индекс атрибута в XML-парсере: сначала по id ресурса, затем по имени. */
    fun findAttributeIndex(parser: XmlResourceParser, resId: Int, attrName: String): Int {
        // Two passes make a resource-id match win over a name match, even when the name appears at
        // an earlier index.
        for (i in 0 until parser.attributeCount) {
            if (parser.getAttributeNameResource(i) == resId) return i
        }
        for (i in 0 until parser.attributeCount) {
            if (parser.getAttributeName(i) == attrName) return i
        }
        return -1
    }

    /**
     * Загрузить уменьшенный BitmapDrawable для растрового ресурса (png/jpg/jpeg/webp, кроме nine-patch).
     * Вернёт null, если уменьшение не требуется или при ошибке.
     */
    fun loadBitmapDrawable(resources: Resources, resId: Int): Drawable? {
        return runCatching {
            val value = TypedValue()
            // Resolving references puts the file path in value.string, and its extension decides
            // the format. The return null calls leave the whole function, because runCatching is
            // inline.
            resources.getValue(resId, value, true)
            val source = value.string?.toString().orEmpty().lowercase()
            if (source.endsWith(".9.png")) return null
            val isBitmapSource = listOf(".png", ".jpg", ".jpeg", ".webp").any { source.endsWith(it) }
            if (!isBitmapSource) return null
            // A bounds-only decode reads the stored size without allocating pixels, and inScaled
            // false keeps that size free of density scaling.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                inScaled = false
            }
            BitmapFactory.decodeResource(resources, resId, bounds)
            var sampleSize = 1
            // Doubles the sample size while the halved result stays at least 496x296. For example,
            // 2000x1200 goes 1, 2, 4 and decodes to 500x300. A 900x600 image stays at 1 and
            // returns null.
            while (bounds.outWidth / sampleSize / 2 >= 496 && bounds.outHeight / sampleSize / 2 >= 296) {
                sampleSize *= 2
            }
            if (sampleSize == 1) return null
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inScaled = false
            }
            BitmapFactory.decodeResource(resources, resId, options)?.let { BitmapDrawable(resources, it) }
        }.getOrNull()
    }

    /**
     * Обойти изображение по сетке ~12x12 и вернуть первый непрозрачный пиксель
     * со средней яркостью (45..210), либо null.
     */
    fun pickRepresentativeColor(bitmap: Bitmap): Int? {
        // Steps of a twelfth of each side, at least 1, give about 12 to 13 samples per axis; e.g.
        // a 100-pixel side steps by 8 over 0..96. Columns are scanned top to bottom, and the first
        // hit wins.
        val sampleWidth = max(1, bitmap.width / 12)
        val sampleHeight = max(1, bitmap.height / 12)
        for (x in 0 until bitmap.width step sampleWidth) {
            for (y in 0 until bitmap.height step sampleHeight) {
                val color = bitmap.getPixel(x, y)
                if (Color.alpha(color) > 100) {
                    val r = Color.red(color); val g = Color.green(color); val b = Color.blue(color)
                    // Uses Rec. 601 luma weights. Pure red gives about 76 and is accepted, while
                    // white (255) and black (0) fall outside the range.
                    val gray = r * 0.299 + g * 0.587 + b * 0.114
                    if (gray in 45.0..210.0) return color
                }
            }
        }
        return null
    }

    /** Вернёт null для null, StateListDrawable и изображений с отношением ширины к высоте меньше 1.15. */
    fun rejectNarrowDrawable(drawable: Drawable?): Drawable? {
        if (drawable == null || drawable is StateListDrawable) return null
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        // Only known positive sizes are checked, so drawables reporting -1 pass. For example,
        // 100x100 gives 1.0 and is rejected, while 230x200 is exactly 1.15 and is kept.
        if (width > 0 && height > 0 && width.toFloat() / height < 1.15f) return null
        return drawable
    }
}
