/*
 * Inflates the user agreement layout and sets its title; the activity adds nothing beyond that.
 */
package com.vellaren.client.ui.main

import android.os.Bundle
import com.vellaren.client.R
import com.vellaren.client.ui.base.BaseActivity

/**
 * 「用户协议」页面。
 */
class UserAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        setTitle(getString(R.string.about_user_agreement))
    }
}
