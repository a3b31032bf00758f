/*
 * Read-only provider of the files in the app's files directory: the URI's path names the file.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from filesDir read-only. query gives one row of display name and size, openFile
 * opens read-only whatever mode is asked, and each write method throws
 * UnsupportedOperationException.
 */
public class BaseProvider extends ContentProvider {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * There is nothing to set up, because each call resolves its own file.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The file needn't exist; File.length() then reports 0.
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type is decided by suffix alone: "/update.apk" gives the APK type and "/notes.txt"
        // gives octet-stream.
        return uri.getPath().endsWith(".apk") ? APK_TYPE : "application/octet-stream";
    }

    /** A file that isn't there throws FileNotFoundException. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is opened read-only.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    private File fileOf(Uri uri) {
        // The URI path starts with "/", and File(parent, child) still resolves it under filesDir,
        // e.g. filesDir/update.apk.
        return new File(getContext().getFilesDir(), uri.getPath());
    }
}
