/*
 * Channel chooser built on BaseCommonDialog. The constructor sorts the given plugins by ascending
 * priority, keeps those whose class has a public method named for the dialog type, and stores
 * their names. initView runs when the content is inflated: it sets the title, shows the current
 * account when a user was given, and adds one clickable row per stored name. Each row reads the
 * setItemClick listener when clicked, so the listener can be set after construction.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melleria.base.constant.ResId;
import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.UIUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.BaseCommonDialog;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 登录 / 绑定 / 切换账号的渠道选择弹窗(布局ltsea_account_connect_dialog)：
 * 每个能做这件事的登录插件一行(插件有对应的doSdkLogin / doSdkBindAccount / doSdkSwitchAccount方法)，
 * 点击一行把插件名交给setItemClick的回调；外框的关闭按钮走setCloseListener
 */
public class AccountConnectDialog extends BaseCommonDialog {

    /**
     * These strings are private, so outside callers must pass the same literal values. Any other
     * type, including null, gets the login method name and the login title.
     */
    private static final String DIALOG_TYPE_LOGIN = "DIALOG_TYPE_LOGIN";
    private static final String DIALOG_TYPE_BIND = "DIALOG_TYPE_BIND";
    private static final String DIALOG_TYPE_SWITCH = "DIALOG_TYPE_SWITCH";

    private final Activity mActivity;
    private final UserBean mUser;
    private final String mType;
    /** 按优先级排好的插件名 */
    private final List<String> mPlugNames = new ArrayList<>();
    private SingleCall<Object> mItemClick;

    /**
     * @param plugs 登录类插件(LOGIN_CATEGORY)
     * @param user  当前用户，登录时为null
     * @param type  DIALOG_TYPE_LOGIN / DIALOG_TYPE_BIND / DIALOG_TYPE_SWITCH
     */
    public AccountConnectDialog(Activity activity, Set<Plug> plugs, UserBean user, String type) {
        super(activity);
        mActivity = activity;
        mUser = user;
        mType = type;
        if (plugs != null) {
            // The set is copied into a list so it can be sorted. Integer.compare avoids overflow
            // from subtraction, and because Collections.sort is stable, equal priorities keep the
            // set's iteration order. For example, priorities 3, 1, 2 become 1, 2, 3.
            List<Plug> sorted = new ArrayList<>(plugs);
            Collections.sort(sorted, (a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
            String method = getMethodName(type);
            for (Plug plug : sorted) {
                // Only the method name is matched, not its parameters.
                if (hasMethod(plug, method)) {
                    // When a plugin has no name, its class simple name is used. Duplicates are not
                    // removed, so two plugins with the same name produce two rows.
                    mPlugNames.add(plug.getPlugName() != null ? plug.getPlugName() : plug.getClass().getSimpleName());
                }
            }
        }
        setContentView("ltsea_account_connect_dialog", true);
        setCloseVisible(View.VISIBLE);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
    }

    private static String getMethodName(String type) {
        if (DIALOG_TYPE_BIND.equals(type)) {
            return "doSdkBindAccount";
        }
        if (DIALOG_TYPE_SWITCH.equals(type)) {
            return "doSdkSwitchAccount";
        }
        return "doSdkLogin";
    }

    private static boolean hasMethod(Plug plug, String name) {
        // getMethods lists public methods only, inherited ones included, so a public superclass
        // method with the name counts and a non-public one does not.
        for (Method method : plug.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void initView(View view) {
        try {
            String title;
            if (DIALOG_TYPE_BIND.equals(mType)) {
                title = SeaResUtil.getString("lt_login_common_account_center_bind");
            } else if (DIALOG_TYPE_SWITCH.equals(mType)) {
                title = SeaResUtil.getString("lt_login_common_change_account");
            } else {
                title = SeaResUtil.getString("lt_login_common_choose_login");
            }
            ((TextView) view.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_title"))).setText(title);
            // The current-account line is set only when a user is given; otherwise it keeps the
            // visibility defined in the layout.
            if (mUser != null) {
                TextView current = view.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_current_account"));
                current.setText(SeaResUtil.getString("lt_login_common_current_account")
                        .replace("%@", AccountCenterDialog.getDisplayName(mUser)));
                current.setVisibility(View.VISIBLE);
            }
            ViewGroup list = view.findViewById(ResUtil.getResId(mActivity, "id", "lt_ll_item_list"));
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (final String plugName : mPlugNames) {
                // attachToRoot is false, so inflate returns the row itself rather than the list;
                // the row is then added explicitly with addView.
                View item = inflater.inflate(ResUtil.getResId(mActivity, "layout", "ltsea_account_connect_item"), list, false);
                // 行上显示渠道名：插件名去掉Plugin，如GooglePlugin显示Google
                ((TextView) item.findViewById(ResUtil.getResId(mActivity, "id", ResId.id.item_name)))
                        .setText(plugName.replace("Plugin", ""));
                UIUtil.setOnTouchScale(item);
                // Each row's lambda captures its own final plugName, and mItemClick is read only
                // when the row is clicked.
                item.setOnClickListener(v -> {
                    if (mItemClick != null) {
                        mItemClick.call(plugName);
                    }
                });
                list.addView(item);
            }
        } catch (Exception e) {
            // Failures are caught here rather than by BaseCommonDialog.initFrame. Rows added
            // before the failure stay visible, and the rows after it are missing.
            MLog.e(e);
        }
    }

    /**
     * A null listener leaves the rows clickable, but a click does nothing.
     */
    public void setItemClick(SingleCall<Object> itemClick) {
        mItemClick = itemClick;
    }
}
