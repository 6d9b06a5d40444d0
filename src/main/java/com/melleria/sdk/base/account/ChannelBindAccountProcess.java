/*
 * Runs the flow that links a third-party channel account to the current SDK user. It asks the
 * login server whether the channel id is already bound, then shows either an already-bound tip or
 * a bind prompt, and on confirmation posts the bind request. Both requests go to the login domain
 * resolved once in the private constructor and are sent through the backup-domain helper. Every
 * outcome ends in bindResultNotify, which hands the caller a JSON object with a status code and
 * message. The nickname, channel type and profile photo passed to checkBindStatus are kept in
 * fields and read later by bindResultNotify and updateBindUserData, so they always describe the
 * most recent check.
 */
package com.melleria.sdk.base.account;

import android.app.Activity;
import android.widget.Toast;

import com.melleria.base.constant.HttpStatusCodes;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GameConfig;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.WelcomeBar;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道账号绑定管理过程
 */
public class ChannelBindAccountProcess {

	/**
	 * Game id from the game config, sent as the game parameter of both requests.
	 */
	private String mGame;
	private String mChannelNo;
	/**
	 * Base URL that each endpoint path is appended to, e.g. base + "/login/bindAccount.do".
	 */
	private String mLoginDomain;
	/**
	 * Profile photo, nickname and channel type from the latest checkBindStatus call; they persist
	 * between calls because the instance is shared.
	 */
	private String mProfilePhoto;
	private String mNickName;
	private String mChannelType;

	/**
	 * Returns the one shared instance, so the fields above are shared by every caller.
	 */
	public static ChannelBindAccountProcess getInstance() {
		return ChannelBindProcessSingleton.get();
	}

	private static final Singleton<ChannelBindAccountProcess> ChannelBindProcessSingleton = new Singleton<ChannelBindAccountProcess>() {
		@Override
		public ChannelBindAccountProcess create() {
			return new ChannelBindAccountProcess();
		}
	};

