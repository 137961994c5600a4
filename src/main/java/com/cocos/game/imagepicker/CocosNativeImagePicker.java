/*
 * Bridges Cocos script requests on Android for camera capture, system photo picking, centred
 * square cropping, saving a downloaded image to the photo library, and multipart image upload.
 * initialize registers a listener for the request event. Each JSON request is parsed in
 * handleBridgeRequest, moved to the Activity's UI thread, checked against the privacy
 * authorization store in performAction, and then routed to one action. Every outcome goes back as
 * a JSON reply, posted to the game thread by dispatchResponse. The host Activity must forward its
 * activity and permission results to onActivityResult and onRequestPermissionsResult, which match
 * them to the pending request ids kept in static fields. File work, downloads and uploads run on
 * short-lived threads, and revokeAuthorization or release can stop the ones that compare
 * authorizationGeneration.
 */
package com.cocos.game.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.cocos.game.privacy.CocosMediaAuthorization;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cocos 主 Activity 专用的图片原生桥。
 *
 * <p>该类直接复用 Cocos 官方 JS 桥事件通道，负责 Android 相机、系统相册、正方形裁剪、
 * 下载保存到相册和进程内图片上传。 生命周期绑定到当前启动图片原生能力的 Cocos 主 Activity，
 * 不通过应用程序上下文启动 UI； 相册复制失败时也不会退回到仍受宿主进程授权影响的 Uri/Bitmap 。
 */
public final class CocosNativeImagePicker {
  private static final String TAG = "QyjNativeImagePicker";
  /**
   * Event names on the JsbBridgeWrapper channel. Scripts send requests on the first name and
   * receive each reply on the second; replies are matched to requests by the id field.
   */
  private static final String IMAGE_PICKER_REQUEST_EVENT = "qyj_image_picker_request";
  private static final String IMAGE_PICKER_RESPONSE_EVENT = "qyj_image_picker_response";

  /**
   * Request codes recognised by onRequestPermissionsResult and onActivityResult. Both return true
   * for these values, so the host Activity's own request codes must use other numbers or their
   * results are consumed here.
   */
  private static final int CAMERA_PERMISSION_REQUEST_CODE = 42021;
  private static final int PHOTO_PERMISSION_REQUEST_CODE = 42022;
  private static final int CAMERA_CAPTURE_REQUEST_CODE = 42031;
  private static final int PHOTO_PICK_REQUEST_CODE = 42032;

  /**
   * Values for the errorCode field of failed replies. Successful replies carry 0. The literal -1
   * is also sent for malformed requests, a missing Activity and unknown actions.
   */
  private static final int ERROR_PERMISSION_DENIED = 1001;
  private static final int ERROR_BUSY = 1002;
  private static final int ERROR_SOURCE_UNAVAILABLE = 1003;
  private static final int ERROR_FILE = 1004;
  private static final int ERROR_LAUNCH = 1005;
  private static final int ERROR_INVALID_ARGUMENT = 1006;
  private static final int ERROR_NETWORK = 1007;
  private static final int ERROR_PHOTO_LIBRARY_SAVE = 1008;

  /**
   * Buffer size for every copy loop here: the picker copy, copyStream, readUtf8Response and the
   * upload body.
   */
  private static final int COPY_BUFFER_SIZE = 32 * 1024;
  /**
   * Timeouts applied both to the download GET and to the upload POST connection.
   */
  private static final int IMAGE_NETWORK_CONNECT_TIMEOUT_MS = 30_000;
  private static final int IMAGE_NETWORK_READ_TIMEOUT_MS = 60_000;
  // 正方形裁剪允许的最大边长。
  private static final int MAXIMUM_SQUARE_CROP_SIZE = 4096;

  /**
   * Media read permissions. The first one is checked on Android 13 and above. The second, for
   * user-selected photos, is checked only on Android 14 and above, where holding only that
   * permission gives the limited status.
   */
  private static final String READ_MEDIA_IMAGES_PERMISSION = "android.permission.READ_MEDIA_IMAGES";
  private static final String READ_SELECTED_IMAGES_PERMISSION =
      "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
  /**
   * A single static instance, so that removeScriptEventListener in initialize and in release
   * receives the very object that addScriptEventListener registered.
   */
  private static final JsbBridgeWrapper.OnScriptEventListener IMAGE_PICKER_REQUEST_LISTENER =
      CocosNativeImagePicker::handleBridgeRequest;

  /**
   * Points to the Activity from the last initialize call, and does not keep it alive. When get()
   * returns null, callers treat the Activity as destroyed and reply with an error.
   */
  private static WeakReference<Activity> activityReference = new WeakReference<>(null);
  /**
   * Pending request ids; an empty string means nothing of that kind is outstanding. The two
   * permission ids are answered in onRequestPermissionsResult. pendingImageRequestId is shared by
   * camera and picker launches, so only one of those can be in flight at a time.
   */
  private static String pendingCameraPermissionRequestId = "";
  private static String pendingPhotoPermissionRequestId = "";
  private static String pendingImageRequestId = "";
  /**
   * The file that the camera is asked to write through a provider Uri. It is non-null only while a
   * camera capture is pending.
   */
  private static File pendingCameraFile;
  // 隐私撤回或原生能力释放会递增，防止旧的相册复制与上传线程在授权撤回后继续执行。
  private static volatile int authorizationGeneration;

  private CocosNativeImagePicker() {}

