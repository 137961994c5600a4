/*
 * Exercises the privacy-consent flow: the launch dialog and its buttons, policy pages loaded from
 * a TestServer, the qyj_privacy_authorization_request bridge, and the consent store with its
 * per-capability media grants. Tests that begin at the consent screen use AppDriver.launch, and
 * those that need the game running use AppDriver.startGame. Meta-data overrides are written into
 * Robolectric's installed package info before launching. tearDown closes whichever driver and
 * server a test left open.
 */
package com.cocos.game.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.game.AppDriver;
import com.cocos.game.TestServer;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore.MediaCapability;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private TestServer server;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * Edits the live meta-data Bundle of this app's package in Robolectric's package manager. Call
     * it before launching so the value is in place when the app starts.
     */
    private void setMetaData(String key, String value) throws Exception {
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString(key, value);
    }

    /**
     * Sets the policy address, launches to the consent dialog and taps the policy link in its
     * text. The returned activity is whichever ends on top: the policy page, or the consent
     * activity when the address is refused.
     */
    private android.app.Activity openPolicyFromTheConsentDialog(String url) throws Exception {
        setMetaData("com.cocos.game.privacy.PRIVACY_POLICY_URL", url);
        app = AppDriver.launch();
        app.tap("《隐私政策》");
        return app.top();
    }

    /**
     * Reads a private field of CocosPrivacyPolicyActivity by reflection, so page must be an
     * instance of that class.
     */
    private static Object field(Object page, String name) throws Exception {
        java.lang.reflect.Field field = CocosPrivacyPolicyActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(page);
    }

    private static String text(Object page, String name) throws Exception {
        return ((TextView) field(page, name)).getText().toString();
    }

    @Test
    public void aLaterLaunchWithConsentGoesStraightToTheGame() {
        // Stored consent alone decides the route: the game opens directly and no dialog has been
        // shown, so the latest dialog is null.
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, true);
        app = AppDriver.launch();
        assertTrue(app.top() instanceof AppActivity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBlankTargetSettingShowsItsToastAndStays() throws Exception {
        // A value of only spaces is treated as missing: tapping agree shows the toast and the
        // consent activity stays on top.
        setMetaData("com.cocos.game.privacy.TARGET_ACTIVITY", "  ");
        app = AppDriver.launch();
        app.tap("同意并继续");
        assertEquals("隐私模块缺少 Cocos Activity 配置", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof CocosPrivacyAuthorizationActivity);
    }

    @Test
    public void refusingAsksToExitAndLeavingSavesTheRefusal() {
        app = AppDriver.launch();
        // Refusing first opens an exit prompt. Exiting leaves no activity on top and stores an
        // explicit refusal, so a setting exists but reads false.
        app.tap("不同意");
        app.tap("退出应用");
        assertNull(app.top());
        assertTrue(CocosPrivacyAuthorizationStore.hasPrivacyAuthorizationSetting(context));
        assertFalse(CocosPrivacyAuthorizationStore.isPrivacyAuthorized(context));
    }

    @Test
    public void backAsksToExitAndAcceptingThereEntersTheGame() {
        app = AppDriver.launch();
        // Back on the consent screen brings up the exit prompt, and that prompt also offers
        // agreeing, which enters the game.
        app.back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        app.tap("同意并继续");
        assertTrue(app.top() instanceof AppActivity);
    }

    @Test
    public void thePolicyLinkOpensTheConfiguredDocumentAndItsLinksWork() throws Exception {
        // No replies are registered, so both the policy and the agreement JSON come from files
        // under stubs/www/agreement.
        server = new TestServer();
        android.app.Activity page =
                openPolicyFromTheConsentDialog(server.url("/agreement/privacy-policy.json"));
        // The page is opened with the configured address as its intent data.
        assertEquals(server.url("/agreement/privacy-policy.json"), page.getIntent().getDataString());
        assertEquals("隐私政策（示例）", text(page, "titleView"));
        PrivacyProtocolView document = (PrivacyProtocolView) field(page, "documentView");
        assertNotNull(document.getNamedView("collect"));
        // The sample document renders as 10 direct child views, one of them registered under the
        // name collect.
        assertEquals(10, document.getChildCount());

        // Tapping a heading jumps within the page: the same activity stays on top and no toast
        // appears.
        app.tap("二、信息的使用");
        assertTrue(app.top() == page);
        assertNull(ShadowToast.getLatestToast());

        // An outside link first asks for confirmation. Only after the allow button is tapped is a
        // VIEW intent sent with the link's address.
        app.tap("示例网站");
        app.tap("允许打开");
        Intent browser = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/privacy", browser.getDataString());

        // The user-agreement link resolves against the same server and opens a second policy page
        // for that document.
        app.tap("《用户协议》");
        android.app.Activity agreement = app.top();
        assertEquals(server.url("/agreement/user-agreement.json"), agreement.getIntent().getDataString());
        assertEquals("用户协议（示例）", text(agreement, "titleView"));
    }

    @Test
    public void thePolicyPageRefusesBadAddressesAndShowsLoadErrors() throws Exception {
        server = new TestServer()
                .reply("/agreement/down.json", 500, "text/plain", "down".getBytes())
                .reply("/agreement/broken.json", 200, "application/json", "{\"a\":1,".getBytes());

        // An ftp address is refused before any load: a toast shows and the consent activity stays
        // on top. The driver is closed between steps because each openPolicyFromTheConsentDialog
        // launches a fresh one.
        openPolicyFromTheConsentDialog("ftp://127.0.0.1/agreement/privacy-policy.json");
        assertEquals("协议地址配置无效", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof CocosPrivacyAuthorizationActivity);
        app.close();

        // A 500 reply shows the load-failure status text on the page.
        assertEquals("协议加载失败，请检查网络后重新打开。",
                text(openPolicyFromTheConsentDialog(server.url("/agreement/down.json")), "statusText"));
        app.close();

        // A 200 reply whose JSON is cut off shows the content-failure status text instead.
        assertEquals("协议内容暂时无法显示，请稍后重新打开。",
                text(openPolicyFromTheConsentDialog(server.url("/agreement/broken.json")), "statusText"));
    }

    @Test
    public void theBridgeReadsAndSavesConsent() throws Exception {
        // Right after startGame, the read reports consent as both given and configured.
        app = AppDriver.startGame();
        JSONObject read = app.request("qyj_privacy_authorization_request", "p1", "getAuthorization", new JSONObject());
        assertTrue(read.getJSONObject("data").getBoolean("authorized"));
        assertTrue(read.getJSONObject("data").getBoolean("configured"));

        // Revoking through the bridge writes straight to the store, as the last assertion checks.
        JSONObject revoked = app.request("qyj_privacy_authorization_request", "p2", "setAuthorization",
                new JSONObject().put("authorized", false));
        assertTrue(revoked.getBoolean("success"));
        assertFalse(revoked.getJSONObject("data").getBoolean("authorized"));
        assertFalse(CocosPrivacyAuthorizationStore.isPrivacyAuthorized(context));
    }

    @Test
    public void revokingCancelsTheExplanationAndAnswersThePendingRecorderAndPicker() throws Exception {
        app = AppDriver.startGame();
        // The photo grant and the two requests leave calls pending with a dialog showing at the
        // moment consent is revoked.
        CocosPrivacyAuthorizationStore.authorizeMedia(context, MediaCapability.PHOTO_LIBRARY);
        app.send("qyj_image_picker_request",
                "{\"id\":\"photos-1\",\"action\":\"requestPhotoLibraryPermission\",\"data\":{}}");
        app.send("qyj_recorder_request", "{\"id\":\"mic-1\",\"action\":\"requestPermission\",\"data\":{}}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        app.request("qyj_privacy_authorization_request", "p3", "setAuthorization",
                new JSONObject().put("authorized", false));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Revoking dismisses the dialog and answers each pending call: the recorder with errorCode
        // 1001, the picker with its withdrawn-grant message. The photo grant itself is also
        // cleared.
        assertEquals(1001, app.awaitResponse("qyj_recorder_response", "mic-1").getInt("errorCode"));
        JSONObject photos = app.awaitResponse("qyj_image_picker_response", "photos-1");
        assertEquals("图片与拍照授权已撤回", photos.getString("errorStr"));
        assertFalse(CocosPrivacyAuthorizationStore.isMediaAuthorized(context, MediaCapability.PHOTO_LIBRARY));
    }

    @Test
    public void malformedBridgeRequestsAreAnswered1001() throws Exception {
        app = AppDriver.startGame();
        // The envelope has no data object, and that alone earns errorCode 1001.
        app.send("qyj_privacy_authorization_request", "{\"id\":\"p4\",\"action\":\"getAuthorization\"}");
        assertEquals(1001, app.awaitResponse("qyj_privacy_authorization_response", "p4").getInt("errorCode"));
        // authorized must be a JSON boolean. The string "false" is refused, and consent is left as
        // it was.
        JSONObject notBoolean = app.request("qyj_privacy_authorization_request", "p5", "setAuthorization",
                new JSONObject().put("authorized", "false"));
        assertEquals(1001, notBoolean.getInt("errorCode"));
        assertTrue(CocosPrivacyAuthorizationStore.isPrivacyAuthorized(context));
    }

    @Test
    public void aMediaGrantCountsOnlyUnderConsentAndRevokingClearsEveryGrant() {
        // Before any consent, a media grant is refused and returns false.
        assertFalse(CocosPrivacyAuthorizationStore.authorizeMedia(context, MediaCapability.CAMERA));
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, true);
        for (MediaCapability capability : MediaCapability.values()) {
            assertTrue(CocosPrivacyAuthorizationStore.authorizeMedia(context, capability));
        }
        // The consent flag is written straight into the store's preferences, bypassing
        // setPrivacyAuthorized. RECORDING was granted, yet it now reads false, so grants count
        // only against current consent.
        context.getSharedPreferences("qyj_native_privacy_authorization", 0).edit()
                .putBoolean("authorized", false).commit();
        assertFalse(CocosPrivacyAuthorizationStore.isMediaAuthorized(context, MediaCapability.RECORDING));

        // Consent is given, withdrawn and given again. The withdrawal wiped every grant, and
        // renewed consent does not bring any of them back.
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, true);
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, false);
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, true);
        for (MediaCapability capability : MediaCapability.values()) {
            assertFalse(CocosPrivacyAuthorizationStore.isMediaAuthorized(context, capability));
        }
    }

    @Test
    public void theRendererRefusesDocumentsItCannotShow() {
        // The click listener ignores its input, since only render's exceptions matter here.
        PrivacyProtocolView view = new PrivacyProtocolView(context, (type, target) -> { });
        String text = "{\"m\":\"x\"}";
        // Each document must make render throw JSONException. The fifth nests two rows of unequal
        // length, the first with two entries and the second with one.
        String[] refused = {
            "{\"a\":2,\"c\":[{\"d\":\"d\"}]}",
            "{\"a\":1,\"c\":[]}",
            "{\"a\":1,\"c\":[{\"d\":\"z\"}]}",
            "{\"a\":1,\"c\":[{\"d\":\"b\",\"g\":[{\"m\":\"x\",\"r\":{\"s\":\"c\",\"t\":\"y\"}}]}]}",
            "{\"a\":1,\"c\":[{\"d\":\"c\",\"j\":[[{\"g\":[" + text + "],\"k\":true,\"l\":\"a\"},"
                + "{\"g\":[" + text + "],\"k\":true,\"l\":\"a\"}],[{\"g\":[" + text + "],\"k\":false,\"l\":\"a\"}]]}]}",
        };
        for (String document : refused) {
            // Passing the document as the assertion message makes a failure name the input that
            // rendered without error.
            assertThrows(document, JSONException.class,
                    () -> view.render(new JSONObject(document), 600));
        }
    }
}