	/**
	 * Resolves game id, channel and login domain once; any exception is only logged and leaves the
	 * remaining fields null.
	 */
	private ChannelBindAccountProcess() {
		try {
			GameConfig gameConfig = ConfigService.getService().getGameInfo();
			if (gameConfig != null) {
				mGame = gameConfig.getGame();
				mChannelNo = gameConfig.getChannel();
			}
			SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
			if (sdkDomainConfig != null) {
				mLoginDomain = sdkDomainConfig.getLoginUrl();
			}
			// Covers both a missing domain config and a config whose login URL is blank.
			if (PreCheck.isAnyBlankOrNull(mLoginDomain)) {
				// 未配置登录域名时，从公司插件获取默认登录地址
				mLoginDomain = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
			}
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	/**
	 * 检查渠道绑定状态
	 *
	 * @param activity     当前页面
	 * @param cid          渠道用户id
	 * @param nickName     昵称
	 * @param channelType  登录的渠道类型
	 * @param profilePhoto 头像
	 * @param bindCallBack 回调
	 */
	public void checkBindStatus(final Activity activity, final String cid, String nickName, final String channelType, String profilePhoto, final OptCallBack bindCallBack) {
		MLog.d("ChannelBindAccountProcess_CheckBindStatus");
		// Stored before the request so that the asynchronous callbacks, bindResultNotify and
		// updateBindUserData can read them later.
		mNickName = nickName;
		mChannelType = channelType;
		mProfilePhoto = profilePhoto;
		try {
			UserBean user = new UserBean();
			user.setGame(mGame);
			user.setCid(cid);
			user.setChannelType(channelType);
			// The cookie here is built from the channel id alone, encrypted with the key from
			// AesUtil.G1().
			user.setCookie(CookieUtil.encryptMsg(cid, AesUtil.G1()));
			String json = GsonUtil.toJson(user);
			// Round-trips the bean through JSON to get a flat field map that is posted as request
			// parameters.
			Map<String, String> map = GsonUtil.fromJson(json, Map.class);
			String url = mLoginDomain + "/login/checkChannelBindStatus.do";

			// Network failures go straight to bindCallBack.onError, while any response body,
			// including error statuses, is handled by handleCheckBindStatusResult.
			HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post().url(url).addParams(map), new StringCallback() {
				@Override
				public void onError(Throwable throwable, long code) {
					MLog.e(throwable);
					if (bindCallBack != null) {
						bindCallBack.onError(throwable);
					}
				}

				@Override
				public void onResponse(String response, long code, double progress, double total) {
					handleCheckBindStatusResult(activity, cid, channelType, response, bindCallBack);
				}
			});
		} catch (Exception e) {
			// Exceptions raised while building the request reach the caller through onError, not
			// through bindResultNotify.
			MLog.e("ChannelBindAccountProcess_checkBindStatus_error:", e);
			if (bindCallBack != null) {
				bindCallBack.onError(e);
			}
		}
	}

	/**
	 * 处理渠道绑定状态查询结果
	 *
	 * @param activity         当前页面
	 * @param cid              渠道用户id
	 * @param channelType      渠道类型
	 * @param bindStatusResult 服务器返回结果
	 * @param cbCallBack       回调
	 */
	private void handleCheckBindStatusResult(Activity activity, String cid, String channelType, String bindStatusResult, OptCallBack cbCallBack) {
		// The response is expected as {status, message}, where message is itself a JSON string
		// holding bindStatus; bracketed suffixes such as [-201] mark which check failed.
		try {
			Map<String, String> bindStatusMap = GsonUtil.fromJson(bindStatusResult, Map.class);
			if (bindStatusMap == null) {
				bindResultNotify("-4", SeaResUtil.getString("lt_android_data_format_msg") + "[-201]", cbCallBack);
				return;
			}
			String status = bindStatusMap.get("status");
			if (PreCheck.isAnyBlankOrNull(status)) {
				bindResultNotify("-4", SeaResUtil.getString("lt_android_network_abnormal_msg") + "(status)[-202]", cbCallBack);
				return;
			}
			// Tag appended to the result messages, e.g. status "0" gives "[checkbind][0]".
			final String statusTag = String.format("[checkbind][%s]", status);
			if ("1".equals(bindStatusMap.get("status"))) {
				String message = bindStatusMap.get("message");
				if (PreCheck.isAnyBlankOrNull(message)) {
					bindResultNotify("-4", SeaResUtil.getString("lt_android_network_abnormal_msg") + "(message)" + statusTag, cbCallBack);
					return;
				}
				Map<String, String> resultMap = GsonUtil.fromJson(message, Map.class);
				if (resultMap != null) {
					// A bindStatus of "1" means the channel id is already linked; any other value,
					// including a missing one, leads to the bind prompt.
					if ("1".equals(resultMap.get("bindStatus"))) {
						tipsBound(activity, cbCallBack);
					} else {
						requestServerBind(activity, cid, channelType, cbCallBack);
					}
				} else {
					bindResultNotify("-4", SeaResUtil.getString("lt_android_data_format_msg") + statusTag, cbCallBack);
				}
			} else {
				// A server status other than "1" is passed through as the result status, together
				// with its localized error text.
				bindResultNotify(status, SeaResUtil.getErrorCodeString(status) + statusTag, cbCallBack);
			}
		} catch (Exception e) {
			MLog.e("ChannelBindAccountProcess_handleBindStatusResult_error:", e);
			bindResultNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "(exception)[-203]", cbCallBack);
		}
	}

	/**
	 * 提示用户绑定的渠道账号已绑定
	 */
	public void tipsBound(Activity activity, OptCallBack callBack) {
		// Both buttons only return false, and the result is reported right after the dialog is
		// shown, without waiting for a click.
		OverseaShowTipDialogManager.getInstance().showAccountBinded(activity, new OverseaShowTipDialogManager.DClickListener() {
			@Override
			public boolean left() {
				return false;
			}

			@Override
			public boolean right() {
				return false;
			}
		});
		// Status -2 tells the caller the channel account was already bound.
		bindResultNotify("-2", SeaResUtil.getString("lt_login_common_has_bind_tips"), callBack);
	}

	/**
	 * 请求服务器绑定账号
	 */
	public void requestServerBind(final Activity activity, final String cid, final String channelType, final OptCallBack bindCallBack) {
		// Nothing is sent until the right button is pressed; the left button does nothing, and the
		// SingleCall pops this activity's top dialog from DialogStack when invoked.
		OverseaShowTipDialogManager.getInstance().showBindRemind(activity, new OverseaShowTipDialogManager.DClickListener() {
			@Override
			public boolean right() {
				toBind(activity, cid, channelType, bindCallBack);
				return false;
			}

			@Override
			public boolean left() {
				return false;
			}
		}, new SingleCall() {
			@Override
			public void call(Object o) {
				DialogStack.getInstance().pop(activity);
			}
		});
	}

