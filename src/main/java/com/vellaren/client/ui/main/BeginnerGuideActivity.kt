/*
 * Shows a nine-page swipeable beginner guide in a ViewPager2, where each page gets a title, a
 * formatted subtitle, bullet rows built in code and an animated illustration chosen by the step's
 * kind. The step list is built once in onCreate and read by both the header text and the adapter,
 * while currentIndex follows the pager through its page-change callback. Animations start only for
 * the selected page: after the first layout, on each page selection, and when a holder attaches at
 * the current item; detaching a holder stops its animation. Back, up navigation and the last
 * page's button all finish the activity.
 */
package com.vellaren.client.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.vellaren.client.R
import com.vellaren.client.tool.BeginnerGuideStore
import com.vellaren.client.tool.setTextSizeW
import com.vellaren.client.ui.base.BaseActivity

class BeginnerGuideActivity : BaseActivity() {
    /**
     * stepIndex is the one-based number shown in the header, separate from the list position;
     * subtitleArgs, when non-null, are spread into getString as format arguments.
     */
    private data class GuideStep(
        val stepIndex: Int,
        val titleRes: Int,
        val subtitleRes: Int,
        val subtitleArgs: Array<Any>? = null,
        val bullets: List<Int>,
        val kind: BeginnerGuideIllustrationKind
    )

    private lateinit var stepText: TextView
    private lateinit var pager: ViewPager2
    private lateinit var nextButton: TextView
    private lateinit var steps: List<GuideStep>
    /**
     * Mirrors the pager's selected position; it starts at 0 and changes only in onPageSelected, so
     * the header and button follow the pager rather than the button click.
     */
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before the adapter is set and before updateStepUI, since both index into it; it
        // uses getString, so it runs after super.onCreate.
        steps = buildSteps()
        setContentView(R.layout.activity_beginner_guide)

        title = getString(R.string.guide_title)

        stepText = findViewById(R.id.stepText)
        pager = findViewById(R.id.pager)
        nextButton = findViewById(R.id.nextButton)

