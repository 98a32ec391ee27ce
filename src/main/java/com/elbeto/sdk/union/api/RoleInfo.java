/*
 * Holds the reported role event type, such as enterServer or levelUp.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏上报的角色信息
 */
public class RoleInfo {

    private String mType;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }
}
