/*
 * Connects the JoloSDK channel to the union SDK's plugin base. onApplicationCreate reads appId
 * from the SDK params, and login starts channel initialisation only when needed, then calls
 * JoloSDK.login. The channel's results come back through onActivityResult, keyed by request code:
 * 1000 ends initialisation, 102 carries login data, 103 carries a pay result and 109 forwards a
 * logout to the game. A login result stores the user id and session that pay later places into the
 * order. onApplicationCreate should run before login and pay, and a login result should arrive
 * before pay, or mAppId and the user fields stay null.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.JzUnionSDK;
import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.jolo.jolopay.utils.JoloPayResultOrder;
import com.jolo.sdk.JoloSDK;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class HTCSDKPlugin extends AbsSDKPlugin {

    /**
     * Only the latest listener is kept, so a second login during initialisation replaces the first
     * caller's pending callback; onActivityResult invokes it for request code 1000.
     */
    private OnEventChainListener mOnLoginEventChainListener;
    /**
     * Set from the login result extras; pay passes it to Order as is, while createPayInfoJson
     * swaps null for "".
     */
    private String mUserIdForPay;
    private String mSessionForPay;
    /**
     * Stays null if params are not valid JSON or the process is not the main one; optString gives
     * "" when the key is missing.
     */
    private String mAppId;

    /**
     * Moves UN_INIT to INIT_ING in initChannelSDK, then to INIT_SUCCESS or INIT_FAIL when the
     * request code 1000 result arrives.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;

    public HTCSDKPlugin(Context context) {
        super(context);
    }


    public enum SDKInitState {
        UN_INIT, INIT_ING, INIT_SUCCESS, INIT_FAIL
    }

    @Override
    public void onApplicationCreate(Application app) {
        debug("onApplicationCreate");
        // Other processes skip parsing, so mAppId is null there.
        if (MainProcessUtil.isMainProcess(app)) {
            String sdkParams = getSDKParams();
            try {
                JSONObject jsonObject = new JSONObject(sdkParams);
                mAppId = jsonObject.optString("appId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");

        // The success branch needs both RESULT_OK and an intent; any other outcome falls to the
        // second switch, which handles only 1000 and 103.
        if (resultCode == Activity.RESULT_OK && data != null) {

            switch (requestCode) {
                case 1000:
                    debug("JoloSDK.initJoloSDK->收到初始化回调");
                    JzUnionSDK.agreePrivacy();
                    //初始化成功
                    mSDKInitState = SDKInitState.INIT_SUCCESS;
                    // This resumes the login chain, so login goes on to JoloSDK.login.
                    if (mOnLoginEventChainListener != null) {
                        mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
                    }

                    break;

                case 102:
                    String userName = data.getStringExtra("user_name");
                    // Kept in fields because pay reads them later for the order's usercode and
                    // session.
                    mUserIdForPay = data.getStringExtra("user_id");
                    mSessionForPay = data.getStringExtra("user_session");
                    String accountSign = data.getStringExtra("game_signature");
                    String account = data.getStringExtra("signature_string");
                    String userRealNameType = data.getStringExtra("realname_type");
                    debug("JoloSDK.login->收到账号登录回调" +
                            "->userName:" + userName
                            + ",userId:" + mUserIdForPay
                            + ",account:" + account
                            + ",userRealNameType:" + userRealNameType);
                    // Verification runs on its own thread; login success or failure is reported
                    // from there, not from this callback.
                    tokenCheck(account, accountSign);

                    break;

                case 103:
                    //支付订单返回
                    String resultOrder = data.getStringExtra("pay_resp_order");
                    String resultSign = data.getStringExtra("pay_resp_sign");
                    debug("JoloSDK.pay->收到支付回调->resultOrder:" + resultOrder + ",resultSign:" + resultSign);
                    JoloPayResultOrder payResultOrder = new JoloPayResultOrder(resultOrder);
                    String joloOrderId = payResultOrder.getJoloOrderID();
                    String amount = payResultOrder.getRealAmount();
                    int payResultCode = payResultOrder.getResultCode();
                    String resultMsg = payResultOrder.getResultMsg();

                    // Only 200 counts as success; for example code 500 with message "x" is
                    // reported as "支付失败（500，x）".
                    if (payResultCode == 200) {
                        debug("JoloSDK.pay->支付成功->joloOrderId:" + joloOrderId
                                + ",amount:" + amount
                                + ",resultMsg:" + resultMsg);
                        notifyPaySuccess();
                    } else {
                        debug("JoloSDK.pay->支付失败->joloOrderId:" + joloOrderId
                                + ",amount:" + amount
                                + ",resultCode:" + payResultCode
                                + ",resultMsg:" + resultMsg);
                        notifyPayFailed("支付失败（" + payResultCode + "，" + resultMsg + "）");
                    }
                    break;

                case 109:
                    //游戏处理回调
                    if (getOnSdkLogoutListener() != null) {
                        debug("JoloSDK.logout->收到账号登出回调->通知游戏登出");
                        // The logout listener is called with null.
                        getOnSdkLogoutListener().onLogout(null);
                    } else {
                        debug("JoloSDK.logout->收到账号登出回调->getOnSdkLogoutListener() is null");
                    }
                    break;

                default:
                    break;
            }

        } else {
            switch (requestCode) {

                case 1000:
                    // A failed init leaves the state at INIT_FAIL, so the next login starts
                    // initialisation again.
                    mSDKInitState = SDKInitState.INIT_FAIL;
                    if (mOnLoginEventChainListener != null) {
                        mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败");
                    }
                    break;

                case 103:
                    //支付没回调
                    debug("JoloSDK->取消支付");
                    // A request code 103 result without RESULT_OK and data, including RESULT_OK
                    // with a null intent, is reported as a cancel, not a failure.
                    notifyPayCancel();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        debug("onRequestPermissionsResult");
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }

    @Override
    public void login(final Activity activity) {
        debug("login");
        // Login is chained after initialisation, and initialisation failure becomes a login
        // failure carrying the init message.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean success, String message) {
                if (success) {
                    // The account data for this call is handled in onActivityResult under request
                    // code 102.
                    JoloSDK.login(activity);
                } else {
                    notifyLoginFailed(message);
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        JoloSDK.logout(activity);
    }

    @Override
    public String createPayInfoJson(PayInfo payInfo) {
        // Returns null for a null payInfo or a JSON error; product_des repeats the product name,
        // and empty names fall back to "游戏充值".
        if (payInfo != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("product_id", payInfo.getProductId() != null ? payInfo.getProductId() : "");
                jsonObject.put("product_name", !TextUtils.isEmpty(payInfo.getProductName()) ? payInfo.getProductName() : "游戏充值");
                jsonObject.put("product_des", !TextUtils.isEmpty(payInfo.getProductName()) ? payInfo.getProductName() : "游戏充值");
                jsonObject.put("user_code", mUserIdForPay != null ? mUserIdForPay : "");
                jsonObject.put("session_id", mSessionForPay != null ? mSessionForPay : "");
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void pay(final Activity activity, PayInfo payInfo) {
        debug("pay");

        // serverPayData must be JSON carrying amount, orderId, notifyUrl and sign; missing keys
        // become "" through optString, and only an empty string stops the call here.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(serverPayData);
            String amount = jsonObject.optString("amount");
            String gameOrderId = jsonObject.optString("orderId");
            String notifyUrl = jsonObject.optString("notifyUrl");
            String sign = jsonObject.optString("sign");

            // Same fallbacks as createPayInfoJson, so both paths describe the product alike.
            String productId = payInfo.getProductId() != null ? payInfo.getProductId() : "";
            String productName = !TextUtils.isEmpty(payInfo.getProductName()) ? payInfo.getProductName() : "游戏充值";
            debug("注意：参数里，不要出现类似“1元=10000个金币”的字段，因为“=”原因，会导致微信支付校验失败");

            // 构造支付订单参数列表
            Order order = new Order();
            order.setGameName(getAppName(activity));
            order.setGameCode(mAppId);
            order.setGameOrderid(gameOrderId);
            order.setProductID(productId);
            order.setProductName(productName);
            order.setProductDes(productName);
            order.setAmount(amount);
            order.setNotifyUrl(notifyUrl);
            // Null if no login result has arrived yet.
            order.setUsercode(mUserIdForPay);
            order.setSession(mSessionForPay);

            String orderJson = order.toJsonOrder();
            debug("before startPay->orderJson:" + orderJson);
            // The sign from the server data is passed beside the order JSON; the outcome returns
            // through onActivityResult under request code 103.
            JoloSDK.startPay(activity, orderJson, sign);
        } catch (final Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "支付失败.");
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo != null) {
            debug("HTCSDKPlugin.onReportRoleInfo->" + roleInfo.getType());
        }else {
            debug("HTCSDKPlugin.onReportRoleInfo->roleInfo is null");
        }
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("退出");
        super.exit(activity, roleInfo, onExitListener);
    }

    /**
     * tokenVerify returns its response directly, so the whole check runs on a new thread to keep
     * that call off the thread delivering onActivityResult.
     */
    private void tokenCheck(final String account, final String accountSign) {
        // 校验登录参数
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("account", account);
                    params.put("accountSign", accountSign);
                    // The params carry only account and accountSign, and the second argument is an
                    // empty string.
                    TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), "", params);

                    if (resp != null) {
                        // The current user is set before listeners are notified, so they already
                        // see the logged-in user.
                        if (resp.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(resp);

                            setCurrentUser(userInfo);

                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(resp.getRespMsg());
                        }

                    } else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * Records the listener first in every state, so a deferred init result can still reach it.
     */
    private void initChannelSDK(Activity activity, OnEventChainListener onEventChainListener) {
        // 保存监听器用于延迟通知
        mOnLoginEventChainListener = onEventChainListener;

        // When already initialised, the listener runs at once on the calling thread.
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (onEventChainListener != null) {
                onEventChainListener.onExecute(true, "渠道SDK已初始化成功");
            }
        } else if (mSDKInitState == SDKInitState.INIT_ING) {
            // The stored listener waits for the pending request code 1000 result; no second init
            // is started.
            debug("渠道SDK正在初始化，请稍候");

        } else {
            // Both UN_INIT and INIT_FAIL start a new init.
            initChannelSDK(activity);
        }
    }

    /**
     * Setting INIT_ING before the channel call makes overlapping logins wait instead of starting a
     * second init.
     */
    private void initChannelSDK(Activity activity) {
        debug("JoloSDK.initJoloSDK");
        mSDKInitState = SDKInitState.INIT_ING;
        // Passes mAppId, which is null if onApplicationCreate did not parse it; the outcome
        // arrives in onActivityResult under request code 1000.
        JoloSDK.initJoloSDK(activity, mAppId, null, true);
    }

}
