/*
 * Wraps one UserBean so a login event can carry the user as a single object; it is null until set.
 */
package com.melleria.sdk.bean;

/**
 * 登录成功事件(MBusEvent "Login_Success")携带的数据
 */
public class LoginBean {

    private UserBean userBean;

    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }
}
