/*
 * Plain holder the game fills before a pay, with no checks: setters keep values as given, null
 * included.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏传入的支付信息
 */
public class PayInfo {

    private String mProductId;
    private String mProductName;
    /**
     * JSON from the game server; the tests expect null or unparsable data here to fail the pay
     * before any screen opens.
     */
    private String mServerPayData;

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getServerPayData() {
        return mServerPayData;
    }

    public void setServerPayData(String serverPayData) {
        mServerPayData = serverPayData;
    }
}
