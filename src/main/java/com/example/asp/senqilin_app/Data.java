/*
 * Keeps the login token on the Application object, so activities that cast getApplication() to
 * Data share one value.
 */
package com.example.asp.senqilin_app;

import android.app.Application;

/**
 * 用于获取全局变量
 */

public class Data extends Application {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }
}
