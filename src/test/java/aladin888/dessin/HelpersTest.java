/*
 * Tests three helpers under Robolectric. ConnectivityChecker's connection state follows the
 * ConnectivityManager's active network. A shortcut built with ShortcutBuilders keeps the id it was
 * given. CastGuard.requireNull accepts null and throws ClassCastException for any other value
 * tried.
 */
package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("deprecation")
    public void networkCheckFollowsActiveNetwork() {
        // With no shadow changes, Robolectric's default active network is connected.
        ConnectivityChecker checker = ConnectivityChecker.getInstance(context);
        assertTrue(checker.isNetworkConnected());
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network that is disconnected Wi-Fi makes the check false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(checker.isNetworkConnected());
        // No active network at all also gives false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(checker.isNetworkConnected());
    }

    @Test
    public void shortcutBuilderKeepsItsId() {
        // ShortcutInfo.Builder.build needs a short label, which is why one is set here.
        ShortcutInfo shortcut = ShortcutBuilders.newShortcutBuilder(context, "draw").setShortLabel("Draw").build();
        assertEquals("draw", shortcut.getId());
    }

    @Test
    public void castGuardLetsOnlyNullPass() {
        CastGuard.requireNull(null);
        // A non-null String is rejected with a ClassCastException.
        assertThrows(ClassCastException.class, () -> CastGuard.requireNull("drawing"));
    }
}
