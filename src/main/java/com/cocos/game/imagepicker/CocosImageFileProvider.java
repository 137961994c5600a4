/*
 * Serves image files from one directory in the app's private cache as content URIs whose authority
 * is the package name plus a fixed suffix. createUri accepts only files directly inside that
 * directory and puts only the file name in the URI. resolveFile reverses this for each provider
 * call by checking the authority and that the canonical file still sits directly in the directory.
 * Reading, writing, a one-row metadata query, a type guess and deletion are supported; insert and
 * update throw.
 */
package com.cocos.game.imagepicker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * 为当前应用 cache/qyj-image-picker 下的图片文件提供 content URI。
 */
public final class CocosImageFileProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".qyj-image-picker";
    private static final String IMAGE_DIRECTORY_NAME = "qyj-image-picker";
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };

    /**
     * 为位于图片缓存目录中的文件创建随包名变化的 authority URI。
     *
     * @param context 当前 Context。
     * @param file 图片缓存目录中的文件。
     * @return 指向该文件的 content URI。
     */
    public static Uri createUri(Context context, File file) {
        // Canonical paths are compared, so a file in a subfolder or reached through .. is rejected
        // with IllegalArgumentException, as is a path that cannot be resolved.
        try {
            File rootDirectory = getImageDirectory(context).getCanonicalFile();
            File parentDirectory = file.getCanonicalFile().getParentFile();
            if (!rootDirectory.equals(parentDirectory)) {
                throw new IllegalArgumentException("图片文件不在图片桥缓存目录中");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("无法解析图片缓存文件", e);
        }
        // Only the name goes into the URI; resolveFile rebuilds the full path under the same
        // directory from it.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(file.getName())
                .build();
    }

    /** 返回图片在应用私有缓存空间中使用的独立目录。 */
    public static File getImageDirectory(Context context) {
        return new File(context.getCacheDir(), IMAGE_DIRECTORY_NAME);
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare; the directory is derived from the Context on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolveFile(uri);
        int modeBits;
        // "w" and "wt" truncate, "rw" creates without truncating, and any other mode, such as
        // "rwt" or "wa", fails with FileNotFoundException.
        switch (mode) {
            case "r":
                modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case "w":
            case "wt":
                modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            case "rw":
                modeBits = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE;
                break;
            default:
                throw new FileNotFoundException("图片桥不支持文件模式 " + mode);
        }
        return ParcelFileDescriptor.open(file, modeBits);
    }

    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        // A null projection yields name and size, and unknown columns get null; one row comes back
        // even when the file is absent, with size 0 then.
        String[] columns = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            String column = columns[index];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                values[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                values[index] = file.length();
            } else {
                values[index] = null;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The extension is read from a file URI of the resolved path and lowercased, so photo.PNG
        // maps to image/png; when the lookup finds nothing, image/jpeg is assumed.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(resolveFile(uri)).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase(Locale.ROOT));
        return mimeType == null ? "image/jpeg" : mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("图片桥不支持 insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = resolveFile(uri);
        // Reports 1 only when the file was actually removed.
        return file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("图片桥不支持 update");
    }

    private File resolveFile(Uri uri) {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("图片 Provider 尚未初始化");
        }
        String expectedAuthority = context.getPackageName() + AUTHORITY_SUFFIX;
        // A foreign authority is refused with SecurityException.
        if (!expectedAuthority.equals(uri.getAuthority())) {
            throw new SecurityException("图片 URI authority 不匹配");
        }
        // The last segment arrives decoded, so an encoded "../x" becomes "../x"; its canonical
        // parent is the cache directory rather than the image directory, so the check below
        // refuses it.
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("图片 URI 缺少文件名");
        }
        try {
            File rootDirectory = getImageDirectory(context).getCanonicalFile();
            File requestedFile = new File(rootDirectory, fileName).getCanonicalFile();
            if (!rootDirectory.equals(requestedFile.getParentFile())) {
                throw new SecurityException("图片 URI 越过缓存目录");
            }
            return requestedFile;
        } catch (IOException e) {
            throw new IllegalArgumentException("无法解析图片 URI", e);
        }
    }
}
