/*
 * Drives the game's WeChat bridge end to end under Robolectric. setUp installs a fake WeChat
 * package the SDK accepts, starts the game and registers an app id, and each test then posts JSON
 * requests on the qyj_wechat_request channel. Requests bound for WeChat are read back from the
 * intents the app launched. WeChat's replies are injected through the SDK's own message channel
 * into the app's entry activities, after which the test awaits the matching qyj_wechat_response by
 * request id. Only the share test creates a TestServer, and tearDown closes it.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private TestServer server;

    /**
     * The WeChat app, as the SDK recognises it: its package, signed with WeChat's certificate, and
     * naming in its meta-data the screen that takes payments.
     */
    static void installWechat(Application context) throws Exception {
        // The certificate string is read from the SDK's private constant, so the fake package is
        // signed with exactly the value the SDK holds.
        java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString(
                "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.pay.PayEntryActivity");
        shadowOf(context.getPackageManager()).installPackage(wechat);
    }

    @Before
    public void setUp() throws Exception {
        installWechat(context);
        app = AppDriver.startGame();
        // Every test starts from a registered app id; wechatAnswers puts the same id into the
        // reply content.
        assertTrue(request("w0", "registerApp", "{\"appid\":\"wx0123456789abcdef\"}").getBoolean("success"));
    }

    @After
    public void tearDown() {
        app.close();
        if (server != null) {
            server.close();
        }
    }

    private JSONObject request(String id, String action, String data) throws Exception {
        return app.request("qyj_wechat_request", id, action, new JSONObject(data));
    }

    /**
     * Builds the id, action and data envelope by hand and reads no answer, for calls whose result
     * arrives only after WeChat replies; the tests collect it later with awaitResponse.
     */
    private void send(String id, String action, String data) throws Exception {
        app.send("qyj_wechat_request",
                new JSONObject().put("id", id).put("action", action).put("data", new JSONObject(data)).toString());
    }

    /** The request that the SDK last handed to WeChat. */
    private Bundle lastSentToWechat() {
        // Takes the most recent external intent, so it must be called right after the request
        // under test and before anything else is launched.
        Intent intent = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat answers through the SDK's own channel, to the entry activity it names. */
    private void wechatAnswers(BaseResp response, String entryActivity) {
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        // The target is the app package plus .wxapi. plus the entry name, for example
        // <package>.wxapi.WXEntryActivity for logins and <package>.wxapi.WXPayEntryActivity for
        // payments. The appid in content matches the one registered in setUp, and the token
        // matches the one put in the bundle above.
        args.targetClassName = context.getPackageName() + ".wxapi." + entryActivity;
        args.content = "weixin://sendresp?appid=wx0123456789abcdef";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(context, args));
        app.settle();
    }

    @Test
    public void loginSendsTheRequestIdAndAnswersWithWechatsCode() throws Exception {
        // With a 3000 ms return wait this login is still pending when the second login arrives,
        // and that second one is answered with errorCode -1.
        send("w1", "sendAuthRequest", "{\"returnCallbackDelayMs\":3000,\"state\":\"s-1\"}");
        SendAuth.Req sent = new SendAuth.Req();
        sent.fromBundle(lastSentToWechat());
        // The SDK transaction carries the bridge request id, and the answer below sets the same
        // transaction to route the code back to w1.
        assertEquals("w1", sent.transaction);
        assertEquals("snsapi_userinfo", sent.scope);
        assertEquals(-1, request("w2", "sendAuthRequest", "{\"returnCallbackDelayMs\":0}").getInt("errorCode"));

        SendAuth.Resp answer = new SendAuth.Resp();
        answer.transaction = "w1";
        answer.code = "code-from-wechat";
        answer.state = "s-1";
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        wechatAnswers(answer, "WXEntryActivity");

        JSONObject response = app.awaitResponse("qyj_wechat_response", "w1");
        assertEquals("SendAuthResp", response.getString("type"));
        assertTrue(response.getBoolean("success"));
        assertEquals("code-from-wechat", response.getJSONObject("data").getString("code"));
        // Once the answer is handled, the game activity is on top again rather than the entry
        // activity.
        assertTrue(app.top() instanceof AppActivity);
    }

    @Test
    public void anUnansweredLoginIsInterruptedAfterTheReturnWait() throws Exception {
        // With no return wait, leaving the app and coming back without any WeChat answer ends the
        // login with errorCode -2.
        send("w3", "sendAuthRequest", "{\"returnCallbackDelayMs\":0}");
        app.leaveAndReturn();
        JSONObject interrupted = app.awaitResponse("qyj_wechat_response", "w3");
        assertEquals(-2, interrupted.getInt("errorCode"));
        // A negative wait is refused up front with -1.
        assertEquals(-1, request("w4", "sendAuthRequest", "{\"returnCallbackDelayMs\":-5}").getInt("errorCode"));
    }

    /**
     * Random opaque colours from a fixed seed give a PNG that compresses poorly and is the same on
     * every run. The 600 by 400 image is therefore much larger than the 32 KB thumbnail ceiling,
     * which forces the bridge to shrink it.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        java.util.Random noise = new java.util.Random(7);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // OR-ing in 0xFF000000 keeps each pixel opaque, while nextInt(0x1000000) fills the
                // 24 colour bits.
                bitmap.setPixel(x, y, 0xFF000000 | noise.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void shareSendsTextImagesAndPagesWithSmallThumbnails() throws Exception {
        // Only /board.png is registered. /missing.png below falls through to the stubs/www lookup
        // and gets the 404 the assertion expects.
        server = new TestServer().reply("/board.png", 200, "image/png", png(600, 400));
        assertTrue(request("w5", "shareText", "{\"text\":\"来下一盘\",\"scene\":1}").getBoolean("success"));
        assertEquals("来下一盘", lastSentToWechat().getString("_wxtextobject_text"));

        assertTrue(request("w6", "shareImage", "{\"src\":\"" + server.url("/board.png") + "\"}").getBoolean("success"));
        byte[] thumbnail = lastSentToWechat().getByteArray("_wxobject_thumbdata");
        // 32 * 1024 is 32768 bytes, the ceiling every thumbnail in this test is held to.
        assertTrue(thumbnail.length > 0 && thumbnail.length <= 32 * 1024);

        assertTrue(request("w7", "shareWebpage", "{\"webpageUrl\":\"https://example.com/game\",\"title\":\"棋局\","
                + "\"coverUrl\":\"" + server.url("/board.png") + "\"}").getBoolean("success"));
        assertEquals("棋局", lastSentToWechat().getString("_wxobject_title"));
        assertTrue(lastSentToWechat().getByteArray("_wxobject_thumbdata").length <= 32 * 1024);

        JSONObject missing = request("w8", "shareVideo", "{\"videoUrl\":\"https://example.com/v.mp4\","
                + "\"coverUrl\":\"" + server.url("/missing.png") + "\"}");
        // The error text carries the HTTP status returned by the failed download.
        assertEquals("微信分享图片下载失败（HTTP 404）", missing.getString("errorStr"));
        assertEquals("微信分享图片地址无效", request("w17", "shareImage", "{\"src\":\"file:///sdcard/board.png\"}")
                .getString("errorStr"));
        // A mini-program share carrying only miniprogramType 7 is refused with errorCode -1.
        assertEquals(-1, request("w9", "shareMiniProgram", "{\"miniprogramType\":7}").getInt("errorCode"));
    }

    @Test
    public void payingSendsThePayRequestAndWechatsAnswerCompletesIt() throws Exception {
        send("w10", "requestPayment", "{\"returnCallbackDelayMs\":3000,\"partnerId\":\"p\",\"prepayId\":\"wx-prepay\","
                + "\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}");
        // The prepay id reaches WeChat under the SDK's pay-request key in the intent extras.
        assertEquals("wx-prepay", lastSentToWechat().getString("_wxapi_payreq_prepayid"));

        PayResp answer = new PayResp();
        answer.transaction = "w10";
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.prepayId = "wx-prepay";
        // Payment answers go to WXPayEntryActivity rather than WXEntryActivity.
        wechatAnswers(answer, "WXPayEntryActivity");

        JSONObject paid = app.awaitResponse("qyj_wechat_response", "w10");
        assertEquals("PayResp", paid.getString("type"));
        assertTrue(paid.getBoolean("success"));
    }

    @Test
    public void theOtherCallsAnswerAndTheMiniProgramCallsBack() throws Exception {
        assertTrue(request("w11", "isWechatInstalled", "{}").getBoolean("success"));
        // This check exists only on iOS, so Android answers it with fixed error text.
        assertEquals("微信 Universal Link 自检仅支持 iOS",
                request("w12", "checkUniversalLinkReady", "{}").getString("errorStr"));
        assertTrue(request("w13", "requestSubscribeMessage", "{\"scene\":1,\"templateId\":\"t\"}").getBoolean("success"));
        assertTrue(request("w14", "openCustomerService", "{\"corpid\":\"c\",\"url\":\"https://work.example/kf\"}")
                .getBoolean("success"));
        assertTrue(request("w15", "launchMiniProgram", "{\"userName\":\"gh_1\",\"path\":\"pages/a\"}").getBoolean("success"));

        // The answer sets no transaction, yet it still completes the pending launchMiniProgram
        // request w15.
        WXLaunchMiniProgram.Resp answer = new WXLaunchMiniProgram.Resp();
        answer.extMsg = "from mini program";
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        wechatAnswers(answer, "WXEntryActivity");
        JSONObject back = app.awaitResponse("qyj_wechat_response", "w15");
        assertEquals("WXLaunchMiniProgramResp", back.getString("type"));
        assertEquals("from mini program", back.getJSONObject("data").getString("extMsg"));
        // An action the bridge does not know is answered with success false.
        assertFalse(request("w16", "unknownCall", "{}").getBoolean("success"));
    }
}
