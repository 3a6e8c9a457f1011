/*
 * Screen that explains importing through sharing. It sets its layout and title, fills the step
 * texts with the app's display name, and attaches a preview-on-click to three guide images, each
 * with its own drawable. The back arrow and orientation handling come from BaseActivity.onCreate,
 * which runs first.
 */
package com.vellaren.client.ui.imports

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.vellaren.client.R
import com.vellaren.client.tool.enableImagePreviewOnClick
import com.vellaren.client.ui.base.BaseActivity

class ShareImportGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_import)
        title = getString(R.string.import_share)

        val appName = getString(R.string.app_name)
        // The step 2 string takes the app name twice, as two format arguments.
        findViewById<TextView>(R.id.step2).text =
            getString(R.string.wechat_step_2, appName, appName)
        findViewById<TextView>(R.id.step3).text =
            getString(R.string.wechat_step_3, appName)

        findViewById<ImageView>(R.id.guideImage1)
            .enableImagePreviewOnClick(R.drawable.import_wechat_guide_1)
        findViewById<ImageView>(R.id.guideImage2)
            .enableImagePreviewOnClick(R.drawable.import_wechat_guide_2)
        findViewById<ImageView>(R.id.guideImage3)
            .enableImagePreviewOnClick(R.drawable.import_wechat_guide_3)
    }
}
