/*
 * Account center version of the policy dialog: the cancel slot reads withdraw and the confirm slot
 * OK, with the close button shown. If no confirm listener is set, OK just pops the dialog.
 */
package com.melleria.sdk.plug.view;

import android.app.Activity;
import android.view.View;

import com.melleria.sdk.utils.SeaResUtil;

/**
 * 账号中心的隐私政策：查看政策，或撤回同意(取消监听)
 */
public class AccountCenterPrivacyDialog extends BasePolicyDialog {

    public AccountCenterPrivacyDialog(Activity activity) {
        super(activity);
        setCloseVisible(View.VISIBLE);
    }

    @Override
    String[] getTexts() {
        return new String[]{SeaResUtil.getString("lt_privacy_common_title"),
                SeaResUtil.getString("lt_privacy_common_account_center_tips"),
                SeaResUtil.getString("lt_privacy_common_withdraw"),
                SeaResUtil.getString("lt_other_common_ok")};
    }
}
