/*
 * Robolectric tests for the QQ, Alipay and push bridges, driven through AppDriver with JSON
 * requests and replies on qyj_* events. Apps are "installed" by adding package entries to the
 * shadow package manager. QQ screens are answered by taking the last recorded external intent and
 * returning a result intent with the extras the Tencent classes define. The push test also fires
 * receiver broadcasts and reads the receiver's log lines. The last test revokes consent and checks
 * that every bridge refuses without launching anything.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.cocos.game.push.QyjPushReceiver;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QqAlipayPushJobsTest {
    /**
     * The Robolectric application; packages installed here are seen by the running game.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * A package entry with only its name set is enough for the installed checks below.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private JSONObject request(String bridge, String id, String action, String data) throws Exception {
        return app.request("qyj_" + bridge + "_request", id, action, new JSONObject(data));
    }

    /**
     * Posts to the QQ bridge without waiting, because its reply only comes after qqAnswers returns
     * a result.
     */
    private void send(String id, String action, String data) throws Exception {
        app.send("qyj_qq_request",
                new JSONObject().put("id", id).put("action", action).put("data", new JSONObject(data)).toString());
    }

    /** QQ's answer to the screen the stand-in SDK started: its JSON reply, or an error code. */
    private void qqAnswers(int resultCode, String reply, int errorCode) {
        // Takes the most recent launch, which must target QQ's package.
        Intent request = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Tencent.QQ_PACKAGE, request.getPackage());
        // The error message extra is always set, whatever the result code.
        Intent data = new Intent().putExtra(Tencent.EXTRA_RESPONSE, reply).putExtra(Tencent.EXTRA_ERROR_CODE, errorCode)
                .putExtra(Tencent.EXTRA_ERROR_MESSAGE, "QQ 出错");
        app.answer(request, resultCode, data);
    }

    @Test
    public void qqLoginAnswersWithTheTokenAndReportsCancelAndError() throws Exception {
        // QQ must be installed before login launches its screen.
        install(Tencent.QQ_PACKAGE);
        app = AppDriver.startGame();
        send("q1", "login", "{}");
        assertEquals(Tencent.ACTION_LOGIN, app.externalIntents.get(0).getAction());
        long before = System.currentTimeMillis();
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"OPEN1\",\"access_token\":\"TOKEN\",\"expires_in\":\"7200\"}", 0);
        JSONObject login = app.awaitResponse("qyj_qq_response", "q1").getJSONObject("data");
        assertEquals("OPEN1", login.getString("openId"));
        assertEquals("TOKEN", login.getString("accessToken"));
        // expires_in is "7200" seconds, so expiresAt must be at least 7,200,000 ms after the time
        // taken just before the answer.
        assertTrue(login.getLong("expiresAt") >= before + 7_200_000L);

        send("q2", "login", "{}");
        // While q2 is still waiting for QQ, another login is refused with 1004; cancelling q2 then
        // gives 1005.
        assertEquals(1004, request("qq", "q3", "login", "{}").getInt("errorCode"));
        qqAnswers(Activity.RESULT_CANCELED, null, 0);
        assertEquals(1005, app.awaitResponse("qyj_qq_response", "q2").getInt("errorCode"));

        send("q4", "login", "{}");
        // RESULT_OK with no reply and error code -7 gives 1006, and the SDK's code is passed
        // through as sdkCode.
        qqAnswers(Activity.RESULT_OK, null, -7);
        JSONObject failed = app.awaitResponse("qyj_qq_response", "q4");
        assertEquals(1006, failed.getInt("errorCode"));
        assertEquals(-7, failed.getInt("sdkCode"));
    }

    @Test
    public void qqSharesImagesAndPagesAndTellsWhetherQqIsInstalled() throws Exception {
        app = AppDriver.startGame();
        // The answer follows installs made after startGame.
        assertFalse(request("qq", "q5", "isQQInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        install(Tencent.QQ_PACKAGE);
        assertTrue(request("qq", "q6", "isQQInstalled", "{}").getJSONObject("data").getBoolean("installed"));

        File image = new File(context.getFilesDir(), "board.png");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        send("q7", "shareToQQ", "{\"type\":\"image\",\"imagePath\":\"" + image.getAbsolutePath() + "\",\"title\":\"棋局\"}");
        Intent share = app.externalIntents.get(app.externalIntents.size() - 1);
        // The image is copied into the external Images directory and QQ is given the copy's path.
        String copy = share.getStringExtra("imageLocalUrl");
        assertTrue(copy.startsWith(context.getExternalFilesDir("Images").getAbsolutePath()));
        assertTrue(new File(copy).isFile());
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0}", 0);
        assertTrue(app.awaitResponse("qyj_qq_response", "q7").getBoolean("success"));
        // The copy is deleted once QQ has answered.
        assertFalse(new File(copy).exists());

        send("q8", "shareToQzone", "{\"type\":\"webpage\",\"title\":\"棋局\",\"url\":\"https://example.com/g\"}");
        Intent qzone = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals("https://example.com/g", qzone.getStringExtra("targetUrl"));
        // appName comes from the bridge, not from the request data.
        assertEquals("棋弈家", qzone.getStringExtra("appName"));
        qqAnswers(Activity.RESULT_OK, "{\"ret\":0}", 0);
        assertTrue(app.awaitResponse("qyj_qq_response", "q8").getBoolean("success"));

        // An unknown share type and a request with no data field both give 1002.
        assertEquals(1002, request("qq", "q9", "shareToQQ", "{\"type\":\"music\"}").getInt("errorCode"));
        app.send("qyj_qq_request", "{\"id\":\"q10\",\"action\":\"isQQInstalled\"}");
        assertEquals(1002, app.awaitResponse("qyj_qq_response", "q10").getInt("errorCode"));
    }

    @Test
    public void alipayAnswersUnpaidAndRefusesBlankOrConcurrentPayments() throws Exception {
        app = AppDriver.startGame();
        JSONObject paid = request("alipay", "a1", "pay", "{\"orderString\":\"app_id=1&biz_content=x\"}");
        assertTrue(paid.getBoolean("success"));
        // The data carries the resultStatus the test expects for an unpaid order, and a non-empty
        // memo.
        assertEquals("6001", paid.getJSONObject("data").getString("resultStatus"));
        assertFalse(paid.getJSONObject("data").getString("memo").isEmpty());
        assertEquals(1001, request("alipay", "a2", "pay", "{\"orderString\":\"  \"}").getInt("errorCode"));

        // Sets the bridge's static in-progress flag through reflection to simulate a running
        // payment; the finally block clears it because a static field outlives this test.
        java.lang.reflect.Field running = Class.forName("com.cocos.game.alipay.CocosNativeAlipay")
                .getDeclaredField("PAYMENT_IN_PROGRESS");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(true);
        try {
            assertEquals(1002, request("alipay", "a3", "pay", "{\"orderString\":\"x\"}").getInt("errorCode"));
        } finally {
            ((AtomicBoolean) running.get(null)).set(false);
        }
        // The answer follows installs made after startGame.
        assertFalse(request("alipay", "a4", "isAlipayInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        install("com.eg.android.AlipayGphone");
        assertTrue(request("alipay", "a5", "isAlipayInstalled", "{}").getJSONObject("data").getBoolean("installed"));
    }

    @Test
    public void pushRegistrationAnswersWithTheDeviceIdAndTheReceiverHandlesPushEvents() throws Exception {
        app = AppDriver.startGame();
        // The push request's payload is just the id string, and the reply carries an empty error
        // on success.
        app.send("qyj_push_request", "push-1");
        JSONObject registered = app.awaitResponse("qyj_push_response", "push-1");
        assertEquals("", registered.getString("error"));
        String deviceId = registered.getString("deviceId");
        // The device id has 32 characters.
        assertEquals(32, deviceId.length());
        // Registration also creates the qyj_default notification channel and asks for the
        // notification permission.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("qyj_default"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.top()).getLastRequestedPermission().requestedPermissions[0]);
        // A second game activity, created before the first is destroyed, initializes the bridge again.
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class).create();
        app.send("qyj_push_request", "push-2");
        // The second bridge reports the same device id as the first.
        assertEquals(deviceId, app.awaitResponse("qyj_push_response", "push-2").getString("deviceId"));
        assertTrue(app.scriptEvents.stream().noneMatch(sent -> sent.event.equals("qyj_push_response")));
        // Destroyed so only the first activity remains for tearDown.
        second.destroy();

        // Clears earlier logs so only the receiver's lines below are counted.
        ShadowLog.clear();
        Bundle extras = new Bundle();
        extras.putString("gameId", "42");
        // One broadcast for each of the four receiver actions, all carrying the same title and
        // extras.
        for (String action : new String[] {MessageReceiver.ACTION_NOTIFICATION, MessageReceiver.ACTION_MESSAGE,
                MessageReceiver.ACTION_NOTIFICATION_OPENED, MessageReceiver.ACTION_NOTIFICATION_REMOVED}) {
            context.sendBroadcast(new Intent(action).setClass(context, QyjPushReceiver.class)
                    .putExtra(MessageReceiver.EXTRA_TITLE, "轮到你了").putExtra(MessageReceiver.EXTRA_EXTRAS, extras));
        }
        app.settle();
        // The receiver logs one line under QYJPush for each action, in the order sent.
        List<String> logged = ShadowLog.getLogsForTag("QYJPush").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("收到通知", "收到透传消息", "通知已打开", "通知已移除"), logged);
    }

    @Test
    public void theSdkBridgesRefuseBeforeConsent() throws Exception {
        // QQ and WeChat are installed, so each refusal can only come from the revoked consent.
        install(Tencent.QQ_PACKAGE);
        WechatJobsTest.installWechat(context);
        app = AppDriver.startGame();
        request("privacy_authorization", "c0", "setAuthorization", "{\"authorized\":false}");

        // Each bridge refuses with its own code, and push refuses through its error text.
        assertEquals(-2, request("wechat", "c1", "sendAuthRequest", "{\"returnCallbackDelayMs\":0}").getInt("errorCode"));
        assertEquals(1003, request("qq", "c2", "login", "{}").getInt("errorCode"));
        assertEquals(1004, request("alipay", "c3", "pay", "{\"orderString\":\"x\"}").getInt("errorCode"));
        app.send("qyj_push_request", "c4");
        assertEquals("请先同意隐私协议", app.awaitResponse("qyj_push_response", "c4").getString("error"));
        // Nothing was launched, so no SDK screen was reached.
        assertTrue(app.externalIntents.isEmpty());
    }
}
