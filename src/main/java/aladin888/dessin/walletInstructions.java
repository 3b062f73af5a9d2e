/*
 * Shows a fixed contract address and lets the user copy it. onCreate sets the layout and turns on
 * the up arrow when an action bar exists. It also writes the address into its text view and makes
 * the copy button put it on the clipboard as plain text, confirmed by a toast.
 * onOptionsItemSelected closes the activity when the up arrow is pressed.
 */
package aladin888.dessin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class walletInstructions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_instructions);

        // Action Bar Back Button
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar; the up arrow is
        // then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Contract Address
        String contractAddress = "0x123456789ABCDEF";
        
        // Find the TextView for the contract address to display it
        TextView contractAddressTextView = findViewById(R.id.contract_address_value_textview);
        contractAddressTextView.setText(contractAddress);

        ImageButton button = findViewById(R.id.copy_address_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get the clipboard service and copy the address
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The first argument is the clip's label. The listener can read contractAddress
                // because it is effectively final.
                ClipData clip = ClipData.newPlainText("Contract Address", contractAddress);
                clipboard.setPrimaryClip(clip);

                // Display a Toast message to confirm the copy
                Toast.makeText(getApplicationContext(), "Contract address copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // android.R.id.home is the id the action bar's up arrow reports.
        if (itemId == android.R.id.home) {
            finish();
            // Returning true marks the event as handled; any other item goes to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
