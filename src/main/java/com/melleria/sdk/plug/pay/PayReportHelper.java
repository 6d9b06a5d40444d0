/*
 * Builds one report per call: the arguments are gathered into an extend map, serialized to JSON
 * with GsonUtil, and sent through ShushuLogHelper.rechargeReport under the given element.
 * noResReport and the shorter overload both feed the full chargeReport.
 */
package com.melleria.sdk.plug.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值流程各环节的数数上报（recharge_ltsdk），element 为 PayConstant.ELEMENT_*
 */
public class PayReportHelper {

    /**
     * The holder class creates the single instance lazily on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static final PayReportHelper INSTANCE = new PayReportHelper();
    }

    public static PayReportHelper getInstance() {
        return Holder.INSTANCE;
    }

    private PayReportHelper() {
    }

    public void chargeReport(String element, String leitingNo, String productId, BillingResult billingResult, Map<String, Object> params, String msg) {
        // Same report with an empty stage.
        chargeReport(element, leitingNo, productId, billingResult, params, "", msg);
    }

    /**
     * @param stage 环节（如 onResponse / onError）
     */
    public void chargeReport(String element, String leitingNo, String productId, BillingResult billingResult, Map<String, Object> params, String stage, String msg) {
        try {
            Map<String, Object> extend = new HashMap<>();
            extend.put("leiting_no", leitingNo == null ? "" : leitingNo);
            extend.put("product_id", productId == null ? "" : productId);
            // The response code and debug message are added only when a billing result is given.
            if (billingResult != null) {
                extend.put("response_code", billingResult.getResponseCode());
                extend.put("debug_message", billingResult.getDebugMessage());
            }
            if (params != null && params.size() > 0) {
                // Extra params go in as a nested JSON string, and only when the map has entries.
                extend.put("params", GsonUtil.toJson(params));
            }
            extend.put("stage", stage == null ? "" : stage);
            extend.put("msg", msg == null ? "" : msg);
            ShushuLogHelper.getInstance().rechargeReport(element, GsonUtil.toJson(extend), null);
        } catch (Exception e) {
            // Failures while building or sending are logged and not rethrown, so a reporting error
            // does not propagate into the payment step that called it.
            MLog.e("PayReportHelper_chargeReport_error:", e);
        }
    }

    /**
     * 充值无响应弹窗的点击上报（NoRes_Helper / NoRes_Finished / NoRes_Retry）
     */
    public void noResReport(Activity activity, String element, String leitingNo, String productId) {
        // msg carries the activity's simple class name, or is empty when there is no activity.
        chargeReport(element, leitingNo, productId, null, null, "noResponseDialog", activity == null ? "" : activity.getClass().getSimpleName());
    }
}
