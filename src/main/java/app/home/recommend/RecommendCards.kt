/*
 * Builds a hotel recommendation card inside a FocusOutlineFrame from a DesktopSlotItem. Every text
 * field is first normalized by cleanText, and a CardStyleTheme is picked from the item's card
 * style. A vertical container then gets an optional title, an optional subtitle, an optional
 * divider and up to three icon rows. Every section is conditional, so an item whose fields are all
 * empty or placeholders yields only the gradient background and an empty container.
 */
package app.home.recommend

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.desktop.DesktopSlotItem
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

object RecommendCards {
    /**
     * Works directly on frame: it replaces the background and appends one container that fills the
     * frame. A null item behaves like an item with every field empty and gets the else-branch
     * colours.
     */
    fun buildCard(frame: FocusOutlineFrame, host: HomeRecommendationBinder, item: DesktopSlotItem?) {
        val ctx: Context = frame.context
        // Every text passes through cleanText, so from here on each value is either trimmed real
        // text or the empty string, and the isNotEmpty checks below decide which views exist.
        val title = cleanText(item?.hotelWelcomeTitle)
        val subtitle = cleanText(item?.hotelRoomSubtitle)
        val wifiName = cleanText(item?.hotelWifiSsid)
        val wifiPassword = cleanText(item?.hotelWifiPassword)
        val frontDeskPhone = cleanText(item?.hotelFrontDeskPhone)

        // Only three style names are matched exactly; null, any other name or a null item all fall
        // through to the else-branch colour set.
        val theme = when (item?.hotelCardStyle) {
            "natural_wood" -> {
                CardStyleTheme(
                    bgStart = Color.parseColor("#F0241D17"),
                    bgEnd = Color.parseColor("#FA130F0C"),
                    borderColor = Color.argb(90, 217, 163, 110),
                    titleColor = Color.parseColor("#FFFBEB"),
                    subtitleColor = Color.parseColor("#D9A36E"),
                    dividerColor = Color.argb(45, 217, 163, 110),
                    iconPlateBg = Color.argb(32, 217, 163, 110),
                    iconPlateBorder = Color.argb(70, 217, 163, 110),
                    iconColor = Color.parseColor("#F59E0B"),
                    labelColor = Color.argb(200, 214, 211, 209),
                    passwordColor = Color.parseColor("#FBBF24")
                )
            }
            "crystal_white" -> {
                CardStyleTheme(
                    bgStart = Color.parseColor("#F0181E27"),
                    bgEnd = Color.parseColor("#FA0F131A"),
                    borderColor = Color.argb(70, 255, 255, 255),
                    titleColor = Color.WHITE,
                    subtitleColor = Color.parseColor("#CBD5E1"),
                    dividerColor = Color.argb(40, 255, 255, 255),
                    iconPlateBg = Color.argb(26, 255, 255, 255),
                    iconPlateBorder = Color.argb(60, 255, 255, 255),
                    iconColor = Color.parseColor("#F8FAFC"),
                    labelColor = Color.argb(200, 203, 213, 225),
                    passwordColor = Color.parseColor("#38BDF8")
                )
            }
            "tech_blue" -> {
                CardStyleTheme(
                    bgStart = Color.parseColor("#F00F172A"),
                    bgEnd = Color.parseColor("#FA070D18"),
                    borderColor = Color.argb(90, 56, 189, 248),
                    titleColor = Color.WHITE,
                    subtitleColor = Color.parseColor("#38BDF8"),
                    dividerColor = Color.argb(45, 56, 189, 248),
                    iconPlateBg = Color.argb(32, 56, 189, 248),
                    iconPlateBorder = Color.argb(75, 56, 189, 248),
                    iconColor = Color.parseColor("#38BDF8"),
                    labelColor = Color.argb(200, 148, 163, 184),
                    passwordColor = Color.parseColor("#22D3EE")
                )
            }
            else -> { // "luxury_gold"
                CardStyleTheme(
                    bgStart = Color.parseColor("#F016181D"),
                    bgEnd = Color.parseColor("#FA0D0E11"),
                    borderColor = Color.argb(95, 229, 192, 123),
                    titleColor = Color.WHITE,
                    subtitleColor = Color.parseColor("#E5C07B"),
                    dividerColor = Color.argb(45, 229, 192, 123),
                    iconPlateBg = Color.argb(32, 229, 192, 123),
                    iconPlateBorder = Color.argb(70, 229, 192, 123),
                    iconColor = Color.parseColor("#FCD34D"),
                    labelColor = Color.argb(200, 229, 231, 235),
                    passwordColor = Color.parseColor("#FCD34D")
                )
            }
        }

        // 1. 设置主背景
        val bg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(theme.bgStart, theme.bgEnd)).apply {
            cornerRadius = 20f * 1f // 基础圆角 20px
        }
        // The gradient runs top to bottom from bgStart to bgEnd with 20 px corners, and it
        // replaces any background the frame already had.
        frame.background = bg

