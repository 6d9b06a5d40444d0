/*
 * First-launch texts: the read-protocol message, which ReportPolicyUtil also reports as
 * policy_info when the first-dialog record is empty, with disagree as cancel and agree as confirm.
 */
package com.melleria.sdk.plug.view;

import android.app.Activity;

import com.melleria.sdk.utils.SeaResUtil;

/**
 * 首次启动的隐私政策弹窗：同意后继续启动，不同意退出游戏
 */
public class SeaPolicyProtocolsDialog extends BasePolicyDialog {

    public SeaPolicyProtocolsDialog(Activity activity) {
        super(activity);
    }

    @Override
    String[] getTexts() {
        return new String[]{SeaResUtil.getString("lt_privacy_common_title"),
                SeaResUtil.getString("lt_privacy_common_read_protocol"),
                SeaResUtil.getString("lt_privacy_common_disagree"),
                SeaResUtil.getString("lt_privacy_common_agree")};
    }
}
