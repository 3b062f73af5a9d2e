/*
 * Tests the manual age dialog under Robolectric. open shows it against the "age" preferences,
 * enter types a date into its three boxes and reads whether Verify is enabled, and verify clicks
 * Verify and returns the stored rating. The tests together show these age bands: 3 gives G, 12
 * gives T, 18 gives MA, and 1 stores nothing and shows a toast. Verify is enabled only for a
 * complete date with a four-digit year, a two-digit month up to 12 and a day up to 31.
 */
package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AgeVerificationDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, so every birth date is built relative to the year in which the
     * test runs.
     */
    private final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = context.getSharedPreferences("age", Context.MODE_PRIVATE);
        // commit clears the preferences synchronously, so each test starts with no rating and no
        // Age_Verified flag.
        prefs.edit().clear().commit();
    }

    static AlertDialog open(Context context, SharedPreferences prefs) {
        AgeVerificationDialog.showAgeDialog(context, prefs.edit());
        // Runs the main looper's pending work, so the dialog is showing before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a date into the year, month and day boxes; tells whether Verify is then enabled. */
    private static boolean enter(AlertDialog dialog, String year, String month, String day) {
        // The dialog's view is a LinearLayout whose first three children are the year, month and
        // day boxes, in that order.
        LinearLayout boxes = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) boxes.getChildAt(0)).setText(year);
        ((EditText) boxes.getChildAt(1)).setText(month);
        ((EditText) boxes.getChildAt(2)).setText(day);
        // Read straight after the text is set, so it reflects the last date typed.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    private String verify(int age) {
        AlertDialog dialog = open(context, prefs);
        // The birth date is 1 January of thisYear minus age. For age 12 in year Y it is Y-12 / 01
        // / 01, so the user has already turned 12 on any day of Y.
        assertTrue(enter(dialog, String.valueOf(thisYear - age), "01", "01"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work finish before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        return prefs.getString("rating", null);
    }

    @Test
    public void verifiedDateStoresItsRating() {
        AlertDialog dialog = open(context, prefs);
        assertEquals(context.getString(R.string.age_ver), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.slct_age), shadowOf(dialog).getMessage().toString());
        // Verify is disabled while all three boxes are empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        assertEquals("T", verify(12));
        assertTrue(prefs.getBoolean("Age_Verified", false));
    }

    @Test
    public void ageBandsGiveRatings() {
        // The preferences are not cleared between these calls, so the second rating overwrites the
        // first.
        assertEquals("G", verify(3));
        assertEquals("MA", verify(18));
    }

    @Test
    public void underThreeStoresNothing() {
        // Age 1 is below the lowest band (3 gives G), so neither a rating nor the flag is written,
        // and only the toast appears.
        assertNull(verify(1));
        assertFalse(prefs.contains("Age_Verified"));
        assertEquals("Please enter correct age!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyNeedsFullValidDate() {
        // In order: the month is missing, the year has three digits, the month is 13, the day is
        // 32, and the month is the single digit "1". Each of these keeps Verify disabled.
        assertFalse(enter(open(context, prefs), "2000", "", "01"));
        assertFalse(enter(open(context, prefs), "200", "01", "01"));
        assertFalse(enter(open(context, prefs), "2000", "13", "01"));
        assertFalse(enter(open(context, prefs), "2000", "01", "32"));
        assertFalse(enter(open(context, prefs), "2000", "1", "01"));

        // A date that was valid and is then edited into an invalid one disables Verify again, so
        // the button follows the latest text.
        AlertDialog edited = open(context, prefs);
        assertTrue(enter(edited, "2000", "01", "01"));
        assertFalse(enter(edited, "2000", "13", "01"));
        assertFalse(enter(edited, "200", "01", "01"));
    }
}
