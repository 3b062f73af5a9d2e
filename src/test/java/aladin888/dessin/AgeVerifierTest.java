/*
 * Tests how AgeVerifier.verifyAge picks an age source by installer package. com.amazon.venezia, or
 * a device whose manufacturer is Amazon, asks the stub content provider. com.android.vending asks
 * the Play age-signals manager through the library's fake. Any other installer opens the manual
 * dialog. verifyInstalledBy resets the preferences and dialogs, sets the installer and runs the
 * verifier. It then returns the stored rating, or "dialog" after checking that no rating was
 * written.
 */
package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        // Registers the stub provider under its authority, so the verifier's queries are answered
        // by it.
        Robolectric.setupContentProvider(AmazonAgeProvider.class, AmazonAgeProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Clears the stub's answer, so no age set here carries into a later test.
        AmazonAgeProvider.answerWithAge(null);
    }

    /** Verifies with this installer; gives the stored rating, or "dialog" when the manual dialog opened. */
    @SuppressWarnings("deprecation")
    private String verifyInstalledBy(String installer) {
        prefs.edit().clear().commit();
        ShadowAlertDialog.reset();
        // The installer name is the only input that changes the path the verifier takes in most of
        // these tests.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), installer);
        AgeVerifier.verifyAge(context, prefs.edit());
        shadowOf(Looper.getMainLooper()).idle();
        // An open dialog means the verifier fell back to manual entry, which must not have stored
        // a rating yet.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            assertNull(prefs.getString("rating", null));
            return "dialog";
        }
        return prefs.getString("rating", null);
    }

    @Test
    public void amazonAgeProviderGivesRatingByItsBands() {
        // The provider's bands differ from the dialog's: age 12 gives G here, while the dialog
        // gives T for 12. Age 13 gives T and 18 gives MA.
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
        // The manufacturer is set to Amazon with no installer, and the finally block restores the
        // original value even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            assertEquals("dialog", verifyInstalledBy(null));
            // An answer of 0 is treated like no answer at all, and the dialog opens.
            AmazonAgeProvider.answerWithAge(0);
            assertEquals("dialog", verifyInstalledBy(null));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }

    @Test
    public void playWithoutAgeSignalOpensDialog() {
        // No age signal has been set for this test, so Play's path ends in the dialog.
        assertEquals("dialog", verifyInstalledBy("com.android.vending"));
    }

    /** Play's age-signals manager, as the library's own fake, with the answer a test sets. */
    @Implements(value = AgeSignalsManagerFactory.class, isInAndroidSdk = false)
    public static class ShadowAgeSignalsManagerFactory {
        /**
         * One fake is shared by every create call, so a test sets its next result before calling
         * verify.
         */
        static final FakeAgeSignalsManager manager = new FakeAgeSignalsManager();

        @Implementation
        protected static AgeSignalsManager create(Context context) {
            return manager;
        }
    }

    // Only the factory is instrumented: instrumenting the library's obfuscated classes fails to verify.
    @Test
    @Config(shadows = ShadowAgeSignalsManagerFactory.class, instrumentedPackages = "com.google.android.play.agesignals.AgeSignalsManagerFactory")
    public void playAgeSignalGivesRatingOrDialog() {
        // A lower age bound of 12 alone gives T.
        ShadowAgeSignalsManagerFactory.manager.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(12).build());
        assertEquals("T", verifyInstalledBy("com.android.vending"));
        // A result with no age bounds leads to the dialog.
        ShadowAgeSignalsManagerFactory.manager.setNextAgeSignalsResult(AgeSignalsResult.builder().build());
        assertEquals("dialog", verifyInstalledBy("com.android.vending"));
    }

    @Test
    public void otherInstallerOpensDialog() {
        // An installer outside the known stores skips both age sources.
        assertEquals("dialog", verifyInstalledBy("org.fdroid.fdroid"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
