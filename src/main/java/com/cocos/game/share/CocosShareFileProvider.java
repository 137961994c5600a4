package com.cocos.game.share;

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
import java.util.List;

public final class CocosShareFileProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".qyj-share";

    /** 将 private cache 下的分享快照映射为可授权的 content URI。 */
    public static Uri createUri(
            final Context context,
            final File file,
            final String mimeType
    ) {
        // Only the parent's name and the file's name are kept, so the file must sit directly
        // inside a subdirectory of the share root, as copyShareFile's UUID directories do. The
        // MIME type rides in the query because getType has no other source for it.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(file.getParentFile().getName())
                .appendPath(file.getName())
                .appendQueryParameter("mimeType", mimeType)
                .build();
    }

    public static File getShareDirectory(final Context context) {
        return new File(context.getCacheDir(), "qyj-share");
    }

    private File resolveFile(final Uri uri) {
        final Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("系统分享 Provider 尚未初始化");
        }
        // Exactly two path segments are accepted, which matches the shape createUri builds.
        final List<String> segments = uri.getPathSegments();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())
                || segments.size() != 2) {
            throw new SecurityException("系统分享 URI 无效");
        }
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. For example,
            // a first segment ".." resolves to the cache directory itself, whose parent is not the
            // root, so the call throws.
            final File root = getShareDirectory(context).getCanonicalFile();
            final File directory = new File(root, segments.get(0)).getCanonicalFile();
            final File file = new File(directory, segments.get(1)).getCanonicalFile();
            if (!root.equals(directory.getParentFile())
                    || !directory.equals(file.getParentFile())) {
                throw new SecurityException("系统分享 URI 越过缓存目录");
            }
            return file;
        } catch (final IOException error) {
            throw new IllegalArgumentException("无法解析系统分享文件", error);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing needs setting up, because the context and paths are read on each call.
        return true;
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
        // A null projection returns display name and size. Requested columns other than these two
        // are left null in the single row.
        final String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        final Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                row[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[index])) {
                row[index] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Called only for its validation, so an invalid URI throws before the MIME type is read.
        // The type is then checked against the same pattern CocosNativeShare uses.
        resolveFile(uri);
        final String mimeType = uri.getQueryParameter("mimeType");
        if (mimeType == null || !mimeType.matches("[\\w.+-]+/[\\w.+-]+")) {
            throw new IllegalArgumentException("分享 URI 缺少有效 MIME 类型");
        }
        return mimeType;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("系统分享不支持 insert");
    }

    @Override
    public int delete(
            final Uri uri,
            final String selection,
            final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("系统分享不支持 delete");
    }

    @Override
    public int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("系统分享不支持 update");
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted; modes such as "w" or "rw" throw FileNotFoundException.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("系统分享附件只允许读取");
        }
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