  /**
   * Returns a copy of the bitmap rotated or mirrored according to the file's EXIF orientation tag.
   * It returns decodedBitmap itself below API 24, when the tag cannot be read, and for normal or
   * unknown orientations. Because the result may or may not be the same object, callers must
   * compare identities before recycling, as cropImageFile does.
   */
  private static Bitmap applyExifOrientation(File imageFile, Bitmap decodedBitmap) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return decodedBitmap;
    }
    final int exifOrientation;
    try {
      ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
      exifOrientation =
          exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (IOException | RuntimeException exception) {
      Log.d(TAG, "读取图片 EXIF 方向失败，按原方向裁剪", exception);
      return decodedBitmap;
    }
    // Each case builds the transform that makes the stored pixels upright. For example, ROTATE_90
    // turns a bitmap stored as 3000 wide by 4000 high into one 4000 wide by 3000 high. The flip,
    // transpose and transverse cases apply a horizontal mirror after the rotation.
    Matrix matrix = new Matrix();
    switch (exifOrientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180f);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setRotate(180f);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90f);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90f);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90f);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90f);
        break;
      default:
        return decodedBitmap;
    }
    // The source rectangle covers the whole bitmap, so the result holds the entire image in its
    // corrected orientation, with the width and height swapped for the 90-degree cases.
    return Bitmap.createBitmap(
        decodedBitmap,
        /* x= */ 0,
        /* y= */ 0,
        decodedBitmap.getWidth(),
        decodedBitmap.getHeight(),
        matrix,
        /* filter= */ true);
  }

  /**
   * Copies each header onto the connection with its key trimmed. Content-Length is always skipped,
   * and Content-Type is skipped when protectContentType is true. Values are cast to String without
   * a check, so validateNetworkHeaders must accept the same map first; downloadAndSaveImage calls
   * them in that order.
   */
  private static void applyNetworkHeaders(
      HttpURLConnection connection, JSONObject headers, boolean protectContentType) {
    Iterator<String> keys = headers.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String normalizedKey = key.trim();
      String loweredKey = normalizedKey.toLowerCase(Locale.ROOT);
      if ("content-length".equals(loweredKey)
          || (protectContentType && "content-type".equals(loweredKey))) {
        continue;
      }
      String value = (String) headers.opt(key);
      connection.setRequestProperty(normalizedKey, value);
    }
  }

  /**
   * Returns unsupported when the device reports no camera feature, granted below API 23 (before
   * runtime permissions), and otherwise granted or denied from the CAMERA check. The feature test
   * comes first, so a device without a camera reports unsupported even if the permission is held.
   */
  private static String cameraPermissionStatus(Activity activity) {
    PackageManager packageManager = activity.getPackageManager();
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      return "unsupported";
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return "granted";
    }
    return activity.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ? "granted"
        : "denied";
  }

  /**
   * Runs on a worker thread. It copies the picked content Uri into the image cache directory and
   * replies with the local copy, so scripts receive a file path rather than a provider Uri. The
   * generation argument was read when the pick finished. It is compared before opening, after
   * every buffer and after the copy; on a mismatch any partial file is deleted and an error is
   * sent.
   */
  private static void copyAndDispatchSelectedImage(
      Context context, Uri uri, String requestId, int authorizationGeneration) {
    if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
      dispatchError(requestId, ERROR_PERMISSION_DENIED, "图片授权已撤回");
      return;
    }
    ContentResolver resolver = context.getContentResolver();
    // The MIME type is chosen in order: the resolver's type, then the type for the chosen
    // extension, then image/jpeg. Example: if the resolver returns null and the display name is
    // scan.png, the extension is png and the type becomes image/png.
    String mimeType = resolver.getType(uri);
    String extension = resolveImageExtension(mimeType, queryDisplayName(resolver, uri));
    if (mimeType == null || !mimeType.startsWith("image/")) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    if (mimeType == null || !mimeType.startsWith("image/")) {
      mimeType = "image/jpeg";
    }

    File imageDirectory = CocosImageFileProvider.getImageDirectory(context);
    // Because && binds tighter than ||, this reads as (missing and mkdirs failed) or not a
    // directory. An ordinary file sitting at that path therefore also fails the check. The same
    // test appears in cropImageFile and launchCamera.
    if (!imageDirectory.exists() && !imageDirectory.mkdirs() || !imageDirectory.isDirectory()) {
      dispatchError(requestId, ERROR_FILE, "创建图片缓存目录失败");
      return;
    }
    // resolveImageExtension only returns 1 to 10 ASCII letters or digits, so the extension cannot
    // add path separators to this name.
    File outputFile = new File(imageDirectory, "library-" + System.currentTimeMillis() + "." + extension);
    try (InputStream input = resolver.openInputStream(uri);
        OutputStream output = new FileOutputStream(outputFile)) {
      // openInputStream can return null. Raising an IOException sends that case through the same
      // delete-and-report path as a failed read.
      if (input == null) {
        throw new IOException("无法打开相册图片");
      }
      byte[] buffer = new byte[COPY_BUFFER_SIZE];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Checked once per buffer, so a revocation during the copy stops it within one 32 KiB
        // chunk. The SecurityException is caught below, where the partial file is deleted.
        if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
          throw new SecurityException("图片授权已撤回");
        }
        output.write(buffer, 0, read);
      }
      output.flush();
    } catch (IOException | SecurityException exception) {
      deleteQuietly(outputFile);
      Log.e(TAG, "复制相册图片失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_FILE, message != null ? message : "复制相册图片失败");
      return;
    }
    // Checked again after the streams close, because a revocation can arrive between the last read
    // and the reply.
    if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
      deleteQuietly(outputFile);
      dispatchError(requestId, ERROR_PERMISSION_DENIED, "图片授权已撤回");
      return;
    }
    dispatchImageFile(requestId, outputFile, mimeType, "photoLibrary");
  }

  /**
   * Copies everything from input to output and treats an empty source as a failure. A zero-byte
   * download therefore makes saveImageToMediaStore delete its pending row instead of publishing
   * it.
   */
  private static void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[COPY_BUFFER_SIZE];
    long copiedBytes = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
      copiedBytes += read;
    }
    if (copiedBytes <= 0) {
      throw new IOException("下载图片为空");
    }
  }

  /**
   * Runs on a worker thread. It decodes the source as ARGB_8888, applies the EXIF orientation,
   * cuts the centred square of the shorter side, scales it to squareSize and writes a JPEG to a
   * new temp file, then replies with source set to cropped. Example: a 4000×3000 image yields a
   * 3000×3000 square starting at x 500, y 0, which is then scaled to a size such as 512×512.
   */
  private static void cropImageFile(
      Context context, String requestId, File sourceFile, int squareSize, int jpegQuality) {
    Bitmap decodedBitmap = null;
    Bitmap exifBitmap = null;
    Bitmap squareSourceBitmap = null;
    Bitmap scaledBitmap = null;
    File outputFile = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      decodedBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
      // decodeFile returns null for unreadable or non-image data. Raising an IOException here
      // routes that case to the error reply in the catch below.
      if (decodedBitmap == null || decodedBitmap.getWidth() <= 0 || decodedBitmap.getHeight() <= 0) {
        throw new IOException("无法解码待裁剪图片");
      }

      exifBitmap = applyExifOrientation(sourceFile, decodedBitmap);
      int centeredSide = Math.min(exifBitmap.getWidth(), exifBitmap.getHeight());
      int startX = (exifBitmap.getWidth() - centeredSide) / 2;
      int startY = (exifBitmap.getHeight() - centeredSide) / 2;
      squareSourceBitmap =
          Bitmap.createBitmap(exifBitmap, startX, startY, centeredSide, centeredSide);
      // When the square already has the requested side, the crop bitmap is reused as is. The
      // finally block relies on identity checks so that this shared object is recycled only once.
      scaledBitmap =
          centeredSide == squareSize
              ? squareSourceBitmap
              : Bitmap.createScaledBitmap(squareSourceBitmap, squareSize, squareSize, true);

      File imageDirectory = CocosImageFileProvider.getImageDirectory(context);
      if (!imageDirectory.exists() && !imageDirectory.mkdirs() || !imageDirectory.isDirectory()) {
        throw new IOException("创建图片缓存目录失败");
      }
      // createTempFile produces a unique crop- name, so repeated crops do not overwrite each
      // other's output.
      outputFile = File.createTempFile("crop-", ".jpg", imageDirectory);
      try (OutputStream output = new FileOutputStream(outputFile)) {
        if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)) {
          throw new IOException("正方形图片编码失败");
        }
        output.flush();
      }
      dispatchImageFile(requestId, outputFile, "image/jpeg", "cropped");
    } catch (IOException | RuntimeException exception) {
      Log.e(TAG, "裁剪正方形图片失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_FILE, message != null ? message : "裁剪正方形图片失败");
      deleteQuietly(outputFile);
    } catch (OutOfMemoryError exception) {
      Log.e(TAG, "裁剪图片时内存不足", exception);
      dispatchError(requestId, ERROR_FILE, "图片过大，设备内存不足，无法完成裁剪");
      deleteQuietly(outputFile);
    } catch (Error exception) {
      deleteQuietly(outputFile);
      throw exception;
    } finally {
      if (scaledBitmap != null
          && scaledBitmap != exifBitmap
          && scaledBitmap != decodedBitmap) {
        scaledBitmap.recycle();
      }
      if (squareSourceBitmap != null
          && squareSourceBitmap != scaledBitmap
          && squareSourceBitmap != exifBitmap
          && squareSourceBitmap != decodedBitmap) {
        squareSourceBitmap.recycle();
      }
      if (exifBitmap != null && exifBitmap != decodedBitmap) {
        exifBitmap.recycle();
      }
      if (decodedBitmap != null) {
        decodedBitmap.recycle();
      }
    }
  }

  /**
   * Runs the checks on the UI thread before starting the crop thread. The trimmed path must be
   * non-empty, the size must be between 1 and 4096, and the quality must be a finite number from 0
   * to 1. The file must also resolve inside the image cache directory and be non-empty.
   * performAction passes size 0 and quality -1 when those fields are absent, so missing values
   * fail these checks.
   */
  private static void cropImageToSquare(
      Context context, String requestId, String imagePath, int squareSize, double compressionQuality) {
    String normalizedPath = imagePath.trim();
    if (normalizedPath.isEmpty()) {
      dispatchError(requestId, ERROR_FILE, "待裁剪图片路径不能为空");
      return;
    }
    if (squareSize < 1 || squareSize > MAXIMUM_SQUARE_CROP_SIZE) {
      dispatchError(
          requestId,
          ERROR_INVALID_ARGUMENT,
          "正方形图片尺寸必须是 1 至 4096 的整数");
      return;
    }
    if (Double.isNaN(compressionQuality)
        || Double.isInfinite(compressionQuality)
        || compressionQuality < 0
        || compressionQuality > 1) {
      dispatchError(requestId, ERROR_INVALID_ARGUMENT, "JPEG 压缩质量必须位于 0 至 1");
      return;
    }
    File sourceFile = resolveImageDirectoryFile(context, normalizedPath);
    if (sourceFile == null) {
      dispatchError(requestId, ERROR_FILE, "待裁剪图片不在图片缓存目录中");
      return;
    }
    if (!sourceFile.isFile() || sourceFile.length() <= 0) {
      dispatchError(requestId, ERROR_FILE, "待裁剪图片不存在或为空");
      return;
    }

    // Maps the 0–1 quality to a JPEG percentage with rounding; for example, 0.856 becomes 86 and
    // 1.0 becomes 100.
    int jpegQuality = (int) Math.round(compressionQuality * 100);
    new Thread(
            () -> cropImageFile(context, requestId, sourceFile, squareSize, jpegQuality),
            "qyj-image-square-crop")
        .start();
  }

  /**
   * Accepts null and files that do not exist. A failed delete is only logged, so error paths still
   * send their original error.
   */
  private static void deleteQuietly(File file) {
    if (file != null && file.exists() && !file.delete()) {
      Log.w(TAG, "删除临时图片失败: " + file.getAbsolutePath());
    }
  }

  /**
   * A cancellation is sent as a success with data.cancelled true, not as an error, so scripts have
   * to check that flag.
   */
  private static void dispatchCancelled(String requestId) {
    JSONObject data = new JSONObject();
    putJson(data, "cancelled", true);
    dispatchResponse(requestId, true, 0, null, data);
  }

  private static void dispatchError(String requestId, int errorCode, String errorMessage) {
    dispatchResponse(requestId, false, errorCode, errorMessage, null);
  }

  /**
   * Replies with a finished image file. A missing or empty file is deleted and reported as an
   * error instead. Width and height come from a bounds-only decode, which reads the header without
   * allocating pixels. If that decode fails the values are negative, and they are clamped to 0.
   */
  private static void dispatchImageFile(
      String requestId, File file, String mimeType, String source) {
    if (!file.isFile() || file.length() <= 0) {
      deleteQuietly(file);
      dispatchError(requestId, ERROR_FILE, "图片文件为空");
      return;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    JSONObject data = new JSONObject();
    putJson(data, "path", file.getAbsolutePath());
    putJson(data, "uri", Uri.fromFile(file).toString());
    putJson(data, "mimeType", mimeType);
    putJson(data, "width", Math.max(0, options.outWidth));
    putJson(data, "height", Math.max(0, options.outHeight));
    putJson(data, "size", file.length());
    putJson(data, "source", source);
    dispatchResponse(requestId, true, 0, null, data);
  }

  /**
   * The status is one of granted, denied, limited or unsupported, as produced by
   * cameraPermissionStatus and photoPermissionStatus.
   */
  private static void dispatchPermissionStatus(String requestId, String status) {
    JSONObject data = new JSONObject();
    putJson(data, "status", status);
    dispatchResponse(requestId, true, 0, null, data);
  }

  private static void dispatchPhotoLibrarySaveResult(
      String requestId, Uri savedUri, String imageFileName, String imageMimeType) {
    JSONObject data = new JSONObject();
    putJson(data, "uri", savedUri.toString());
    putJson(data, "fileName", imageFileName);
    putJson(data, "mimeType", imageMimeType);
    dispatchResponse(requestId, true, 0, null, data);
  }

  /**
   * Builds the reply envelope {id, success, errorCode, errorStr, data} used for every response.
   * errorStr is JSON null on success, and data is an empty object for errors. The text is
   * serialised on the calling thread and delivered on the game thread, so UI and worker threads
   * can both call this.
   */
  private static void dispatchResponse(
      String requestId, boolean success, int errorCode, String errorMessage, JSONObject data) {
    JSONObject response = new JSONObject();
    putJson(response, "id", requestId);
    putJson(response, "success", success);
    putJson(response, "errorCode", errorCode);
    putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
    putJson(response, "data", data == null ? new JSONObject() : data);
    String responseText = response.toString();
    CocosHelper.runOnGameThread(
        () -> JsbBridgeWrapper.getInstance()
            .dispatchEventToScript(IMAGE_PICKER_RESPONSE_EVENT, responseText));
  }

  /**
   * Worker-thread body for downloadImageToPhotoLibrary. It checks the URL and headers again, sends
   * a GET that follows redirects, requires a 2xx status and an image MIME type, and streams the
   * body into MediaStore under a random qyj- name. Argument problems map to
   * ERROR_INVALID_ARGUMENT, and I/O or other runtime failures map to ERROR_NETWORK. Failures while
   * saving are reported by saveDownloadedImage.
   */
  private static void downloadAndSaveImage(
      Context context, String requestId, String imageUrl, JSONObject headers) {
    HttpURLConnection connection = null;
    try {
      URL parsedUrl = new URL(imageUrl);
      String scheme = parsedUrl.getProtocol().toLowerCase(Locale.ROOT);
      if (parsedUrl.getHost().isEmpty()
          || (!"http".equals(scheme) && !"https".equals(scheme))) {
        throw new IllegalArgumentException("图片下载地址必须使用 HTTP 或 HTTPS");
      }
      String headerError = validateNetworkHeaders(headers, false);
      if (headerError != null) {
        throw new IllegalArgumentException(headerError);
      }
      connection = (HttpURLConnection) parsedUrl.openConnection();
      connection.setRequestMethod("GET");
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(true);
      connection.setConnectTimeout(IMAGE_NETWORK_CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(IMAGE_NETWORK_READ_TIMEOUT_MS);
      applyNetworkHeaders(connection, headers, false);

      int statusCode = connection.getResponseCode();
      if (statusCode < 200 || statusCode >= 300) {
        dispatchError(
            requestId, ERROR_NETWORK, "图片下载失败，HTTP 状态码 " + statusCode);
        return;
      }
      // After the response, getURL returns the address that was finally reached when redirects
      // were followed, so the URL-based type and extension guesses use the last hop's path.
      String mimeType = resolveDownloadedImageMimeType(connection, connection.getURL());
      if (mimeType == null) {
        dispatchError(requestId, ERROR_NETWORK, "下载地址返回的内容不是可识别的图片");
        return;
      }
      // Example: a Content-Type of image/png gives a name like qyj- followed by 32 hex digits and
      // .png, because the UUID's dashes are removed.
      String imageFileName =
          "qyj-"
              + UUID.randomUUID().toString().replace("-", "")
              + "."
              + resolveDownloadedImageExtension(mimeType, connection.getURL());
      // saveDownloadedImage sends its own success or failure reply, so nothing else is dispatched
      // after it here.
      try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
        saveDownloadedImage(context, requestId, input, imageFileName, mimeType);
      }
    } catch (IllegalArgumentException exception) {
      Log.e(TAG, "图片下载参数无效", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_INVALID_ARGUMENT, message != null ? message : "图片下载参数无效");
    } catch (IOException | SecurityException exception) {
      Log.e(TAG, "图片下载网络请求失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_NETWORK, message != null ? message : "图片下载网络请求失败");
    } catch (RuntimeException exception) {
      Log.e(TAG, "图片下载发生未预期的运行时错误", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_NETWORK, message != null ? message : "图片下载网络请求失败");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Entry point on the UI thread. It requires API 29 or later because saveImageToMediaStore uses
   * the RELATIVE_PATH and IS_PENDING columns. It checks the scheme, host and headers of the
   * trimmed URL, then starts the download thread, which receives the application context rather
   * than the Activity.
   */
  private static void downloadImageToPhotoLibrary(
      Activity activity, String requestId, String imageUrl, JSONObject headers) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      dispatchError(
          requestId, ERROR_SOURCE_UNAVAILABLE, "保存到相册需要 Android 10 或以上版本");
      return;
    }
    String normalizedUrl = imageUrl.trim();
    try {
      URL parsedUrl = new URL(normalizedUrl);
      String scheme = parsedUrl.getProtocol().toLowerCase(Locale.ROOT);
      if (parsedUrl.getHost().isEmpty()
          || (!"http".equals(scheme) && !"https".equals(scheme))) {
        throw new IllegalArgumentException("图片下载地址必须使用 HTTP 或 HTTPS");
      }
      String headerError = validateNetworkHeaders(headers, false);
      if (headerError != null) {
        throw new IllegalArgumentException(headerError);
      }
    } catch (IllegalArgumentException | IOException exception) {
      String message = exception.getMessage();
      dispatchError(
          requestId, ERROR_INVALID_ARGUMENT, message != null ? message : "图片下载 URL 或请求头无效");
      return;
    }
    Context applicationContext = activity.getApplicationContext();
    startImageDownload(applicationContext, requestId, normalizedUrl, headers);
  }

  /**
   * Listener for request events, which must be JSON of the form {action, id, data} with data as an
   * object. Without an id no reply can be addressed, so that case is only logged. Any other
   * malformed request receives a -1 error. Valid requests run on the UI thread of the Activity
   * captured here.
   */
  private static void handleBridgeRequest(String payload) {
    JSONObject request;
    try {
      request = new JSONObject(payload);
    } catch (JSONException exception) {
      Log.e(TAG, "Cocos 官方桥收到的图片请求不是合法 JSON", exception);
      return;
    }
    String action = request.optString("action", "");
    String requestId = request.optString("id", "");
    JSONObject data = request.optJSONObject("data");
    if (requestId.isEmpty()) {
      Log.e(TAG, "Cocos 官方桥收到的图片请求缺少 id");
      return;
    }
    if (action.isEmpty() || data == null) {
      dispatchError(requestId, -1, "图片请求缺少 action 或 data");
      return;
    }

    Activity activity = activityReference.get();
    if (activity == null) {
      dispatchError(requestId, -1, "Cocos 主 Activity 已销毁");
      return;
    }
    activity.runOnUiThread(() -> performAction(activity, action, requestId, data));
  }

  /**
   * Clears the pending slot first, so a new pick can start whatever the outcome. A cancel deletes
   * the target file and sends cancelled, and any other non-OK code sends ERROR_LAUNCH. On success,
   * a worker thread completes the file and replies with source set to camera.
   */
  private static void handleCameraResult(Activity activity, int resultCode, Intent data) {
    String requestId = pendingImageRequestId;
    File capturedFile = pendingCameraFile;
    pendingImageRequestId = "";
    pendingCameraFile = null;
    if (requestId.isEmpty()) {
      return;
    }
    if (resultCode == Activity.RESULT_CANCELED) {
      deleteQuietly(capturedFile);
      dispatchCancelled(requestId);
      return;
    }
    if (resultCode != Activity.RESULT_OK) {
      deleteQuietly(capturedFile);
      dispatchError(requestId, ERROR_LAUNCH, "系统相机拍照失败");
      return;
    }
    if (activity == null || capturedFile == null) {
      dispatchError(requestId, ERROR_FILE, "拍照缓存文件已丢失");
      return;
    }
    final Bitmap previewBitmap;
    // A Bitmap in the data extra is taken here, on the UI thread. It is written only as a fallback
    // when the camera left the output file missing or empty.
    if (data != null && data.getExtras() != null) {
      Object extra = data.getExtras().get("data");
      previewBitmap = extra instanceof Bitmap ? (Bitmap) extra : null;
    } else {
      previewBitmap = null;
    }
    new Thread(
            () -> {
              // 相机未写入输出文件时，回退保存 Intent 返回的缩略图。
              if ((!capturedFile.isFile() || capturedFile.length() <= 0) && previewBitmap != null) {
                writeCameraThumbnail(capturedFile, previewBitmap);
              }
              dispatchImageFile(requestId, capturedFile, "image/jpeg", "camera");
            },
            "qyj-camera-result")
        .start();
  }

  /**
   * Clears the pending slot, then turns a cancel or a missing Uri into a reply. Next it tries to
   * take a persistable read grant; when the provider offers none, the exception is only logged.
   * The copy then runs on a worker together with the generation read at this point, so a
   * revocation before or during the copy aborts it.
   */
  private static void handlePhotoPickerResult(Activity activity, int resultCode, Intent data) {
    String requestId = pendingImageRequestId;
    pendingImageRequestId = "";
    pendingCameraFile = null;
    if (requestId.isEmpty()) {
      return;
    }
    if (resultCode == Activity.RESULT_CANCELED) {
      dispatchCancelled(requestId);
      return;
    }
    Uri uri = data == null ? null : data.getData();
    if (resultCode != Activity.RESULT_OK || uri == null) {
      dispatchError(requestId, ERROR_FILE, "系统相册没有返回图片");
      return;
    }
    if (activity == null) {
      dispatchError(requestId, ERROR_FILE, "Cocos 主 Activity 已销毁");
      return;
    }
    ContentResolver resolver = activity.getContentResolver();
    try {
      resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException exception) {
      Log.d(TAG, "当前图片 URI 不支持持久授权", exception);
    }
    Context applicationContext = activity.getApplicationContext();
    int authorizationGeneration = CocosNativeImagePicker.authorizationGeneration;
    new Thread(
            () -> copyAndDispatchSelectedImage(applicationContext, uri, requestId, authorizationGeneration),
            "qyj-photo-picker-result")
        .start();
  }

  /** 为当前 Cocos 主 Activity 注册官方桥事件监听器。 */
  public static void initialize(Activity activity) {
    // Later requests go to the newest Activity. release only takes effect when it is given this
    // same Activity.
    activityReference = new WeakReference<>(activity);
    JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
    // Removing the listener before adding it means that calling initialize again replaces the
    // registration rather than adding the same listener a second time.
    bridge.removeScriptEventListener(IMAGE_PICKER_REQUEST_EVENT, IMAGE_PICKER_REQUEST_LISTENER);
    bridge.addScriptEventListener(IMAGE_PICKER_REQUEST_EVENT, IMAGE_PICKER_REQUEST_LISTENER);
  }

  /**
   * Checks the camera permission, the shared pending slot, that a camera app exists, and the cache
   * directory. It then gives the camera a provider Uri for a new camera-<millis>.jpg with read and
   * write grants. The grants are set both as flags and through ClipData, because grant flags apply
   * to Uris in the Intent's data or clip data, and EXTRA_OUTPUT is neither.
   */
  private static void launchCamera(Activity activity, String requestId) {
    String permissionStatus = cameraPermissionStatus(activity);
    if (!"granted".equals(permissionStatus)) {
      dispatchError(requestId, ERROR_PERMISSION_DENIED, "请先允许摄像头权限");
      return;
    }
    if (!pendingImageRequestId.isEmpty()) {
      dispatchError(requestId, ERROR_BUSY, "已有图片选择操作正在进行");
      return;
    }
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
      dispatchError(requestId, ERROR_SOURCE_UNAVAILABLE, "当前设备没有可用的系统相机");
      return;
    }
    File imageDirectory = CocosImageFileProvider.getImageDirectory(activity);
    if (!imageDirectory.exists() && !imageDirectory.mkdirs() || !imageDirectory.isDirectory()) {
      dispatchError(requestId, ERROR_FILE, "创建图片缓存目录失败");
      return;
    }
    File outputFile = new File(imageDirectory, "camera-" + System.currentTimeMillis() + ".jpg");
    final Uri outputUri;
    try {
      outputUri = CocosImageFileProvider.createUri(activity, outputFile);
    } catch (IllegalArgumentException exception) {
      Log.e(TAG, "创建系统相机输出 URI 失败", exception);
      dispatchError(requestId, ERROR_FILE, "创建拍照缓存文件失败");
      return;
    }
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
    cameraIntent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    cameraIntent.setClipData(ClipData.newRawUri("qyj-camera-output", outputUri));
    // The pending state is set before the launch so that handleCameraResult can find it, and it is
    // rolled back if startActivityForResult throws.
    pendingImageRequestId = requestId;
    pendingCameraFile = outputFile;
    try {
      activity.startActivityForResult(cameraIntent, CAMERA_CAPTURE_REQUEST_CODE);
    } catch (RuntimeException exception) {
      pendingImageRequestId = "";
      pendingCameraFile = null;
      Log.e(TAG, "启动系统相机失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_LAUNCH, message != null ? message : "启动系统相机失败");
    }
  }

  private static void launchPhotoPicker(Activity activity, String requestId) {
    if (!pendingImageRequestId.isEmpty()) {
      dispatchError(requestId, ERROR_BUSY, "已有图片选择操作正在进行");
      return;
    }
    Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
    pickerIntent.setType("image/*");
    pickerIntent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    if (pickerIntent.resolveActivity(activity.getPackageManager()) == null) {
      dispatchError(requestId, ERROR_SOURCE_UNAVAILABLE, "当前设备没有可用的系统图片选择器");
      return;
    }
    pendingImageRequestId = requestId;
    pendingCameraFile = null;
    try {
      activity.startActivityForResult(pickerIntent, PHOTO_PICK_REQUEST_CODE);
    } catch (RuntimeException exception) {
      pendingImageRequestId = "";
      Log.e(TAG, "启动系统图片选择器失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_LAUNCH, message != null ? message : "启动系统图片选择器失败");
    }
  }

  /** 处理当前主 Activity 收到的系统相机和相册结果。 */
  public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns true only for the two request codes handled here, so the host can skip its own
    // handling. Results still arrive after the Activity reference is cleared, and the handlers
    // then reply with errors for any pending id.
    Activity activity = activityReference.get();
    if (requestCode == CAMERA_CAPTURE_REQUEST_CODE) {
      handleCameraResult(activity, resultCode, data);
      return true;
    }
    if (requestCode == PHOTO_PICK_REQUEST_CODE) {
      handlePhotoPickerResult(activity, resultCode, data);
      return true;
    }
    return false;
  }

  /** 处理当前主 Activity 收到的权限结果。 */
  public static boolean onRequestPermissionsResult(int requestCode) {
    // Reads the current permission state again instead of parsing the grant results, so a partial
    // grant on Android 14 is reported as limited. If the Activity reference is gone, the reply is
    // unsupported.
    Activity activity = activityReference.get();
    if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
      String requestId = pendingCameraPermissionRequestId;
      pendingCameraPermissionRequestId = "";
      if (!requestId.isEmpty()) {
        dispatchPermissionStatus(
            requestId, activity == null ? "unsupported" : cameraPermissionStatus(activity));
      }
      return true;
    }
    if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
      String requestId = pendingPhotoPermissionRequestId;
      pendingPhotoPermissionRequestId = "";
      if (!requestId.isEmpty()) {
        dispatchPermissionStatus(
            requestId, activity == null ? "unsupported" : photoPermissionStatus(activity));
      }
      return true;
    }
    return false;
  }

  /**
   * Opens this app's system details page. The reply carries opened true as soon as the page
   * starts; it says nothing about whether permissions changed.
   */
  private static void openAppSettings(Activity activity, String requestId) {
    Intent settingsIntent =
        new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null));
    try {
      activity.startActivity(settingsIntent);
      JSONObject data = new JSONObject();
      putJson(data, "opened", true);
      dispatchResponse(requestId, true, 0, null, data);
    } catch (RuntimeException exception) {
      Log.e(TAG, "打开系统权限设置失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_LAUNCH, message != null ? message : "打开系统权限设置失败");
    }
  }

  /**
   * Dispatches in two passes. First it maps the action to a privacy capability; upload and crop
   * need IMAGE_UPLOAD unless camera consent already exists. If that capability is not authorized,
   * consent is requested, and the callback either sends the failure text or calls this method
   * again, which then passes the check. Status queries, downloads, settings and unknown actions
   * have no capability and skip consent.
   */
  private static void performAction(
      Activity activity, String action, String requestId, JSONObject data) {
    CocosPrivacyAuthorizationStore.MediaCapability capability = null;
    switch (action) {
      case "requestCameraPermission":
      case "takePhoto":
        capability = CocosPrivacyAuthorizationStore.MediaCapability.CAMERA;
        break;
      case "uploadImage":
      case "cropImageToSquare":
        capability = CocosPrivacyAuthorizationStore.MediaCapability.IMAGE_UPLOAD;
        if (CocosPrivacyAuthorizationStore.isMediaAuthorized(
            activity, CocosPrivacyAuthorizationStore.MediaCapability.CAMERA)) {
          capability = CocosPrivacyAuthorizationStore.MediaCapability.CAMERA;
        }
        break;
      case "requestPhotoLibraryPermission":
        capability = CocosPrivacyAuthorizationStore.MediaCapability.PHOTO_LIBRARY;
        break;
      case "pickImage":
        capability = CocosPrivacyAuthorizationStore.MediaCapability.IMAGE_UPLOAD;
        break;
      default:
        break;
    }
    if (capability != null
        && !CocosPrivacyAuthorizationStore.isMediaAuthorized(activity, capability)) {
      CocosMediaAuthorization.request(
          activity,
          capability,
          failure -> {
            if (failure != null) {
              dispatchError(requestId, ERROR_PERMISSION_DENIED, failure);
              return;
            }
            performAction(activity, action, requestId, data);
          });
      return;
    }
    switch (action) {
      case "requestCameraPermission":
        requestCameraPermission(activity, requestId);
        break;
      case "getCameraPermission":
        dispatchPermissionStatus(requestId, cameraPermissionStatus(activity));
        break;
      case "takePhoto":
        launchCamera(activity, requestId);
        break;
      // Upload requires a headers object and a data object containing string fields. mimeType
      // defaults to application/octet-stream and is checked again in uploadImageFile.
      case "uploadImage": {
        JSONObject headers = data.optJSONObject("headers");
        JSONObject bodyFields = data.optJSONObject("data");
        if (headers == null || bodyFields == null) {
          dispatchError(requestId, ERROR_INVALID_ARGUMENT, "图片上传缺少 headers 或 data");
          break;
        }
        uploadImage(
            requestId,
            data.optString("path", ""),
            data.optString("mimeType", "application/octet-stream"),
            data.optString("url", ""),
            headers,
            bodyFields);
        break;
      }
      case "cropImageToSquare":
        cropImageToSquare(
            activity.getApplicationContext(),
            requestId,
            data.optString("path", ""),
            data.optInt("size", 0),
            data.optDouble("jpegQuality", -1.0));
        break;
      case "downloadImageToPhotoLibrary": {
        JSONObject headers = data.optJSONObject("headers");
        if (headers == null) {
          dispatchError(requestId, ERROR_INVALID_ARGUMENT, "图片下载缺少 headers");
          break;
        }
        downloadImageToPhotoLibrary(activity, requestId, data.optString("url", ""), headers);
        break;
      }
      case "requestPhotoLibraryPermission":
        requestPhotoPermission(activity, requestId);
        break;
      case "getPhotoLibraryPermission":
        dispatchPermissionStatus(requestId, photoPermissionStatus(activity));
        break;
      case "pickImage":
        launchPhotoPicker(activity, requestId);
        break;
      case "openAppSettings":
        openAppSettings(activity, requestId);
        break;
      default:
        dispatchError(requestId, -1, "图片原生桥不支持接口 " + action);
        break;
    }
  }

  /**
   * On Android 14 and later it returns granted for full image access, limited for access to
   * user-selected photos only, and denied otherwise. On Android 13 it returns granted or denied.
   * Below that it returns unsupported, so requestPhotoPermission answers at once without showing a
   * prompt.
   */
  private static String photoPermissionStatus(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      if (activity.checkSelfPermission(READ_MEDIA_IMAGES_PERMISSION)
          == PackageManager.PERMISSION_GRANTED) {
        return "granted";
      }
      return activity.checkSelfPermission(READ_SELECTED_IMAGES_PERMISSION)
              == PackageManager.PERMISSION_GRANTED
          ? "limited"
          : "denied";
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return activity.checkSelfPermission(READ_MEDIA_IMAGES_PERMISSION)
              == PackageManager.PERMISSION_GRANTED
          ? "granted"
          : "denied";
    }
    return "unsupported";
  }

  /**
   * JSONObject.put throws its checked exception for a null name or a non-finite number. This
   * helper rethrows it as an unchecked IllegalStateException, which the workers' RuntimeException
   * handlers then turn into error replies.
   */
  private static void putJson(JSONObject target, String name, Object value) {
    try {
      target.put(name, value);
    } catch (JSONException exception) {
      throw new IllegalStateException("无法构造图片桥 JSON 字段 " + name, exception);
    }
  }

  /**
   * Reads the provider's display name so its extension can be used as a fallback. A failed query,
   * a null cursor, an empty cursor or a missing column all give null, and resolveImageExtension
   * then uses its default.
   */
  private static String queryDisplayName(ContentResolver resolver, Uri uri) {
    try (Cursor cursor =
        resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      return index < 0 ? null : cursor.getString(index);
    } catch (RuntimeException exception) {
      Log.d(TAG, "读取相册图片文件名失败", exception);
      return null;
    }
  }

  /**
   * Reads the whole body as UTF-8 and closes the stream. A null stream, which getErrorStream can
   * return, gives an empty body.
   */
  private static String readUtf8Response(InputStream input) throws IOException {
    if (input == null) {
      return "";
    }
    try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] bytes = new byte[COPY_BUFFER_SIZE];
      int read;
      while ((read = source.read(bytes)) != -1) {
        buffer.write(bytes, 0, read);
      }
      return buffer.toString(StandardCharsets.UTF_8.name());
    }
  }

  /** 释放当前原生图片桥的进程内授权动作。 */
  public static void release(Activity activity) {
    // Only the Activity that last called initialize can release, so an older Activity finishing
    // after a newer one has initialized leaves the newer registration in place. Unlike
    // revokeAuthorization, pending ids are dropped without any reply.
    if (activityReference.get() != activity) {
      return;
    }
    // The new generation makes running copy and upload workers stop at their next comparison.
    authorizationGeneration += 1;
    pendingCameraPermissionRequestId = "";
    pendingPhotoPermissionRequestId = "";
    pendingImageRequestId = "";
    pendingCameraFile = null;
    activityReference.clear();
    JsbBridgeWrapper.getInstance()
        .removeScriptEventListener(IMAGE_PICKER_REQUEST_EVENT, IMAGE_PICKER_REQUEST_LISTENER);
  }

  /**
   * Replies at once when the status is granted or unsupported. Otherwise it shows the system
   * prompt, allowing one outstanding prompt at a time, and the reply comes later from
   * onRequestPermissionsResult.
   */
  private static void requestCameraPermission(Activity activity, String requestId) {
    String status = cameraPermissionStatus(activity);
    if ("granted".equals(status) || "unsupported".equals(status)) {
      dispatchPermissionStatus(requestId, status);
      return;
    }
    if (!pendingCameraPermissionRequestId.isEmpty()) {
      dispatchError(requestId, ERROR_BUSY, "摄像头权限请求正在进行");
      return;
    }
    pendingCameraPermissionRequestId = requestId;
    activity.requestPermissions(
        new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
  }

  private static void requestPhotoPermission(Activity activity, String requestId) {
    String status = photoPermissionStatus(activity);
    if ("granted".equals(status) || "limited".equals(status) || "unsupported".equals(status)) {
      dispatchPermissionStatus(requestId, status);
      return;
    }
    if (!pendingPhotoPermissionRequestId.isEmpty()) {
      dispatchError(requestId, ERROR_BUSY, "相册权限请求正在进行");
      return;
    }
    // On Android 14 and later both permissions are requested together, so the user can grant
    // either full access or access to selected photos.
    String[] permissions =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? new String[] {
                READ_MEDIA_IMAGES_PERMISSION, READ_SELECTED_IMAGES_PERMISSION
            }
            : new String[] {READ_MEDIA_IMAGES_PERMISSION};
    pendingPhotoPermissionRequestId = requestId;
    activity.requestPermissions(permissions, PHOTO_PERMISSION_REQUEST_CODE);
  }

  /**
   * openOutputStream can return null. Turning that into an IOException lets
   * saveImageToMediaStore's cleanup delete the inserted row.
   */
  private static OutputStream requireOutputStream(OutputStream output) throws IOException {
    if (output == null) {
      throw new IOException("系统相册无法打开图片资源");
    }
    return output;
  }

  /**
   * Chooses an extension in order: MimeTypeMap's mapping for the type, then the URL's extension,
   * then the MIME subtype up to any plus sign. Example: for image/svg+xml the fallback subtype
   * step gives svg. jpeg is changed to jpg, and anything that is not 1 to 10 ASCII letters or
   * digits becomes jpg.
   */
  private static String resolveDownloadedImageExtension(String mimeType, URL sourceUrl) {
    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if (extension == null || extension.isEmpty()) {
      extension = MimeTypeMap.getFileExtensionFromUrl(sourceUrl.toString());
    }
    if (extension == null || !extension.matches("[A-Za-z0-9]{1,10}")) {
      String subtype = mimeType.substring("image/".length());
      int parameterIndex = subtype.indexOf('+');
      extension = parameterIndex >= 0 ? subtype.substring(0, parameterIndex) : subtype;
    }
    if ("jpeg".equalsIgnoreCase(extension)) {
      return "jpg";
    }
    return extension.matches("[A-Za-z0-9]{1,10}") ? extension.toLowerCase(Locale.ROOT) : "jpg";
  }

  private static String resolveDownloadedImageMimeType(
      HttpURLConnection connection, URL originalUrl) {
    String contentType = connection.getContentType();
    String baseContentType = "";
    if (contentType != null) {
      int parameterIndex = contentType.indexOf(';');
      baseContentType =
          (parameterIndex >= 0 ? contentType.substring(0, parameterIndex) : contentType)
              .trim()
              .toLowerCase(Locale.ROOT);
    }
    if (baseContentType.startsWith("image/")) {
      return baseContentType;
    }
    if (baseContentType.isEmpty() || "application/octet-stream".equals(baseContentType)) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(originalUrl.toString());
      String inferredType =
          MimeTypeMap.getSingleton()
              .getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
      if (inferredType != null && inferredType.startsWith("image/")) {
        return inferredType;
      }
    }
    return null;
  }

  /**
   * Canonicalises both paths, which resolves .. segments and symlinks, then requires the candidate
   * to lie strictly below the image directory. The added separator stops a sibling such as
   * images-other from matching images. The directory itself is rejected because its path lacks the
   * trailing separator. Any failure to resolve also gives null.
   */
  private static File resolveImageDirectoryFile(Context context, String path) {
    try {
      String basePath = CocosImageFileProvider.getImageDirectory(context).getCanonicalPath();
      File candidate = new File(path).getCanonicalFile();
      String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return candidate.getPath().startsWith(basePrefix) ? candidate : null;
    } catch (IOException | SecurityException exception) {
      Log.d(TAG, "解析图片路径失败", exception);
      return null;
    }
  }

  /**
   * Uses the extension mapped from the MIME type first, then the text after the last dot of the
   * display name. Anything that is not 1 to 10 letters or digits becomes jpg. Example:
   * photo.tar.gz gives gz, while a name ending in a dot gives jpg.
   */
  private static String resolveImageExtension(String mimeType, String displayName) {
    String extension =
        mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if ((extension == null || extension.isEmpty()) && displayName != null) {
      int separator = displayName.lastIndexOf('.');
      if (separator >= 0 && separator + 1 < displayName.length()) {
        extension = displayName.substring(separator + 1);
      }
    }
    if (extension == null || !extension.matches("[A-Za-z0-9]{1,10}")) {
      return "jpg";
    }
    return extension.toLowerCase(Locale.ROOT);
  }

  /**
   * 撤回相册、拍照与上传图片相关的原生进程内授权动作。 已交给系统 Activity 的请求只能阻止其续写结果，不使 Android 系统授权失效。
   */
  public static void revokeAuthorization() {
    // Unlike release, this sends a permission-denied reply to each pending id and deletes the
    // pending camera file. The new generation stops copy and upload workers at their next check.
    // Results that later come back from system screens already launched find an empty pending id
    // and are ignored.
    authorizationGeneration += 1;
    String cameraRequestId = pendingCameraPermissionRequestId;
    String photoRequestId = pendingPhotoPermissionRequestId;
    String imageRequestId = pendingImageRequestId;
    pendingCameraPermissionRequestId = "";
    pendingPhotoPermissionRequestId = "";
    pendingImageRequestId = "";
    deleteQuietly(pendingCameraFile);
    pendingCameraFile = null;
    String[] requestIds = new String[] {cameraRequestId, photoRequestId, imageRequestId};
    for (String requestId : requestIds) {
      if (!requestId.isEmpty()) {
        dispatchError(requestId, ERROR_PERMISSION_DENIED, "图片与拍照授权已撤回");
      }
    }
  }

  /**
   * Writes the stream to MediaStore and replies. Every failure here, including runtime ones, is
   * reported as ERROR_PHOTO_LIBRARY_SAVE.
   */
  private static void saveDownloadedImage(
      Context context, String requestId, InputStream input, String imageFileName, String mimeType) {
    Uri savedUri = null;
    try {
      savedUri = saveImageToMediaStore(context, input, imageFileName, mimeType);
      dispatchPhotoLibrarySaveResult(requestId, savedUri, imageFileName, mimeType);
    } catch (IOException | SecurityException exception) {
      Log.e(TAG, "下载图片写入系统相册失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_PHOTO_LIBRARY_SAVE, message != null ? message : "下载图片写入系统相册失败");
    } catch (RuntimeException exception) {
      Log.e(TAG, "系统相册写入发生未预期的运行时错误", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_PHOTO_LIBRARY_SAVE, message != null ? message : "下载图片写入系统相册失败");
    }
  }

  /**
   * Inserts a pending row in a fixed subfolder of Pictures, streams the bytes into it, then sets
   * IS_PENDING to 0 to publish it. Other apps do not see the row while it is pending. Any failure
   * deletes the row before rethrowing, so a half-written image does not stay in the gallery.
   */
  private static Uri saveImageToMediaStore(
      Context context, InputStream input, String imageFileName, String mimeType) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    values.put(
        MediaStore.Images.Media.RELATIVE_PATH,
        Environment.DIRECTORY_PICTURES + File.separator + "棋弈家");
    values.put(MediaStore.Images.Media.IS_PENDING, 1);

    Uri imageUri =
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (imageUri == null) {
      throw new IOException("系统相册没有创建图片资源");
    }
    try {
      try (OutputStream output =
          new BufferedOutputStream(requireOutputStream(resolver.openOutputStream(imageUri)))) {
        copyStream(input, output);
        output.flush();
      }
      values.clear();
      values.put(MediaStore.Images.Media.IS_PENDING, 0);
      int updatedRows = resolver.update(imageUri, values, /* selection= */ null, /* selectionArgs= */ null);
      if (updatedRows <= 0) {
        throw new IOException("系统相册没有发布下载图片");
      }
      return imageUri;
    } catch (Throwable throwable) {
      try {
        resolver.delete(imageUri, /* where= */ null, /* selectionArgs= */ null);
      } catch (RuntimeException cleanupException) {
        Log.w(TAG, "清理未完成的系统相册图片失败", cleanupException);
      }
      throw throwable;
    }
  }

  private static void startImageDownload(
      Context context, String requestId, String imageUrl, JSONObject headers) {
    new Thread(
            () -> downloadAndSaveImage(context, requestId, imageUrl, headers),
            "qyj-image-download")
        .start();
  }

  /**
   * Runs the checks on the UI thread before starting the upload thread. The trimmed path and URL
   * must be non-empty, the Activity must still exist, and the file must be inside the image
   * directory and non-empty. The generation captured here lets revokeAuthorization or release
   * cancel the worker.
   */
  private static void uploadImage(
      String requestId,
      String imagePath,
      String mimeType,
      String targetUrl,
      JSONObject headers,
      JSONObject bodyFields) {
    String normalizedPath = imagePath.trim();
    String normalizedUrl = targetUrl.trim();
    if (normalizedPath.isEmpty() || normalizedUrl.isEmpty()) {
      dispatchError(requestId, ERROR_INVALID_ARGUMENT, "图片上传路径或 URL 不能为空");
      return;
    }
    Activity activity = activityReference.get();
    if (activity == null) {
      dispatchError(requestId, -1, "Cocos 主 Activity 已销毁");
      return;
    }
    File sourceFile = resolveImageDirectoryFile(activity, normalizedPath);
    if (sourceFile == null) {
      dispatchError(requestId, ERROR_FILE, "待上传图片不在图片缓存目录中");
      return;
    }
    if (!sourceFile.isFile() || sourceFile.length() <= 0) {
      dispatchError(requestId, ERROR_FILE, "待上传图片不存在或为空");
      return;
    }
    int authorizationGeneration = CocosNativeImagePicker.authorizationGeneration;
    new Thread(
            () ->
                uploadImageFile(
                    requestId,
                    sourceFile,
                    mimeType,
                    normalizedUrl,
                    headers,
                    bodyFields,
                    authorizationGeneration),
            "qyj-image-upload")
        .start();
  }

  /**
   * Builds a multipart/form-data body: one part per string field, then a part named file, then the
   * closing boundary. The preamble and postamble are encoded in advance, so the exact length can
   * be set with setFixedLengthStreamingMode while the file is streamed from disk rather than held
   * in memory. Any HTTP status is returned as a success with statusCode and body; only exceptions
   * produce error replies.
   */
  private static void uploadImageFile(
      String requestId,
      File sourceFile,
      String mimeType,
      String targetUrl,
      JSONObject headers,
      JSONObject bodyFields,
      int authorizationGeneration) {
    HttpURLConnection connection = null;
    try {
      if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
        throw new SecurityException("图片上传授权已撤回");
      }
      URL parsedUrl = new URL(targetUrl);
      String scheme = parsedUrl.getProtocol().toLowerCase(Locale.ROOT);
      if (!"http".equals(scheme) && !"https".equals(scheme)) {
        throw new IllegalArgumentException("图片上传地址必须使用 HTTP 或 HTTPS");
      }
      String boundary = "----QyjImageUpload" + UUID.randomUUID().toString().replace("-", "");
      StringBuilder preamble = new StringBuilder();
      Iterator<String> fieldNames = bodyFields.keys();
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        Object rawValue = bodyFields.opt(fieldName);
        // A field name containing a quote, CR or LF would break the Content-Disposition line, so
        // it is rejected. Values must be strings, so a numeric value in bodyFields fails the whole
        // request.
        if (fieldName.isEmpty()
            || fieldName.indexOf('"') >= 0
            || fieldName.indexOf('\r') >= 0
            || fieldName.indexOf('\n') >= 0
            || !(rawValue instanceof String)) {
          throw new IllegalArgumentException("图片上传 multipart 字段无效: " + fieldName);
        }
        preamble.append("--").append(boundary).append("\r\n");
        preamble
            .append("Content-Disposition: form-data; name=\"")
            .append(fieldName)
            .append("\"\r\n\r\n");
        preamble.append((String) rawValue).append("\r\n");
      }
      String normalizedName = sourceFile.getName().replace('"', '_').replace('\r', '_').replace('\n', '_');
      if (normalizedName.isEmpty()) {
        normalizedName = "image";
      }
      // The type must look like type/subtype built from letters, digits, dot, plus or dash.
      // Anything else, including a type with parameters such as image/jpeg;q=1, is sent as
      // application/octet-stream.
      String fileMimeType =
          mimeType.matches("^[A-Za-z0-9][A-Za-z0-9.+-]*/[A-Za-z0-9][A-Za-z0-9.+-]*$")
              ? mimeType
              : "application/octet-stream";
      preamble
          .append("--")
          .append(boundary)
          .append("\r\n")
          .append("Content-Disposition: form-data; name=\"file\"; ")
          .append("filename=\"")
          .append(normalizedName)
          .append("\"\r\n")
          .append("Content-Type: ")
          .append(fileMimeType)
          .append("\r\n\r\n");
      byte[] preambleBytes = preamble.toString().getBytes(StandardCharsets.UTF_8);
      byte[] postambleBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
      // Guards the long sum below against overflow before it is computed.
      if (sourceFile.length() > Long.MAX_VALUE - preambleBytes.length - postambleBytes.length) {
        throw new IllegalArgumentException("待上传图片文件过大");
      }
      // 预知完整正文长度，交给 HttpURLConnection 使用固定长度传输。
      long contentLength = preambleBytes.length + sourceFile.length() + postambleBytes.length;
      connection = (HttpURLConnection) parsedUrl.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setConnectTimeout(IMAGE_NETWORK_CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(IMAGE_NETWORK_READ_TIMEOUT_MS);
      Iterator<String> headerKeys = headers.keys();
      while (headerKeys.hasNext()) {
        String headerKey = headerKeys.next();
        Object headerValue = headers.opt(headerKey);
        String normalizedHeaderKey = headerKey.trim();
        if (normalizedHeaderKey.isEmpty()
            || !normalizedHeaderKey.matches("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$")
            || !(headerValue instanceof String)
            || ((String) headerValue).indexOf('\r') >= 0
            || ((String) headerValue).indexOf('\n') >= 0) {
          throw new IllegalArgumentException("图片上传请求头无效: " + headerKey);
        }
        String loweredHeaderKey = normalizedHeaderKey.toLowerCase(Locale.ROOT);
        // A Content-Type or Content-Length from the caller is dropped, because this method sets
        // the boundary type and the fixed length itself.
        if ("content-type".equals(loweredHeaderKey) || "content-length".equals(loweredHeaderKey)) {
          continue;
        }
        connection.setRequestProperty(normalizedHeaderKey, (String) headerValue);
      }
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      connection.setFixedLengthStreamingMode(contentLength);

      // The last check before any bytes are sent. getOutputStream is the call that opens the
      // connection.
      if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
        throw new SecurityException("图片上传授权已撤回");
      }
      try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
        try (InputStream input = new BufferedInputStream(new FileInputStream(sourceFile))) {
          output.write(preambleBytes);
          byte[] buffer = new byte[COPY_BUFFER_SIZE];
          int read;
          while ((read = input.read(buffer)) != -1) {
            if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
              throw new SecurityException("图片上传授权已撤回");
            }
            output.write(buffer, 0, read);
          }
          output.write(postambleBytes);
          output.flush();
        }
      }
      // For codes of 400 and above the error stream is read, because getInputStream throws for
      // those codes. Error bodies therefore reach the script as well.
      int statusCode = connection.getResponseCode();
      InputStream responseStream =
          statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String body = readUtf8Response(responseStream);
      // Checked again after the body is read, because a revocation during the response stops the
      // reply from being sent.
      if (authorizationGeneration != CocosNativeImagePicker.authorizationGeneration) {
        throw new SecurityException("图片上传授权已撤回");
      }
      JSONObject data = new JSONObject();
      putJson(data, "statusCode", statusCode);
      putJson(data, "body", body);
      dispatchResponse(requestId, true, 0, null, data);
    } catch (FileNotFoundException exception) {
      Log.e(TAG, "待上传图片读取失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_FILE, message != null ? message : "待上传图片读取失败");
    } catch (IllegalArgumentException exception) {
      Log.e(TAG, "图片上传参数无效", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_INVALID_ARGUMENT, message != null ? message : "图片上传参数无效");
    } catch (IOException | SecurityException exception) {
      Log.e(TAG, "图片上传网络请求失败", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_NETWORK, message != null ? message : "图片上传网络请求失败");
    } catch (RuntimeException exception) {
      Log.e(TAG, "图片上传发生未预期的运行时错误", exception);
      String message = exception.getMessage();
      dispatchError(requestId, ERROR_NETWORK, message != null ? message : "图片上传网络请求失败");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns an error text naming the first bad key, or null when every header passes. Each trimmed
   * key must be a non-empty HTTP token, and each value must be a String without CR or LF.
   * Content-Length and Content-Type keys must pass the same checks.
   */
  private static String validateNetworkHeaders(JSONObject headers, boolean protectContentType) {
    Iterator<String> keys = headers.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = headers.opt(key);
      String normalizedKey = key.trim();
      if (normalizedKey.isEmpty()
          || !normalizedKey.matches("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$")
          || !(value instanceof String)
          || ((String) value).indexOf('\r') >= 0
          || ((String) value).indexOf('\n') >= 0) {
        return "图片网络请求头无效: " + key;
      }
      String lowerKey = normalizedKey.toLowerCase(Locale.ROOT);
      if ("content-length".equals(lowerKey)) {
        continue;
      }
      if (protectContentType && "content-type".equals(lowerKey)) {
        continue;
      }
    }
    return null;
  }

  /**
   * Writes the preview bitmap as a JPEG at quality 92 into the camera target file. On an I/O
   * failure the file is deleted, so dispatchImageFile then reports it as an empty-file error.
   */
  private static void writeCameraThumbnail(File outputFile, Bitmap bitmap) {
    try (OutputStream output = new FileOutputStream(outputFile)) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
        Log.w(TAG, "系统相机缩略图编码失败");
      }
      output.flush();
    } catch (IOException | RuntimeException exception) {
      deleteQuietly(outputFile);
      Log.w(TAG, "保存系统相机缩略图失败", exception);
    }
  }
}
