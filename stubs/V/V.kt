/*
 * Stand-ins for androidx.palette's shrunk names that the app-card colour code uses, over the
 * palette library the build serves: b_2 = Palette (b = swatch per target, d = dominant swatch),
 * b_2.b_3 = Palette.Builder (f = filters, c = maximum colours, a() = generate), b_2.d_2 = Swatch
 * (d = its RGB colour), b_2.c_2 = Palette.Filter (a = accepts an HSL colour), c_2 = Target
 * (d light vibrant, e vibrant, f dark vibrant, g light muted, h muted, i dark muted).
 */
package V

import android.graphics.Bitmap
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target

class b_2 private constructor(palette: Palette) {
    @JvmField
    val b: Map<V.c_2, d_2?> = V.c_2.ALL.mapNotNull { target -> palette.getSwatchForTarget(target.target)?.let { target to d_2(it.rgb) } }.toMap()

    @JvmField
    val d: d_2? = palette.dominantSwatch?.let { d_2(it.rgb) }

    class b_3(private val bitmap: Bitmap) {
        @JvmField
        val f: MutableList<c_2> = ArrayList()

        @JvmField
        var c: Int = 16

        fun a(): b_2 {
            val builder = Palette.from(bitmap).maximumColorCount(c).clearFilters()
            for (filter in f) builder.addFilter { _, hsl -> filter.a(hsl) }
            return b_2(builder.generate())
        }
    }

    class d_2(@JvmField val d: Int)

    interface c_2 {
        fun a(hsl: FloatArray): Boolean
    }
}

class c_2 private constructor(val target: Target) {
    companion object {
        @JvmField val d = c_2(Target.LIGHT_VIBRANT)
        @JvmField val e = c_2(Target.VIBRANT)
        @JvmField val f = c_2(Target.DARK_VIBRANT)
        @JvmField val g = c_2(Target.LIGHT_MUTED)
        @JvmField val h = c_2(Target.MUTED)
        @JvmField val i = c_2(Target.DARK_MUTED)

        internal val ALL = listOf(d, e, f, g, h, i)
    }
}
