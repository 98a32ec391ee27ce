/*
 * Plays the game host in a Robolectric test. startGame builds the HTCSDKPlugin the way the union
 * core does, wires its login, pay and logout listeners to one Consumer of text lines, and starts a
 * GameActivity that forwards its life-cycle calls to that plug-in. Channel screens are answered
 * through Robolectric's activity shadow, so each answer reaches the plug-in as onActivityResult on
 * the game activity. The static sPlugin must be set before the activity is built, because building
 * it runs onCreate at once. run walks one session: a login checked by a local token server, three
 * pay outcomes and a pay without server data, a role report, logout and exit.
 */
package com.elbeto.sdk.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.plugin.HTCSDKPlugin;
import com.elbeto.sdk.union.stubs.TokenVerifyServer;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host: the game with the union SDK core, whose player answers the channel's screens. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** A plain game activity that forwards its life cycle and results to the plug-in. */
    public static class GameActivity extends Activity {
        /**
         * Shared by every GameActivity and replaced by each startGame; if it is still null when an
         * activity is built, onCreate throws.
         */
        static AbsSDKPlugin sPlugin;
        /**
         * Each forwarder calls super first, so the plug-in hears of a call only after the
         * framework has handled it.
         */
        @Override protected void onCreate(Bundle state) { super.onCreate(state); sPlugin.onCreate(this); }
        @Override protected void onStart() { super.onStart(); sPlugin.onStart(this); }
        @Override protected void onRestart() { super.onRestart(); sPlugin.onRestart(this); }
        @Override protected void onResume() { super.onResume(); sPlugin.onResume(this); }
        @Override protected void onPause() { super.onPause(); sPlugin.onPause(this); }
        @Override protected void onStop() { super.onStop(); sPlugin.onStop(this); }
        @Override protected void onDestroy() { super.onDestroy(); sPlugin.onDestroy(this); }
        @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); sPlugin.onNewIntent(this, intent); }
        /**
         * super.onBackPressed finishes the activity before the plug-in is told.
         */
        @Override public void onBackPressed() { super.onBackPressed(); sPlugin.onBackPressed(this); }
        /**
         * answer() delivers a channel screen's result here, with the request code that screen was
         * started with.
         */
        @Override protected void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data); sPlugin.onActivityResult(this, request, result, data); }
    }

    /** Creates the plug-in as the union SDK core does, with listeners that pass results to out. */
    public static HTCSDKPlugin startGame(Consumer<String> out) {
        // The Robolectric application serves as both the constructor's context and the app passed
        // to onApplicationCreate.
        Application app = RuntimeEnvironment.getApplication();
        HTCSDKPlugin plugin = new HTCSDKPlugin(app);
        // Both hooks run before any listener or activity is set, so neither can report a result or
        // reach an activity.
        plugin.onApplicationCreate(app);
        plugin.onUSDKInit();
        plugin.setOnSdkLoginListener(new AbsSDKPlugin.OnSdkLoginListener() {
            // Lines read 'login <uid> <token>'; the tests match on this prefix and the uid.
            @Override public void onLoginSuccess(UserInfo user) { out.accept("login " + user.getUid() + " " + user.getToken()); }
            @Override public void onLoginFailed(String msg) { out.accept("login failed: " + msg); }
        });
        plugin.setOnSdkPayListener(new AbsSDKPlugin.OnSdkPayListener() {
            @Override public void onPaySuccess() { out.accept("paid"); }
            @Override public void onPayFailed(String msg) { out.accept("pay failed: " + msg); }
            @Override public void onPayCancel() { out.accept("pay cancelled"); }
        });
        // The message is concatenated as is, so a null message gives 'logout null', which the test
        // expects.
        plugin.setOnSdkLogoutListener(msg -> out.accept("logout " + msg));
        GameActivity.sPlugin = plugin;
        // setup() drives create, start, post-create, resume and visible, so the plug-in's
        // onCreate, onStart and onResume run here; lifeCycleAndRoleReportAreLogged checks the log
        // they leave.
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The plug-in keeps this activity, and callers read it back with getCurrentActivity
        // instead of holding the controller.
        plugin.setCurrentActivity(activity);
        return plugin;
    }

    /** Answers the channel screen that the plug-in opened last, and returns it. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        // Takes one started intent off Robolectric's record for this activity, so each screen is
        // answered only once; it is null if nothing was started.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        // Robolectric looks up the request code this intent was started with and calls
        // GameActivity.onActivityResult, which passes the result on to the plug-in.
        shadowOf(activity).receiveResult(screen, resultCode, data);
        return screen;
    }

    /** Answers the init and login screens with a channel account. */
    public static void answerLogin(Activity activity, String account, String sign) {
        // Answers two screens in turn: the init screen with an empty OK result, then the login
        // screen with a channel account. The tests expect its user_id 8001 and user_session s-8001
        // to appear later as user_code and session_id in the pay JSON.
        answer(activity, Activity.RESULT_OK, new Intent());
        // account and sign go on to the token server, which refuses an empty one and otherwise
        // answers with uid 'jolo_' plus the account, e.g. 'acc' gives 'jolo_acc'.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("user_name", "player").putExtra("user_id", "8001")
                .putExtra("user_session", "s-8001").putExtra("game_signature", sign)
                .putExtra("signature_string", account).putExtra("realname_type", "1"));
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the plug-in's USDK lines, to standard output.
        ShadowLog.stream = System.out;
        // A result can arrive after the network token check, so results are queued and awaited
        // with a timeout instead of being read at once.
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        HTCSDKPlugin plugin = startGame(line -> {
            System.out.println(">> " + line);
            results.add(line);
        });
        Activity activity = plugin.getCurrentActivity();
        // Binds the host and port of verifyUrl from usdk_params.json; it has to be running before
        // login posts the token check.
        HttpServer server = TokenVerifyServer.start();

        plugin.login(activity);
        answerLogin(activity, "acc-8001", "sign-8001");
        // Waits up to 10 seconds for the login result; the consumer above has already printed it.
        results.poll(10, TimeUnit.SECONDS);
        System.out.println(">> current user " + plugin.getCurrentUser().getUid());

        PayInfo payInfo = new PayInfo();
        payInfo.setProductId("gem_60");
        System.out.println(">> pay info " + plugin.createPayInfoJson(payInfo));
        // The game server's order data. The tests expect amount, orderId and notifyUrl to appear
        // in the pay screen as amount, game_order_id and notify_url, with sign as a separate
        // extra.
        payInfo.setServerPayData("{\"amount\":\"600\",\"orderId\":\"G-1\",\"notifyUrl\":\"http://127.0.0.1/notify\",\"sign\":\"s1\"}");
        plugin.pay(activity, payInfo);
        // A refused pay, result_code 401 with result_msg refused, which the tests expect to be
        // reported as a pay failure.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("pay_resp_order",
                "{\"jolo_order_id\":\"J-1\",\"real_amount\":\"600\",\"result_code\":401,\"result_msg\":\"refused\"}"));
        plugin.pay(activity, payInfo);
        // A cancelled pay screen that returns no data.
        answer(activity, Activity.RESULT_CANCELED, null);
        payInfo.setServerPayData(null);
        // With no server data the tests expect an immediate failure and no screen, so nothing is
        // answered here.
        plugin.pay(activity, payInfo);

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType("enterServer");
        plugin.onReportRoleInfo(roleInfo);
        plugin.logout(activity);
        answer(activity, Activity.RESULT_OK, new Intent());
        plugin.exit(activity, roleInfo, () -> System.out.println(">> exit"));
        // Stopping with no delay frees the verifyUrl port for the next server.
        server.stop(0);
    }
}
