/*
 * Builds a non-interactive overlay with download and upload rate labels stacked in a rounded,
 * translucent dark panel anchored with margins in the bottom-end corner. Both labels are public so
 * callers can set their text; they start at zero.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.platform.MediaCodecFilter
import app.settings.ThemeColors

class NetSpeedHud(context: Context) : FrameLayout(context) {
   /**
    * Labels are created during property initialisation, before init adds them to the panel.
    */
   val downloadView: TextView = createLabel("\u2193 0 KB/s")
   val uploadView: TextView = createLabel("\u2191 0 KB/s")

   init {
      this.setClickable(false)
      this.setFocusable(false)
      val panel = LinearLayout(context)
      panel.setOrientation(1)
      panel.setGravity(8388613)
      panel.setPadding(16, 10, 16, 10)
      panel.setBackground(ThemeColors.roundedBackground(12.0F, Color.parseColor("#99000000"), 0, 0))
      panel.addView(this.downloadView)
      val uploadParams = LinearLayout.LayoutParams(-2, -2)
      uploadParams.topMargin = 2
      panel.addView(this.uploadView, uploadParams)
      val panelParams = FrameLayout.LayoutParams(-2, -2)
      panelParams.gravity = 8388693
      panelParams.rightMargin = 36
      panelParams.bottomMargin = 28
      this.addView(panel, panelParams)
   }

   /**
    * Styles text through MediaCodecFilter.styleText, then forces a monospace font so digits keep
    * equal widths and the text does not shift as rates change.
    */
   fun createLabel(text: String): TextView {
      val label = TextView(this.getContext())
      MediaCodecFilter.styleText(label, text, -1, 0, 22.0F)
      label.setTypeface(Typeface.MONOSPACE)
      label.setIncludeFontPadding(false)
      label.setGravity(8388613)
      return label
   }
}
