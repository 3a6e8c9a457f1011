/*
 * Binds a list of ComicReaderPage items to thumbnail cells that show a 1-based page number, a
 * highlight style for the committed index, and a bitmap loaded by ComicReaderLoader on the IO
 * dispatcher inside the supplied scope. Callers set data through submitPages and move the
 * highlight through setCommittedIndex. A changed index rebinds every cell. An unchanged one sends
 * the highlight payload, so only Holder.setHighlighted runs and no thumbnail is reloaded. Each
 * Holder owns its current load job and a token counter, which bind and onViewRecycled use to
 * cancel or discard loads that no longer match the cell.
 */
package com.vellaren.client.ui.reader

import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.R
import com.vellaren.client.reader.ComicReaderLoader
import com.vellaren.client.reader.ComicReaderPage
import com.vellaren.client.tool.ColorDefine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 底部缩略图条的适配器。每个 item 直接用 [com.vellaren.client.reader.ComicReaderPage] 加载预览。
 *
 * 点击 → 回调 [onItemClick]，参数为该 item 的位置。
 */
class ReaderPagePreviewAdapter(
    private val scope: CoroutineScope,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<ReaderPagePreviewAdapter.Holder>() {

    private val radius get() = 6f
    private var pages: List<ComicReaderPage> = emptyList()
    /**
     * Position drawn as highlighted; it is only compared with each bound position and never
     * range-checked, so a value outside the list highlights no cell.
     */
    private var committedIndex: Int = 0

    fun submitPages(list: List<ComicReaderPage>) {
        pages = list
        notifyDataSetChanged()
    }

    fun setCommittedIndex(index: Int) {
        val old = committedIndex
        committedIndex = index
        // 位置没变时不需要整表刷新，只重绘高亮标记。
        if (old != index) notifyDataSetChanged() else refreshHighlight()
    }

    /**
     * 只重绘所有 item 的"是否高亮"部分 —— 配合 PAYLOAD 只更新边框和页码样式，
     * 不触发 bind 里的缩略图重新异步加载。
     */
    fun refreshHighlight() {
        // Each position gets the payload, so a bound cell takes the payload branch of
        // onBindViewHolder and keeps its current bitmap.
        for (i in 0 until itemCount) notifyItemChanged(i, PAYLOAD_HIGHLIGHT)
    }

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_page_preview, parent, false)
        // 用 clipToOutline 让 previewImage 自己被圆角剪。
        val preview = v.findViewById<ImageView>(R.id.previewImage)
        val dm = parent.context.resources.displayMetrics
        preview.clipToOutline = true
        preview.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The rect uses the view's size at each outline query; at density 3 the 6f radius
                // becomes 18px corners.
                outline.setRoundRect(0, 0, view.width, view.height, radius * dm.density)
            }
        }
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        bind(holder, position, rebindImage = true)
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(PAYLOAD_HIGHLIGHT)) {
            // 快速路径：只更 UI 样式（边框 + 数字色），不重绑图像、不重启加载
            holder.setHighlighted(position == committedIndex)
        } else {
            // Without the highlight payload (a full rebind or any other payload), the cell falls
            // back to a full bind, which restarts the thumbnail load.
            bind(holder, position, rebindImage = true)
        }
    }

    private fun bind(holder: Holder, position: Int, rebindImage: Boolean) {
        holder.pageNum.text = (position + 1).toString()
        holder.setHighlighted(position == committedIndex)
        holder.itemView.setOnClickListener { onItemClick(position) }
        if (!rebindImage) return

        // Cancel the previous load and clear the old bitmap first, so a reused cell never shows
        // the prior page while the new thumbnail loads.
        holder.loadJob?.cancel()
        holder.previewImage.setImageDrawable(null)
        val page = pages[position]
        // Each bind bumps the holder's token; a load that finishes after a later bind sees a
        // different token and drops its bitmap instead of overwriting the newer page.
        val token = ++holder.loadToken
        holder.loadJob = scope.launch {
            val bmp = withContext(Dispatchers.IO) { ComicReaderLoader.loadThumbnail(page) }
            if (holder.loadToken != token) return@launch
            holder.previewImage.setImageBitmap(bmp)
        }
    }

    /**
     * Stops the pending load and releases the bitmap before the holder returns to the pool; the
     * next bind starts a fresh load.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.loadJob?.cancel()
        holder.loadJob = null
        holder.previewImage.setImageDrawable(null)
        super.onViewRecycled(holder)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val previewImage: ImageView = itemView.findViewById(R.id.previewImage)
        val pageNum: TextView = itemView.findViewById(R.id.pageNum)
        var loadJob: Job? = null
        var loadToken: Int = 0

        fun setHighlighted(highlighted: Boolean) {
            val density = itemView.resources.displayMetrics.density
            if (highlighted) {
                // 白边框：padding = strokePx，给描边留出位置。
                val strokePx = (2 * density).toInt()
                previewImage.setPadding(strokePx, strokePx, strokePx, strokePx)
                previewImage.background = GradientDrawable().apply {
                    cornerRadius = 6f * density
                    setStroke(strokePx, ColorDefine.hex("#FFFFFF"))
                    setColor(ColorDefine.hex("#FFFFFF", 0.08f))
                }
            } else {
                // 非选中态：无 padding / stroke，只保留半透白底。
                previewImage.setPadding(0, 0, 0, 0)
                previewImage.background = GradientDrawable().apply {
                    cornerRadius = 6f * density
                    setColor(ColorDefine.hex("#FFFFFF", 0.08f))
                }
            }
            // 页码徽章：选中态反白（白底黑字），未选中态半透黑 + 白字
            pageNum.background = GradientDrawable().apply {
                cornerRadius = 8f * density
                setColor(if (highlighted) ColorDefine.hex("#FFFFFF") else ColorDefine.hex("#000000", 0.85f))
            }
            pageNum.setTextColor(if (highlighted) ColorDefine.hex("#000000") else ColorDefine.hex("#FFFFFF"))
        }
    }

    companion object {
        private const val PAYLOAD_HIGHLIGHT = "highlight"
    }
}
