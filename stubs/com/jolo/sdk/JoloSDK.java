/*
 * Stand-in for the channel SDK (sign-in and billing): each call opens the channel's screen, whose
 * answer the host or a test gives. It never answers a pay itself: billing here is unpaid.
 */
package com.jolo.sdk;

import android.app.Activity;
import android.content.Intent;

public class JoloSDK {

    public static void initJoloSDK(Activity activity, String appId, String channel, boolean debug) {
        activity.startActivityForResult(new Intent("com.jolo.sdk.INIT").putExtra("appId", appId), 1000);
    }

    public static void login(Activity activity) {
        activity.startActivityForResult(new Intent("com.jolo.sdk.LOGIN"), 102);
    }

    public static void logout(Activity activity) {
        activity.startActivityForResult(new Intent("com.jolo.sdk.LOGOUT"), 109);
    }

    public static void startPay(Activity activity, String order, String sign) {
        Intent intent = new Intent("com.jolo.sdk.PAY").putExtra("order", order).putExtra("sign", sign);
        activity.startActivityForResult(intent, 103);
    }
}
