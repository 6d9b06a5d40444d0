/*
 * Holds the current login user in memory and persists users as JSON in two key-value stores:
 * "melleria_user_info" for the auto-login user and "melleria_guest_user_info" for the local guest
 * account. The holder class creates the single instance on the first getInstance call.
 */
package com.melleria.sdk.base.account;

import android.app.Activity;
import android.text.TextUtils;

import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.sdk.bean.UserBean;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;

//用户管理类
public class UserManager {
	private static class UserManagerHolder {
		private static final UserManager INSTANCE = new UserManager();
	}

	public static UserManager getInstance() {
		return UserManagerHolder.INSTANCE;
	}


	private UserBean mUserBean;

	private UserManager() {
	}

	/**
	 * Counts as logged in only when both user name and user id are non-empty, so the empty bean
	 * created by getLoginUser does not count.
	 */
	public boolean isUserLogin() {
		return mUserBean != null &&
				!TextUtils.isEmpty(mUserBean.getUserName()) && !TextUtils.isEmpty(mUserBean.getUserId());
	}

	public boolean isGuestUser(UserBean userBean) {
		if (userBean == null) {
			return false;
		}
		// A user counts as a guest if flagged "1", or if its getUserName value equals the stored
		// guest's getUsername value.
		if ("1".equals(userBean.getIsGuest())) {
			return true;
		}

		UserBean localUser = loadLocalUser();
		if (localUser == null || userBean.getUserName() == null) {
			return false;
		}

		String name = userBean.getUserName();
		String localName = localUser.getUsername();
		return name != null && name.equals(localName);
	}

	/**
	 * 保存账号
	 *
	 * @param user
	 */
	public void saveNewUser(UserBean user) {
		try {
			String userJson = GsonUtil.toJson(user);
			KVUtil.getKVService().getCustomizeKV("melleria_user_info").putString("user_info", userJson);
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	/**
	 * Returns null when nothing is stored, after userLogout has written an empty string, or when
	 * parsing fails.
	 */
	public UserBean getAutoLoginUser() {
		try {
			String userJson = KVUtil.getKVService().getCustomizeKV("melleria_user_info").getString("user_info");
			if (!PreCheck.isAnyBlankOrNull(userJson)) {
				return GsonUtil.fromJson(userJson, UserBean.class);
			}
		} catch (Exception e) {
			MLog.e(e);
		}
		return null;
	}

	/**
	 * Never returns null: when no user is set, an empty UserBean is created and kept as the
	 * current user.
	 */
	public UserBean getLoginUser() {
		if (mUserBean == null) {
			mUserBean = new UserBean();
		}
		return mUserBean;
	}

	public void setLoginUser(UserBean mUserBean) {
		this.mUserBean = mUserBean;
	}

	/**
	 * Only the auto-login record is cleared; the guest record stays.
	 */
	public void userLogout() {
		KVUtil.getKVService().getCustomizeKV("melleria_user_info").putString("user_info", "");
		this.mUserBean = null;
	}

	/**
	 * Clears the guest record rather than the auto-login record, and also drops the in-memory
	 * user.
	 */
	public void clearLocalUserInfo() {
		KVUtil.getKVService().getCustomizeKV("melleria_guest_user_info").putString("guest_user_info", "");
		this.mUserBean = null;
	}

	/**
	 * Unlike saveNewUser, serialization and storage errors are not caught here.
	 */
	public void saveGuestUser(UserBean user) {
		String userJson = GsonUtil.toJson(user);
		KVUtil.getKVService().getCustomizeKV("melleria_guest_user_info").putString("guest_user_info", userJson);
	}

	public UserBean loadLocalUser() {
		try {
			String userJson = KVUtil.getKVService().getCustomizeKV("melleria_guest_user_info").getString("guest_user_info");
			if (!PreCheck.isAnyBlankOrNull(userJson)) {
				return GsonUtil.fromJson(userJson, UserBean.class);
			}
		} catch (Exception e) {
			MLog.e(e);
		}
		return null;
	}

	/**
	 * Builds a fresh bean holding only game, channel and media from the game config.
	 */
	public UserBean createRegisterInfo() {
		UserBean userBean = new UserBean();
		userBean.setGame(ConfigService.getService().getGameInfo().getGame());
		userBean.setChannelNo(ConfigService.getService().getGameInfo().getChannel());
		userBean.setMedia(ConfigService.getService().getGameInfo().getMedia());
		return userBean;
	}

	/**
	 * Appends the channel to the comma-separated bind list, e.g. "google" then "facebook" gives
	 * "google,facebook"; channelType is set only on the first bind.
	 */
	public void updateBindChannels(String channelType) {
		if (mUserBean == null) {
			mUserBean = new UserBean();
		}
		String bind = mUserBean.getBind();
		if (PreCheck.isAnyBlankOrNull(bind)) {
			mUserBean.setBind(String.valueOf(channelType));
			mUserBean.setChannelType(channelType);
		} else {
			mUserBean.setBind(bind + "," + channelType);
		}
	}


	/**
	 * Flags are stored in "oversea_policy_tags_file" under the key "policyReport_" plus the action
	 * type, and default to false when never written.
	 */
	public boolean isSeaPolicyAgreementReport(String actionType) {
		return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("policyReport_" + actionType, false);
	}

	public boolean isSeaFirstPolicyExist(Activity context) {
		return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("oversea_first_policy_is_dialog_exist", false);
	}

	/**
	 * Returns "" rather than null when no user is set.
	 */
	public String getLoginToken() {
		return mUserBean != null ? mUserBean.getToken() : "";
	}
	
}
