/*
 * Stand-in for the channel SDK's pay result reader: an unreadable result gives an empty order.
 */
package com.jolo.jolopay.utils;

import org.json.JSONObject;

public class JoloPayResultOrder {

    private final JSONObject mOrder;

    public JoloPayResultOrder(String resultOrder) {
        JSONObject order;
        try {
            order = new JSONObject(resultOrder);
        } catch (Exception e) {
            order = new JSONObject();
        }
        mOrder = order;
    }

    public String getJoloOrderID() {
        return mOrder.optString("jolo_order_id");
    }

    public String getRealAmount() {
        return mOrder.optString("real_amount");
    }

    public int getResultCode() {
        return mOrder.optInt("result_code");
    }

    public String getResultMsg() {
        return mOrder.optString("result_msg");
    }
}
