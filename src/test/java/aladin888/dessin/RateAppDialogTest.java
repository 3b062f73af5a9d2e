/*
 * Tests the rating dialog shown over a Robolectric activity. Tapping a star lights that star and
 * all before it. The positive button records a rating in rating_prefs and finishes the activity,
 * and with five stars it also opens the store listing. With no star tapped it does nothing. The
 * listing link depends on what is installed: the default market link, the com.amazon.venezia
 * store's own link when that package is present, or the web page when only a browser resolves. The
 * negative button calls the later callback once.
 */
package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {
    /**
     * Index i holds star i+1, so rate(n) taps STARS[n-1].
     */
    private static final int[] STARS = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
    private Activity activity;
    private AlertDialog dialog;
    /**
     * Counts how often the dialog's later callback has run.
     */
    private int laterChosen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateAppDialog.showRatingDialog(activity, () -> laterChosen++);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rate(int stars) {
        // rate(0) taps no star and only presses the positive button.
        if (stars > 0) {
            dialog.findViewById(STARS[stars - 1]).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work, such as starting the store activity, finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean rated() {
        return activity.getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).getBoolean("has_user_rated", false);
    }

    private String openedLink() {
        // Null when the dialog started no activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void fiveStarsOpenStoreListing() {
        rate(5);
        assertTrue(rated());
        // Five stars mark the app as rated, open the listing and finish the activity.
        assertEquals("market://details?id=aladin888.dessin", openedLink());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedStarLightsThatMany() {
        dialog.findViewById(R.id.star3).performClick();
        for (int i = 0; i < STARS.length; i++) {
            // Tapping the third star gives stars 1 to 3 the lit colour and stars 4 and 5 the unlit
            // one.
            int colour = Color.parseColor(i < 3 ? "#FFC107" : "#BDBDBD");
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) dialog.findViewById(STARS[i])).getColorFilter());
        }
    }

    @Test
    public void fewerStarsStoreRatingWithoutListing() {
        rate(4);
        assertTrue(rated());
        // Four stars record the rating but open no listing.
        assertNull(openedLink());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateWithoutStarDoesNothing() {
        // Without a star the rating is not stored and the activity keeps running.
        rate(0);
        assertFalse(rated());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void amazonStoreTakesListing() {
        PackageInfo amazonStore = new PackageInfo();
        amazonStore.packageName = "com.amazon.venezia";
        // Once this store package is installed, its own link scheme takes the listing instead of
        // the market link.
        shadowOf(activity.getPackageManager()).installPackage(amazonStore);
        rate(5);
        assertEquals("amzn://apps/android?p=aladin888.dessin", openedLink());
    }

    @Test
    public void browserTakesListingWithoutStoreApp() {
        String page = "https://play.google.com/store/apps/details?id=aladin888.dessin";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With activity checks on, an intent that nothing resolves fails to start, so the dialog
        // falls back to the web page that the browser resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        rate(5);
        assertEquals(page, openedLink());
    }

    @Test
    public void laterCallsBack() {
        // Later runs the callback exactly once and records no rating.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, laterChosen);
        assertFalse(rated());
    }
}
