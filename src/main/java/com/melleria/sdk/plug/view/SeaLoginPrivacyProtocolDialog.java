/*
 * Dialog shown after login: the login tips text, with disagree in the cancel slot and agree in the
 * confirm slot. What each does depends on the listeners the caller sets.
 */
package com.melleria.sdk.plug.view;

import android.app.Activity;

import com.melleria.sdk.utils.SeaResUtil;

/**
 * 登录后(账号尚未上报同意时)的隐私政策弹窗
 */
public class SeaLoginPrivacyProtocolDialog extends BasePolicyDialog {

    public SeaLoginPrivacyProtocolDialog(Activity activity) {
        super(activity);
    }

    @Override
    String[] getTexts() {
        return new String[]{SeaResUtil.getString("lt_privacy_common_title"),
                SeaResUtil.getString("lt_privacy_common_login_tips"),
                SeaResUtil.getString("lt_privacy_common_disagree"),
                SeaResUtil.getString("lt_privacy_common_agree")};
    }
}
