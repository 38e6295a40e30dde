/*
 * Stand-in for ExoPlayer's Format, reduced to what R/MultiSourceHolder's track names read:
 * language, label and role flags.
 */
package media

class Format(@JvmField val language: String?, @JvmField val label: String?, @JvmField val roleFlags: Int)
