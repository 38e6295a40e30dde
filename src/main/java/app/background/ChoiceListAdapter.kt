/*
 * Shows a list of strings as fixed 520×180 pill TextViews. The selection lambda is called for
 * every row, so the checked row always matches its current value. Each row gets a
 * StateListDrawable: blue for selected or pressed, otherwise its own colour with a stroke that
 * marks the current choice.
 */
package app.background

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.sydavex.launcher.app.LauncherActivity

/**
 * 选项列表适配器：当前选中项带勾号和加粗白色描边。
 */
class ChoiceListAdapter(
    private val context: LauncherActivity,
    private val values: List<String>,
    private val colors: List<Int>,
    private val selection: () -> Any?
) : BaseAdapter() {
    override fun getCount(): Int {
        return values.size
    }

    override fun getItem(position: Int): Any {
        return values[position].toString()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A view is reused only if it is a TextView, and the one-time setup runs only for new
        // views.
        val view = if (convertView is TextView) convertView else TextView(context)
        if (view != convertView) {
            view.setTextColor(Color.WHITE)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            view.gravity = Gravity.CENTER
            // Rows cannot take focus, so focus and the selected state stay with the list.
            view.isFocusable = false
            view.layoutParams = AbsListView.LayoutParams(520, 180)
            view.setPadding(20, 18, 20, 18)
        }

        // For example, if selection() returns 2, only row 2 gets the "✓  " prefix and the thick
        // white stroke.
        val selected = position == selection()
        view!!.text = (if (selected) "✓  " else "") + values[position]!!
        val color =
            (if (position in 0..<colors.size) colors[position] else Color.rgb(52, 72, 108))!!
        // StateListDrawable uses the first state that matches, so selected and pressed must be
        // added before the empty default set.
        val background = StateListDrawable()
        background.addState(
            intArrayOf(android.R.attr.state_selected),
            ChoiceListAdapter.Companion.createPillDrawable(Color.rgb(35, 120, 236), 5, Color.WHITE!!)
        )
        background.addState(
            intArrayOf(android.R.attr.state_pressed),
            ChoiceListAdapter.Companion.createPillDrawable(Color.rgb(35, 120, 236), 5, Color.WHITE!!)
        )
        background.addState(
            IntArray(0),
            ChoiceListAdapter.Companion.createPillDrawable(
                color,
                (if (selected) 5 else 2),
                (if (selected) Color.WHITE else Color.rgb(104, 125, 163))
            )
        )
        view.background = background
        return view
    }

    companion object {
        /**
         * Sizes are in pixels: the corners have a 20 px radius and the stroke width is used as
         * given.
         */
        fun createPillDrawable(fillColor: Int, strokeWidth: Int, strokeColor: Int): GradientDrawable {
            val background = GradientDrawable()
            background.setColor(fillColor)
            background.cornerRadius = 20f
            background.setStroke(strokeWidth, strokeColor)
            return background
        }
    }
}
