/*
 * Builds a full-screen wallpaper picker with three parts: a header with a restore-default button,
 * a row of locally stored wallpaper cards next to a QR block used to push files from a phone, and
 * a row of featured wallpapers. The constructor builds the view tree once. After that, refreshList
 * rebuilds both card rows from the wallpaper cache and remoteItems, wiring key and long-press
 * handling through bindFocusListeners, and refreshHeader regenerates the connect code and QR
 * image. applyWallpaper writes the chosen source into preferences, updates the active-file and
 * blur caches, and closes the screen through onBack. The upload listener registered with
 * PushServer and the optional CloudPushTaskWorker are both released in onDetachedFromWindow, so
 * the screen must be detached to stop them.
 */
package com.sydavex.launcher.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.QrCodeGenerator
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushManager
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import app.background.FocusHighlightListener
import app.background.DpadKeyListener
import app.background.UploadHintClickListener
import app.background.FocusScaleListener
import app.background.WallpaperApplyClickListener
import app.background.WallpaperDeleteLongClickListener
import app.background.WallpaperGridKeyListener
import app.background.WallpaperUploadCallback
import app.background.ActionClickListener
import app.common.AppUtils
import app.jank.PushServer
import app.wallpaper.WallpaperUtils
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.BlurCache
import app.home.recommend.TaskRunnable
import app.wallpaper.RemoteWallpaper
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.network.UrlResolver
import app.wifi.connection.NetworkAddresses
import app.wifi.connection.ConnectivityChecker
import app.cloudpush.CloudPushTaskWorker
import app.ui.misc.ThemeColors
import app.ui.misc.setElevationCompat
import app.ui.misc.setTranslationZCompat

/**
 * Screen host view: preferences is the store all wallpaper settings are read from and written to,
 * and onBack is called on the Back key and after a wallpaper is applied.
 */
