/*
 * Starts the walletInstructions screen through Robolectric's lifecycle, made visible so that its
 * views are laid out, and prints its action bar title, contract address and copy button
 * description. Native graphics mode lets the decor view be drawn into a bitmap, which is saved as
 * a PNG. It then clicks copy and prints the toast and clipboard text, and presses up to see
 * whether the screen finishes.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import aladin888.dessin.R;
import aladin888.dessin.walletInstructions;

/** Starts the app's screen as Android would, prints what it shows and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        walletInstructions screen = Robolectric.buildActivity(walletInstructions.class).setup().visible().get();
        System.out.println("Action bar: " + screen.getSupportActionBar().getTitle()
                + ((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? ", with its up button" : ""));
        System.out.println("Contract address: " + ((TextView) screen.findViewById(R.id.contract_address_value_textview)).getText());
        ImageButton copy = screen.findViewById(R.id.copy_address_button);
        System.out.println("Button: " + copy.getContentDescription());

        View window = screen.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist for the file to open; the quality of 100 does
        // not affect a PNG.
        try (FileOutputStream png = new FileOutputStream("target/wallet-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Picture of the screen: target/wallet-screen.png");

        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("Tapped copy -> toast: " + ShadowToast.getTextOfLatestToast()
                + ", clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        // Sends the home menu item, as a tap on the up button would, and the next line shows
        // whether the screen finished.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        System.out.println("Tapped up -> screen finishing: " + screen.isFinishing());
    }
}
