package com.vellaren.client.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vellaren.client.R
import com.vellaren.client.tool.OrientationManager

/**
 * Common base for sub-screens: applies the orientation policy and shows a
 * back arrow in the action bar that closes the screen.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied after super.onCreate so every subclass gets the orientation policy before it
        // sets its own content.
        OrientationManager.applyFor(this)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            elevation = 0f
        }
    }

    /**
     * Up only finishes this screen, with no parent lookup; returning true marks the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
