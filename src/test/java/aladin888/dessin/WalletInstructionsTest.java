/*
 * Tests the wallet instructions activity in one pass. It checks that the address text is shown,
 * that the action bar offers the up button, and that the copy button puts the same text on the
 * clipboard and shows a toast. It then checks that the home menu item finishes the activity.
 */
package aladin888.dessin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletInstructionsTest {

    @Test
    public void showsCopiesAndClosesWithUpButton() {
        walletInstructions activity = Robolectric.buildActivity(walletInstructions.class).setup().get();
        // Read from the view, so the clipboard check below compares against exactly what the
        // screen shows.
        String address = ((TextView) activity.findViewById(R.id.contract_address_value_textview)).getText().toString();
        assertEquals("0x123456789ABCDEF", address);
        // DISPLAY_HOME_AS_UP must be among the action bar's display flags.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.findViewById(R.id.copy_address_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must match the displayed text.
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Contract address copied to clipboard", ShadowToast.getTextOfLatestToast());

        // android.R.id.home is the id the up button sends, and handling it finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
