/*
 * Shows WebDAVEntry items in grid or list rows, using the same item layouts as the comic library.
 * The caller supplies the lambdas that produce paths and covers, so the adapter holds only the
 * entry list. File sizes appear as a badge in grid mode and in the time line in list mode; folders
 * show neither. On each bind, selection reads isSelection and selectedPaths and shows the circle
 * only for files whose names ComicFileSupport.isSupported accepts.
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
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.RemoteSizeFormat
import com.vellaren.client.tool.UiUtil
import com.vellaren.client.tool.WebDAVEntry

class RemoteEntryAdapter(
    private val gridMode: Boolean,
    private val isSelection: () -> Boolean,
    private val selectedPaths: () -> Set<String>,
    private val pathFor: (WebDAVEntry) -> String,
    private val applyCover: (ImageView, WebDAVEntry) -> Unit,
    private val onClick: (WebDAVEntry) -> Unit
) : RecyclerView.Adapter<RemoteEntryAdapter.Holder>() {

    private var items: List<WebDAVEntry> = emptyList()

    fun submit(list: List<WebDAVEntry>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * Returns every position whose pathFor result equals remotePath, so duplicates give several
     * indices and no match gives an empty list. For example, paths /a, /b, /a with "/a" give [0,
     * 2]. Each call runs pathFor once per entry.
     */
    fun indexForPath(remotePath: String): List<Int> =
        items.mapIndexedNotNull { index, entry -> index.takeIf { pathFor(entry) == remotePath } }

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
        private val time: TextView? = if (gridMode) null else itemView.findViewById(R.id.timeText)

        fun bind(entry: WebDAVEntry) {
            val name = entry.name
            title.text = if (gridMode && name.length > 1) {
                // A zero-width space goes between characters so grid titles can wrap at any point.
                name.toCharArray().joinToString("\u200B")
            } else {
                name
            }
            // Remote entries have no pin state, so the pin view is always hidden.
            pin.visibility = View.GONE

            // Folders never get size text; a null result from RemoteSizeFormat.text also hides
            // both the badge and the time views.
            val badgeText = if (entry.isDirectory) null else RemoteSizeFormat.text(entry.fileSize, gridMode)

            if (badgeText != null) {
                if (gridMode) {
                    badge.visibility = View.VISIBLE
                    badge.text = badgeText
                    badge.background = GradientDrawable().apply {
                        cornerRadius = UiUtil.dp(badge.context, 9f).toFloat()
                        // The background is rebuilt on each bind with a fixed colour.
                        setColor(0x59000000)
                    }
                    time?.visibility = View.GONE
                } else {
                    // In list mode the size moves to the time line and the badge is hidden.
                    badge.visibility = View.GONE
                    time?.visibility = View.VISIBLE
                    time?.text = badgeText
                }
            } else {
                badge.visibility = View.GONE
                time?.visibility = View.GONE
            }

            // The caller fills the cover.
            applyCover(cover, entry)
            bindSelect(circle, check, entry)
            itemView.setOnClickListener { onClick(entry) }
        }
    }

    private fun bindSelect(circle: View, check: View, entry: WebDAVEntry) {
        val path = pathFor(entry)
        val selecting = isSelection()
        // An entry is selectable only in selection mode, when it is not a folder and its name is
        // supported. Any other entry has its circle hidden and counts as not selected, even if its
        // path is in the set.
        val selectable = selecting && !entry.isDirectory && ComicFileSupport.isSupported(entry.name)
        val selected = selectable && selectedPaths().contains(path)
        circle.visibility = if (selectable) View.VISIBLE else View.GONE
        if (selectable) {
            circle.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorDefine.hex(if (selected) "#5FBBA7" else "#CCCCCC"))
            }
            check.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }
}
