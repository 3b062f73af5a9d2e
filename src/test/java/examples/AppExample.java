/*
 * Runs the app's helpers in one Robolectric activity and prints what each produces instead of
 * asserting. The age dialog is filled in and confirmed, and its stored results are read back from
 * the age preferences. The rate dialog gets five stars and a confirm; then the started activity's
 * data, the rating_prefs flag and the activity's finishing state are printed. A network check and
 * a built shortcut end the run.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import aladin888.dessin.AgeVerifier;
import aladin888.dessin.ConnectivityChecker;
import aladin888.dessin.R;
import aladin888.dessin.RateAppDialog;
import aladin888.dessin.ShortcutBuilders;

/** The app's helpers, called as the app calls them: age check, rate dialog, network check, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * Runs work posted to the main looper, so dialogs and their button handlers take effect before
     * their results are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The same preferences receive the verifier's writes and are read back after Verify is
        // clicked.
        SharedPreferences prefs = activity.getSharedPreferences("age", Context.MODE_PRIVATE);
        AgeVerifier.verifyAge(activity, prefs.edit());
        idle();
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Age check (no store installed it): dialog \"" + shadowOf(age).getTitle() + "\"");
        // The dialog's view holds three text boxes, filled here with year, month and day in that
        // order.
        LinearLayout boxes = (LinearLayout) shadowOf(age).getView();
        ((EditText) boxes.getChildAt(0)).setText("2010");
        ((EditText) boxes.getChildAt(1)).setText("03");
        ((EditText) boxes.getChildAt(2)).setText("15");
        System.out.println("Entered 2010-03-15, Verify enabled: " + age.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The defaults null and false are what print when nothing was stored.
        System.out.println("Stored rating " + prefs.getString("rating", null) + ", Age_Verified " + prefs.getBoolean("Age_Verified", false));

        RateAppDialog.showRatingDialog(activity, () -> System.out.println("Later chosen"));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.findViewById(R.id.star5).performClick();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity returns the intent that the rate dialog started, and its data URI
        // is printed.
        System.out.println("Rated five stars: opened " + shadowOf(activity).getNextStartedActivity().getDataString()
                + ", has_user_rated " + activity.getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).getBoolean("has_user_rated", false)
                + ", activity finishing " + activity.isFinishing());

        System.out.println("Network connected: " + ConnectivityChecker.getInstance(activity).isNetworkConnected());
        // Builds a shortcut with the id new-drawing and the short label New drawing, then prints
        // the built id.
        System.out.println("Shortcut: " + ShortcutBuilders.newShortcutBuilder(activity, "new-drawing").setShortLabel("New drawing").build().getId());
    }
}
