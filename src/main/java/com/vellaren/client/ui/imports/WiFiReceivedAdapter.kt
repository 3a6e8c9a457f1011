/*
 * Backs the received-files list. submit replaces every item with a given snapshot and redraws the
 * whole list, while append adds one row at the end and notifies only that insertion. Each Holder
 * shows a file's name, its size in B, KB or MB, and a short extension badge.
 */
package com.vellaren.client.ui.imports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.R
import com.vellaren.client.manager.WiFiSessionReceivedFile

/** 已接收文件列表 */
class WiFiReceivedAdapter : RecyclerView.Adapter<WiFiReceivedAdapter.Holder>() {

    /**
     * The adapter owns this list; callers' lists are copied into it, never kept.
     */
    private val items = mutableListOf<WiFiSessionReceivedFile>()

    fun submit(list: List<WiFiSessionReceivedFile>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun append(item: WiFiSessionReceivedFile) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wifi_received, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val extBadge: TextView = itemView.findViewById(R.id.extBadge)
        private val fileName: TextView = itemView.findViewById(R.id.fileName)
        private val fileSize: TextView = itemView.findViewById(R.id.fileSize)

        fun bind(file: WiFiSessionReceivedFile) {
            fileName.text = file.fileName
            fileSize.text = formatSize(file.fileSize)
            // The badge is the text after the last dot, uppercased and cut to 4 characters.
            // "a.cbz" gives "CBZ" and "x.jpeg2000" gives "JPEG". A name with no dot or a trailing
            // dot gives "FILE".
            val ext = file.fileName.substringAfterLast('.', "").uppercase()
            extBadge.text = if (ext.isEmpty()) "FILE" else ext.take(4)
        }

        /**
         * Units step at 1024: 1536 gives "1.5 KB" and 3145728 gives "3.00 MB". String.format uses
         * the default locale, so the decimal separator can be a comma.
         */
        private fun formatSize(bytes: Long): String = when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
            else -> String.format("%.2f MB", bytes / 1024.0 / 1024.0)
        }
    }
}
