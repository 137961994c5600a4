/*
 * Drives the game's device bridges from script requests: share, device status, haptics, external
 * navigation and screen wake lock. Each test starts the game with consent given and sends
 * qyj_<bridge>_request events carrying an id, an action and JSON data. It then reads answers from
 * the matching response event. Robolectric shadows set up the battery, network, vibrator and
 * installed activities, and the driver collects intents meant for other apps. Refusals come back
 * as an errorCode (1001 for bad input in every case here) or as an errorStr.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Builds the event name from the bridge name, so share gives qyj_share_request. It parses the
     * data from a JSON string so that tests can write it inline.
     */
    private JSONObject request(String bridge, String id, String action, String data) throws Exception {
        return app.request("qyj_" + bridge + "_request", id, action, new JSONObject(data));
    }

    /**
     * Takes a later answer on the same id, for bridges that answer once when they accept an action
     * and again when it completes or fails.
     */
    private JSONObject next(String bridge, String id) {
        return app.awaitResponse("qyj_" + bridge + "_response", id);
    }

    @Test
    public void shareTextOpensTheChooserAndItsResultFreesTheSlot() throws Exception {
        app = AppDriver.startGame();
        // shareText is expected to answer accepted at once, then opened once the chooser has
        // started. The chooser carries the send intent in EXTRA_INTENT.
        JSONObject accepted = request("share", "s1", "shareText", "{\"text\":\"来下一盘\",\"title\":\"分享\"}");
        assertEquals("accepted", accepted.getJSONObject("data").getString("status"));
        assertEquals("opened", next("share", "s1").getJSONObject("data").getString("status"));
        Intent chooser = app.externalIntents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("来下一盘", send.getStringExtra(Intent.EXTRA_TEXT));

        // While the chooser waits for its result, a second share is refused with 1002. Delivering
        // the chooser's result through answer frees the slot, so the third share is accepted.
        assertEquals(1002, request("share", "s2", "shareText", "{\"text\":\"again\"}").getInt("errorCode"));
        app.answer(chooser, Activity.RESULT_OK, null);
        assertEquals("accepted", request("share", "s3", "shareText", "{\"text\":\"again\"}")
                .getJSONObject("data").getString("status"));
    }

    @Test
    public void shareImageSendsAReadOnlyCopyThroughTheProvider() throws Exception {
        app = AppDriver.startGame();
        // The file sits in the app's files directory under an absolute path. The shared URI is
        // expected to come from a share content provider, keep the MIME type, bytes and display
        // name, and refuse writing.
        File image = new File(context.getFilesDir(), "board.png");
        Files.write(image.toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
        request("share", "s4", "shareImage",
                "{\"path\":\"" + image.getAbsolutePath() + "\",\"mimeType\":\"image/png\"}");
        assertEquals("opened", next("share", "s4").getJSONObject("data").getString("status"));

        Intent send = app.externalIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.alrorio.qyj.qyj-share", uri.getAuthority());
        assertEquals("image/png", context.getContentResolver().getType(uri));
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            assertEquals("png bytes", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("board.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try {
            context.getContentResolver().openOutputStream(uri);
            throw new AssertionError("the shared copy opened for writing");
        } catch (FileNotFoundException expected) {
            // read-only
        }
    }

    @Test
    public void shareRefusesBadPathsAndTypes() throws Exception {
        app = AppDriver.startGame();
        // A relative path is refused at once with 1001, and so is an absolute path with a text
        // type sent as shareImage.
        assertEquals(1001, request("share", "s5", "shareFile",
                "{\"path\":\"relative/a.txt\",\"mimeType\":\"text/plain\"}").getInt("errorCode"));
        assertEquals(1001, request("share", "s6", "shareImage",
                "{\"path\":\"/tmp/a.txt\",\"mimeType\":\"text/plain\"}").getInt("errorCode"));
        // A missing file with an absolute path gets past the first answer and then fails on the
        // next answer for the same id with 1003.
        request("share", "s7", "shareFile", "{\"path\":\"/no/such/file.txt\",\"mimeType\":\"text/plain\"}");
        assertEquals(1003, next("share", "s7").getInt("errorCode"));
    }

    @Test
    public void deviceStatusReadsTheBatteryAndTheNetworkAndTellsOfChanges() throws Exception {
        app = AppDriver.startGame();
        // The sticky battery broadcast is what the bridge reads. Level 37 on a scale of 50 is
        // expected as 74, which is 37 * 100 / 50.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(74, request("device_status", "d1", "getBatteryLevel", "{}")
                .getJSONObject("data").getInt("batteryLevel"));
        // No network is set up here, so cellular is what the test expects from Robolectric's
        // default connectivity state.
        assertEquals("cellular", request("device_status", "d2", "getNetworkType", "{}")
                .getJSONObject("data").getString("networkType"));

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Each registered callback gets the same wifi capabilities twice and then a loss. In all,
        // exactly one wifi event and one none event are expected, so a repeated network type is
        // not sent again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), wifi);
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), wifi);
            callback.onLost(connectivity.getActiveNetwork());
        }
        // settle moves the events the bridges sent to the script into scriptEvents, whose toString
        // is compared exactly, order included.
        app.settle();
        assertEquals("[qyj_device_status_network_changed {\"networkType\":\"wifi\"}, "
                + "qyj_device_status_network_changed {\"networkType\":\"none\"}]", app.scriptEvents.toString());
        // An action the bridge does not know is refused with 1001.
        assertEquals(1001, request("device_status", "d3", "getTemperature", "{}").getInt("errorCode"));
    }

    @Test
    public void vibrateReachesTheVibratorAndRefusesWhatItCannotDo() throws Exception {
        app = AppDriver.startGame();
        // A still clock, so the 40 ms vibration is still on when the answer is read.
        app.clockRuns = false;
        // The test expects the app to use the default vibrator from VibratorManager. Amplitude
        // control is turned on so that amplitude 128 is accepted.
        Vibrator vibrator = context.getSystemService(VibratorManager.class).getDefaultVibrator();
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(request("haptics", "h1", "vibrate", "{\"durationMs\":40,\"amplitude\":128}").getBoolean("success"));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());

        // A fractional duration and amplitude 0 are both refused with 1001.
        assertEquals(1001, request("haptics", "h2", "vibrate", "{\"durationMs\":1.5,\"amplitude\":128}").getInt("errorCode"));
        assertEquals(1001, request("haptics", "h3", "vibrate", "{\"durationMs\":40,\"amplitude\":0}").getInt("errorCode"));
        // Without amplitude control, an explicit amplitude gives the message. Amplitude -1 gets
        // past that check, so with no vibrator the other message is reached.
        shadowOf(vibrator).setHasAmplitudeControl(false);
        assertEquals("当前设备不支持调节震动强度，请使用默认强度测试时长",
                request("haptics", "h4", "vibrate", "{\"durationMs\":40,\"amplitude\":200}").getString("errorStr"));
        shadowOf(vibrator).setHasVibrator(false);
        assertEquals("当前设备没有振动器",
                request("haptics", "h5", "vibrate", "{\"durationMs\":40,\"amplitude\":-1}").getString("errorStr"));
    }

    @Test
    public void openBrowserStartsABrowsableViewOfTheAddress() throws Exception {
        app = AppDriver.startGame();
        // openBrowser is expected to answer with target browser and start a VIEW intent with the
        // browsable category. An ftp address is refused with 1001.
        JSONObject opened = request("external_navigation", "n1", "openBrowser", "{\"url\":\"https://example.com/a\"}");
        assertEquals("browser", opened.getJSONObject("data").getString("target"));
        Intent view = app.externalIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(1001, request("external_navigation", "n2", "openBrowser", "{\"url\":\"ftp://example.com\"}")
                .getInt("errorCode"));
    }

    /**
     * Registers a package with one activity named Main. Its filter matches the action and scheme
     * of handled, and the browsable category when handled has it, plus the default category that
     * implicit starts need. handled must carry a data URI.
     */
    private void installActivity(String packageName, Intent handled) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, "Main"));
        IntentFilter filter = new IntentFilter(handled.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (handled.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        filter.addDataScheme(handled.getData().getScheme());
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, "Main"), filter);
    }

    @Test
    public void openAppStoreTriesThePreferredMarketThenTheCommonOnesThenTheBrowser() throws Exception {
        app = AppDriver.startGame();
        // With checkActivities on, a start that no installed activity handles throws, so
        // openAppStore's choice depends on what installActivity has added so far.
        shadowOf(context).checkActivities(true);
        String data = "{\"androidApplicationId\":\"com.alrorio.qyj\",\"androidPreferredMarketPackage\":\"com.example.store\","
                + "\"fallbackUrl\":\"https://example.com/download\"}";
        // With only a browser installed, the answer is browser-fallback.
        installActivity("com.example.browser", new Intent(Intent.ACTION_VIEW, Uri.parse("https://x"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("browser-fallback", request("external_navigation", "n3", "openAppStore", data)
                .getJSONObject("data").getString("target"));

        // Adding a common market package that handles market: URIs makes it the target, even
        // though the preferred package is not yet installed.
        installActivity("com.xiaomi.market", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")));
        assertEquals("com.xiaomi.market", request("external_navigation", "n4", "openAppStore", data)
                .getJSONObject("data").getString("target"));

        installActivity("com.example.store", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")));
        JSONObject preferred = request("external_navigation", "n5", "openAppStore", data);
        assertEquals("com.example.store", preferred.getJSONObject("data").getString("target"));
        assertEquals("market://details?id=com.alrorio.qyj", preferred.getJSONObject("data").getString("url"));

        // Data with no application id and a one-word preferred package is refused with 1001.
        assertEquals(1001, request("external_navigation", "n6", "openAppStore",
                "{\"androidPreferredMarketPackage\":\"store\"}").getInt("errorCode"));
    }

    @Test
    public void setEnabledKeepsTheScreenOnAndClearsIt() throws Exception {
        app = AppDriver.startGame();
        // setEnabled is expected to set FLAG_KEEP_SCREEN_ON on the top activity's window and to
        // clear it when false.
        assertTrue(request("screen_wake_lock", "w1", "setEnabled", "{\"enabled\":true}").getBoolean("success"));
        assertTrue((app.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        request("screen_wake_lock", "w2", "setEnabled", "{\"enabled\":false}");
        assertFalse((app.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A string where a boolean is expected is refused with 1001.
        assertEquals(1001, request("screen_wake_lock", "w3", "setEnabled", "{\"enabled\":\"yes\"}").getInt("errorCode"));
    }
}
