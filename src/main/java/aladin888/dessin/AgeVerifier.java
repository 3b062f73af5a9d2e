/*
 * Finds out the user's age and either stores a content rating or shows the manual birth-date
 * dialog. verifyAge takes the Amazon route when the device maker or the installer points to
 * Amazon, and the Google Play Age Signals route when Play installed the app. In all other cases it
 * shows the dialog. Both automatic routes write the same rating and Age_Verified keys as the
 * dialog, through saveRating. They fall back to the dialog when no positive age is found or the
 * lookup fails. The Google route is asynchronous, so verifyAge can return before anything is
 * stored.
 */
package aladin888.dessin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;

public abstract class AgeVerifier {

    public static void verifyAge(Context context, SharedPreferences.Editor editor) {

        // Can be null when no installer is recorded. The constant-first equals calls below handle
        // that.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        Log.i("#AgeManager", "installer: " + installer);

        // The manufacturer test comes first, so an Amazon device takes this route even when
        // another store installed the app.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon") || "com.amazon.venezia".equals(installer)) {
            Log.i("#AgeManager", "Amazon detected. Attempting automatic verification...");
            verifyAgeViaAmazon(context, editor);
            return;

        }

        if ("com.android.vending".equals(installer)) {
            Log.i("#AgeManager", "Google Play detected. Attempting automatic verification...");
            verifyAgeViaGoogle(context, editor);
            return;
        }

        // Fallback for other installers -> Manual Dialog
        Log.i("#AgeManager", "No supported store detected. Falling back to manual dialog.");
        AgeVerificationDialog.showAgeDialog(context, editor);
    }


    /**
     * Logs each row and column of the cursor as strings, then puts the cursor back where it was.
     */
    private static void logCursorRows(Cursor cursor) {

        if (cursor == null || cursor.getCount() == 0) {
            Log.w("AmazonCursor", "Cursor is NULL or empty");
            return;
        }

        String[] columns = cursor.getColumnNames();
        Log.i("AmazonCursor",
                "Rows: " + cursor.getCount() +
                        " | Columns: " + columns.length);

        int originalPosition = cursor.getPosition();
        // Position -1 is before the first row, so the first moveToNext lands on row 0.
        cursor.moveToPosition(-1);

        int rowNumber = 0;
        while (cursor.moveToNext()) {

            Log.i("AmazonCursor", "---- Row " + rowNumber + " ----");

            for (String column : columns) {
                int index = cursor.getColumnIndex(column);
                // The index comes from the cursor's own column names, so it always resolves.
                String value = cursor.isNull(index)
                        ? "NULL"
                        : cursor.getString(index);

                Log.i("AmazonCursor",
                        column + " = " + value);
            }

            rowNumber++;
        }

        // Restore cursor position so caller can continue safely
        cursor.moveToPosition(originalPosition);

    }

    /**
     * Writes the same two keys the manual dialog writes, then applies them asynchronously.
     */
    private static void saveRating(SharedPreferences.Editor editor, String rating) {
        editor.putString("rating", rating);
        editor.putBoolean("Age_Verified", true);
        editor.apply();
        Log.i("#AgeManager", "Age Verified Automatically. Set Rating: " + rating);
    }

    private static void verifyAgeViaAmazon(Context context, SharedPreferences.Editor editor) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://amzn_appstore/getUserAgeData");

            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                logCursorRows(cursor);
                // Puts the cursor back on the first row, where the age is read.
                cursor.moveToFirst();
                int ageLowerIndex = cursor.getColumnIndex("ageLower");

                if (ageLowerIndex != -1) {
                    int ageLower = cursor.getInt(ageLowerIndex);
                    Log.i("#AgeManager", "Amazon Read Age: " + ageLower);

                    if (ageLower > 0) {
                        // ageLower 18 or more gives MA, 13 to 17 gives T and 1 to 12 gives G. Zero
                        // or less counts as unknown and falls through to the dialog.
                        String rating = ageLower >= 18 ? "MA" : (ageLower >= 13 ? "T" : "G");
                        saveRating(editor, rating);
                        // The finally block still closes the cursor before this return completes.
                        return;
                    }
                }
            } else {
                Log.w("#AgeManager", "Amazon Cursor empty or Provider missing (See logcat error: Failed to find provider info)");
            }
        } catch (Exception e) {
            Log.e("#AgeManager", "Amazon verification crashed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reached whenever no rating was saved: an empty or missing provider, no ageLower column,
        // a non-positive age, or a caught exception.
        AgeVerificationDialog.showAgeDialog(context, editor);
    }

    private static void verifyAgeViaGoogle(Context context, SharedPreferences.Editor editor) {
        try {
            // checkAgeSignals returns a task whose listeners run later. The catch below only
            // covers failures thrown while the request is being made.
            AgeSignalsManagerFactory.create(context).checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(result -> {
                        Log.i("#AgeManager",
                                "Google Age Found: result= " + result);

                        int age = -1;
                        try {
                            // If ageLower throws, age stays -1 and the dialog is shown.
                            age = result.ageLower();
                        } catch (Exception e) {
                            Log.w("#AgeManager",
                                    "ageLower() failed (null internally)");
                        }

                        if (age > 0) {
                            Log.i("#AgeManager", "Google Age Found: " + age);
                            // Here 12 already maps to T, so age 12 gives T and age 11 gives G.
                            String rating = age >= 18 ? "MA" : (age >= 12 ? "T" : "G");
                            saveRating(editor, rating);
                        } else {
                            Log.i("#AgeManager", "Google Age Unknown, showing manual dialog");
                            AgeVerificationDialog.showAgeDialog(context, editor);
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.e("#AgeManager", "Google API Failed: " + e.getMessage());
                        AgeVerificationDialog.showAgeDialog(context, editor);
                    });
        } catch (NoClassDefFoundError | Exception e) {
            Log.e("#AgeManager", "Google Library mismatch: " + e.getMessage());
            AgeVerificationDialog.showAgeDialog(context, editor);
        }
    }
}
