/*
 * Result bean handed back for login and logout: status and memo carry the outcome, and the other
 * fields mirror the user data. Every field is a String, including flags such as isGuest and bind
 * and number-like values such as timestamp and age. Callers therefore work with text and must
 * parse numbers themselves.
 */
package com.melleria.sdk.bean;

/**
 * 回调给游戏的登录/注销结果。失败和注销只有 status、memo；登录成功时是用户数据
 * （status "1"、userId 等），userName 由 CommonFilter 置空后再交给游戏。
 */
public class LoginBackBean {

    /**
     * Every field starts as null and each setter assigns without checks, so the bean holds exactly
     * what its builder filled in and nothing more.
     */
    private String status;
    private String memo;
    private String userId;
    private String userName;
    private String nickName;
    /**
     * token and timestamp are stored as given; nothing in this class relates them, checks expiry
     * or converts the timestamp.
     */
    private String token;
    private String timestamp;
    private String isGuest;
    private String bind;
    private String channelType;
    private String game;
    private String channelNo;
    /**
     * age and cmtBirth are independent strings; nothing here derives one from the other or keeps
     * them consistent.
     */
    private String age;
    private String cmtBirth;
    /**
     * thirdImageUrl is kept as plain text and is not parsed or validated as a URL.
     */
    private String thirdImageUrl;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(String isGuest) {
        this.isGuest = isGuest;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCmtBirth() {
        return cmtBirth;
    }

    public void setCmtBirth(String cmtBirth) {
        this.cmtBirth = cmtBirth;
    }

    public String getThirdImageUrl() {
        return thirdImageUrl;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }
}
