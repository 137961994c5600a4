/*
 * Exposes downloaded update APKs in one cache subdirectory through content URIs. createUri accepts
 * only a file directly inside that directory and builds a URI from the package name plus the
 * authority suffix and the file name. openFile, query and getType all pass incoming URIs through
 * resolveFile, which checks the authority, a fixed file-name pattern and the canonical parent
 * directory. Only read-only opening and name and size queries are served; insert, delete and
 * update always throw.
 */
package com.cocos.game.appupdate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 只共享 App 更新缓存目录中的 APK。
 * <p>
 * 访问边界由「authority 精确匹配」「UUID-APK 文件名白名单」
 * 以及「规范路径必须位于缓存目录」三道校验共同提供，不允许枚举其它缓存文件。
 * </p>
 */
public final class CocosAppUpdateFileProvider extends ContentProvider {
    /**
     * Subdirectory under getCacheDir shared by createUri and resolveFile.
     */
    private static final String UPDATE_DIRECTORY_NAME = "qyj-app-update";

    /** 与 AndroidManifest 的 authorities 后缀保持一致。 */
    private static final String AUTHORITY_SUFFIX = ".qyj-app-update";

    /**
     * Columns used when a caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };

    /**
     * 构造授权 APK URI；只有保存在固定缓存目录下的 APK 文件会被接受。
     */
    public static Uri createUri(final Context context, final File apkFile) {
        final File directory;
        try {
            // Canonical forms on both sides resolve symlinks and "..", so dir/sub/../x.apk
            // compares as dir/x.apk, while a file inside a nested subdirectory is rejected.
            directory = getUpdateDirectory(context).getCanonicalFile();
            final File parent = apkFile.getCanonicalFile().getParentFile();
            if (!directory.equals(parent)) {
                throw new IllegalArgumentException("APK 文件不在 App 更新缓存目录中");
            }
        } catch (final IOException exception) {
            throw new IllegalArgumentException("无法解析 APK 缓存文件", exception);
        }
        // The name pattern is not checked here; resolveFile applies it when the URI is used.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(apkFile.getName())
                .build();
    }

    public static File getUpdateDirectory(final Context context) {
        return new File(context.getCacheDir(), UPDATE_DIRECTORY_NAME);
    }

    private File resolveFile(final Uri uri) {
        final Context context = getContext();
        // getContext is null before the provider is attached.
        if (context == null) {
            throw new IllegalStateException("APK Provider 尚未初始化");
        }
        if (!(context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())) {
            throw new SecurityException("APK URI authority 不匹配");
        }

        final String name = uri.getLastPathSegment();
        // Only 36 lowercase hex digits or hyphens plus ".apk" pass, so no slash or dot segment
        // reaches the File constructor. For example, "123e4567-e89b-12d3-a456-426614174000.apk"
        // passes, but an uppercase version fails.
        if (name == null || !name.matches("[0-9a-f-]{36}\\.apk")) {
            throw new IllegalArgumentException("APK URI 文件名不合法");
        }

        try {
            final File directory = getUpdateDirectory(context).getCanonicalFile();
            // Second guard after the pattern: the canonical target must sit directly in the
            // canonical directory.
            final File target = new File(directory, name).getCanonicalFile();
            if (!directory.equals(target.getParentFile())) {
                throw new SecurityException("APK URI 越过缓存目录");
            }
            return target;
        } catch (final IOException exception) {
            throw new IllegalArgumentException("无法解析 APK URI", exception);
        }
    }

    @Override
    public boolean onCreate() {
        // 只需要成功返回，文件在每次访问时才解析。
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("APK Provider 不支持 insert");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("APK Provider 不支持 delete");
    }

    @Override
    public int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("APK Provider 不支持 update");
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Exactly "r" is accepted; "rw", "w" and others fail.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("APK Provider 只支持只读模式");
        }

        final File file = resolveFile(uri);
        // A valid name whose file is missing or was deleted is reported as not found.
        if (!file.isFile()) {
            throw new FileNotFoundException("APK 缓存文件不存在");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder
    ) {
        final File file = resolveFile(uri);
        // Unknown requested columns are kept but filled with null.
        final String[] columns = projection != null ? projection : DEFAULT_PROJECTION;
        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        final Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index += 1) {
            final String column = columns[index];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                // Size in bytes; File.length gives 0 if the file no longer exists, since query
                // does not check existence.
                row[index] = file.length();
            } else {
                row[index] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Called only for its checks, so an invalid URI throws instead of getting a type.
        resolveFile(uri);
        return "application/vnd.android.package-archive";
    }
}
