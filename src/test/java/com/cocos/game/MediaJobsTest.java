/*
 * Robolectric tests that drive the game's media bridges through AppDriver. Each test starts the
 * game, posts JSON requests as a qyj_<bridge>_request event and reads the reply from the matching
 * _response event. request waits for the reply in one call. send followed by next splits the
 * exchange so the test can tap a dialog, answer a permission prompt or return an activity result
 * in between. System screens are faked by registering intent filters on the shadow package
 * manager, and local files or a TestServer supply images and HTTP replies.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cocos.game.imagepicker.CocosImageFileProvider;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore.MediaCapability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * The Robolectric application, which the game also runs in, so files the test writes and
     * content Uris the app hands out resolve in both places.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Assigned inside each test, after any package-manager setup, because startGame must already
     * see the installed activities and system features.
     */
    private AppDriver app;
    private TestServer server;

    @After
    public void tearDown() {
        app.close();
        if (server != null) {
            server.close();
        }
    }

    /**
     * Builds the event name from the bridge, e.g. "recorder" becomes "qyj_recorder_request", and
     * blocks until the reply with the same id arrives.
     */
    private JSONObject request(String bridge, String id, String action, String data) throws Exception {
        return app.request("qyj_" + bridge + "_request", id, action, new JSONObject(data));
    }

    /**
     * Posts the whole envelope as a string without waiting for a reply, so the caller must fetch
     * it later with next and the same id; the return value is always null.
     */
    private JSONObject send(String bridge, String id, String action, String data) throws Exception {
        app.send("qyj_" + bridge + "_request",
                new JSONObject().put("id", id).put("action", action).put("data", new JSONObject(data)).toString());
        return null;
    }

    /**
     * Collects the reply for an id sent earlier with send, after the test has done whatever the
     * bridge was waiting on.
     */
    private JSONObject next(String bridge, String id) {
        return app.awaitResponse("qyj_" + bridge + "_response", id);
    }

    /**
     * A single-colour bitmap compressed at quality 90, so the width and height that the bridges
     * decode from these bytes are known in advance.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes into the image provider's directory under the fixed name board.jpg; crop refuses a
     * file elsewhere, and the upload test expects this exact file name in the multipart body.
     */
    private File imageInTheImageDirectory(int width, int height) throws Exception {
        File directory = CocosImageFileProvider.getImageDirectory(context);
        directory.mkdirs();
        File file = new File(directory, "board.jpg");
        Files.write(file.toPath(), jpeg(width, height));
        return file;
    }

    /**
     * Makes the shadow package manager resolve the given action to a fake system activity, so the
     * bridge can launch it and AppDriver records the intent.
     */
    private void installActivityFor(String action) {
        ComponentName component = new ComponentName("com.example.system", action);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException exception) {
            throw new AssertionError(exception);
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void theRecorderAsksThenRecordsWithLevelsAndStops() throws Exception {
        app = AppDriver.startGame();
        // The app's clock moves only as the test says, so the levels and the duration are exact.
        app.clockRuns = false;
        // Before any permission is granted, start answers 1001.
        assertEquals(1001, request("recorder", "r0", "start", "{}").getInt("errorCode"));

        // The request waits for the tap on the dialog labelled with this text, then for the system
        // prompt; answering it with no permissions makes the reply "denied".
        send("recorder", "r1", "requestPermission", "{}");
        app.tap("同意并继续");
        app.answerPermissions();
        assertEquals("denied", next("recorder", "r1").getJSONObject("data").getString("status"));
        // A refusal ends that request only: the next one asks the system again.
        send("recorder", "r1b", "requestPermission", "{}");
        // answerPermissions returns what the app asked the system for, here exactly RECORD_AUDIO,
        // and grants it.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                app.answerPermissions(Manifest.permission.RECORD_AUDIO));
        assertEquals("granted", next("recorder", "r1b").getJSONObject("data").getString("status"));

        JSONObject started = request("recorder", "r2", "start", "{\"maxDurationSeconds\":600}");
        // 600 seconds were asked for but 300000 ms come back, so the recorder caps a recording at
        // 300 seconds.
        assertEquals(300_000, started.getJSONObject("data").getInt("maxDurationMs"));
        String path = started.getJSONObject("data").getString("path");
        assertTrue(path.startsWith(context.getCacheDir().getAbsolutePath()));
        // A second start while recording is refused with 1002.
        assertEquals(1002, request("recorder", "r3", "start", "{}").getInt("errorCode"));

        // Advancing the main looper 250 ms and settling yields exactly two level events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        app.settle();
        long levels = app.scriptEvents.stream().filter(event -> event.event.equals("qyj_recorder_level")).count();
        assertEquals(2, levels);
        assertTrue(request("recorder", "r4", "getStatus", "{}").getJSONObject("data").getBoolean("recording"));

        JSONObject stopped = request("recorder", "r5", "stop", "{}").getJSONObject("data");
        assertEquals(path, stopped.getString("path"));
        // The duration equals the 250 ms the looper was advanced because the app's clock does not
        // run by itself.
        assertEquals(250, stopped.getLong("durationMs"));
        assertTrue(stopped.has("size"));
        assertFalse(request("recorder", "r6", "getStatus", "{}").getJSONObject("data").getBoolean("recording"));
        // After clear, stop has nothing to stop and answers 1003.
        request("recorder", "r7", "clear", "{}");
        assertEquals(1003, request("recorder", "r8", "stop", "{}").getInt("errorCode"));
    }

    @Test
    public void theCameraAsksThenTakesAPhotoIntoTheImageDirectory() throws Exception {
        // The camera feature and a capture activity must exist before startGame.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installActivityFor(MediaStore.ACTION_IMAGE_CAPTURE);
        app = AppDriver.startGame();
        send("image_picker", "c1", "requestCameraPermission", "{}");
        app.tap("同意并继续");
        app.answerPermissions(Manifest.permission.CAMERA);
        assertEquals("granted", next("image_picker", "c1").getJSONObject("data").getString("status"));
        assertEquals("granted", request("image_picker", "c2", "getCameraPermission", "{}")
                .getJSONObject("data").getString("status"));

        // takePhoto launches the capture intent with an EXTRA_OUTPUT content Uri from the app's
        // image provider; the test plays the camera by writing a 64x48 JPEG through the resolver.
        send("image_picker", "c3", "takePhoto", "{}");
        Intent capture = app.externalIntents.get(0);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alrorio.qyj.qyj-image-picker", output.getAuthority());
        try (OutputStream camera = context.getContentResolver().openOutputStream(output)) {
            camera.write(jpeg(64, 48));
        }
        // The result intent is null, so the photo's size and path come from the file behind the
        // output Uri.
        app.answer(capture, Activity.RESULT_OK, null);
        JSONObject photo = next("image_picker", "c3").getJSONObject("data");
        assertEquals(64, photo.getInt("width"));
        assertEquals(48, photo.getInt("height"));
        assertEquals("camera", photo.getString("source"));
        assertTrue(new File(photo.getString("path")).getParentFile()
                .equals(CocosImageFileProvider.getImageDirectory(context)));

        send("image_picker", "c4", "takePhoto", "{}");
        // This is the second recorded intent; a cancelled result gives cancelled: true instead of
        // an error.
        app.answer(app.externalIntents.get(1), Activity.RESULT_CANCELED, null);
        assertTrue(next("image_picker", "c4").getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void thePhotoLibraryAsksThenCopiesThePickedImage() throws Exception {
        installActivityFor(Intent.ACTION_OPEN_DOCUMENT);
        app = AppDriver.startGame();
        send("image_picker", "g1", "requestPhotoLibraryPermission", "{}");
        app.tap("同意并继续");
        // Granting only the user-selected-media permission makes both the request and the later
        // query report "limited".
        app.answerPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        assertEquals("limited", next("image_picker", "g1").getJSONObject("data").getString("status"));
        assertEquals("limited", request("image_picker", "g2", "getPhotoLibraryPermission", "{}")
                .getJSONObject("data").getString("status"));

        send("image_picker", "g3", "pickImage", "{}");
        // pickImage also waits for a tap on this label before the picker intent is recorded.
        app.tap("同意并继续");
        Intent picker = app.externalIntents.get(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picked = new File(context.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(20, 10));
        // The picker returns a file Uri; the bridge copies the bytes unchanged, as the array
        // comparison below shows.
        app.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject image = next("image_picker", "g3").getJSONObject("data");
        assertEquals("photoLibrary", image.getString("source"));
        assertEquals(20, image.getInt("width"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(image.getString("path")).toPath()));
    }

    @Test
    public void cropMakesACentredSquareJpegAndRefusesBadRequests() throws Exception {
        app = AppDriver.startGame();
        // Authorizes IMAGE_UPLOAD straight in the store so crop runs without a consent dialog.
        CocosPrivacyAuthorizationStore.authorizeMedia(context, MediaCapability.IMAGE_UPLOAD);
        File source = imageInTheImageDirectory(90, 60);
        // From a 90x60 source a size of 32 gives a 32x32 JPEG; the decoded file is checked as well
        // as the reported size.
        JSONObject cropped = request("image_picker", "k1", "cropImageToSquare",
                "{\"path\":\"" + source.getAbsolutePath() + "\",\"size\":32,\"jpegQuality\":0.8}").getJSONObject("data");
        assertEquals(32, cropped.getInt("width"));
        assertEquals(32, cropped.getInt("height"));
        assertEquals("image/jpeg", cropped.getString("mimeType"));
        assertEquals(32, BitmapFactory.decodeFile(cropped.getString("path")).getWidth());

        File outside = new File(context.getFilesDir(), "outside.jpg");
        Files.write(outside.toPath(), jpeg(10, 10));
        // A source outside the image directory is refused with 1004.
        assertEquals(1004, request("image_picker", "k2", "cropImageToSquare",
                "{\"path\":\"" + outside.getAbsolutePath() + "\",\"size\":32,\"jpegQuality\":0.8}").getInt("errorCode"));
        // A size of 5000 and a quality of 1.5 both give 1006, so quality is a fraction no greater
        // than 1 and size has an upper bound.
        assertEquals(1006, request("image_picker", "k3", "cropImageToSquare",
                "{\"path\":\"" + source.getAbsolutePath() + "\",\"size\":5000,\"jpegQuality\":0.8}").getInt("errorCode"));
        assertEquals(1006, request("image_picker", "k4", "cropImageToSquare",
                "{\"path\":\"" + source.getAbsolutePath() + "\",\"size\":32,\"jpegQuality\":1.5}").getInt("errorCode"));
    }

    @Test
    public void uploadPostsTheFieldsThenTheFileAndRefusesBadHeaders() throws Exception {
        // The server answers /upload with 201 and a JSON body, which the bridge returns as
        // statusCode and text.
        server = new TestServer().reply("/upload", 201, "application/json", "{\"ok\":true}".getBytes());
        app = AppDriver.startGame();
        CocosPrivacyAuthorizationStore.authorizeMedia(context, MediaCapability.IMAGE_UPLOAD);
        File image = imageInTheImageDirectory(8, 8);
        String data = "{\"path\":\"" + image.getAbsolutePath() + "\",\"mimeType\":\"image/jpeg\",\"url\":\""
                + server.url("/upload") + "\",\"headers\":{\"X-Token\":\"t\"},\"data\":{\"gameId\":\"42\"}}";
        JSONObject uploaded = request("image_picker", "u1", "uploadImage", data).getJSONObject("data");
        assertEquals(201, uploaded.getInt("statusCode"));
        assertEquals("{\"ok\":true}", uploaded.getString("body"));
        // ISO-8859-1 maps each byte to one char, so the binary JPEG part cannot disturb the string
        // searches below.
        String body = new String(server.requestBodies.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(server.requestContentTypes.get(0).startsWith("multipart/form-data; boundary="));
        // The form field must come before the file part, and the body must end with the closing
        // boundary's "--\r\n".
        assertTrue(body.indexOf("name=\"gameId\"\r\n\r\n42\r\n") < body.indexOf("name=\"file\"; filename=\"board.jpg\""));
        assertTrue(body.endsWith("--\r\n"));

        // A header name containing a space is refused with 1006.
        assertEquals(1006, request("image_picker", "u2", "uploadImage",
                data.replace("\"X-Token\"", "\"Bad Header\"")).getInt("errorCode"));
        // Replacing "42" with 42 turns the form value into a number, which is refused with 1006,
        // so form values must be strings.
        assertEquals(1006, request("image_picker", "u3", "uploadImage",
                data.replace("\"42\"", "42")).getInt("errorCode"));
    }

    @Test
    public void downloadSavesTheImageThroughMediaStoreAndRefusesWhatIsNotAnImage() throws Exception {
        // Not a decodable image; the stored bytes are compared with exactly these served bytes.
        byte[] png = "\u0089PNG fake".getBytes(StandardCharsets.ISO_8859_1);
        server = new TestServer()
                .reply("/board.png", 200, "image/png", png)
                .reply("/page.html", 200, "text/html", "<html></html>".getBytes());
        app = AppDriver.startGame();
        JSONObject saved = request("image_picker", "m1", "downloadImageToPhotoLibrary",
                "{\"url\":\"" + server.url("/board.png") + "\",\"headers\":{}}").getJSONObject("data");
        Uri uri = Uri.parse(saved.getString("uri"));
        assertEquals("image/png", saved.getString("mimeType"));
        assertTrue(saved.getString("fileName").endsWith(".png"));
        try (InputStream stored = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, stored.readAllBytes());
        }
        // IS_PENDING is 0 once the save has finished, so the row is visible to other apps.
        try (Cursor row = context.getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(0));
        }

        // A text/html reply gives 1007, while a file: URL is refused earlier with 1006.
        assertEquals(1007, request("image_picker", "m2", "downloadImageToPhotoLibrary",
                "{\"url\":\"" + server.url("/page.html") + "\",\"headers\":{}}").getInt("errorCode"));
        assertEquals(1006, request("image_picker", "m3", "downloadImageToPhotoLibrary",
                "{\"url\":\"file:///etc/hosts\",\"headers\":{}}").getInt("errorCode"));
    }

    @Test
    public void openAppSettingsStartsTheAppsDetails() throws Exception {
        app = AppDriver.startGame();
        assertTrue(request("image_picker", "o1", "openAppSettings", "{}").getJSONObject("data").getBoolean("opened"));
        Intent settings = app.externalIntents.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for the app's own package.
        assertEquals("package:com.alrorio.qyj", settings.getDataString());
    }

    @Test
    public void afterRevokingConsentTheMediaJobsAreRefused() throws Exception {
        app = AppDriver.startGame();
        // Everything is granted and authorized and a recording is started, so each refusal below
        // can only come from revoking consent.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (MediaCapability capability : MediaCapability.values()) {
            CocosPrivacyAuthorizationStore.authorizeMedia(context, capability);
        }
        request("recorder", "v0", "start", "{}");
        request("privacy_authorization", "v1", "setAuthorization", "{\"authorized\":false}");

        // Revoking consent also stops the running recording.
        assertFalse(request("recorder", "v2", "getStatus", "{}").getJSONObject("data").getBoolean("recording"));
        assertEquals(1001, request("recorder", "v3", "start", "{}").getInt("errorCode"));
        String refusal = "隐私授权已撤回，请重新启动应用并同意隐私政策后使用";
        // Each image job answers with the same errorStr; crop is refused even with empty data, so
        // consent is checked before the arguments.
        assertEquals(refusal, request("image_picker", "v4", "takePhoto", "{}").getString("errorStr"));
        assertEquals(refusal, request("image_picker", "v5", "pickImage", "{}").getString("errorStr"));
        assertEquals(refusal, request("image_picker", "v6", "cropImageToSquare", "{}").getString("errorStr"));
    }
}