internal class WallpaperScreen(
  activity: LauncherActivity,
  val preferences: DesktopConfigStore,
  private val onBack: () -> Unit
) : FrameLayout(activity) {

  private var placeholder: View? = null
  /**
   * The card that last took focus (FocusScaleListener records it); Down from the restore button
   * returns there while it is still attached and focusable.
   */
  var tabBar: View? = null
  /**
   * Non-null only while the wallpaper mode is "server"; updatePushServer creates it at most once
   * and stops it when the mode changes, and detaching stops it too.
   */
  private var pushWorker: CloudPushTaskWorker? = null
  /**
   * Shows the QR code bitmap produced by refreshHeader inside the white qrFrame; it is cleared to
   * no drawable while offline.
   */
  private val previewImage: ImageView
  /**
   * Local row, rebuilt by refreshList: one card per stored file, or a single upload-hint card when
   * there are none. Each real card's tag is its File, which delete handling relies on.
   */
  val thumbRow: LinearLayout
  private val countLabel: TextView
  /**
   * Last connect code built by refreshHeader; it stays empty until then, so the first label text
   * uses formatConnectCode's dashed placeholder.
   */
  private var pushCode = ""
  /**
   * Featured row, rebuilt by refreshRemoteList; its first card is always the built-in default
   * entry.
   */
  val remoteRow: LinearLayout
  private val remoteScroll: FocusScrollView
  /**
   * Featured list, seeded from JSON saved in preferences and replaced on the main thread whenever
   * loadFeatured delivers new items.
   */
  var remoteItems: List<RemoteWallpaper>
  private val executor = Executors.newFixedThreadPool(3)
  /**
   * Registered with PushServer at the end of init and removed in onDetachedFromWindow.
   */
  private val uploadCallback: WallpaperUploadCallback
  /**
   * Header text with the stored count out of 20 plus a hint. Both refreshHeader and refreshList
   * write it, and refreshList's text wins because it writes after calling refreshHeader.
   */
  private val countSummary: TextView
  /**
   * The restore-default button. It is the last-resort focus target when neither row has a
   * focusable card, and the Up target from the local row.
   */
  val restoreContainer: LinearLayout
  private val pushCodeLabel: TextView
  /**
   * refreshHeader hides it and collapses its width to zero while offline, so the thumbnail scroll
   * takes the whole content row.
   */
  private val qrBlock: LinearLayout
  private val remoteTitle: TextView

  init {
    previewImage = ImageView(activity).apply {
      scaleType = ImageView.ScaleType.FIT_CENTER
    }

    val thumbRowLayout = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      setClipChildren(false)
      setClipToPadding(false)
      gravity = Gravity.TOP
      setPadding(0, 0, 0, 0)
    }
    thumbRow = thumbRowLayout

    // Up from this scroll goes to the restore button. The lambda reads restoreContainer lazily, so
    // it is valid even though that field is assigned further down; it only runs when a key is
    // handled, after init has finished. Passing true turns on the left-edge clipping in
    // FocusScrollView.dispatchDraw.
    val thumbScroll = FocusScrollView(activity, { restoreContainer }, true).apply {
      setClipChildren(false)
      setClipToPadding(false)
      setFillViewport(false)
      // The scroll view itself never takes focus; FOCUS_AFTER_DESCENDANTS hands focus to the cards
      // inside it.
      isFocusable = false
      isFocusableInTouchMode = false
      descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      overScrollMode = View.OVER_SCROLL_NEVER
      setHorizontalScrollBarEnabled(false)
      setVerticalScrollBarEnabled(false)
      setPadding(24, 24, 24, 24)
      addView(thumbRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    countLabel = TextView(activity).apply {
      setTextColor(Color.rgb(148, 163, 184))
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
      setTypeface(Typeface.DEFAULT_BOLD)
      includeFontPadding = false
    }
    pushCode = ""

    val remoteRowLayout = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      setClipChildren(false)
      setClipToPadding(false)
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, 0, 0, 0)
    }
    remoteRow = remoteRowLayout

    // Up from the featured row goes to the first local card, or to the restore button when the
    // local row has nothing focusable. Passing false leaves drawing unclipped.
    val remoteScrollView = FocusScrollView(activity, { firstFocusableChild(thumbRow) ?: restoreContainer }, false).apply {
      setClipChildren(false)
      setClipToPadding(false)
      setFillViewport(false)
      isFocusable = false
      isFocusableInTouchMode = false
      descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      overScrollMode = View.OVER_SCROLL_NEVER
      setHorizontalScrollBarEnabled(false)
      setVerticalScrollBarEnabled(false)
      setPadding(24, 24, 24, 24)
      addView(remoteRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    remoteScroll = remoteScrollView

    // An empty saved string yields an empty list; the built-in default card is still added later
    // by refreshRemoteList.
    val savedWallpaperJson = preferences.getWallpaperConfigJson()
    remoteItems = if (savedWallpaperJson.isNotEmpty()) WallpaperUtils.parseWallpaperList(savedWallpaperJson) else emptyList()

    uploadCallback = WallpaperUploadCallback(this)
    setBackgroundColor(Color.rgb(10, 14, 22))
    setClipChildren(false)
    setClipToPadding(false)

    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(56, 56, 56, 36)
      setClipChildren(false)
      setClipToPadding(false)
    }
    addView(root, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))

    val header = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setClipChildren(false)
      setClipToPadding(false)
    }
    val titleRow = LinearLayout(header.context).apply {
      orientation = LinearLayout.HORIZONTAL
      isBaselineAligned = true
      setClipChildren(false)
      setClipToPadding(false)
    }
    val title = TextView(header.context).apply {
      text = "我的壁纸"
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
      setTypeface(Typeface.DEFAULT_BOLD)
      includeFontPadding = false
    }
    titleRow.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    countSummary = TextView(header.context).apply {
      text = "(0/20)"
      setTextColor(Color.rgb(180, 195, 220))
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
      setTypeface(Typeface.DEFAULT_BOLD)
      includeFontPadding = false
    }
    titleRow.addView(countSummary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      leftMargin = 16
    })
    header.addView(titleRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.CENTER_VERTICAL
    })
    // Zero-size spacer with weight 1 that pushes the restore button to the right edge of the
    // header.
    header.addView(View(header.context), LinearLayout.LayoutParams(0, 0, 1f))
    // Clicking this button resets the wallpaper through WallpaperUtils, shows a toast and rebuilds
    // both rows with no selected index, so focus is placed by restoreFocus.
    val restoreButton = LinearLayout(header.context).apply {
      id = View.generateViewId()
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      isFocusable = true
      isFocusableInTouchMode = true
      background = ThemeColors.createFocusSelector(16f, Color.argb(35, 255, 255, 255), ThemeColors.colorPrimary, ThemeColors.colorAccent)
      setPadding(22, 0, 24, 0)
      val restoreIcon = LucideIconView(context).apply {
        setImageResource(R.drawable.icon_ui_repeat_2_line)
        setColorFilter(Color.WHITE)
      }
      addView(restoreIcon, LinearLayout.LayoutParams(26, 26).apply {
        rightMargin = 10
        gravity = Gravity.CENTER_VERTICAL
      })
      addView(TextView(context).apply {
        text = "恢复默认"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        setTypeface(Typeface.DEFAULT_BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      setOnClickListener {
        WallpaperUtils.reset(preferences, context)
        showToast("已恢复默认壁纸")
        refreshList(null)
      }
      setOnFocusChangeListener(FocusHighlightListener(this, 0))
      setOnKeyListener(DpadKeyListener(this@WallpaperScreen, DpadKeyListener.KIND_WALLPAPER_SCREEN, this))
    }
    restoreContainer = restoreButton
    header.addView(restoreContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 56).apply {
      gravity = Gravity.CENTER_VERTICAL
    })
    root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val webSection = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setClipChildren(false)
      setClipToPadding(false)
      descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    val contentRowLayout = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      setClipChildren(false)
      setClipToPadding(false)
      gravity = Gravity.TOP
    }

    // pushCode is still empty at this point, so the digit filter in formatConnectCode yields
    // nothing and the label starts with "------" until refreshHeader fills in a real code.
    val formattedCode = formatConnectCode(pushCode)
    val qrBlockLayout = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      isFocusable = false
      isFocusableInTouchMode = false
      setClipChildren(false)
      setClipToPadding(false)
      setPadding(0, 24, 0, 0)
    }
    val qrFrame = FrameLayout(qrBlockLayout.context).apply {
      isFocusable = false
      isFocusableInTouchMode = false
      setClipChildren(false)
      setClipToPadding(false)
      background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = 16f
      }
      setPadding(8, 8, 8, 8)
      (previewImage.parent as? ViewGroup)?.removeView(previewImage)
      // addView throws if the child already has a parent, which is why previewImage is detached
      // from any existing parent just above.
      addView(previewImage, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
      ))
      setOnClickListener {
        showToast("扫描二维码")
      }
    }
    qrBlockLayout.addView(qrFrame, LinearLayout.LayoutParams(225, 225))
    pushCodeLabel = TextView(qrBlockLayout.context).apply {
      text = "连接码 $formattedCode"
      setTextColor(Color.rgb(180, 195, 220))
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
      setTypeface(Typeface.DEFAULT_BOLD)
      gravity = Gravity.CENTER
      includeFontPadding = false
      maxLines = 1
    }
    qrBlockLayout.addView(pushCodeLabel, LinearLayout.LayoutParams(225, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      topMargin = 10
    })
    // The block's own click goes to ActionClickListener; qrFrame has a separate listener that only
    // shows a toast.
    qrBlockLayout.setOnClickListener(ActionClickListener(2, this))
    qrBlock = qrBlockLayout
    // Raising elevation and translationZ makes the QR block draw over its sibling in
    // contentRowLayout wherever the two overlap, because clipping is turned off in these
    // containers.
    qrBlock.setElevationCompat(20f)
    qrBlock.setTranslationZCompat(20f)
    contentRowLayout.addView(qrBlock, LinearLayout.LayoutParams(225, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      rightMargin = 10
    })

    // Weight 1 with zero width lets the thumbnail scroll take whatever width the QR block leaves,
    // including the full row when refreshHeader collapses the block offline.
    contentRowLayout.addView(thumbScroll, LinearLayout.LayoutParams(0, 303, 1f))
    webSection.addView(contentRowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 303).apply {
      topMargin = 16
    })

    remoteTitle = TextView(activity).apply {
      text = "精选壁纸"
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
      setTypeface(Typeface.DEFAULT_BOLD)
      includeFontPadding = false
    }
    webSection.addView(remoteTitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      topMargin = 20
    })

    // The height of 273 is the 225 card height plus the 24 top and 24 bottom padding of
    // remoteScroll.
    webSection.addView(remoteScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 273).apply {
      topMargin = 14
    })
    root.addView(webSection, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // Starts the local push server and subscribes uploadCallback before the first refresh, so
    // uploads that arrive while the screen is open can be reported.
    PushServer.start(activity)
    PushServer.addListener(uploadCallback)

    // refreshList builds both rows before restoreFocus runs, so there is a card to focus. The
    // config callback posts updatePushServer to the main thread, and the direct call right after
    // applies the mode already stored.
    refreshList(null)
    restoreFocus()
    RemotePushManager.refreshConfig(activity, preferences, null) { configUrl ->
      post { updatePushServer() }
    }
    updatePushServer()
  }

  /**
   * Rebuilds the header, the local row and the featured row from storage. When selectIndex is
   * given, that local card gets focus (clamped to the row); otherwise restoreFocus decides. It
   * finishes by requesting the featured list, whose callback rebuilds only the featured row, so
   * there is no refresh loop.
   */
  fun refreshList(selectIndex: Int?) {
    val currentWallpaper = preferences.getWallpaper()
    refreshHeader()

    // The returned file list drives both the count shown against the limit of 20 and the cards
    // built below; for example, three files give a summary starting with "(3/20)".
    val cleaned = WallpaperUtils.cleanupCache(context)
    countLabel.text = "(${cleaned.size}/20)"
    countSummary.text = if (cleaned.isEmpty()) {
      "(${cleaned.size}/20) · 建议上传 16:9 横版媒体"
    } else {
      "(${cleaned.size}/20) · 建议 16:9 · ${if (AppUtils.isTvDevice(context)) "按遥控器「菜单键」删除" else "长按删除"}"
    }
    // Old cards are dropped together with their listeners; new ones get fresh key bindings from
    // bindFocusListeners further down.
    thumbRow.removeAllViews()

    // With no files, one focusable 400x225 hint card keeps the row navigable. Its second line
    // changes depending on whether the device is online.
    if (cleaned.isEmpty()) {
      val hintText = if (ConnectivityChecker.isOnline(context)) "手机扫码即可添加 · 建议 16:9" else "联网后可扫码添加 · 建议 16:9"
      val hint = FrameLayout(context).apply {
        isFocusable = true
        isFocusableInTouchMode = true
        setClipChildren(false)
        setClipToPadding(false)
        background = WallpaperImageLoader.createRoundedBackground(16f)
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER
          setClipChildren(false)
          setClipToPadding(false)
          setPadding(16, 20, 16, 20)
          addView(TextView(context).apply {
            text = "暂无自定义壁纸"
            setTextColor(Color.rgb(180, 195, 220))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(8, 2, 8, 2)
          }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
          addView(TextView(context).apply {
            text = hintText
            setTextColor(Color.rgb(120, 140, 170))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(12, 2, 12, 4)
          }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = 8
          })
        }, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
          Gravity.CENTER
        ))
        val overlay = View(context).apply {
          background = GradientDrawable().apply {
            cornerRadius = 16f
            setColor(Color.TRANSPARENT)
          }
        }
        addView(overlay, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setOnFocusChangeListener(FocusScaleListener(this, overlay, this@WallpaperScreen))
        setOnClickListener(UploadHintClickListener(this@WallpaperScreen, UploadHintClickListener.KIND_FILE_PICKER))
      }
      thumbRow.addView(hint, LinearLayout.LayoutParams(400, 225).apply {
        rightMargin = 22
      })
    } else {
      val cornerRadius = 16f
      val thumbWidth = 400
      val thumbHeight = 225
      for (file in cleaned) {
        // A card counts as current whether the stored value is its plain path or its path with the
        // "video:" prefix that applyWallpaper adds for video sources.
        val isCurrent = currentWallpaper == file.absolutePath || currentWallpaper == "video:${file.absolutePath}"
        val card = FrameLayout(context).apply {
          isFocusable = true
          isFocusableInTouchMode = true
          setClipChildren(false)
          setClipToPadding(false)
          // dispatchKeyEvent walks up to this tag to find the file to delete, and
          // bindFocusListeners attaches the long-press delete only to cards tagged with a File.
          tag = file
          background = WallpaperImageLoader.createRoundedBackground(cornerRadius)
          addView(FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            val image = RoundedImageView(context).apply {
              setCornerRadiusPx(cornerRadius)
              scaleType = ImageView.ScaleType.FIT_CENTER
              setBackgroundColor(Color.TRANSPARENT)
            }
            addView(image, FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT
            ))
            WallpaperImageLoader.loadWallpaper(file.absolutePath, image, null)
          }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          ))
          // The video badge is decided from the file name alone.
          if (WallpaperUtils.isVideoUrl(file.name)) {
            addView(TextView(context).apply {
              text = "动态视频"
              setTextColor(Color.rgb(255, 220, 100))
              setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
              setTypeface(Typeface.DEFAULT_BOLD)
              background = GradientDrawable().apply {
                setColor(Color.argb(200, 10, 15, 25))
                this.cornerRadius = 4f
                setStroke(1, Color.argb(120, 255, 220, 100))
              }
              setPadding(14, 5, 14, 5)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
              gravity = Gravity.TOP or Gravity.END
              rightMargin = 10
              topMargin = 10
            })
          }
          if (isCurrent) {
            addView(TextView(context).apply {
              text = "当前使用"
              setTextColor(Color.rgb(18, 24, 38))
              setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
              setTypeface(Typeface.DEFAULT_BOLD)
              background = GradientDrawable().apply {
                setColor(Color.WHITE)
                this.cornerRadius = 4f
              }
              setPadding(14, 5, 14, 5)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
              gravity = Gravity.TOP or Gravity.START
              leftMargin = 10
              topMargin = 10
            })
          }
          val overlay = View(context).apply {
            background = GradientDrawable().apply {
              this.cornerRadius = cornerRadius
              setColor(Color.TRANSPARENT)
            }
          }
          addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          ))
          setOnFocusChangeListener(FocusScaleListener(overlay, this, this@WallpaperScreen, 0))
          setOnClickListener { applyWallpaper(file.absolutePath, "", "已设为当前壁纸", "") }
        }
        thumbRow.addView(card, LinearLayout.LayoutParams(thumbWidth, thumbHeight).apply {
          rightMargin = 22
        })
      }
    }

    // Down from a local card goes to the featured row. No upRow is given, so Up uses the fallback,
    // which is the restore button.
    bindFocusListeners(thumbRow, remoteRow, upFallback = { restoreContainer })
    // The featured row is rebuilt before focus is chosen so that restoreFocus can prefer its first
    // card.
    refreshRemoteList(currentWallpaper)

    if (selectIndex != null) {
      // The index is clamped to the current child count. For example, deleting the last of four
      // cards at index 3 leaves three cards, and 3 is clamped to 2. With no children the range
      // collapses to 0..0, getChildAt returns null, and nothing is focused.
      val targetIndex = selectIndex.coerceIn(0, (thumbRow.childCount - 1).coerceAtLeast(0))
      val targetView = thumbRow.getChildAt(targetIndex)
      if (targetView != null) {
        targetView.requestFocus()
        // Posting defers the scroll until after layout; ensureFocusVisible also reposts itself
        // while the widths are still zero.
        targetView.post {
          ensureFocusVisible(targetView)
        }
      }
    } else {
      restoreFocus()
    }

    // The callback hops to the main thread (TaskRunnable kind 8); a changed list replaces
    // remoteItems and rebuilds the featured row against preferences.wallpaper as it is at that
    // moment, not the value captured at the top of this method, keeping the focused column.
    WallpaperUtils.loadFeatured(preferences, { items ->
      post(TaskRunnable(items, 8, this))
    }, context)
  }

  /**
   * Wires long-press delete and D-pad navigation for the focusable cards of [row].
   * [downRow] and [upRow] are the neighbouring rows; [upFallback] supplies the target when moving up.
   */
  fun bindFocusListeners(
    row: LinearLayout,
    downRow: LinearLayout? = null,
    upRow: LinearLayout? = null,
    upFallback: () -> View?
  ) {
    // Indices passed to the listeners count only focusable children. Every card built in this file
    // is focusable, so they match the child indices that refreshList uses for selectIndex.
    val focusables = (0 until row.childCount).map { i ->
      row.getChildAt(i)
    }.filter { it.isFocusable }

    focusables.forEachIndexed { index, view ->
      if (view.tag is File) {
        // Long-press delete is attached only to local file cards; the hint card and featured cards
        // have no File tag and get none.
        view.setOnLongClickListener(WallpaperDeleteLongClickListener(this, index))
      }
      // Each card's key listener gets the full focusables list and its own index, so it can move
      // left or right within the row as well as to upRow, upFallback or downRow.
      view.setOnKeyListener(WallpaperGridKeyListener(view, this, index, upRow, upFallback, downRow, ArrayList(focusables), null))
    }
  }

  /**
   * Rebuilds the featured row and puts the in-use badge on the card matching currentWallpaper. It
   * does not move focus.
   */
  fun refreshRemoteList(currentWallpaper: String) {
    remoteRow.removeAllViews()
    // Any default entries in the remote list are removed and one built-in default entry is put
    // first, so the default card always appears exactly once and leads the row; a remote list of
    // [default, A] becomes [built-in default, A].
    val items = remoteItems.filter { !WallpaperUtils.isDefaultItem(it) }.let { filtered ->
      listOf(RemoteWallpaper("default", "默认壁纸", "default", "", "builtin", "image")) + filtered
    }
    remoteTitle.visibility = View.VISIBLE
    remoteScroll.visibility = View.VISIBLE

    // The video-background image URL counts only when that config is enabled; otherwise it is
    // empty and cannot select any card.
    val videoBgConfig = preferences.getBgConfig().takeIf { it.isVideoBackground() }
    val originalVideoUrl = videoBgConfig?.bgImage ?: ""

    items.forEach { item ->
      val currentClean = WallpaperUtils.stripVideoPrefix(currentWallpaper)
      val isDefault = WallpaperUtils.isDefaultItem(item)
      val itemUrl = item.url
      // The default card is selected when the stored value, with its video prefix removed, is
      // exactly "default". Other cards match through isSameWallpaper.
      val isSelected = if (isDefault) {
        WallpaperUtils.stripVideoPrefix(currentClean) == "default"
      } else if (WallpaperUtils.isSameWallpaper(currentClean, itemUrl)) {
        true
      } else run {
        val strippedCurrent = WallpaperUtils.stripVideoPrefix(currentClean)
        if (strippedCurrent.isNotBlank() && strippedCurrent != "default") {
          // A local file that is not one of the managed wallpaper files never matches a remote item
          if (!UrlResolver.isRemoteUrl(currentClean) && File(currentClean).isFile) {
            val name = File(currentClean).name
            if (!WallpaperUtils.videoFileNamePattern.matches(name)) {
              return@run false
            }
          }
        }
        WallpaperUtils.stripVideoPrefix(currentClean).isBlank() && originalVideoUrl.isNotBlank() &&
          WallpaperUtils.isSameWallpaper(originalVideoUrl, itemUrl)
      }
      val card = FrameLayout(context).apply {
        isFocusable = true
        isFocusableInTouchMode = true
        setClipChildren(false)
        setClipToPadding(false)
        background = WallpaperImageLoader.createRoundedBackground(16f)
        val mediaType = item.mediaType
        // A card is treated as video if either the item's mediaType says so or its URL looks like
        // a video.
        val isVideo = mediaType == "video" || WallpaperUtils.isVideoUrl(itemUrl)
        addView(FrameLayout(context).apply {
          setBackgroundColor(Color.TRANSPARENT)
          // The default entry skips pickPreview; it uses a bundled drawable set below instead of
          // loading anything.
          val previewUrl = if (isDefault) "default" else WallpaperUtils.pickPreview(itemUrl, item.previewUrl, mediaType)
          val image = RoundedImageView(context).apply {
            setCornerRadiusPx(16f)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            tag = previewUrl
          }
          addView(image, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          ))
          if (isDefault) {
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setImageResource(R.drawable.img_placeholder)
          } else {
            // For videos the real item URL is passed alongside the preview URL; for images the
            // third argument is null.
            WallpaperImageLoader.loadWallpaper(previewUrl, image, if (isVideo) itemUrl else null)
          }
        }, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ))
        if (!isDefault && isVideo) {
          addView(TextView(context).apply {
            text = "动态视频"
            setTextColor(Color.rgb(255, 220, 100))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = GradientDrawable().apply {
              setColor(Color.argb(200, 10, 15, 25))
              cornerRadius = 4f
              setStroke(1, Color.argb(120, 255, 220, 100))
            }
            setPadding(14, 5, 14, 5)
          }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            rightMargin = 10
            topMargin = 10
          })
        }
        if (isSelected) {
          addView(TextView(context).apply {
            text = "当前使用"
            setTextColor(Color.rgb(18, 24, 38))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = GradientDrawable().apply {
              setColor(Color.WHITE)
              cornerRadius = 4f
            }
            setPadding(14, 5, 14, 5)
          }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = 10
            topMargin = 10
          })
        }
        val overlay = View(context).apply {
          background = GradientDrawable().apply {
            cornerRadius = 16f
            setColor(Color.TRANSPARENT)
          }
        }
        addView(overlay, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setOnFocusChangeListener(FocusScaleListener(overlay, this, this@WallpaperScreen, 1))
        // Clicking goes to WallpaperApplyClickListener along with the item, whether it is the
        // default entry, and the card view.
        setOnClickListener(WallpaperApplyClickListener(isDefault, this@WallpaperScreen, item, this))
      }
      remoteRow.addView(card, LinearLayout.LayoutParams(400, 225).apply {
        rightMargin = 22
      })
    }

    // Up from a featured card goes to the local row, or to the restore button when that row has
    // nothing focusable. No downRow is given because this is the bottom row.
    bindFocusListeners(remoteRow, upRow = thumbRow, upFallback = { firstFocusableChild(thumbRow) ?: restoreContainer })
  }

  /**
   * Moves focus only when nothing is focused or the restore button holds it, so an explicit focus
   * on a card is never overridden. The order of preference is the first featured card, then the
   * first local card, then the restore button.
   */
  fun restoreFocus() {
    val focused = findFocus()
    if (focused != null && !focused.equals(restoreContainer)) return
    val target = firstFocusableChild(remoteRow) ?: firstFocusableChild(thumbRow) ?: restoreContainer
    target.requestFocus()
    post {
      ensureFocusVisible(target)
    }
  }

  /**
   * Stores url as the wallpaper, first adding the "video:" prefix to video sources that lack it.
   * It then updates the video poster keys, the active-file cache and the blur cache, shows
   * focusMessage and calls onBack. For example, mediaType "video" with url "a.mp4", accepted by
   * isVideoSource, is stored as "video:a.mp4"; a url already starting with "video:" is kept
   * unchanged.
   */
  fun applyWallpaper(url: String, mediaType: String, focusMessage: String, previewUrl: String) {
    var finalUrl = url
    val isVideo = mediaType.equals("video", ignoreCase = true) || WallpaperUtils.isVideoUrl(finalUrl)
    if (isVideo && WallpaperUtils.isVideoSource(finalUrl, mediaType)) {
      val stripped = WallpaperUtils.stripVideoPrefix(finalUrl)
      if (!finalUrl.startsWith("video:")) {
        finalUrl = "video:$stripped"
      }
    }
    // The preference is written before the cache work below, so every later step reads the final,
    // possibly prefixed, value.
    preferences.setWallpaper(finalUrl)
    if (isVideo) {
      // A non-blank previewUrl is used as the poster; otherwise one is resolved from preferences
      // for the stored URL.
      val poster = previewUrl.trim().ifBlank { WallpaperUtils.resolveVideoPoster(preferences, finalUrl) }
      if (WallpaperUtils.isValidImageSource(poster)) {
        val posterUrl = UrlResolver.resolveDisplayUrl(poster)
        // The poster and the wallpaper source it belongs to are saved together, so a poster can be
        // recognised as stale once the wallpaper changes.
        preferences.launcherPrefs.edit()
          .putString("wallpaper_video_poster", posterUrl.trim())
          .putString("wallpaper_video_poster_source", finalUrl.trim())
          .apply()
      } else {
        preferences.clearWallpaperVideoPoster()
      }
      // For video, the active image file is deleted and the active source is emptied before the
      // video is resolved asynchronously.
      if (context != null) {
        runCatching { WallpaperUtils.activeWallpaperFile(context).delete() }
        WallpaperUtils.saveActiveSource(context, "")
        WallpaperUtils.resolveAsync(context, finalUrl, null)
      }
    } else {
      preferences.clearWallpaperVideoPoster()
      if (context != null) {
        val stripped = WallpaperUtils.stripVideoPrefix(finalUrl)
        // The default wallpaper has no active file: the cache is emptied and the blur for the
        // built-in home background is preloaded. Any other image becomes the active wallpaper, and
        // its prefix-free URL is preloaded for blur.
        if (WallpaperUtils.stripVideoPrefix(stripped) == "default") {
          runCatching { WallpaperUtils.activeWallpaperFile(context).delete() }
          WallpaperUtils.saveActiveSource(context, "")
          BlurCache.preload(context, "builtin:bg_home")
        } else {
          WallpaperUtils.setActiveWallpaper(context, finalUrl)
          BlurCache.preload(context, stripped)
        }
      }
    }
    WallpaperUtils.runOnMainThread()
    showToast(focusMessage)
    onBack()
  }

  /**
   * Only the first ACTION_DOWN of a press is handled, so holding a key does not delete or reset
   * again and again.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
      // With a local file card focused, these keys delete that file. With anything else focused,
      // including a featured card, they reset to the default wallpaper.
      val keyCode = event.keyCode
      if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO ||
        keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == 256) {
        val focused = findFocus()
        var focusedView: View? = focused
        var wallpaperFile: File? = null
        // Walks up from the focused view to the nearest ancestor tagged with a File, stopping at
        // this screen.
        while (focusedView != null && focusedView !== this) {
          val tag = focusedView.tag
          if (tag is File) {
            wallpaperFile = tag
            break
          }
          focusedView = focusedView.parent as? View
        }
        if (wallpaperFile != null) {
          // Records which local card held focus so that refreshList can focus the card now at the
          // same position. If no child matches, the result is null and restoreFocus chooses
          // instead.
          val indexToRestore = (0 until thumbRow.childCount).firstOrNull { i ->
            val child = thumbRow.getChildAt(i)
            child === focused || (child is ViewGroup && child.findFocus() != null)
          }
          WallpaperUtils.deleteWallpaperFile(context, wallpaperFile, preferences)
          showToast("已删除壁纸")
          refreshList(indexToRestore)
          return true
        }
        WallpaperUtils.reset(preferences, context)
        showToast("已恢复默认壁纸")
        refreshList(null)
        return true
      }
      // Back is always consumed here and closes the screen through onBack; it never reaches the
      // default dispatch.
      if (event.keyCode == KeyEvent.KEYCODE_BACK) {
        onBack()
        return true
      }
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Updates the QR block's visibility and width, the count summary, the connect code label and the
   * QR image. Offline, it hides the block, clears the label and image, and returns before reading
   * the session or starting the push server.
   */
  fun refreshHeader() {
    val label = pushCodeLabel
    val online = ConnectivityChecker.isOnline(context)
    val params = qrBlock.layoutParams as? LinearLayout.LayoutParams
    if (online) {
      qrBlock.visibility = View.VISIBLE
      params?.width = 225
      params?.rightMargin = 10
    } else {
      qrBlock.visibility = View.GONE
      params?.width = 0
      params?.rightMargin = 0
    }
    // Reassigning the modified params is what makes the width change trigger a relayout.
    if (params != null) {
      qrBlock.layoutParams = params
    }

    // Same count text as refreshList but without the upload hint; when refreshList is the caller,
    // it overwrites this right away.
    val files = WallpaperUtils.cleanupCache(context)
    countSummary.text = if (files.isEmpty()) {
      "(${files.size}/20)"
    } else {
      "(${files.size}/20) · ${if (AppUtils.isTvDevice(context)) "按遥控器「菜单键」删除" else "长按删除"}"
    }

    if (!ConnectivityChecker.isOnline(context)) {
      label.text = ""
      previewImage.setImageDrawable(null)
      return
    }

    val application = context.applicationContext as? LauncherApplication
    val identity = application?.container?.itemRepository?.getIdentity()
    // Without an application container, empty device id and serial strings are passed to
    // generatePushCode.
    val deviceId = identity?.deviceId ?: ""
    val deviceSecret = identity?.deviceSn ?: ""
    val code = RemotePushCardView.generatePushCode(deviceId, deviceSecret)
    pushCode = code
    label.text = "连接码 ${formatConnectCode(code)}"

    val appContext = context
    val mode = RemotePushManager.getWallpaperMode(preferences, appContext)
    // The host chosen below is one of the values passed into buildUploadUrl.
    val localIp = NetworkAddresses.getIpAddress(appContext).trim()
    val ip = localIp.trim()
    // Unusable or loopback addresses fall back to 127.0.0.1
    val host = if (ip.isEmpty() || ip == "\u2014" || ip == "0.0.0.0" || ip == "127.0.0.1" || ip.startsWith("127.")) {
      "127.0.0.1"
    } else {
      localIp
    }
    // In "server" mode the local push server is not started from here; the other modes make sure
    // it is running before its address is read.
    if (mode != "server") {
      PushServer.start(appContext)
    }
    val serverAddress = PushServer.serverAddress(appContext)
    val serverUrl = RemotePushManager.getServerUrl(preferences, "wallpaperServerUrl")
    // The channel is read from shared preferences, trimmed, and replaced by "default" when missing
    // or blank.
    val channel = appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
      .getString("install_channel", null)
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?: "default"
    val qrUrl = RemotePushManager.buildUploadUrl(mode, "wallpaper", deviceId, deviceSecret, code, serverAddress, serverUrl, host, channel)
    // The QR is generated asynchronously at 480 px, and its bitmap replaces previewImage's content
    // when the callback runs.
    QrCodeGenerator.loadBitmap(qrUrl, 480, 1) { bitmap ->
      previewImage.setImageBitmap(bitmap)
    }
    RemotePushCardView.sendPush(context, deviceId, deviceSecret, code, null)
  }

  /**
   * Posting to this view lets callers on any thread use it; the toast appears on a later turn of
   * the main loop.
   */
  fun showToast(msg: String) {
    post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
  }

  /**
   * Scrolls the nearest HorizontalScrollView ancestor so that target sits one card in from the
   * left edge. Positions come from the fixed card size of 400 plus a 22 margin, not from measured
   * positions. For example, 6 cards in a 1200 px viewport give content 6*422-22 = 2510 and
   * maxScroll 1310; index 3 scrolls to 2*422-120 = 724, while indices 0 and 1 scroll to 0.
   */
  fun ensureFocusVisible(target: View) {
    var parent = target.parent
    var scrollView: HorizontalScrollView? = null
    while (parent != null) {
      if (parent is HorizontalScrollView) {
        scrollView = parent
        break
      }
      parent = (parent as? View)?.parent
    }
    if (scrollView == null) return
    // Before layout the widths are zero, so the call reposts itself until the views have been
    // measured.
    if (scrollView.width <= 0 || target.width <= 0) {
      target.post { ensureFocusVisible(target) }
      return
    }
    val parent2 = target.parent as? ViewGroup ?: return
    val index = parent2.indexOfChild(target)
    if (index < 0) return
    val cardTotalWidth = 400 + 22
    val contentWidth = parent2.childCount * cardTotalWidth - 22
    val viewportWidth = scrollView.width - scrollView.paddingLeft - scrollView.paddingRight
    val maxScroll = (contentWidth - viewportWidth).coerceAtLeast(0)
    val guideOffset = 120
    val target2 = if (index <= 1 || maxScroll == 0) 0 else ((index - 1) * cardTotalWidth - guideOffset).coerceIn(0, maxScroll)
    if (target2 != scrollView.scrollX) {
      scrollView.smoothScrollTo(target2, 0)
    }
  }

  /**
   * In "server" mode it creates a single CloudPushTaskWorker, and repeat calls reuse it. The
   * worker rebuilds the rows on the main thread whenever it delivers a file. In any other mode the
   * worker is stopped and dropped.
   */
  fun updatePushServer() {
    val mode = RemotePushManager.getWallpaperMode(preferences, context)
    if (mode.equals("server")) {
      if (pushWorker == null) {
        val client = ClientBuilders.createClientBuilder(context, null, null).build()
        val worker = CloudPushTaskWorker(context, client) { _: File ->
          post { refreshList(null) }
        }
        worker.setCardModes("server", "server")
        // The running flag keeps the polling from being started a second time on the same worker.
        if (!worker.running) {
          worker.running = true
          worker.scheduleNext(1000L)
        }
        pushWorker = worker
      }
    } else {
      pushWorker?.stop()
      pushWorker = null
    }
  }

  /**
   * On attach, focus moves to the first featured card, or failing that the first local card, but
   * only if nothing is focused or the restore button holds focus.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val focused = findFocus()
    if (focused == null || focused.equals(restoreContainer)) {
      (firstFocusableChild(remoteRow) ?: firstFocusableChild(thumbRow))?.requestFocus()
    }
  }

  /**
   * Stops the worker and unsubscribes uploadCallback, so no refresh is posted to a detached
   * screen.
   */
  override fun onDetachedFromWindow() {
    pushWorker?.stop()
    pushWorker = null
    PushServer.listeners.remove(uploadCallback)
    executor.shutdownNow()
    super.onDetachedFromWindow()
  }

  /**
   * When focus enters the screen as a whole, it goes to the first featured card, then the first
   * local card, then the restore button; the default search is used only if that request fails.
   */
  override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    val target = firstFocusableChild(remoteRow) ?: firstFocusableChild(thumbRow) ?: restoreContainer
    return target.requestFocus(direction, previouslyFocusedRect) || super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
  }

  /**
   * Horizontal card scroller. contextUp, when non-null, supplies where D-pad Up should go, and
   * clipOverflow enables the custom left-edge clipping in dispatchDraw.
   */
  class FocusScrollView(
    activity: LauncherActivity,
    private val contextUp: (() -> View?)?,
    private val clipOverflow: Boolean
  ) : HorizontalScrollView(activity) {

    init {
      setHorizontalScrollBarEnabled(false)
      setVerticalScrollBarEnabled(false)
      setClipChildren(false)
      setClipToPadding(false)
    }

    override fun dispatchDraw(canvas: Canvas) {
      // Without clipOverflow, or before layout, children draw normally with clipping off.
      if (!clipOverflow || width <= 0 || height <= 0) {
        super.dispatchDraw(canvas)
        return
      }
      // Clip only the left edge so focused cards can overflow to the right and vertically
      canvas.save()
      // The clip starts at scrollX, the left edge of the visible area in content coordinates, and
      // extends 5000 px to the right and above and below; anything scrolled off to the left is
      // hidden.
      canvas.clipRect(scrollX.toFloat(), -5000f, scrollX + width + 5000f, 5000f)
      super.dispatchDraw(canvas)
      canvas.restore()
    }

    /**
     * The normal dispatch, such as a focused card's key listener, gets the event first; only an Up
     * press left unhandled is redirected to the contextUp target.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
      if (super.dispatchKeyEvent(event)) return true
      if (event.action == KeyEvent.ACTION_DOWN) {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          contextUp?.invoke()?.let {
            it.requestFocus()
            return true
          }
        }
      }
      return false
    }

    /**
     * The scroll view's own arrow handling is intercepted for Up, so it jumps rows instead of
     * searching for focus inside this scroll view.
     */
    override fun executeKeyEvent(event: KeyEvent): Boolean {
      if (event.action == KeyEvent.ACTION_DOWN) {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          contextUp?.invoke()?.let {
            it.requestFocus()
            return true
          }
        }
      }
      return super.executeKeyEvent(event)
    }

    /**
     * Turning off the platform's automatic scroll to the focused child leaves scrolling to the
     * explicit logic in ensureFocusVisible.
     */
    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
      return false
    }

    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
      return 0
    }
  }

  companion object {

    /**
     * Picks the focusable child of [row] to move to from [from]: the first one when [from] is the
     * first focusable in its own row, otherwise the one horizontally closest to it.
     */
    @JvmStatic
    fun findNearestFocusable(from: View, row: LinearLayout): View? {
      // Only visible, focusable children are considered; an empty result returns null.
      val candidates = (0 until row.childCount).mapNotNull { i -> row.getChildAt(i) }
        .filter { it.isFocusable && it.visibility == View.VISIBLE }
      if (candidates.isEmpty()) return null
      val parent = from.parent as? ViewGroup
      if (parent != null) {
        // Finds the first visible, focusable sibling of from and stops there. If that sibling is
        // from itself, the target row's first candidate is returned.
        for (i in 0 until parent.childCount) {
          val child = parent.getChildAt(i)
          if (child != null && child.isFocusable && child.visibility == View.VISIBLE) {
            if (child === from) {
              return candidates.first()
            }
            break
          }
        }
      }
      // Once laid out, the candidate whose horizontal centre is closest on screen wins, and a tie
      // keeps the earlier one. For example, from centred at 650 with candidate centres 200, 622
      // and 1044 picks the one at 622. Before layout the first candidate is used.
      if (from.width > 0 && candidates.first().width > 0) {
        val location = IntArray(2)
        from.getLocationOnScreen(location)
        val centerX = from.width / 2 + location[0]
        var nearest = candidates.first()
        var bestDistance = Int.MAX_VALUE
        for (candidate in candidates) {
          val candidateLocation = IntArray(2)
          candidate.getLocationOnScreen(candidateLocation)
          val distance = abs(candidate.width / 2 + candidateLocation[0] - centerX)
          if (distance < bestDistance) {
            nearest = candidate
            bestDistance = distance
          }
        }
        return nearest
      }
      return candidates.firstOrNull()
    }

    /**
     * Keeps digits only: six digits are split 3+3, so "12-34-56" becomes "123 456". No digits
     * gives "------", and any other length is returned unspaced, so "12345" stays "12345".
     */
    @JvmStatic
    fun formatConnectCode(code: String): String {
      val digits = code.filter { char -> char.isDigit() }
      return when {
        digits.length == 6 -> "${digits.substring(0, 3)} ${digits.substring(3)}"
        digits.isBlank() -> "------"
        else -> digits
      }
    }

    /**
     * Returns the first visible, focusable child in layout order, or null; callers chain it with
     * ?: to fall back to another row or the restore button.
     */
    @JvmStatic
    fun firstFocusableChild(row: LinearLayout): View? {
      for (i in 0 until row.childCount) {
        val child = row.getChildAt(i)
        if (child != null && child.isFocusable && child.visibility == View.VISIBLE) {
          return child
        }
      }
      return null
    }

  }
}
