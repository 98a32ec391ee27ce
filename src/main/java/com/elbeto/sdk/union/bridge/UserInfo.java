/*
 * An unchangeable pair of uid and token; createUsdkUserInfo builds it from the data of a
 * successful token check.
 */
package com.elbeto.sdk.union.bridge;

/**
 * 聚合SDK的用户信息，来自服务端的token校验
 */
public class UserInfo {

    private final String mUid;
    private final String mToken;

    public UserInfo(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
