/*
 * Keeps only mid-lightness HSL colours, judged by the third array element.
 */
package app.iconloader

/** Пропускает цвета со светлотой от 0.08 до 0.85. */
class LightnessFilter : V.b_2.c_2 {
    override fun a(hsl: FloatArray): Boolean = hsl[2] in 0.08f..0.85f
}
