/*
 * Lets the user bind an account: a non-blank trimmed value is sent with
 * CartoonRequest.bindAccount, and on success the shared consumer info is fetched again before a
 * toast and a delayed close. Refreshing consumer info fills bindAccount, which makes the settings
 * list drop its share row. Failures show the server's error message and re-enable the button.
 */
package com.vellaren.client.ui.settings

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.vellaren.client.R
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.base.BaseActivity

/** 分享账户：绑定账户 */
class ShareAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_account)
        title = getString(R.string.settings_share_account)

        val field = findViewById<EditText>(R.id.accountField)
        val submit = findViewById<TextView>(R.id.btnSubmit)
        submit.setOnClickListener {
                // Null text and whitespace-only input both become empty and are rejected before
                // any request.
                val value = field.text?.toString()?.trim().orEmpty()
                if (value.isEmpty()) {
                    Toast.makeText(this, R.string.share_account_empty, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Disabled while the request is in flight so repeated taps don't send duplicates.
                // It is re-enabled on a failed response; after success the screen closes.
                submit.isEnabled = false
                CartoonRequest.bindAccount(mapOf("bindAccount" to value)) { resp ->
                    submit.isEnabled = resp.responseType != ResponseType.API_SUCCESS
                    when (resp.responseType) {
                        ResponseType.API_SUCCESS -> {
                            // The success toast and close wait for the refresh callback, so the
                            // toast only appears after consumer info has been fetched again.
                            ConsumerInfoManager.fetchConsumerInfo(this) {
                                Toast.makeText(this, R.string.share_account_success, Toast.LENGTH_SHORT).show()
                                // The 800 ms delay lets the toast show before the activity
                                // finishes.
                                submit.postDelayed({ finish() }, 800)
                            }
                        }

                        else -> Toast.makeText(this, resp.errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }
}
