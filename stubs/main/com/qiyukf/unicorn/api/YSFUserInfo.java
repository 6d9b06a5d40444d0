// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.YSFUserInfo (its
// server can't be had here). The visitor the service talks to: id, token and extra data (JSON array text).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String authToken;
    public String data;
}
