package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the Amazon Appstore's age provider (authority amzn_appstore), which only an Amazon
 * device has. Tests register it; it answers getUserAgeData with an ageLower column and no rows,
 * unless a test's own call to {@link #answerWithAge} sets an age.
 */
public class AmazonAgeProvider extends ContentProvider {
    public static final String AUTHORITY = "amzn_appstore";
    private static Integer ageLower;

    /** For tests only: from now on the provider answers with this age lower bound. */
    public static void answerWithAge(Integer age) {
        ageLower = age;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"getUserAgeData".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"ageLower"});
        if (ageLower != null) {
            cursor.addRow(new Object[]{ageLower});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