        // 2. 内部高级垂直布局容器
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The container fills the frame, so centring its children vertically keeps short
            // content in the middle of the card instead of at the top.
            gravity = Gravity.CENTER_VERTICAL
            val pad = (30 * 1f).toInt()
            setPadding((32 * 1f).toInt(), pad, (32 * 1f).toInt(), pad)
        }

        // A. 欢迎大标题 (如果有)
        if (title.isNotEmpty()) {
            // The title is bold 40 px, capped at two lines with an end ellipsis. Font padding is
            // off so that the pixel margins below set the real gaps.
            val tvTitle = TextView(ctx).apply {
                text = title
                setTextColor(theme.titleColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
            container.addView(tvTitle)
        }

        // B. 房间下方第二行说明
        val showSubtitle = title.isNotEmpty() || subtitle.isNotEmpty()
        if (subtitle.isNotEmpty()) {
            val tvSub = TextView(ctx).apply {
                text = subtitle
                setTextColor(theme.subtitleColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
            container.addView(tvSub, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The 12 px gap applies only when a title sits above; a subtitle on its own starts
                // right at the top padding.
                topMargin = if (title.isNotEmpty()) (12 * 1f).toInt() else 0
            })
        }

        // C. 分割线与三栏信息折叠卡 (如果存在相应的服务配置)
        val hasServiceInfo = wifiName.isNotEmpty() || wifiPassword.isNotEmpty() || frontDeskPhone.isNotEmpty()
        // The divider needs both a header line (title or subtitle) and at least one service value.
        // For example, with no title and no subtitle but a WiFi name present, no divider is drawn
        // and the first row becomes the top item.
        if (showSubtitle && hasServiceInfo) {
            val line = View(ctx).apply {
                setBackgroundColor(theme.dividerColor)
            }
            container.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                topMargin = (22 * 1f).toInt()
                bottomMargin = (22 * 1f).toInt()
            })
        }

        // 辅助函数：创建单行信息栏 (图标 + 标签 + 值)
        var hasRow = false
        // This local helper closes over ctx, theme, container and hasRow. An empty value adds
        // nothing and leaves hasRow unchanged, so skipped rows do not change the spacing of the
        // ones that follow.
        fun addInfoRow(iconResId: Int, label: String, value: String, valueColor: Int, valueSize: Float) {
            if (value.isEmpty()) return

            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The params are set on the row itself, so the later topMargin change and
                // container.addView(row) without params both use this same
                // LinearLayout.LayoutParams object.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            // 图标底座
            val iconPlate = FrameLayout(ctx).apply {
                val size = (48 * 1f).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = (16 * 1f).toInt()
                }
                val plateBg = GradientDrawable().apply {
                    cornerRadius = 14 * 1f
                    setColor(theme.iconPlateBg)
                    setStroke(1, theme.iconPlateBorder)
                }
                background = plateBg
            }

            val icon = LucideIconView(ctx).apply {
                setImageResource(iconResId)
                setColorFilter(theme.iconColor)
                val iconSize = (26 * 1f).toInt()
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
            }
            iconPlate.addView(icon)
            row.addView(iconPlate)

            // 文字文本
            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 gives the text column all the row width left after the
                // 48 px plate and its 16 px end margin, so long values wrap or ellipsize inside
                // the card.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }

            val tvLabel = TextView(ctx).apply {
                text = label
                setTextColor(theme.labelColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
                isSingleLine = true
                includeFontPadding = false
            }
            textCol.addView(tvLabel)

            // 超长文本字号自适应降级，保护长 SSID 或长密码显示
            val resolvedValueSize = when {
                // Longer values override the caller's size, checked from the longest down. A
                // 20-character SSID is over 16 and gets 28 px, a 13-character one gets 31 px, and
                // a 10-character password keeps the passed 36 px.
                value.length > 22 -> 24f
                value.length > 16 -> 28f
                value.length > 12 -> 31f
                else -> valueSize
            }

            val tvVal = TextView(ctx).apply {
                text = value
                setTextColor(valueColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resolvedValueSize)
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
            textCol.addView(tvVal, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (6 * 1f).toInt()
            })

            row.addView(textCol)
            // 如果前面已有信息行，则从第二行开始顶部留出 20px 间距
            if (hasRow) {
                (row.layoutParams as? LinearLayout.LayoutParams)?.topMargin = (20 * 1f).toInt()
            }
            // hasRow is set only after the row is added, so the first visible row has no top
            // margin and each later one gets 20 px, whichever rows were skipped before it.
            container.addView(row)
            hasRow = true
        }

        // 依次添加三行信息
        addInfoRow(R.drawable.lucide_wifi, "客房专属 WiFi", wifiName, Color.WHITE, 34f)
        // Rows appear in call order: WiFi name, then password, then phone. Only the password value
        // uses a theme colour; the other two values are white.
        addInfoRow(R.drawable.lucide_key_round, "WiFi 连接密码", wifiPassword, theme.passwordColor, 36f)
        addInfoRow(R.drawable.lucide_phone_call, "联系电话", frontDeskPhone, Color.WHITE, 34f)

        frame.addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Holds the colours for one card style. The ssid and phone fields default to white, so the
     * style branches spell out only the rest.
     */
    data class CardStyleTheme(
        val bgStart: Int,
        val bgEnd: Int,
        val borderColor: Int,
        val titleColor: Int,
        val subtitleColor: Int,
        val dividerColor: Int,
        val iconPlateBg: Int,
        val iconPlateBorder: Int,
        val iconColor: Int,
        val labelColor: Int,
        val ssidColor: Int = Color.WHITE,
        val passwordColor: Int,
        val phoneColor: Int = Color.WHITE
    )

    /**
     * Null becomes empty, whitespace is trimmed, and text equal to an entry of PLACEHOLDER_TEXTS
     * after trimming is dropped. For example, "  0# " trims to "0#", which is in the set, so the
     * result is empty.
     */
    fun cleanText(value: String?): String {
        val clean = value?.trim().orEmpty()
        return if (clean.isEmpty() || clean in PLACEHOLDER_TEXTS) "" else clean
    }

    /**
     * These exact strings count as unset. A field that equals one of them after trimming is hidden
     * just like an empty one; matching is whole-string and case-sensitive.
     */
    val PLACEHOLDER_TEXTS = setOf(
        "欢迎下榻尊享客房",
        "8088 贵宾房 · 祝您入住愉快",
        "VIP-GUEST-5G",
        "VIP-HOTEL-5G",
        "直拨 0#",
        "0#"
    )
}
