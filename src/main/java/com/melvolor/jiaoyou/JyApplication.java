package com.melvolor.jiaoyou;

import android.app.Application;

/**
 * 交友应用，保存进程内共享的状态。
 */
public class JyApplication extends Application {
    // 收到个推clientid后置为true, 下次打开界面时进入调试页面
    public boolean debugMode = false;
    // 微信支付成功后置为true, 界面恢复时提示支付成功
    public boolean loggedIn = false;

    private String nickname;
    private String city;
    private String avatarUrl;
    private String token;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getToken() {
        return token;
    }
}
