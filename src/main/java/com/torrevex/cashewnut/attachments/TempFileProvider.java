/*
 * Serves a single scratch file through a ContentProvider. openFile matches the URI against the one
 * path registered in the static block. For that path it opens a hidden .temp.jpg in the external
 * cache directory; for any other URI it returns null. The insert, query, update and delete methods
 * are stubs that return null or 0, and getType reports a wildcard MIME type.
 */
package com.torrevex.cashewnut.attachments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class TempFileProvider extends ContentProvider {
    private static String logTag = "TempFileProvider";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final Uri CONTENT_URI = Uri.parse("content://com.concentriclivers.mms.com.android.mms.TempFileProvider/scrapSpace");
    private static final int TEMPFILE_URI_MATCH = 1;

    static {
        uriMatcher.addURI("com.concentriclivers.mms.com.android.mms.TempFileProvider", "scrapSpace",
                TEMPFILE_URI_MATCH);
    }

    /**
     * Opens the scratch file with create and read-write flags, creating the parent directory if
     * needed. It returns null if the directory cannot be made or the open throws. Both failures
     * are logged.
     */
    private ParcelFileDescriptor openTempDescriptor() {
        ParcelFileDescriptor pfd = null;
        String fileName = getContext().getExternalCacheDir().getAbsolutePath()
                + "/.temp.jpg";

        try {
            File namedFile = new File(fileName);
            File parentFile = namedFile.getParentFile();
            // mkdirs runs only when the directory is absent, and a failed mkdirs skips the open.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                Log.e(logTag,
                        "[TempFileProvider] tempStoreFd: " + parentFile.getPath() + "does not exist!");
            } else {
                // The flags are fixed here, so the mode string that openFile receives does not
                // change how the file is opened.
                int parcelDeclaredFlags = (ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_READ_WRITE);
                pfd = ParcelFileDescriptor.open(namedFile, parcelDeclaredFlags);
            }
        } catch (Exception e) {
            Log.e(logTag, "getTempStoreFd: error creating pfd for " + fileName, e);
        }
        return pfd;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as the wildcard type, whether or not it matches.
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        ParcelFileDescriptor pfd = null;

        int match = uriMatcher.match(uri);

        // The debug line is written only when VERBOSE logging is enabled for this tag.
        if (Log.isLoggable(logTag, Log.VERBOSE)) {
            Log.d(logTag, "openFile: uri=" + uri + ", mode=" + mode);

        }

        switch (match) {

            // Only the registered scratch path opens a file. Unmatched URIs fall through to
            // default and return null.
            case TEMPFILE_URI_MATCH:
                pfd = openTempDescriptor();
                break;
            default:
                break;

        }

        return pfd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
