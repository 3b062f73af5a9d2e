/*
 * Shows a five-star rating dialog over an activity and acts on the chosen score. Tapping star n
 * records n and recolors the stars. Rate with a score stores has_user_rated in the rating_prefs
 * preferences, opens the store listing only for five stars, and finishes the activity. Rate with
 * no star tapped only closes the dialog, and Later only calls the optional callback. The listing
 * opens in the Amazon Appstore when its package is installed, otherwise through a market link,
 * with a web page as fallback.
 */
package aladin888.dessin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public abstract class RateAppDialog {

    public interface RatingCallback {
        void onLaterChosen();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that is taken as
     * not installed.
     */
    private static boolean isAmazonStoreInstalled(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo("com.amazon.venezia",0);

            return true;
        } catch (PackageManager.NameNotFoundException e) {

            return false;

        }

    }

    private static void openStoreListing(Activity activity) {
        String packageName = activity.getPackageName();
        String storeLink = "market://details?id=";
        
        if (isAmazonStoreInstalled(activity)) {
            storeLink = "amzn://apps/android?p=";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Falls back to the web listing when no installed app handles the store link.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void showRatingDialog(final Activity activity, RatingCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rate_app, null);

        ImageView[] stars = new ImageView[5];
        stars[0] = dialogView.findViewById(R.id.star1);
        stars[1] = dialogView.findViewById(R.id.star2);
        stars[2] = dialogView.findViewById(R.id.star3);
        stars[3] = dialogView.findViewById(R.id.star4);
        stars[4] = dialogView.findViewById(R.id.star5);

        // A one-element array, because the lambdas may only capture effectively final variables
        // yet must change the score.
        final int[] selectedRating = {0};

        for (int i = 0; i < stars.length; i++) {
            final int index = i;
            stars[i].setOnClickListener(v -> {
                // The loop index is 0-based and the score 1-based: tapping the third star gives 3.
                selectedRating[0] = index + 1;
                updateStarColors(stars, selectedRating[0]);
            });
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton("Rate", (dialogInterface, which) -> {
                    if (selectedRating[0] > 0) {
                        activity.getSharedPreferences("rating_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("has_user_rated", true)
                                .apply();

                        if (selectedRating[0] == 5) {
                            openStoreListing(activity);
                        }

                        // Runs for any score from 1 to 5, not only for the 5 that opens the
                        // listing.
                        activity.finish();
                    }
                })
                .setNegativeButton("Later", (dialogInterface, which) -> {
                    if (callback != null) {
                        callback.onLaterChosen();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Stars below the score get the first color and the rest the second. A score of 3 colors
     * indices 0 to 2 with the first color and 3 to 4 with the second.
     */
    private static void updateStarColors(ImageView[] stars, int rating) {
        for (int i = 0; i < stars.length; i++) {
            if (i < rating) {
                stars[i].setColorFilter(Color.parseColor("#FFC107"));
            } else {
                stars[i].setColorFilter(Color.parseColor("#BDBDBD"));
            }
        }
    }
}
