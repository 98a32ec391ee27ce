/*
 * Checks HTCSDKPlugin end to end under Robolectric, reusing HostExample. Each test gets a fresh
 * plug-in and game activity, whose listener results are queued as text lines in mEvents, plus a
 * local token server that setUp starts and tearDown stops. Channel screens are answered with
 * HostExample.answer, so every outcome reaches the plug-in as an activity result. The tests cover
 * login with the server check and its failures, the pay JSON, each pay outcome and bad pay data,
 * logout and exit, and the USDK log.
 */
package com.elbeto.sdk.union.plugin;

import static com.elbeto.sdk.union.example.HostExample.answer;
import static com.elbeto.sdk.union.example.HostExample.answerLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elbeto.sdk.union.api.JzUnionSDK;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.example.HostExample;
import com.elbeto.sdk.union.stubs.TokenVerifyServer;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HTCSDKPluginTest {

    /**
     * A queue lets a result raised on another thread be awaited; a bare poll() returns null at
     * once when nothing is queued, so those asserts expect the result to be there already.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private Activity mActivity;
    private HTCSDKPlugin mPlugin;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mPlugin = HostExample.startGame(mEvents::add);
        mActivity = mPlugin.getCurrentActivity();
        // Started after the plug-in but before any test logs in, because login posts to it.
        mServer = TokenVerifyServer.start();
    }

    @After
    public void tearDown() {
        // Frees the verifyUrl port so the next setUp can bind it again.
        mServer.stop(0);
    }

    /**
     * Opens login, answers the init and login screens, and returns the first event within 10
     * seconds, or null if none came.
     */
    private String login(String sign) throws InterruptedException {
        mPlugin.login(mActivity);
        answerLogin(mActivity, "acc", sign);
        return mEvents.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginVerifiesTheAccountWithTheServerAndStartsOneInit() throws Exception {
        mPlugin.login(mActivity); // the login below, while init runs, opens no second init
        // The token server turns account 'acc' into uid 'jolo_acc'.
        assertTrue(login("sig").startsWith("login jolo_acc "));
        assertEquals("jolo_acc", mPlugin.getCurrentUser().getUid());
        // The flag is static in JzUnionSDK and is never cleared.
        assertTrue(JzUnionSDK.isPrivacyAgreed());
    }

    @Test
    public void loginFailsWhenTheInitFailsOrTheServerRefusesTheSign() throws Exception {
        mPlugin.login(mActivity);
        answer(mActivity, Activity.RESULT_CANCELED, null);
        // Cancelling the init screen is expected to fail the login at once, with no wait.
        assertEquals("login failed: 渠道SDK初始化失败", mEvents.poll());
        // An empty sign makes the token server answer code 1, and its msg is expected to come
        // through as the failure text.
        assertEquals("login failed: account or accountSign is empty", login(""));
        assertNull(mPlugin.getCurrentUser());
    }

    @Test
    public void payInfoJsonCarriesTheLoggedInUser() throws Exception {
        login("sig");
        // A PayInfo with nothing set: user_code and session_id are expected from the login
        // screen's user_id and user_session, and product_name is expected to fall back to a
        // default.
        JSONObject json = new JSONObject(mPlugin.createPayInfoJson(new PayInfo()));
        assertEquals("8001", json.getString("user_code"));
        assertEquals("s-8001", json.getString("session_id"));
        assertEquals("游戏充值", json.getString("product_name"));
        // A null PayInfo is expected to give null rather than throw.
        assertNull(mPlugin.createPayInfoJson(null));
    }

    /**
     * Pays with fixed server data and answers the pay screen, putting resultOrder in the
     * pay_resp_order extra; it returns the opened screen so the test can inspect it.
     */
    private Intent pay(int resultCode, String resultOrder) {
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData("{\"amount\":\"600\",\"orderId\":\"G-1\",\"notifyUrl\":\"http://n\",\"sign\":\"s1\"}");
        mPlugin.pay(mActivity, payInfo);
        return answer(mActivity, resultCode, new Intent().putExtra("pay_resp_order", resultOrder));
    }

    @Test
    public void payOpensThePayScreenWithTheOrderAndReportsEachOutcome() throws Exception {
        Intent screen = pay(Activity.RESULT_OK, "{\"result_code\":200}");
        // The order is read back from the screen's order extra: orderId maps to game_order_id and
        // notifyUrl to notify_url, while sign travels as its own extra.
        JSONObject order = new JSONObject(screen.getStringExtra("order"));
        assertEquals("10001", order.getString("game_code"));
        assertEquals("G-1", order.getString("game_order_id"));
        assertEquals("600", order.getString("amount"));
        assertEquals("http://n", order.getString("notify_url"));
        assertEquals("s1", screen.getStringExtra("sign"));
        assertEquals("paid", mEvents.poll());
        // The code and message are expected to be folded into the failure text, here 401 and
        // refused.
        pay(Activity.RESULT_OK, "{\"result_code\":401,\"result_msg\":\"refused\"}");
        assertEquals("pay failed: 支付失败（401，refused）", mEvents.poll());
        // A cancel with no result order.
        pay(Activity.RESULT_CANCELED, null);
        assertEquals("pay cancelled", mEvents.poll());

        // From here on, bad data is expected to fail before any screen opens.
        mPlugin.pay(mActivity, new PayInfo());
        assertEquals("pay failed: server pay data is null", mEvents.poll());
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData("not json");
        mPlugin.pay(mActivity, payInfo);
        // Unparsable server data fails; only the prefix of the message is checked.
        assertTrue(mEvents.poll().startsWith("pay failed: "));
        // answer took every earlier screen, so any intent left here would come from the two bad
        // pays.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void logoutAndExitReachTheGamesListeners() {
        mPlugin.logout(mActivity);
        answer(mActivity, Activity.RESULT_OK, new Intent());
        // The logout message is expected to be null, which the listener prints as 'null'.
        assertEquals("logout null", mEvents.poll());
        // exit is expected to call the listener even with no role info.
        mPlugin.exit(mActivity, null, () -> mEvents.add("exit"));
        assertEquals("exit", mEvents.poll());
    }

    @Test
    public void lifeCycleAndRoleReportAreLogged() {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType("levelUp");
        mPlugin.onReportRoleInfo(roleInfo);
        // Joins every USDK log message with newlines so the order of the calls can be matched.
        String log = ShadowLog.getLogsForTag("USDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        // The activity setup in startGame is expected to log these three calls in this order.
        assertTrue(log.contains("onCreate\nonStart\nonResume\n"));
        assertTrue(log.contains("onReportRoleInfo->levelUp"));
    }
}
