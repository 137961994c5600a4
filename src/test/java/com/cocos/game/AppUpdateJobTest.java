/*
 * Exercises the update prompt that the game's script drives through show requests on the update
 * request event. A local TestServer answers one path with the fake package bytes. Each test starts
 * the game with consent given, shows a prompt, then taps the dialog's texts to download, skip or
 * retry, and reads the dialog texts and the intents meant for other apps. The download is checked
 * against the SHA-256 and size given in the show data, and the tests break each of these in turn,
 * along with redirects. tearDown closes the driver before the server.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The tests only hash, measure and compare these bytes, so their content matters only as the
     * expected download.
     */
    private final byte[] apk = "PK fake apk bytes for the update".getBytes();
    /**
     * A new id on each run. The install URI is expected to end with this id plus .apk, which ties
     * the served file to this update.
     */
    private final String updateId = UUID.randomUUID().toString();
    private AppDriver app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().reply("/qyj.apk", 200, "application/vnd.android.package-archive", apk);
        app = AppDriver.startGame();
    }

    @After
    public void tearDown() {
        app.close();
        server.close();
    }

    /**
     * Builds the show request's data. packageSize goes as a decimal string, not a number, and
     * downloadUrl always points at the local server, so a test varies only the path, the hash, the
     * size and whether the update is forced.
     */
    private JSONObject showData(String path, String sha256, long size, boolean force) throws Exception {
        return new JSONObject().put("platform", "android").put("targetAppVersion", "1.2.0")
                .put("targetNativeBuild", "12").put("targetUpdateId", updateId)
                .put("downloadUrl", server.url(path)).put("sha256", sha256)
                .put("packageSize", Long.toString(size)).put("releaseNotes", "修复棋谱同步问题")
                .put("forceUpdate", force);
    }

    /**
     * Lowercase hex of the digest, two digits for each byte. value & 0xff turns a byte such as -1
     * into 255, which prints as ff.
     */
    private String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Returns data.event from the first answer for this id. getJSONObject throws if the answer has
     * no data object, so use request directly for answers that carry an errorCode.
     */
    private String show(String id, JSONObject data) throws Exception {
        return app.request("qyj_app_update_request", id, "show", data).getJSONObject("data").optString("event");
    }

    @Test
    public void downloadsChecksAndInstallsOnceThePermissionIsGiven() throws Exception {
        // The presented answer comes as soon as the prompt is up. A later user choice answers
        // again on the same id and is read with awaitResponse.
        assertEquals("presented", show("a1", showData("/qyj.apk", sha256(apk), apk.length, false)));
        List<String> prompt = app.dialogTexts();
        // The prompt is expected to show both the current and the target version, each in the form
        // version (build).
        assertTrue(prompt.contains("1.0.0 (1)"));
        assertTrue(prompt.contains("1.2.0 (12)"));
        assertTrue(prompt.contains("修复棋谱同步问题"));
        assertTrue(prompt.contains("跳过"));

        // Install from unknown sources is not yet allowed, so downloading is expected to lead to a
        // permission dialog. Its button opens the settings screen, which the driver keeps as the
        // first external intent.
        app.tap("下载并更新");
        assertTrue(app.dialogTexts().contains("需要安装权限"));
        app.tap("去开启权限");
        Intent settings = app.externalIntents.get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // The grant alone is not enough. The install intent is expected only after the user leaves
        // for settings and comes back, which is why it is the second external intent.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        app.leaveAndReturn();
        Intent install = app.externalIntents.get(1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apkUri = install.getData();
        // The package is expected to be served by a content provider under the id-named path, with
        // a read grant so the installer can open it.
        assertEquals("content://com.alrorio.qyj.qyj-app-update/" + updateId + ".apk", apkUri.toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = context.getContentResolver().openInputStream(apkUri)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // Only FileNotFoundException counts as refused. Any other exception propagates and fails
        // the test.
        try {
            context.getContentResolver().openOutputStream(apkUri);
            throw new AssertionError("the package opened for writing");
        } catch (FileNotFoundException expected) {
            // read-only
        }
        // After handing off to the installer, the dialog stays up in a waiting state rather than
        // closing.
        assertTrue(app.dialogTexts().contains("等待完成安装"));
    }

    @Test
    public void skipAnswersSkippedAndAForcedUpdateOffersNoSkip() throws Exception {
        // request already took a2's presented answer, so the skipped answer that follows on the
        // same id is the next one awaitResponse finds. Skipping closes the dialog.
        show("a2", showData("/qyj.apk", sha256(apk), apk.length, false));
        app.tap("跳过");
        assertEquals("skipped", app.awaitResponse("qyj_app_update_response", "a2")
                .getJSONObject("data").getString("event"));
        assertTrue(app.dialogTexts().isEmpty());

        // A forced update shows no skip text, and back is expected to leave the prompt up.
        show("a3", showData("/qyj.apk", sha256(apk), apk.length, true));
        assertFalse(app.dialogTexts().contains("跳过"));
        app.back();
        assertTrue(app.dialogTexts().contains("下载并更新"));
    }

    @Test
    public void aWrongHashOrSizeShowsTheErrorCardWithItsRetry() throws Exception {
        // Hashing other bytes makes the download fail the SHA-256 check. The error card offers a
        // retry, and skipping closes it before the next show.
        show("a4", showData("/qyj.apk", sha256("other".getBytes()), apk.length, false));
        app.tap("下载并更新");
        assertTrue(app.dialogTexts().contains("APK SHA-256 校验失败"));
        assertTrue(app.dialogTexts().contains("重新下载"));
        app.tap("跳过");

        // The hash matches, but a size one byte larger than the served length is expected to fail
        // the size check.
        show("a5", showData("/qyj.apk", sha256(apk), apk.length + 1, false));
        app.tap("下载并更新");
        assertTrue(app.dialogTexts().contains("APK 响应大小与服务端元数据不一致"));
    }

    @Test
    public void redirectsMustGoToHttpsAndNameTheirTarget() throws Exception {
        // The first redirect points at the real package on the same server, yet the download is
        // expected to stop at the redirect check. The second redirect has no target and is
        // expected to fail because Location is missing.
        server.redirect("/plain.apk", 302, server.url("/qyj.apk")).redirect("/nowhere.apk", 302, null);
        show("a6", showData("/plain.apk", sha256(apk), apk.length, false));
        app.tap("下载并更新");
        assertTrue(app.dialogTexts().contains("APK 下载重定向目标必须是无凭据 HTTPS 地址"));
        app.tap("跳过");

        show("a7", showData("/nowhere.apk", sha256(apk), apk.length, false));
        app.tap("下载并更新");
        assertTrue(app.dialogTexts().contains("APK 下载重定向缺少 Location"));
    }

    @Test
    public void permissionQueriesAnswerAndBadOrSecondShowsAreRefused() throws Exception {
        // With no grant given, the check answers false, and asking for the permission answers that
        // settings were opened.
        JSONObject checked = app.request("qyj_app_update_request", "a8", "check_install_permission", new JSONObject());
        assertEquals("checked", checked.getJSONObject("data").getString("event"));
        assertFalse(checked.getJSONObject("data").getBoolean("granted"));
        JSONObject requested = app.request("qyj_app_update_request", "a9", "request_install_permission", new JSONObject());
        assertEquals("settings_opened", requested.getJSONObject("data").getString("event"));

        // A malformed sha256 such as xyz is refused at once with 2001. A show sent while a11's
        // prompt is still up is refused with 2002.
        JSONObject badHash = app.request("qyj_app_update_request", "a10", "show",
                showData("/qyj.apk", "xyz", apk.length, false));
        assertEquals(2001, badHash.getInt("errorCode"));
        show("a11", showData("/qyj.apk", sha256(apk), apk.length, false));
        assertEquals(2002, app.request("qyj_app_update_request", "a12", "show",
                showData("/qyj.apk", sha256(apk), apk.length, false)).getInt("errorCode"));
    }
}
