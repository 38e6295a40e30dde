/*
 * Binds apps, read fresh from appsSupplier on every call, into fixed-height ShortcutPickerTile
 * rows of a RecyclerView. Compact tiles try a cached card, then a banner, then show a placeholder
 * while a card loads; regular tiles try the icon memory cache by app id and then by package name
 * before loading asynchronously. Clicks, focus gains and key events are passed to selection,
 * listener and keyHandler with the holder, and recycling puts the tile back in its unfocused look.
 */
package com.sydavex.launcher.ui.home

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iconloader.IconLoader
import com.sydavex.launcher.domain.AppItem

class ShortcutAdapter(
   val iconLoader: IconLoader,
   val appsSupplier: () -> List<AppItem>,
   val tileHeight: Int,
   val compact: Boolean,
   val selection: (AppItem, Int) -> Unit,
   val listener: (ShortcutAdapter.ShortcutViewHolder) -> Unit,
   val keyHandler: (ShortcutAdapter.ShortcutViewHolder, Int, KeyEvent) -> Boolean
) : RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder>() {
   init {
      // Stable ids let the RecyclerView match views to apps across updates; getItemId supplies
      // them.
      this.setHasStableIds(true)
   }

   override fun getItemCount(): Int {
      return appsSupplier().size
   }

   override fun getItemId(position: Int): Long {
      val id = appsSupplier().getOrNull(position)?.id
      // Uses the hash of the app id, and the position itself when the position is out of range or
      // the id is null.
      return if (id != null) id.hashCode().toLong() else position.toLong()
   }

   override fun onBindViewHolder(holder: ShortcutViewHolder, position: Int) {
      val app = appsSupplier()[position]
      val tile = holder.tile
      tile.iconKey = app.id
      tile.titleView.setText(app.title)
      tile.setContentDescription(app.title)
      val iconView = tile.iconView
      if (tile.large) {
         // The app id is passed with every image to applyLoadedIcon, including from the async
         // callback that may finish after the tile is rebound.
         val bindToken = app.id
         val cachedCard = iconLoader.getCachedCard(app)
         if (cachedCard != null) {
            ShortcutPickerTile.applyLoadedIcon(tile, bindToken, cachedCard)
         } else {
            val banner = iconLoader.loadBanner(app)
            if (banner != null) {
               ShortcutPickerTile.applyLoadedIcon(tile, bindToken, banner)
            } else {
               // With no cached card and no banner, a rounded placeholder stays until the card
               // load returns a non-null bitmap.
               iconView.setCornerRadiusPx(32.0F)
               iconView.setImageResource(2131230945)
               iconLoader.loadCardAsync(app, false) { bitmap ->
                  if (bitmap != null) {
                     ShortcutPickerTile.applyLoadedIcon(tile, bindToken, bitmap)
                  }
               }
            }
         }
      } else {
         val bindToken = app.id
         val bitmap = iconLoader.peekIcon(app)

         if (bitmap != null) {
            iconView.setImageBitmap(bitmap)
         } else {
            // Clears the previous app's image, so a reused tile stays blank until the icon
            // arrives.
            iconView.setImageDrawable(null)
            iconLoader.loadIconAsync(app, true) { loaded ->
               // Skip the result if the tile was rebound to another app meanwhile
               if (loaded != null && tile.iconKey == app.id) {
                  iconView.setImageBitmap(loaded)
               }
            }
         }
      }

      val focusFrame = tile.focusFrame
      // Restores focus styling without animation from the frame's actual focus, since a reused
      // tile may still hold focus.
      val hasFocus = focusFrame.hasFocus()
      focusFrame.animateFocus(hasFocus, false)
      tile.titleView.setTextColor(if (hasFocus) -1 else -1711276033)
      val frame = tile.frame
      frame.setOnClickListener {
         // Reads the position at click time instead of the bound one, so moves since binding are
         // followed; a missing app does nothing.
         val current = holder.bindingAdapterPosition
         val selected = appsSupplier().getOrNull(current)
         if (selected != null) {
            selection(selected, current)
         }
      }
      frame.setOnFocusChangeListener { _, focused ->
         tile.focusFrame.animateFocus(focused, true)
         tile.titleView.setTextColor(if (focused) -1 else -1711276033)
         // listener runs only on gaining focus, after the tile's look has changed.
         if (focused) {
            listener(holder)
         }
      }
      frame.setOnKeyListener { _, keyCode, event -> keyHandler(holder, keyCode, event) }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
      val tile = ShortcutPickerTile(parent.getContext(), compact)
      tile.setLayoutParams(RecyclerView.LayoutParams(-1, tileHeight))
      return ShortcutViewHolder(tile)
   }

   /**
    * Resets focus styling without animation and detaches the title's scroller, so a reused tile
    * starts unfocused.
    */
   override fun onViewRecycled(holder: ShortcutViewHolder) {
      val tile = holder.tile
      tile.focusFrame.animateFocus(false, false)
      val titleView = tile.titleView
      titleView.setTextColor(-1711276033)
      titleView.unregisterFocusListener()
   }

   class ShortcutViewHolder(val tile: ShortcutPickerTile) : RecyclerView.ViewHolder(tile)
}
