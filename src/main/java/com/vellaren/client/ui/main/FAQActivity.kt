/*
 * Shows a fixed list of question and answer string pairs in a RecyclerView, where tapping a row
 * shows or hides its answer. The activity owns the set of expanded positions. The adapter's holder
 * reads that set on every bind and flips membership on click. It then asks the adapter to rebind
 * only that row, so the answer visibility and arrow icon follow the set.
 */
package com.vellaren.client.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.ui.base.BaseActivity

class FAQActivity : BaseActivity() {

    /**
     * Holds the adapter positions of rows whose answers are open; positions can serve as keys
     * because the item list below is never changed.
     */
    private val expanded = LinkedHashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setTitle(getString(R.string.settings_faq))
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = FaqAdapter()
    }

    private data class Item(val question: Int, val answer: Int)

    private inner class FaqAdapter : RecyclerView.Adapter<FaqAdapter.Holder>() {
        /**
         * The order of this list fixes each row's position, which is what expanded stores.
         */
        private val items = listOf(
            Item(R.string.faq_q_source, R.string.faq_a_source),
            Item(R.string.faq_q_import, R.string.faq_a_import),
            Item(R.string.faq_q_upload_limit, R.string.faq_a_upload_limit),
            Item(R.string.faq_q_progress, R.string.faq_a_progress),
            Item(R.string.faq_q_remote, R.string.faq_a_remote),
            Item(R.string.faq_q_wifi, R.string.faq_a_wifi),
            Item(R.string.faq_q_format, R.string.faq_a_format),
            Item(R.string.faq_q_cache, R.string.faq_a_cache),
            Item(R.string.faq_q_bind, R.string.faq_a_bind),
            Item(R.string.faq_q_contact, R.string.faq_a_contact)
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_faq_row, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount(): Int = items.size

        inner class Holder(v: android.view.View) : RecyclerView.ViewHolder(v) {
            private val question: TextView = v.findViewById(R.id.question)
            private val answer: TextView = v.findViewById(R.id.answer)
            private val arrow: ImageView = v.findViewById(R.id.arrow)
            private val line: android.view.View = v.findViewById(R.id.line)

            fun bind(item: Item, position: Int) {
                question.setText(item.question)
                answer.setText(item.answer)
                // A position absent from the set is collapsed, so every row starts closed.
                val open = expanded.contains(position)
                answer.visibility = if (open) android.view.View.VISIBLE else android.view.View.GONE
                arrow.setImageResource(
                    if (open) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down
                )
                // Only the last row hides its divider line; for the ten items here that is
                // position 9.
                line.visibility = if (position == items.lastIndex) android.view.View.GONE else android.view.View.VISIBLE
                // The listener is replaced on every bind and captures this bind's position, which
                // stays correct because items never move.
                itemView.setOnClickListener {
                    if (expanded.contains(position)) expanded.remove(position)
                    else expanded.add(position)
                    // Rebinding just this row is enough, since no other row's state depends on
                    // this one.
                    notifyItemChanged(position)
                }
            }
        }
    }
}
