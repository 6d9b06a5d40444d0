/*
 * Sends a user's birth-year report to a server with retries, and keeps failed report data in local
 * key-value storage for later use. getAddBirthReportParams builds the signed username, birth and
 * sign parameters. report posts them asynchronously and sends again after network errors or
 * unrecognised statuses until the retry count runs out, then gives the caller the outcome as a
 * string callback. saveFailData, getFailData and cleanFailData append to, read and empty a JSON
 * string list. That list is stored under one key of the "oversea_birth_year_choose_file" store.
 * The single instance is created lazily by a holder class.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.HttpStatusCodes;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.bean.UserBean;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddBirthReportUtils {

    private static ExecutorService mExecutor;
    /**
     * Retry budget passed to doReport; retries go on until the count drops below 1, so a start
     * value of 3 allows up to four requests (times 3, 2, 1, 0).
     */
    private static int TIMES_PUSH = 3;

    private final String SAVE_FAIL_DATA_KEY = "fail_report_data";
    private AddBirthReportUtils() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Loading the holder class creates the instance on the first getInstance call, and the JVM's
     * class initialisation makes that thread-safe.
     */
    private static class AddBirthReportUtilHolder {
        private static final AddBirthReportUtils INSTANCE = new AddBirthReportUtils();
    }

    public static AddBirthReportUtils getInstance() {
        return AddBirthReportUtilHolder.INSTANCE;
    }

    public void report(String url, Map<String, String> params, SingleCall<String> callback) {
        doReport(url, params, TIMES_PUSH, callback);
    }

    /**
     * Each retry is a new asynchronous request with times lowered by one; the callback may be null
     * and is called only when the chain ends.
     */
    private void doReport(final String url,
                          final Map<String, String> params, final int times, final SingleCall<String> callback) {

        HttpManager.getInstanse().httpRequest().post().Async().url(url).addParams(params).execute(new StringCallback() {
            @Override
            public void onError(Throwable throwable, long t) {
                MLog.e("AddBirthReportUtils | addBirth report _ onError: ",throwable);
                // Network errors are retried until times reaches 0, and an error on that last
                // request reports "fail 3 times".
                if(times < 1) {
                    if(callback!=null)
                    callback.call("fail 3 times");
                    return;
                }
                doReport(url, params,times - 1,callback);
            }

            @Override
            public void onResponse(String result, long requestId, double progress, double total) {
                // A blank body ends the report as "fail" at once, with no retry.
                if (PreCheck.isAnyBlank(result)) {
                    MLog.d("AddBirthReportUtils | addBirth report result is null ! ");
                    if(callback!=null)
                    callback.call("fail");
                    return;
                }
                try {
                    Map resultMap = GsonUtil.gson().fromJson(result, Map.class);
                    String status = String.valueOf(resultMap.get("status"));
                    // Status "1" and the already-exists status both count as success; only other
                    // statuses are retried.
                    if("1".equals(status)) {
                        if(callback!=null)
                        callback.call("success");
                    }
                    else {
                        if(HttpStatusCodes.RECORD_ALREADY_EXISTS.equals(status)) {
                            MLog.d("addBirth report success " + status);
                            if(callback!=null)
                            callback.call("record is exist , success ");
                        }
                        else {
                            // Uses the same limit as the error path: with times at 0 the report
                            // ends with "fail 3 times" instead of sending again.
                            if (times < 1) {
                                if(callback!=null)
                                callback.call("fail 3 times");
                                MLog.d("addBirth report fail " + times);
                                return;
                            }
                            doReport(url, params,times - 1,callback);
                        }
                    }
                } catch(Exception e) {
                    // A body that cannot be parsed ends the report as "fail" without a retry, as
                    // a blank body does.
                    MLog.e("AddBirthReportUtils | doReport_onResponse: ",e);
                    if(callback!=null)
                    callback.call("fail");
                }
            }
        });

    }


    /**
     * Builds the signed request parameters for the birth report.
     * @param context
     * @param birthYear
     * @param userBean
     * @return the parameters, or null on error
     */
    public static Map<String, String> getAddBirthReportParams(Context context, String birthYear, UserBean userBean) {
        try {
            Map<String, String> params = new HashMap<>();
            String userName = "";
            if (userBean != null) {
                userName = userBean.getUserName();
            }
            // The sign is the MD5 of the username, the birth year and the value from AesUtil.G1(),
            // joined in that order and lowercased when not blank; for example, a null userBean
            // with birth "1990" signs "" + "1990" + that value and sends an empty username.
            String md5 = MD5Util.getMd5(userName + birthYear + AesUtil.G1());
            if (!PreCheck.isAnyBlank(md5)) {
                md5 = md5.toLowerCase();
            }
            params.put("username", userName);
            params.put("birth", birthYear);
            params.put("sign", md5);
            return params;
        } catch (Exception e) {
            MLog.e("AddBirthReportUtil_getAddBirthReportParams_error:", e);

        }
        return null;
    }

    /**
     * Reads the whole stored list, appends one entry and writes the list back, so entries keep
     * their insertion order and duplicates stay; a blank entry is ignored, and on any failure the
     * error is logged and the entry is not stored.
     */
    public void saveFailData(String failData) {
        if (PreCheck.isAnyBlank(failData)) {
            return;
        }
        List<String> saveList = null;
        try {
            String saveStr = KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").getString(SAVE_FAIL_DATA_KEY, "");
            if (!PreCheck.isAnyBlank(saveStr)) {
                TypeToken<List<String>> stringTypeToken = new TypeToken<List<String>>() {
                };
                saveList = GsonUtil.gson().fromJson(saveStr, stringTypeToken.getType());
            }
            // Covers both an empty store and a stored value that parses to null.
            if (saveList == null) {
                saveList = new ArrayList<String>();
            }
            saveList.add(failData);
            String toJson = GsonUtil.gson().toJson(saveList);
            KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").putString(SAVE_FAIL_DATA_KEY, toJson);
        } catch (Exception e) {
            MLog.e(e);
            MLog.e("AddBirthReportUtils_saveFailData_error:",e);
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored, after cleanFailData, or when
     * parsing fails.
     */
    public List<String> getFailData(Context context) {
        String saveStr = null;
        try {
            saveStr = KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").getString(SAVE_FAIL_DATA_KEY, "");
            if (!PreCheck.isAnyBlank(saveStr)) {
                TypeToken<List<String>> stringTypeToken = new TypeToken<List<String>>() {
                };
                return GsonUtil.gson().fromJson(saveStr, stringTypeToken.getType());
            }
        } catch (Exception e) {
            MLog.e("AddBirthReportUtils_getFailData_error:", e);
        }
        return null;
    }

    public void cleanFailData() {
        // Writes an empty string instead of removing the key, and getFailData treats that as no
        // data.
        KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").putString(SAVE_FAIL_DATA_KEY, "");
    }
}
