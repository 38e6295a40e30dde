/*
 * Shows a full-screen dialog with a dimmed backdrop that dismisses on tap, and a centered panel
 * with a title, one row per group and a create button. Each row's label, unfocused color and text
 * style depend on whether the group already holds the app's package, and its click goes to
 * ClickDispatcher with that group. The create button dismisses the dialog and invokes onConfirm.
 * Keys and dismissal go to KeyRouter and DismissRouter.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.home.recommend.ClickDispatcher
import app.home.recommend.DismissRouter
import app.home.recommend.KeyRouter
import app.range.MathUtils
import app.tasks.TaskRunnable
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.TvScreenScaler

class AddToGroupDialog(context: Context, val app: AppItem, val groups: List<AppGroup>, val listener: GroupEditAction, val onConfirm: () -> Any?, val onAdded: () -> Any?) : ScreensaverDialog(context, 2131820933) {
    /**
     * This is set in onCreate and read in onStart. Dialog runs onCreate before onStart, so the
     * post in onStart always finds it initialized.
     */
    lateinit var contentList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(1)
        window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(2); addFlags(256); val w = attributes; w.dimAmount = 0.0f; attributes = w }
        // The backdrop alpha is 255 * 0.65 = 165.75, which toInt truncates to 165. Mode 0 of
        // DialogClickListener only dismisses.
        val root = FrameLayout(context).apply { setBackgroundColor(Color.argb((255.0f * MathUtils.clamp(0.65f, 0.0f, 1.0f)).toInt(), 0, 0, 0)); isClickable = true; setOnClickListener(DialogClickListener(this@AddToGroupDialog, 0)) }
        // Because the panel is clickable, taps on it are consumed and never fall through to the
        // backdrop's dismiss.
        val panel = LinearLayout(context).apply {
            orientation = 1; isClickable = true; background = DialogStyles.createPanelBackground()
            setElevationCompat(this, 12.0f * 2.0f)
            clipChildren = true; clipToPadding = true
            addView(DialogStyles.createTitleView(context, "添加到分组"), LinearLayout.LayoutParams(-1, 88))
        }
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false; overScrollMode = 2; setPadding(48, 0, 48, 36)
            clipChildren = false; clipToPadding = false
        }
        contentList = LinearLayout(context).apply { orientation = 1; gravity = 1; clipChildren = false; clipToPadding = false }
        groups.forEach { group ->
            val inGroup = group.packageNames.contains(app.packageName)
            val item = TextView(context).apply {
                text = if (inGroup) "移出 ${group.name}" else "添加到 ${group.name}"
                setTextSize(0, 30.0f)
                gravity = 17; includeFontPadding = false; isFocusable = true; isFocusableInTouchMode = true
                // The empty state set must stay last, because a state list takes the first entry
                // that matches and the empty set matches everything.
                background = StateListDrawable().apply {
                    addState(intArrayOf(16842908), GradientDrawable().apply { setColor(DialogStyles.accentTextColor); cornerRadius = 18.0f })
                    addState(intArrayOf(), GradientDrawable().apply { setColor(if (inGroup) DialogStyles.editColor else DialogStyles.cardColor); cornerRadius = 18.0f; setStroke(0, 0) })
                }
                DialogStyles.styleItemText(this, false, inGroup)
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> DialogStyles.styleItemText(this, hasFocus, inGroup) }
                setOnClickListener(ClickDispatcher(this@AddToGroupDialog, 8, group))
            }
            contentList.addView(item, LinearLayout.LayoutParams(-1, 72).apply { bottomMargin = 14 })
        }
        val createBtn = TextView(context).apply {
            text = "+ 新建分组"; setTextSize(0, 30.0f)
            gravity = 17; includeFontPadding = false; isFocusable = true; isFocusableInTouchMode = true
            background = StateListDrawable().apply {
                addState(intArrayOf(16842908), GradientDrawable().apply { setColor(DialogStyles.accentTextColor); cornerRadius = 18.0f })
                addState(intArrayOf(), GradientDrawable().apply { setColor(DialogStyles.editColor); cornerRadius = 18.0f; setStroke(0, 0) })
            }
            DialogStyles.styleItemText(this, false)
            onFocusChangeListener = FocusStyleListener(this, 0)
            setOnClickListener(DialogClickListener(this@AddToGroupDialog, 1))
        }
        contentList.addView(createBtn, LinearLayout.LayoutParams(-1, 72))
        scroll.addView(contentList, FrameLayout.LayoutParams(-1, -2))
        // With more than four groups, the scroll area is capped at 440. Five groups need 5*(72+14)
        // + 72 + 36 padding = 538, so they scroll. Four groups wrap at 4*86 + 72 + 36 = 452.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { if (groups.size > 4) height = 440 })
        root.addView(panel, FrameLayout.LayoutParams(680, -2, 17))
        val screen = TvScreenScaler(context).apply { clipChildren = false; clipToPadding = false; addView(root, ViewGroup.LayoutParams(1920, 1080)) }
        setContentView(screen)
        setOnKeyListener(KeyRouter(this, 1))
        setOnDismissListener(DismissRouter(this, 1))
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(-1, -1)
        // Posting on contentList runs TaskRunnable on a later main-thread pass, after setLayout
        // has requested the full-screen size.
        contentList.post(TaskRunnable(29, this))
    }
}
