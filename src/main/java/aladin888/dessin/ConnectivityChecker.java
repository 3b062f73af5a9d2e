/*
 * Reports whether the device has a usable network connection, through one shared instance.
 * getInstance stores the application context in a static field. It must run before
 * isNetworkConnected, which reads the active network from ConnectivityManager and caches the
 * answer in isConnected. If the context was never set, the resulting exception is caught and the
 * cached value is returned, starting as false.
 */
package aladin888.dessin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChecker {

    static Context appContext;
    private static ConnectivityChecker instance = new ConnectivityChecker();
    ConnectivityManager connectivityManager;
    boolean isConnected = false;

    public static ConnectivityChecker getInstance(Context context) {
        // Overwritten on every call; the application context outlives any activity passed in.
        appContext = context.getApplicationContext();
        return instance;
    }

    public boolean isNetworkConnected() {
        try {
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager
                    .getActiveNetworkInfo();
            // True only when an active network exists and is both available and connected.
            isConnected = activeNetwork != null && activeNetwork.isAvailable()
                    && activeNetwork.isConnected();
        } catch (Exception e) {
            // on failure the last known state is returned
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return isConnected;
    }
}
