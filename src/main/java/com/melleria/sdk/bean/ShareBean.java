/*
 * Share request parsed from the game's JSON into four string fields by the static parseShareBean.
 * Blank input and parse errors come back as null rather than as an exception.
 */
package com.melleria.sdk.bean;

import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;

/**
 * 分享参数（游戏传入的 JSON）：type 1 链接、2 本地图片、4 文本、5 网络图片；
 * shareUrl 为链接或图片地址，description 为文本，title 为标题
 */
public class ShareBean {

    private String type;
    private String title;
    private String description;
    private String shareUrl;

    /**
     * JSON 转 ShareBean，空或格式错误时返回 null
     */
    public static ShareBean parseShareBean(String shareParams) {
        // Null or blank input returns null before Gson is called, so callers see the same null for
        // missing parameters as for malformed ones.
        if (PreCheck.isAnyBlankOrNull(shareParams)) {
            return null;
        }
        try {
            // JSON keys must match the field names type, title, description and shareUrl exactly;
            // keys that are absent leave their fields null.
            return GsonUtil.fromJson(shareParams, ShareBean.class);
        } catch (Exception e) {
            // The raw parameter text is logged together with the exception, which helps trace
            // which input failed.
            MLog.e("分享参数解析失败：" + shareParams, e);
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
