/*
 * Launches WeChat app payments through the OpenSDK and passes the outcome to a single registered
 * listener. pay checks the app id and the order, builds a PayReq from the order's fields and sends
 * it. onPayResult takes the SDK response code and maps it to success, cancel or failure. It then
 * invokes the listener and clears it, so the listener has to be set again before each payment.
 */
package com.vellaren.client.tool

import android.app.Activity
import android.content.Context
import android.util.Log
import com.vellaren.client.model.VipPayOrderModel
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatPayManager {
    private const val TAG = "WeChatPayManager"

    private var wxApi: IWXAPI? = null

    /**
     * Holds the app id of the most recent payment that passed the order check.
     */
    var lastAppId: String = ""

    fun init(appContext: Context) {
        val rawAppId = "YOUR_WECHAT_APP_ID"
        if (rawAppId.isEmpty()) return
        wxApi = WXAPIFactory.createWXAPI(appContext, rawAppId, false)
        wxApi?.registerApp(rawAppId)
    }

    enum class PayLaunchResult {
        Launched,
        NotConfigured,
        NotInstalled,
        InvalidOrder,
        Failed,
    }

    /** onPayResult 结果：true 成功，false 失败/取消 */
    private var payResultListener: ((Boolean, String?) -> Unit)? = null

    fun setPayResultListener(listener: ((Boolean, String?) -> Unit)?) {
        payResultListener = listener
    }

    fun pay(activity: Activity, order: VipPayOrderModel): PayLaunchResult {
        val appId = order.appId.ifEmpty { "YOUR_WECHAT_APP_ID" }
        if (appId.isEmpty()) return PayLaunchResult.NotConfigured
        if (!order.isWeChatReady()) return PayLaunchResult.InvalidOrder
        lastAppId = appId

        // A new API instance is created and registered for each payment with the order's app id,
        // which can differ from the one used in init.
        val api = WXAPIFactory.createWXAPI(activity, appId, false)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) return PayLaunchResult.NotInstalled

        val req =
            PayReq().apply {
                this.appId = appId
                partnerId = order.partnerId.trim()
                prepayId = order.prepayId.trim()
                // A blank package value falls back to Sign=WXPay; the other fields are only
                // trimmed.
                packageValue = order.packageValue.trim().ifEmpty { "Sign=WXPay" }
                nonceStr = order.nonceStr.trim()
                timeStamp = order.timeStamp.trim()
                sign = order.sign.trim()
            }
        Log.d(TAG, "pay appId=$appId partnerId=${req.partnerId} prepayId=${req.prepayId} timeStamp=${req.timeStamp} sign=${req.sign}")
        val ok = api.sendReq(req)
        if (!ok) Log.e(TAG, "sendReq failed")
        return if (ok) PayLaunchResult.Launched else PayLaunchResult.Failed
    }

    fun onPayResult(errCode: Int, errStr: String?) {
        Log.d(TAG, "onPayResult errCode=$errCode errStr=$errStr")
        when (errCode) {
            BaseResp.ErrCode.ERR_OK -> payResultListener?.invoke(true, null)
            // Cancel and common errors map to the sentinel strings below; any other code passes
            // the trimmed SDK message, or null when it is blank.
            BaseResp.ErrCode.ERR_USER_CANCEL -> payResultListener?.invoke(false, PAY_CANCELLED)
            BaseResp.ErrCode.ERR_COMM -> payResultListener?.invoke(false, PAY_FAILED)
            else -> payResultListener?.invoke(false, errStr?.trim()?.takeIf { it.isNotEmpty() })
        }
        // Clearing makes the listener one-shot, so a later result is not delivered to it.
        payResultListener = null
    }

    /** 用户取消 */
    const val PAY_CANCELLED = "__pay_cancelled__"

    /** 支付失败 */
    const val PAY_FAILED = "__pay_failed__"

    /** 支付方式 */
    const val PAY_WAY_WECHAT = 1
    const val PAY_WAY_ALIPAY = 2
}
