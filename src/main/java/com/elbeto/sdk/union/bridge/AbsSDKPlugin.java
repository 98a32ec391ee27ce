/*
 * Base for channel plug-ins. The union core drives the abstract life-cycle, login, logout, pay and
 * role methods, and a subclass reports outcomes through the protected notify methods to the
 * listeners the game set. The current activity and current user are kept here for the subclass and
 * the game to share; the user field is volatile, so a user set on one thread is seen on others.
 * tokenVerify posts a login token to the verifyUrl in the usdk_params.json resource and wraps the
 * JSON reply, and createUsdkUserInfo turns a successful reply into a UserInfo.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道插件的基类，结果经notify*回传给游戏
 */
public abstract class AbsSDKPlugin {

    private static final String TAG = "USDK";

    private Activity mCurrentActivity;
    private volatile UserInfo mCurrentUser;
    private OnSdkLoginListener mOnSdkLoginListener;
    private OnSdkPayListener mOnSdkPayListener;
    private OnSdkLogoutListener mOnSdkLogoutListener;

    /**
     * The context is not kept.
     */
    public AbsSDKPlugin(Context context) {
    }

    public abstract void onApplicationCreate(Application app);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onBackPressed(Activity activity);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract String createPayInfoJson(PayInfo payInfo);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    /**
     * The default ignores the activity and role and calls the listener at once; with a null
     * listener nothing happens.
     */
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        if (onExitListener != null) {
            onExitListener.onExit();
        }
    }

    /**
     * Every debug line uses the USDK tag, which the tests read back from the log.
     */
    protected void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Reads the whole resource on each call. A missing resource or a read error gives an empty
     * string, and the JSON parse in tokenVerify then throws.
     */
    protected String getSDKParams() {
        try (InputStream in = AbsSDKPlugin.class.getResourceAsStream("/usdk_params.json")) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The application's label as the package manager resolves it.
     */
    protected String getAppName(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Protected, so only this class and its subclasses set the user that the game reads through
     * getCurrentUser.
     */
    protected void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    public UserInfo getCurrentUser() {
        return mCurrentUser;
    }

    public void setOnSdkLoginListener(OnSdkLoginListener listener) {
        mOnSdkLoginListener = listener;
    }

    public void setOnSdkPayListener(OnSdkPayListener listener) {
        mOnSdkPayListener = listener;
    }

    public void setOnSdkLogoutListener(OnSdkLogoutListener listener) {
        mOnSdkLogoutListener = listener;
    }

    public OnSdkLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    /**
     * Each notify method passes its result on only when a listener is set; with none, the result
     * is dropped.
     */
    protected void notifyLoginSuccess(UserInfo userInfo) {
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String msg) {
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginFailed(msg);
        }
    }

    protected void notifyPaySuccess() {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String msg) {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPayFailed(msg);
        }
    }

    protected void notifyPayCancel() {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPayCancel();
        }
    }

    /**
     * 把token和参数以表单POST到verifyUrl校验
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String token, Hashtable<String, Object> params)
            throws IOException, JSONException {
        // Builds a form body with the token first, then every param, all URL-encoded; the order of
        // the params follows Hashtable iteration. For example, token 'a b' and account=acc give
        // token=a+b&account=acc. Values that are not strings become text through String.valueOf.
        StringBuilder form = new StringBuilder("token=").append(URLEncoder.encode(token, "UTF-8"));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // verifyUrl is read again on each call; if the key is missing, a JSONException is thrown.
        String verifyUrl = new JSONObject(getSDKParams()).getString("verifyUrl");
        HttpURLConnection conn = (HttpURLConnection) new URL(verifyUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing this stream ends the request body before the reply is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here for an HTTP error status, and a reply that is
        // not JSON throws JSONException.
        try (InputStream in = conn.getInputStream()) {
            return new TokenVerifyResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Call this only after isSuccess: a failing reply, such as the token server's code 1, has no
     * data object, and getJSONObject then throws.
     */
    protected UserInfo createUsdkUserInfo(TokenVerifyResponse resp) throws JSONException {
        JSONObject data = resp.mJson.getJSONObject("data");
        return new UserInfo(data.getString("uid"), data.getString("token"));
    }

    /**
     * 服务端token校验结果：{"code":0,"msg":"...","data":{"uid":"...","token":"..."}}
     */
    public static class TokenVerifyResponse {

        private final JSONObject mJson;

        TokenVerifyResponse(JSONObject json) {
            mJson = json;
        }

        public boolean isSuccess() {
            // Only code 0 counts as success; a missing or non-numeric code reads as -1.
            return mJson.optInt("code", -1) == 0;
        }

        public String getRespMsg() {
            // Gives an empty string when msg is missing.
            return mJson.optString("msg");
        }
    }

    public interface OnSdkLoginListener {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed(String msg);
    }

    public interface OnSdkPayListener {
        void onPaySuccess();

        void onPayFailed(String msg);

        void onPayCancel();
    }

    public interface OnSdkLogoutListener {
        void onLogout(String msg);
    }
}