        pager.adapter = PageAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentIndex = position
                updateStepUI()
                playAnimationForPage(position)
            }
        })

        nextButton.setOnClickListener {
            // On the last page (index 8 of nine) the button closes the guide; otherwise it asks
            // the pager to scroll smoothly one page on, and the page callback then updates
            // currentIndex and the labels.
            if (currentIndex >= steps.lastIndex) {
                finishGuide()
            } else {
                pager.setCurrentItem(currentIndex + 1, true)
            }
        }

        // Registered with this activity as lifecycle owner and enabled from the start, so back
        // presses go to handleClose instead of the default handling.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleClose()
            }
        })

        // Sets the header and button text for index 0 right away, before any page-change callback.
        updateStepUI()
        // Posted so the pager has laid out its first page before its holder is looked up.
        pager.post { playAnimationForPage(0) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first time the guide opens.
        BeginnerGuideStore.markOpened(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        handleClose()
        return true
    }

    private fun finishGuide() {
        finish()
    }

    private fun handleClose() {
        finish()
    }

    private fun updateStepUI() {
        val step = steps[currentIndex]
        // For example, at position 2 the format receives 3 and 9.
        stepText.text = getString(R.string.guide_step_format, step.stepIndex, steps.size)
        // The label becomes guide_start only on the last index, matching the click handler's
        // finish case.
        nextButton.text = getString(if (currentIndex >= steps.lastIndex) R.string.guide_start else R.string.guide_next)
    }

    /**
     * ViewPager2 keeps its pages in a RecyclerView as its first child. The lookup is posted again
     * so a holder bound in the current frame can be found; if the cast fails or no holder exists
     * for the position, nothing plays, and onViewAttachedToWindow covers holders attached later.
     */
    private fun playAnimationForPage(position: Int) {
        pager.post {
            (pager.getChildAt(0) as? RecyclerView)
                ?.findViewHolderForAdapterPosition(position)
                ?.let { it as? PageAdapter.Holder }
                ?.playAnimation()
        }
    }

    private fun buildSteps(): List<GuideStep> {
        // The app name fills the format argument of the first step's subtitle.
        val app = getString(R.string.app_name)
        return listOf(
            GuideStep(
                1,
                R.string.guide_welcome_title,
                R.string.guide_welcome_subtitle,
                arrayOf<Any>(app),
                listOf(R.string.guide_welcome_b1, R.string.guide_welcome_b2, R.string.guide_welcome_b3),
                BeginnerGuideIllustrationKind.WELCOME
            ),
            GuideStep(
                2,
                R.string.guide_import_title,
                R.string.guide_import_subtitle,
                null,
                listOf(R.string.guide_import_b1, R.string.guide_import_b2, R.string.guide_import_b3),
                BeginnerGuideIllustrationKind.IMPORT_MENU
            ),
            GuideStep(
                3,
                R.string.guide_methods_title,
                R.string.guide_methods_subtitle,
                null,
                listOf(R.string.guide_methods_b1, R.string.guide_methods_b2, R.string.guide_methods_b3),
                BeginnerGuideIllustrationKind.IMPORT_METHODS
            ),
            GuideStep(
                4,
                R.string.guide_shelf_title,
                R.string.guide_shelf_subtitle,
                null,
                listOf(R.string.guide_shelf_b1, R.string.guide_shelf_b2, R.string.guide_shelf_b3),
                BeginnerGuideIllustrationKind.BOOKSHELF
            ),
            GuideStep(
                5,
                R.string.guide_remote_title,
                R.string.guide_remote_subtitle,
                null,
                listOf(R.string.guide_remote_b1, R.string.guide_remote_b2, R.string.guide_remote_b3),
                BeginnerGuideIllustrationKind.REMOTE_SHELF
            ),
            GuideStep(
                6,
                R.string.guide_read_title,
                R.string.guide_read_subtitle,
                null,
                listOf(R.string.guide_read_b1, R.string.guide_read_b2),
                BeginnerGuideIllustrationKind.OPEN_READER
            ),
            GuideStep(
                7,
                R.string.guide_menu_title,
                R.string.guide_menu_subtitle,
                null,
                listOf(R.string.guide_menu_b1, R.string.guide_menu_b2, R.string.guide_menu_b3),
                BeginnerGuideIllustrationKind.READER_MENU
            ),
            GuideStep(
                8,
                R.string.guide_settings_title,
                R.string.guide_settings_subtitle,
                null,
                listOf(R.string.guide_settings_b1, R.string.guide_settings_b2, R.string.guide_settings_b3, R.string.guide_settings_b4),
                BeginnerGuideIllustrationKind.READER_SETTINGS
            ),
            GuideStep(
                9,
                R.string.guide_done_title,
                R.string.guide_done_subtitle,
                null,
                listOf(R.string.guide_done_b1, R.string.guide_done_b2),
                BeginnerGuideIllustrationKind.DONE
            )
        )
    }

    /**
     * Inner so that it can read the activity's steps, pager, getString and dp.
     */
    private inner class PageAdapter : RecyclerView.Adapter<PageAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            private val title: TextView = v.findViewById(R.id.title)
            private val subtitle: TextView = v.findViewById(R.id.subtitle)
            private val illustrationHost: FrameLayout = v.findViewById(R.id.illustrationHost)
            private val bulletContainer: LinearLayout = v.findViewById(R.id.bulletContainer)
            /**
             * Holds the view now in illustrationHost so a rebind can stop its animation before
             * replacing it.
             */
            private var illustration: BeginnerGuideIllustrationView? = null

            fun bind(step: GuideStep) {
                title.setText(step.titleRes)
                // Steps with arguments use the varargs overload of getString; the others use the
                // plain lookup.
                subtitle.text = step.subtitleArgs?.let { getString(step.subtitleRes, *it) } ?: getString(step.subtitleRes)
                // Holders are reused across positions, so the previous step's bullets are cleared
                // before the new rows are added.
                bulletContainer.removeAllViews()
                step.bullets.forEach { res ->
                    bulletContainer.addView(makeBulletRow(getString(res)))
                }
                // A new illustration view is created on every bind; the old one is stopped first
                // so its animation does not keep running after removal.
                illustration?.stopAnimation()
                illustrationHost.removeAllViews()
                BeginnerGuideIllustrationView(itemView.context, step.kind).also { view ->
                    illustrationHost.addView(view, android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                    illustration = view
                }
            }

            fun playAnimation() {
                illustration?.playAnimation()
            }

            fun stopAnimation() {
                illustration?.stopAnimation()
            }

            /**
             * Builds a horizontal row of a small dot and a label taking the remaining width. At
             * density 2.0 the dot is 12px square, pushed down 12px, and the label starts 16px
             * after it.
             */
            private fun makeBulletRow(text: String): View {
                val row = LinearLayout(itemView.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                val dot = View(itemView.context).apply {
                    background = getDrawable(R.drawable.bg_privacy_dot)
                }
                val label = TextView(itemView.context).apply {
                    this.text = text
                    // The ARGB literal is a Long because it exceeds Int range, so toInt keeps the
                    // same bits for an opaque grey.
                    setTextColor(0xFF555555.toInt())
                    setTextSizeW(13f)
                }
                val dotSize = dp(6)
                row.addView(dot, LinearLayout.LayoutParams(dotSize, dotSize).apply { topMargin = dotSize })
                row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(8)
                })
                return row
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.item_beginner_guide_page, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(steps[position])
        }

        override fun getItemCount(): Int = steps.size

        override fun onViewAttachedToWindow(holder: Holder) {
            // bindingAdapterPosition can be NO_POSITION (-1), which never equals currentItem, so
            // no animation starts in that case.
            val position = holder.bindingAdapterPosition
            if (position == pager.currentItem) {
                holder.playAnimation()
            }
        }

        override fun onViewDetachedFromWindow(holder: Holder) {
            holder.stopAnimation()
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 6 at density 2.625 gives 15.75, stored as 15.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
