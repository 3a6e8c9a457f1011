/*
 * Binds ComicItemModel values into RecyclerView rows, picking the grid or list layout and title
 * view once from gridMode. submit replaces the whole list and redraws every row.
 * patchDownloadItems replaces only the rows whose progress or badge changed and notifies each
 * changed position. Each bind reads selection through the isSelection and selectedIds lambdas at
 * that moment, so a selection change shows only after rows are rebound. Cover, selection circle,
 * pin badge and status badge each have a helper that shows or hides its view on every bind,
 * because holders are reused for other items.
 */
package com.vellaren.client.ui.library

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.R
import com.vellaren.client.manager.ComicCoverManager
import com.vellaren.client.manager.RemoteDownloadManager
import com.vellaren.client.model.ComicItemModel
import com.vellaren.client.model.ComicReadStatus
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.RemoteSizeFormat
import com.vellaren.client.tool.UiUtil

/**
 * gridMode is a fixed val, so grid and list cannot be switched on this adapter; holders keep the
 * views found in the layout chosen when they were created.
 */
class ComicLibraryAdapter(
    private val gridMode: Boolean,
    private val isSelection: () -> Boolean,
    private val selectedIds: () -> Set<String>,
    private val onClick: (ComicItemModel) -> Unit
) : RecyclerView.Adapter<ComicLibraryAdapter.Holder>() {

    private var items: List<ComicItemModel> = emptyList()

    /**
     * Stores the given list as is; notifyDataSetChanged rebinds every visible row.
     */
    fun submit(list: List<ComicItemModel>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * Matches incoming items to current rows by itemId, so it never adds or removes rows, and
     * downloads whose id is not shown are ignored. If an id occurs twice in downloads, associateBy
     * keeps the last one. For example, with rows A, B, C and a download B whose progress is "40%"
     * instead of "30%", only next[1] is replaced, changed is [1] and one notifyItemChanged(1) is
     * sent.
     */
    fun patchDownloadItems(downloads: List<ComicItemModel>) {
        if (downloads.isEmpty()) return
        val byId = downloads.associateBy { it.itemId }
        // Works on a copy, so items still holds the old list until the changes are known.
        val next = items.toMutableList()
        val changed = mutableListOf<Int>()
        for (i in next.indices) {
            val updated = byId[next[i].itemId] ?: continue
            // Changes to any other field alone do not replace or refresh the row.
            if (next[i].progress != updated.progress || next[i].badge != updated.badge) {
                next[i] = updated
                changed.add(i)
            }
        }
        // When nothing differs, the list is not reassigned and no row is notified.
        if (changed.isEmpty()) return
        items = next
        changed.forEach { notifyItemChanged(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (gridMode) R.layout.item_comic_grid else R.layout.item_comic_list
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cover: ImageView = itemView.findViewById(R.id.cover)
        private val title: TextView = itemView.findViewById(if (gridMode) R.id.gridTitle else R.id.title)
        private val badge: TextView = itemView.findViewById(R.id.badge)
        private val pin: TextView = itemView.findViewById(R.id.pinBadge)
        private val circle: View = itemView.findViewById(R.id.selectCircle)
        private val check: View = itemView.findViewById(R.id.selectCheck)
        /**
         * Only the list layout has this view; it is null in grid mode, so the later time?.let
         * block is skipped there.
         */
        private val time: TextView? = if (gridMode) null else itemView.findViewById(R.id.timeText)

        fun bind(item: ComicItemModel) {
            if (gridMode) cover.scaleType = ImageView.ScaleType.CENTER_CROP
            val label = item.displayTitle
            title.text = if (gridMode && label.length > 1) {
                // Joined by code point, so an emoji's surrogate pair stays whole.
                label.codePoints().toArray().joinToString("\u200B") { String(Character.toChars(it)) }
            } else {
                label
            }
            bindCover(cover, item)
            bindSelect(circle, check, item)
            bindPinBadge(pin, item)
            bindBadge(badge, item)
            time?.let { tv ->
                val line = when {
                    // Download rows show their progress text in this line instead of the last view
                    // time.
                    RemoteDownloadManager.isDownloadItemId(item.itemId) -> item.progress
                    else -> item.lastViewTimeText
                }
                // A null or empty line hides the view, so a reused holder does not keep the
                // previous item's text.
                if (!line.isNullOrEmpty()) {
                    tv.visibility = View.VISIBLE
                    tv.text = line
                } else {
                    tv.visibility = View.GONE
                }
            }
            // Set again on every bind so the click reports the item now bound to this reused
            // holder.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    /**
     * When no bitmap loads, the image is cleared so a reused holder does not show the previous
     * cover, and the item's coverColor fills the view.
     */
    private fun bindCover(cover: ImageView, item: ComicItemModel) {
        val bmp = ComicCoverManager.loadCover(item.coverPath)
        if (bmp != null) {
            cover.setImageBitmap(bmp)
            cover.setBackgroundColor(ColorDefine.hex("#E8E8E8"))
        } else {
            cover.setImageDrawable(null)
            cover.setBackgroundColor(item.coverColor)
        }
    }

    /**
     * A new oval drawable is built on each bind, coloured by whether itemId is in the current
     * selection set.
     */
    private fun bindSelect(circle: View, check: View, item: ComicItemModel) {
        val selecting = isSelection()
        val selected = selectedIds().contains(item.itemId)
        circle.visibility = if (selecting) View.VISIBLE else View.GONE
        if (selecting) {
            circle.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorDefine.hex(if (selected) "#5FBBA7" else "#CCCCCC"))
            }
            check.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * The rounded background is created only the first time this view shows a pin; later binds
     * reuse it because it is no longer null.
     */
    private fun bindPinBadge(pinBadge: TextView, item: ComicItemModel) {
        if (!item.isPinned) {
            pinBadge.visibility = View.GONE
            return
        }
        pinBadge.visibility = View.VISIBLE
        if (pinBadge.background == null) {
            pinBadge.background = GradientDrawable().apply {
                cornerRadius = UiUtil.dp(pinBadge.context, 4f).toFloat()
                setColor(ColorDefine.hex("#000000", 0.55f))
            }
        }
    }

    /**
     * Picks one text in priority order: an explicit badge, then no badge for files
     * ComicFileSupport.isImageReader accepts, then the unread label, then progress (compacted in
     * grid mode), otherwise hidden. For example, an item with no badge and status UNREAD whose
     * file that check rejects shows R.string.filter_unread.
     */
    private fun bindBadge(badge: TextView, item: ComicItemModel) {
        // With no '/' in the path, the whole path is used as the name.
        val filename = item.filePath.substringAfterLast('/')
        val text = when {
            !item.badge.isNullOrEmpty() -> item.badge
            ComicFileSupport.isImageReader(filename) -> null
            item.readStatus == ComicReadStatus.UNREAD -> badge.context.getString(R.string.filter_unread)
            !item.progress.isNullOrEmpty() -> {
                if (gridMode) RemoteSizeFormat.compactDisplay(item.progress) else item.progress
            }
            else -> null
        }
        if (text == null) {
            badge.visibility = View.GONE
            return
        }
        badge.visibility = View.VISIBLE
        badge.text = text
        badge.background = GradientDrawable().apply {
            cornerRadius = UiUtil.dp(badge.context, if (gridMode) 9f else 10f).toFloat()
            // Any explicit item badge takes the first colour. Grid rows otherwise use a
            // translucent colour, and list rows use the first colour only when the text is exactly
            // "100%".
            val isDownloadBadge = !item.badge.isNullOrEmpty()
            setColor(
                when {
                    isDownloadBadge -> ColorDefine.hex("#5FBBA7")
                    gridMode -> ColorDefine.hex("#000000", 0.35f)
                    text == "100%" -> ColorDefine.hex("#5FBBA7")
                    else -> ColorDefine.hex("#C8C8C8")
                }
            )
        }
    }
}
