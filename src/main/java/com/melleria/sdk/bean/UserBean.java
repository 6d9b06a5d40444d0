/*
 * Mutable user record whose serialized JSON keys are its field names, so renaming a field changes
 * the JSON it reads and writes. Only the first twelve fields, userId through cmtBirth, have
 * getters. The other twelve, cookie through abTest, can be set but are visible only through
 * serialization or toString. abTest is an untyped Object and keeps whatever structure it was
 * given.
 */
package com.melleria.sdk.bean;

/**
 * 用户信息。Gson 序列化时字段名即 JSON 名（登录接口表单、本地缓存、SdkActivity 的 userInfo）；
 * userName 与 username 是两个不同的字段。
 */
public class UserBean {

    private String userId;
    /**
     * Setting userName never updates username and the reverse; the two names differ only in case,
     * so choosing the wrong accessor silently fills the other JSON key.
     */
    private String userName;
    private String username;
    private String userpwd;
    private String token;
    private String timestamp;
    private String bind;
    private String channelType;
    private String game;
    private String nickName;
    /**
     * isGuest is a string flag; AccountCenterDialog.getDisplayName treats the value "1" as a
     * guest.
     */
    private String isGuest;
    private String cmtBirth;
    private String cookie;
    private String channelNo;
    private String media;
    private String area;
    private String key;
    private String cid;
    private String status;
    private String memo;
    private String age;
    private String priority;
    private String thirdImageUrl;
    /**
     * Because abTest is declared Object, a deserializer decides its concrete type, and toString
     * prints it through that object's own toString.
     */
    private Object abTest;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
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

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(String isGuest) {
        this.isGuest = isGuest;
    }

    public String getCmtBirth() {
        return cmtBirth;
    }

    public void setCmtBirth(String cmtBirth) {
        this.cmtBirth = cmtBirth;
    }

    /**
     * From here on, setters have no matching getter. Code outside this class can write these
     * values but cannot read them back except through serialization or toString.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setThirdImageUrl(String thirdImageUrl) {
        this.thirdImageUrl = thirdImageUrl;
    }

    public void setAbTest(Object abTest) {
        this.abTest = abTest;
    }

    /**
     * Concatenates all twenty-four fields in declaration order. Strings are quoted and null prints
     * as the text null: a bean with only userId "42" set starts UserBean{userId='42',
     * userName='null' and ends abTest=null}, since abTest is not quoted.
     */
    @Override
    public String toString() {
        return "UserBean{userId='" + userId + '\''
                + ", userName='" + userName + '\''
                + ", username='" + username + '\''
                + ", userpwd='" + userpwd + '\''
                + ", token='" + token + '\''
                + ", timestamp='" + timestamp + '\''
                + ", bind='" + bind + '\''
                + ", channelType='" + channelType + '\''
                + ", game='" + game + '\''
                + ", nickName='" + nickName + '\''
                + ", isGuest='" + isGuest + '\''
                + ", cmtBirth='" + cmtBirth + '\''
                + ", cookie='" + cookie + '\''
                + ", channelNo='" + channelNo + '\''
                + ", media='" + media + '\''
                + ", area='" + area + '\''
                + ", key='" + key + '\''
                + ", cid='" + cid + '\''
                + ", status='" + status + '\''
                + ", memo='" + memo + '\''
                + ", age='" + age + '\''
                + ", priority='" + priority + '\''
                + ", thirdImageUrl='" + thirdImageUrl + '\''
                + ", abTest=" + abTest
                + '}';
    }
}
