package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AmazonAgeProvider;

@RunWith(RobolectricTestRunner.class)
public class AgeVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = context.getSharedPreferences("age", Context.MODE_PRIVATE);
        Robolectric.setupContentProvider(AmazonAgeProvider.class, AmazonAgeProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        AmazonAgeProvider.answerWithAge(null);
        ha.c_2.reset();
    }

    /** Verifies with this installer; gives the stored rating, or "dialog" when the manual dialog opened. */
    @SuppressWarnings("deprecation")
    private String verifyInstalledBy(String installer) {
        prefs.edit().clear().commit();
        ShadowAlertDialog.reset();
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), installer);
        AgeVerifier.verifyAge(context, prefs.edit());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            assertNull(prefs.getString("rating", null));
            return "dialog";
        }
        return prefs.getString("rating", null);
    }

    @Test
    public void amazonAgeProviderGivesRatingByItsBands() {
        AmazonAgeProvider.answerWithAge(12);
        assertEquals("G", verifyInstalledBy("com.amazon.venezia"));
        AmazonAgeProvider.answerWithAge(13);
        assertEquals("T", verifyInstalledBy("com.amazon.venezia"));
        AmazonAgeProvider.answerWithAge(18);
        assertEquals("MA", verifyInstalledBy("com.amazon.venezia"));
    }

    @Test
    public void amazonDeviceWithoutAnswerOpensDialog() {
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            assertEquals("dialog", verifyInstalledBy(null));
            AmazonAgeProvider.answerWithAge(0);
            assertEquals("dialog", verifyInstalledBy(null));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void playAgeSignalGivesRatingOrDialog() {
        assertEquals("dialog", verifyInstalledBy("com.android.vending"));
        ha.c_2.answerWithAge(12);
        assertEquals("T", verifyInstalledBy("com.android.vending"));
        ha.c_2.answerWithAge(null);
        assertEquals("dialog", verifyInstalledBy("com.android.vending"));
    }

    @Test
    public void otherInstallerOpensDialog() {
        assertEquals("dialog", verifyInstalledBy("org.fdroid.fdroid"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