	/**
	 * 请求服务器绑定账号
	 *
	 * @param activity     当前页面
	 * @param cid          渠道用户id
	 * @param channelType  渠道类型
	 * @param bindCallBack 回调
	 */
	private void toBind(final Activity activity, final String cid, final String channelType, final OptCallBack bindCallBack) {
		try {
			// The bind targets the current login user, whose channel type is overwritten with the
			// channel being bound before serialization.
			UserBean userBean = UserManager.getInstance().getLoginUser();
			if (userBean == null) {
				Toast.makeText(activity, SeaResUtil.getString("lt_android_data_format_msg"), Toast.LENGTH_SHORT).show();
				bindResultNotify("-1", SeaResUtil.getString("lt_android_data_format_msg") + "[toBind][-301]", bindCallBack);
				return;
			}
			String url = mLoginDomain + "/login/bindAccount.do";
			userBean.setChannelType(channelType);
			// Unlike the check request, this cookie combines the user name with the channel id.
			String encryptCookie = CookieUtil.encryptMobileCookie(userBean.getUserName(), cid, AesUtil.G1());
			userBean.setCookie(encryptCookie);
			String json = GsonUtil.toJson(userBean);
			Map<String, String> map = GsonUtil.fromJson(json, Map.class);
			// These puts come after the JSON round-trip, so they override any same-named keys
			// produced from the bean.
			map.put("game", mGame);
			map.put("username", userBean.getUserName());
			map.put("cid", cid);
			map.put("area", PhoneUtil.mArea);

			HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post().url(url).addParams(map), new StringCallback() {
				@Override
				public void onError(Throwable throwable, long code) {
					MLog.e(throwable);
					if (bindCallBack != null) {
						bindCallBack.onError(throwable);
					}
				}

				@Override
				public void onResponse(String loginResult, long code, double progress, double total) {
					try {
						Map<String, String> bindsMap = GsonUtil.fromJson(loginResult, Map.class);
						if (bindsMap == null) {
							bindResultNotify("-5", SeaResUtil.getString("lt_android_network_abnormal_msg") + "[bind][-101]", bindCallBack);
							return;
						}
						String status = bindsMap.get("status");
						String message = bindsMap.get("message");
						if (PreCheck.isAnyBlankOrNull(status)) {
							bindResultNotify("-4", SeaResUtil.getString("lt_android_data_format_msg") + "(status)[bind][-102]", bindCallBack);
							return;
						}
						final String statusTag = String.format("[bind][%s]", status);
						// Both "1" and "success" count as success: the in-memory bind list is
						// updated first, the caller is notified with status 1, and then the stored
						// user and the welcome bar are refreshed.
						if ("1".equals(status) || "success".equals(status)) {
							UserManager.getInstance().updateBindChannels(channelType);
							bindResultNotify("1", SeaResUtil.getString("lt_android_bind_success_msg") + statusTag, bindCallBack);
							updateBindUserData(activity, mNickName, mChannelType);
						} else if (HttpStatusCodes.MAINLAND_INTERCEPT.equals(status)) {
							// 登录地区受限
							bindResultNotify(status, message + statusTag, bindCallBack);
							// Here message is parsed as JSON and handed to AccountManager for the
							// region handling; the caller has already received the raw message.
							Map<String, String> map2 = GsonUtil.fromJson(message, Map.class);
							AccountManager.getInstance().loginAreaStint(activity, map2);
						} else {
							// A code with no localized text falls back to "bind fail", e.g. status
							// "X" gives "bind fail[bind][X]".
							String tips = SeaResUtil.getErrorCodeString(status);
							if (PreCheck.isAnyBlankOrNull(tips)) {
								bindResultNotify(status, "bind fail" + statusTag, bindCallBack);
							} else {
								String msg = tips + "(" + SeaResUtil.getString("lt_login_common_bind") + ")";
								bindResultNotify(status, msg + statusTag, bindCallBack);
							}
						}
					} catch (Exception e) {
						MLog.e(e);
						// -1 marks a client-side failure: -103 is an exception while handling the
						// response, and -104 is one while building the request.
						bindResultNotify("-1", SeaResUtil.getString("lt_android_fail_text") + "[bind][-103]", bindCallBack);
					}
				}
			});
		} catch (Exception e) {
			MLog.e(e);
			bindResultNotify("-1", SeaResUtil.getString("lt_android_fail_text") + "[bind][-104]", bindCallBack);
		}
	}

	/**
	 * 通知绑定结果
	 *
	 * @param status   结果状态码（绑定成功：1，渠道已绑定：-2）
	 * @param message  提示
	 * @param callBack 回调
	 */
	public void bindResultNotify(String status, String message, OptCallBack callBack) {
		// Takes the nickname and channel type from the fields set by the latest checkBindStatus.
		bindResultNotify(status, message, mNickName, mChannelType, callBack);
	}

	/**
	 * 通知绑定结果
	 *
	 * @param status      结果状态码（绑定成功：1，渠道已绑定：-2）
	 * @param message     提示
	 * @param nickName    昵称
	 * @param channelType 渠道类型
	 * @param callBack    回调
	 */
	public void bindResultNotify(String status, String message, String nickName, String channelType, OptCallBack callBack) {
		try {
			// The caller receives a JSON object with status, message, nickName and channelType,
			// plus userId when the login user has one.
			Map<String, Object> bindResult = new HashMap<>();
			bindResult.put("status", status);
			bindResult.put("message", message);
			bindResult.put("nickName", nickName);
			bindResult.put("channelType", channelType);

			UserBean userBean = UserManager.getInstance().getLoginUser();
			// As a side effect on every result, not only on success, the latest profile photo is
			// set on the login user and persisted.
			if (userBean != null && !PreCheck.isAnyBlankOrNull(userBean.getUserId())) {
				bindResult.put("userId", userBean.getUserId());
				userBean.setThirdImageUrl(mProfilePhoto);
				UserManager.getInstance().saveNewUser(userBean);
			}

			String resultJson = GsonUtil.toJson(bindResult);
			MLog.d("绑定结果：" + resultJson);

			if (callBack != null) {
				callBack.onComplete(resultJson);
			} else {
				MLog.e("bindCallBack is null！");
			}
		} catch (Exception e) {
			// If building or delivering the result throws, onError is used instead of onComplete.
			MLog.e(e);
			if (callBack != null) {
				callBack.onError(e);
			} else {
				MLog.e("bindCallBack is null！", e);
			}
		}
	}

	/**
	 * Runs only after a successful bind. It marks the user as a non-guest, adds the channel to its
	 * comma-separated bind list, saves it as both the persisted and the in-memory login user, and
	 * shows a welcome bar with the nickname.
	 */
	public void updateBindUserData(Activity activity, String nickName, String channelType) {
		try {
			// Clears every stacked SDK dialog before the welcome bar appears.
			DialogStack.getInstance().clear();
			UserBean userBean = UserManager.getInstance().getLoginUser();
			if (!PreCheck.isAnyBlankOrNull(nickName)) {
				userBean.setNickName(nickName);
			}
			userBean.setIsGuest("0");
			// An empty bind list is seeded from the user's channelType, which updateBindChannels
			// has just set. Otherwise the channel is appended unless the list already contains
			// that text, e.g. "google" plus "facebook" gives "google,facebook".
			if (PreCheck.isAnyBlankOrNull(userBean.getBind())) {
				userBean.setBind(userBean.getChannelType());
			} else {
				String bind = userBean.getBind();
				if (!PreCheck.isAnyBlankOrNull(channelType) && !bind.contains(channelType)) {
					bind += "," + channelType;
					userBean.setBind(bind);
				}
			}
			UserManager.getInstance().saveNewUser(userBean);
			UserManager.getInstance().setLoginUser(userBean);

			// 若绑定的是本地保存的游客账号，同步更新游客账号信息
			UserBean lastLogin = UserManager.getInstance().loadLocalUser();
			// When the bound user is the locally stored guest, the guest record is rewritten with
			// the updated data and the stored guest password, and the getUserName value is copied
			// into the username field.
			if (lastLogin != null && userBean.getUserId().equals(lastLogin.getUserId())) {
				userBean.setUserpwd(lastLogin.getUserpwd());
				userBean.setUsername(userBean.getUserName());
				UserManager.getInstance().saveGuestUser(userBean);
			}

			WelcomeBar welcomeBar = new WelcomeBar(activity);
			welcomeBar.show(nickName);
		} catch (Exception e) {
			MLog.e(e);
		}
	}
}
