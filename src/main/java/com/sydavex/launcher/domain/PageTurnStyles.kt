/*
 * Maps free-form page-transition names onto a small fixed set of style strings, and answers
 * whether a style animates or keeps the outgoing page. Both checks run their input through
 * normalize first.
 */
package com.sydavex.launcher.domain

/** 分页过渡：`push` 为默认；各别名归一为 cover / push / smooth_push / parallax / off。 */
object PageTurnStyles {
    const val OFF = "off"
    const val DEFAULT = "push"
    const val PUSH = "push"
    const val COVER = "cover"
    const val SMOOTH_PUSH = "smooth_push"
    const val PARALLAX = "parallax"

    fun normalize(style: String?, animatedDefault: Boolean = true): String {
        return when (style?.trim()?.lowercase().orEmpty()) {
            "cover", "drawer", "push_cover" -> COVER
            "push", "slide_push", "pull", "push_pull" -> PUSH
            "smooth_push", "smooth", "slow_push", "dangbei" -> SMOOTH_PUSH
            "parallax", "peek", "fade", "slide_fade" -> PARALLAX
            "off", "none", "close", "false", "disabled" -> OFF
            else -> style?.trim()?.lowercase().orEmpty().ifBlank {
                if (animatedDefault) DEFAULT else OFF
            }
        }
    }

    /**
     * Uses the animated default, so null becomes push and gives true, while an unrecognised name
     * such as "zoom" gives false.
     */
    fun keepsOutgoing(style: String?): Boolean =
        normalize(style) in
            setOf(COVER, PUSH, SMOOTH_PUSH, PARALLAX)

    /**
     * Any unrecognised name counts as animated because it never equals off.
     */
    fun isAnimated(style: String?, animated: Boolean = true): Boolean =
        normalize(style, animatedDefault = animated) != OFF
}
