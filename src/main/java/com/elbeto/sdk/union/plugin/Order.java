/*
 * Builds a channel pay order as JSON. Each setter stores its value in a map under the channel's
 * key, such as game_order_id or notify_url, and replaces any earlier value for that key;
 * toJsonOrder then serialises the map. The tests read the result back from the pay screen's order
 * extra.
 */
package com.elbeto.sdk.union.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道支付订单，toJsonOrder的结果交给JoloSDK.startPay
 */
public class Order {

    private final Map<String, String> mFields = new LinkedHashMap<>();

    public void setGameName(String gameName) {
        mFields.put("game_name", gameName);
    }

    public void setGameCode(String gameCode) {
        mFields.put("game_code", gameCode);
    }

    public void setGameOrderid(String gameOrderid) {
        mFields.put("game_order_id", gameOrderid);
    }

    public void setProductID(String productID) {
        mFields.put("product_id", productID);
    }

    public void setProductName(String productName) {
        mFields.put("product_name", productName);
    }

    public void setProductDes(String productDes) {
        mFields.put("product_des", productDes);
    }

    public void setAmount(String amount) {
        mFields.put("amount", amount);
    }

    public void setNotifyUrl(String notifyUrl) {
        mFields.put("notify_url", notifyUrl);
    }

    public void setUsercode(String usercode) {
        mFields.put("user_code", usercode);
    }

    public void setSession(String session) {
        mFields.put("session_id", session);
    }

    /**
     * A field that was never set is absent from the JSON, not present as null.
     */
    public String toJsonOrder() {
        return new JSONObject(mFields).toString();
    }
}
