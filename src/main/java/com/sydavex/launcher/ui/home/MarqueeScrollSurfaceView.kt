/*
 * Draws one line of text at a horizontal offset on a transparent SurfaceView placed above its
 * window, rendering on a background HandlerThread shared by all instances instead of the UI
 * thread. Setters store values in volatile fields and request a frame, while an atomic flag merges
 * repeated requests into one pending draw. The surface callbacks switch surfaceReady under
 * surfaceLock, which drawing and clearing also hold, so a canvas is locked only while the surface
 * exists. stopScroll hides the view and posts a single clear.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicBoolean

class MarqueeScrollSurfaceView @JvmOverloads constructor(
   context: Context,
   attrs: AttributeSet? = null,
   defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr),
   SurfaceHolder.Callback {
   /**
    * contentPaint is public for measuring text on the UI thread; shadowPaint is used only by
    * drawFrame on the worker, so the two threads never share a Paint.
    */
   val contentPaint: Paint
   internal val shadowPaint: Paint
   /**
    * Guards changes to surfaceReady and every lockCanvas call.
    */
   internal val surfaceLock: Any = Any()
   /**
    * True while a draw is posted but not yet begun; drawFrame clears it first, so changes made
    * during a draw schedule another one.
    */
   internal val scheduled: AtomicBoolean = AtomicBoolean(false)
   @Volatile
   internal var content: String = ""
   @Volatile
   internal var textX: Float = 0.0F
   @Volatile
   internal var textColor: Int = Color.parseColor("#CCFFFFFF")
   @Volatile
   internal var textSizePx: Float = 40.0F
   @Volatile
   internal var surfaceReady: Boolean = false
   @Volatile
   internal var surfaceHeight: Int = 0
   private val scroller: Runnable

   init {
      val paint = Paint(1)
      paint.setColor(Color.parseColor("#CCFFFFFF"))
      paint.setTextSize(40.0F)
      paint.setTypeface(Typeface.DEFAULT_BOLD)
      paint.setFakeBoldText(true)
      paint.setStyle(Paint.Style.FILL)
      this.contentPaint = paint
      val drawPaint = Paint(1)
      drawPaint.setColor(Color.parseColor("#CCFFFFFF"))
      drawPaint.setTextSize(40.0F)
      drawPaint.setTypeface(Typeface.DEFAULT_BOLD)
      drawPaint.setFakeBoldText(true)
      drawPaint.setStyle(Paint.Style.FILL)
      this.shadowPaint = drawPaint
      this.scroller = Runnable { drawFrame() }
      this.setZOrderOnTop(true)
      this.getHolder().setFormat(-3)
      this.getHolder().addCallback(this)
      this.setFocusable(false)
      this.setClickable(false)
      this.setImportantForAccessibility(2)
   }

   fun setContent(text: String) {
      this.content = text
      this.scheduleFrame()
   }

   fun setTextColor(color: Int) {
      this.contentPaint.setColor(color)
      this.textColor = color
      this.scheduleFrame()
   }

   fun setTextSizePx(size: Float) {
      this.contentPaint.setTextSize(size)
      this.textSizePx = size
      this.scheduleFrame()
   }

   fun setTextX(x: Float) {
      this.textX = x
      this.scheduleFrame()
   }

   fun stopScroll() {
      // Resets the offset, drops any pending frame and hides the view; if the surface exists, a
      // clear is posted so the last frame does not linger.
      this.textX = 0.0F
      this.scheduled.set(false)
      workerHandler.removeCallbacks(this.scroller)
      this.setVisibility(4)
      if (this.surfaceReady) {
         workerHandler.post { clearSurface() }
      }
   }

   fun scheduleFrame() {
      // Draws only while the surface exists and the view is visible; compareAndSet keeps at most
      // one scroller posted at a time.
      if (this.surfaceReady && this.getVisibility() == 0 && this.scheduled.compareAndSet(false, true)) {
         workerHandler.post(this.scroller)
      }
   }

   // Runs on the worker thread; the paint is synced from the values set on the UI thread
   private fun drawFrame() {
      this.scheduled.set(false)
      synchronized(this.surfaceLock) {
         if (!this.surfaceReady) {
            return
         }
         // A null canvas skips the frame.
         val canvas = this.getHolder().lockCanvas() ?: return
         try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            this.shadowPaint.setColor(this.textColor)
            this.shadowPaint.setTextSize(this.textSizePx)
            // Centres the text vertically: height 60, ascent -37 and descent 10 give (60 - 10 +
            // 37) / 2 = 43.5.
            val baseline = (this.surfaceHeight - this.shadowPaint.descent() - this.shadowPaint.ascent()) / 2.0F
            canvas.drawText(this.content, this.textX, baseline, this.shadowPaint)
         } finally {
            // Every successful lock is posted back, even if drawing throws.
            this.getHolder().unlockCanvasAndPost(canvas)
         }
      }
   }

   private fun clearSurface() {
      synchronized(this.surfaceLock) {
         if (!this.surfaceReady) {
            return
         }
         val canvas = this.getHolder().lockCanvas() ?: return
         try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
         } finally {
            this.getHolder().unlockCanvasAndPost(canvas)
         }
      }
   }

   override fun surfaceCreated(holder: SurfaceHolder) {
      synchronized(this.surfaceLock) {
         this.surfaceReady = true
         // Starts from the view height; surfaceChanged later replaces it with the height the
         // surface reports.
         this.surfaceHeight = this.getHeight()
      }

      if (this.getVisibility() == 0) {
         this.scheduleFrame()
      }
   }

   override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
      synchronized(this.surfaceLock) {
         this.surfaceReady = true
         this.surfaceHeight = height
      }

      if (this.getVisibility() == 0) {
         this.scheduleFrame()
      }
   }

   override fun surfaceDestroyed(holder: SurfaceHolder) {
      // Pending frames are removed first; a draw already running still checks surfaceReady under
      // the lock and stops.
      this.scheduled.set(false)
      workerHandler.removeCallbacks(this.scroller)
      synchronized(this.surfaceLock) {
         this.surfaceReady = false
      }
   }

   companion object {
      /**
       * A single worker thread for all instances, started when the companion object is first
       * initialised.
       */
      private val workerHandler: Handler

      init {
         val thread = HandlerThread("nova-marquee-surface")
         thread.start()
         workerHandler = Handler(thread.getLooper())
      }
   }
}
