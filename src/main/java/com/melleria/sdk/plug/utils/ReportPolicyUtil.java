/*
 * Sends privacy policy agree and withdraw events as JSON through sdkReport and keeps the ones that
 * fail. buildData assembles the event and report sends it. On a true result, report records the
 * agreement for the account; on any other result it appends the event to a per-action list, stored
 * as a JSON array in the policy KV file. reportFailSeaPolicy later takes that list, clears it and
 * sends each entry through report again, so entries that fail again go back on the list. A
 * withdrawal also runs an exit step once the report callback returns.
 */
package com.melleria.sdk.plug.utils;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.constant.OverseaBaseConstant;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 隐私政策同意/撤回的上报，走SDK的数数上报(ShushuLogHelper.sdkReport)。
 * 上报成功的同意记在 oversea_policy_tags_file / policyReport_账号id；
 * 失败的上报按类型存在 fail_report_data / fail_report_withdraw_data，下次登录时由reportFailSeaPolicy重发。
 */
public class ReportPolicyUtil {
    private static final String ACTION_AGREE = "agree";
    private static final String ACTION_WITHDRAW = "withdraw";

    private static class ReportPolicyUtilHolder {
        private static final ReportPolicyUtil INSTANCE = new ReportPolicyUtil();
    }

    public static ReportPolicyUtil getInstance() {
        return ReportPolicyUtilHolder.INSTANCE;
    }

    /**
     * 上报账号同意隐私政策
     *
     * @param accountId     账号id
     * @param isFirstPolicy true：同意的是首次启动弹窗，上报弹窗当时记录的语言与版本；false：登录后弹窗，上报当前语言与版本
     */
    public void reportSeaPolicy(String accountId, boolean isFirstPolicy) {
        // An agreement has no reason and no follow-up step; a successful send marks the account as
        // reported.
        report(ACTION_AGREE, buildData(accountId, ACTION_AGREE, isFirstPolicy, ""), null);
    }

    /**
     * 上报账号不同意/撤回隐私政策，上报有结果(成功或存入失败缓存)后结束游戏，与首次弹窗不同意相同
     */
    public void reportDisagreeSeaPolicy(String accountId, final Activity activity, String reason) {
        report(ACTION_WITHDRAW, buildData(accountId, ACTION_WITHDRAW, false, reason), new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.finish();
                }
                // Runs only from the report callback, so the process ends after the outcome is
                // stored, whether as success or as a saved failure.
                System.exit(0);
            }
        });
    }

    /**
     * 重发之前失败的上报，再次失败的重新存入缓存
     *
     * @param action "agree" 或 "withdraw"
     */
    public void reportFailSeaPolicy(String action) {
        List<String> failList;
        // Reading and clearing happen under the same lock as saveFailData. A failure saved at the
        // same moment lands either in this batch or in the fresh list, and the clearing cannot
        // drop it.
        synchronized (this) {
            failList = getFailData(action);
            KVUtil.getKVService().getCustomizeKV(OverseaBaseConstant.OVERSEA_POLICY_TAGS_FILE).putString(getFailKey(action), "");
        }
        // Resending happens outside the lock; each new failure is appended again through
        // saveFailData.
        for (String data : failList) {
            MLog.d("重发隐私政策上报：" + data);
            report(action, data, null);
        }
    }

    private void report(final String action, final String data, final Runnable afterReport) {
        ShushuLogHelper.getInstance().sdkReport(OverseaBaseConstant.SHUSHU_SDK_REPORT_KEY_CLICK, data, new SingleCall() {
            @Override
            public void call(Object result) {
                // 数数上报成功时回调true，失败或出错时为false
                if ("true".equals(String.valueOf(result))) {
                    if (ACTION_AGREE.equals(action)) {
                        try {
                            // The account id is read back from the sent JSON, so resent entries
                            // mark the right account; the fallback body from buildData also
                            // carries account_id.
                            String accountId = new JSONObject(data).optString("account_id");
                            KVUtil.getKVService().getCustomizeKV(OverseaBaseConstant.OVERSEA_POLICY_TAGS_FILE)
                                    .putBoolean(OverseaBaseConstant.OVERSEA_POLICY_REPORT_RECORD_PREFIX + accountId, true);
                        } catch (Exception e) {
                            MLog.e(e);
                        }
                    }
                } else {
                    MLog.d("隐私政策上报失败，存入本地：" + data);
                    saveFailData(action, data);
                }
                if (afterReport != null) {
                    afterReport.run();
                }
            }
        });
    }

    private String buildData(String accountId, String action, boolean isFirstPolicy, String reason) {
        try {
            LocalLanguageUtil languageUtil = LocalLanguageUtil.getInstance();
            String languageCode = languageUtil.getFirstPrivacyLanguageCode();
            String languageVersion = languageUtil.getFirstPrivacyLanguageVersion();
            String policyInfo = languageUtil.getFirstPrivacyInfo();
            // 本次启动没有展示过首次弹窗时，首次弹窗的记录为空，改用当前语言
            if (!isFirstPolicy || PreCheck.isAnyBlankOrNull(languageCode)) {
                // Current language and version replace all three first-dialog values together, so
                // the reported fields always come from the same source.
                languageCode = languageUtil.getCurrentLanguage();
                languageVersion = languageUtil.getCurrentVersion(languageCode);
                policyInfo = SeaResUtil.getString("lt_privacy_common_read_protocol");
            }
            JSONObject body = new JSONObject();
            body.put("element_name", ACTION_AGREE.equals(action) ? "隐私政策同意" : "隐私政策撤回");
            body.put("account_id", accountId);
            body.put("policy_action", action);
            body.put("first_policy", isFirstPolicy ? "1" : "0");
            body.put("language_code", languageCode);
            body.put("language_version", languageVersion);
            body.put("policy_info", policyInfo);
            body.put("reason", reason);
            body.put("action_time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            return body.toString();
        } catch (Exception e) {
            MLog.e(e);
        }
        // Used when building fails: a minimal body with only the account id and action. quote
        // escapes the id, and action is one of the two constants.
        return "{\"account_id\":" + JSONObject.quote(accountId) + ",\"policy_action\":\"" + action + "\"}";
    }

    private String getFailKey(String action) {
        return ACTION_WITHDRAW.equals(action) ? OverseaBaseConstant.OVERSEA_POLICY_WITHDRAW_REPORT_FAIL_KEY
                : OverseaBaseConstant.OVERSEA_POLICY_AGREE_REPORT_FAIL_KEY;
    }

    /**
     * Read-modify-write of the stored list; synchronized so two failing callbacks cannot overwrite
     * each other's entries.
     */
    private synchronized void saveFailData(String action, String data) {
        List<String> failList = getFailData(action);
        failList.add(data);
        KVUtil.getKVService().getCustomizeKV(OverseaBaseConstant.OVERSEA_POLICY_TAGS_FILE).putString(getFailKey(action), GsonUtil.toJson(failList));
    }

    /**
     * Blank, unparsable or null data all give a new empty list, which callers may add to.
     */
    private List<String> getFailData(String action) {
        try {
            String saveStr = KVUtil.getKVService().getCustomizeKV(OverseaBaseConstant.OVERSEA_POLICY_TAGS_FILE).getString(getFailKey(action), "");
            if (!PreCheck.isAnyBlank(saveStr)) {
                List<String> list = GsonUtil.fromJson(saveStr, new TypeToken<List<String>>() {
                }.getType());
                if (list != null) {
                    return list;
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return new ArrayList<>();
    }
}
