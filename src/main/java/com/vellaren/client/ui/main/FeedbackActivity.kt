/*
 * Collects a required feedback text and an optional contact, then sends them through
 * CartoonRequest.submitFeedback. A placeholder label is shown while the content field is empty.
 * Submission is refused with a toast when the trimmed content is empty. On success the page shows
 * a toast and closes; on any other result it shows the response's error message and allows another
 * try.
 */
package com.vellaren.client.ui.main

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.vellaren.client.R
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType
import com.vellaren.client.ui.base.BaseActivity

/**
 * 意见反馈：多行内容（必填）+ 可选联系方式。
 */
class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setTitle(getString(R.string.settings_feedback))

        val contentInput = findViewById<EditText>(R.id.feedbackContent)
        val contactInput = findViewById<EditText>(R.id.contactField)
        val placeholder = findViewById<TextView>(R.id.feedbackPlaceholder)
        val btnSubmit = findViewById<TextView>(R.id.btnSubmit)

        // Called from both the focus and text listeners so the placeholder always matches the
        // current content.
        fun updatePlaceholder() {
            placeholder.visibility =
                if (contentInput.text.isNullOrEmpty()) android.view.View.VISIBLE
                else android.view.View.GONE
        }
        contentInput.setOnFocusChangeListener { _, _ -> updatePlaceholder() }
        contentInput.addTextChangedListener(SimpleTextWatcher { updatePlaceholder() })

        btnSubmit.setOnClickListener {
            // A null text becomes an empty string, so content made only of spaces counts as empty,
            // for example "   " is rejected.
            val contentText = contentInput.text?.toString()?.trim().orEmpty()
            if (contentText.isEmpty()) {
                Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val contactText = contactInput.text?.toString()?.trim().orEmpty()
            val params = linkedMapOf<String, String>(
                // title 直接复用去空白后的正文
                "title" to contentText,
                "content" to contentText
            )
            // The contact key is left out entirely when the trimmed contact is blank.
            if (contactText.isNotEmpty()) params["contact"] = contactText
            // Stays disabled until a failed response arrives, so repeated taps cannot send twice.
            btnSubmit.isEnabled = false
            CartoonRequest.submitFeedback(params) { response ->
                btnSubmit.isEnabled = response.responseType != ResponseType.API_SUCCESS
                when (response.responseType) {
                    ResponseType.API_SUCCESS -> {
                        Toast.makeText(this, R.string.feedback_submit_success, Toast.LENGTH_SHORT).show()
                        // The page closes 800 ms after success; the button stays disabled until
                        // then.
                        btnSubmit.postDelayed({ finish() }, 800)
                    }
                    else -> {
                        // Every non-success type, not just one error kind, shows the response's
                        // errorMsg.
                        Toast.makeText(this, response.errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
