/*
 * Starts an Alipay payment for a VIP order and reports the outcome to a single registered
 * listener. pay checks the order and whether Alipay is installed synchronously, returning a
 * PayLaunchResult. It then runs the blocking SDK call on a background thread and posts the result
 * to the UI thread. The listener is cleared after each result, so it must be set before every pay
 * call.
 */
package com.vellaren.client.tool

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.vellaren.client.model.VipPayOrderModel
import java.util.concurrent.Executors

object AlipayPayManager {

    enum class PayLaunchResult {
        Launched,
        NotInstalled,
        InvalidOrder
    }

    /**
     * A single thread keeps the blocking payV2 call off the main thread and runs concurrent
     * payments one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var payResultListener: ((isSuccess: Boolean, message: String?) -> Unit)? = null

    fun setPayResultListener(listener: ((Boolean, String?) -> Unit)?) {
        payResultListener = listener
    }

    fun pay(activity: Activity, order: VipPayOrderModel): PayLaunchResult {
        if (!order.isAlipayReady) return PayLaunchResult.InvalidOrder
        if (!isAlipayInstalled(activity)) return PayLaunchResult.NotInstalled

        executor.execute {
            val sdkResult = PayTask(activity).payV2(order.orderString, true)
            // A missing status becomes an empty string, which falls to the generic failure branch.
            val resultStatus = sdkResult["resultStatus"] ?: ""
            activity.runOnUiThread {
                val listener = payResultListener
                // The code treats 9000 as success and reports 6001 with a fixed cancellation
                // marker. Every other status becomes a failure carrying the SDK memo.
                when (resultStatus) {
                    "9000" -> {
                        listener?.invoke(true, null)
                    }
                    "6001" -> listener?.invoke(false, "__pay_cancelled__")
                    else -> {
                        // The memo is trimmed, and a blank result becomes null; for example "  "
                        // is reported as null.
                        val memo = sdkResult["memo"]?.trim().takeIf { !it.isNullOrEmpty() }
                        listener?.invoke(false, memo)
                    }
                }
                // The listener is cleared after every outcome, so a later payment needs a fresh
                // setPayResultListener call.
                payResultListener = null
            }
        }
        return PayLaunchResult.Launched
    }

    private fun isAlipayInstalled(activity: Activity): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, which the catch turns into false.
            activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}
