/*
 * Asks the user for a birth date in three numeric boxes, turns it into an age and stores a content
 * rating through the caller's preferences editor. showAgeDialog builds the dialog and keeps the
 * Verify button disabled until the year, month and day boxes all hold well-formed values. On
 * Verify it joins the boxes into an MM/dd/yyyy string for calculateAge. The age becomes G for 3 to
 * 11, T for 12 to 17 and MA for 18 and over, and each of these also sets Age_Verified. Any other
 * age, including the -1 that calculateAge returns on a parse failure, only shows a toast. The
 * three text watchers run the same check, so an edit in any box re-checks all three.
 */
package aladin888.dessin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static members and is used without creating an instance.
 */
public abstract class AgeVerificationDialog {

    /**
     * Builds and shows the dialog, then returns at once. The rating is written later, from the
     * Verify click, and nothing is written when the age falls outside the accepted ranges. The
     * editor belongs to the caller, and each accepted branch calls apply on it.
     */
    public static void showAgeDialog(Context context, SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.age_ver);
        builder.setMessage(R.string.slct_age);

        // Create EditText boxes for Year, Month, Day
        final LinearLayout layout = new LinearLayout(context);
        // Vertical, so the boxes stack in year, month, day order.
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText yearBox = new EditText(context);
        yearBox.setHint("YYYY");
        // The length filters below cap the year at 4 characters and the month and day at 2. The
        // validation needs exactly that many, so a month must be typed as 05, not 5.
        yearBox.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        yearBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        layout.addView(yearBox);

        final EditText monthBox = new EditText(context);
        monthBox.setHint("MM");
        monthBox.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        monthBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        layout.addView(monthBox);

        final EditText dayBox = new EditText(context);
        dayBox.setHint("DD");
        dayBox.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        dayBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        layout.addView(dayBox);

        builder.setView(layout);

        // Set up the verify button
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Converts edittext box texts to String
                String year = yearBox.getText().toString();
                String month = monthBox.getText().toString();
                String day = dayBox.getText().toString();

                // The order must match the MM/dd/yyyy pattern in calculateAge. Month 05 and day 09
                // give a string that starts 05/09/, followed by the four year digits.
                String inputBirthdate = month + '/' + day + '/' + year;
                int age = calculateAge(inputBirthdate);
                Log.d("inputBirthdate", "Age =" + inputBirthdate);
                Log.d("age", "Age =" + age);

                // For example, age 11 lands in G, 12 in T and 18 in MA, while 0 to 2 and -1 reach
                // the toast. The positive button dismisses the dialog in every branch, so after
                // the toast the dialog is gone.
                if (age >= 3 && age <= 11) {
                    editor.putString("rating", "G");
                    editor.putBoolean("Age_Verified", true);
                    editor.apply();

                } else if (age >= 12 && age <= 17) {
                    editor.putString("rating", "T");
                    editor.putBoolean("Age_Verified", true);
                    editor.apply();

                } else if (age >= 18) {
                    editor.putString("rating", "MA");
                    editor.putBoolean("Age_Verified", true);
                    editor.apply();

                } else {

                    Toast.makeText(context, "Please enter correct age!", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Created before show so the watchers can look up the Verify button through this instance.
        // They only run on typing, which happens after the dialog is shown and its buttons exist.
        final AlertDialog dialog = builder.create();
        // Only touching outside is blocked; other ways of cancelling keep the builder defaults.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs once the buttons exist. The boxes start empty, so Verify begins disabled.
                final Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                if (yearBox.getText().toString().isEmpty()) {
                    btn.setEnabled(false);
                }
            }
        });

        // Calls the check from both onTextChanged and afterTextChanged, so it runs twice per edit.
        dayBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            // Reads all three boxes, not only the one being edited, so a valid day enables Verify
            // only when the year and month are also valid. For example, four year digits, month 13
            // and day 05 leave validMonth false and the button disabled.
            public void updateButtonState() {

                // the button is accessible via the AlertDialog
                final Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                try {
                    if (yearBox.equals("null") || monthBox.equals("null") || dayBox.equals("null")) {
                    } else {

                        // set the enabled state on the button
                        if (yearBox.getText().length() == 0) {
                            // setError marks the empty box with this message, and the button stays
                            // off.
                            yearBox.setError("Please fill your year of birth!");
                            btn.setEnabled(false);
                        }
                        if (monthBox.getText().length() == 0) {
                            monthBox.setError("Please fill your month of birth!");
                            btn.setEnabled(false);
                        }
                        if (dayBox.getText().length() == 0) {
                            dayBox.setError("Please fill your day of birth!");
                            btn.setEnabled(false);
                        }
                        // non-short-circuit: every field is parsed, so an empty field lands in the catch
                        boolean validYear = yearBox.getText().length() == 4;
                        // Only the digit count of the year is checked, not its value.
                        boolean validMonth = monthBox.getText().length() == 2 & (Integer.parseInt(monthBox.getText().toString()) >= 1 && Integer.parseInt(monthBox.getText().toString()) <= 12);
                        // The day range does not depend on the month, so 31 passes here even with
                        // month 02.
                        boolean validDay = dayBox.getText().length() == 2 & (Integer.parseInt(dayBox.getText().toString()) >= 1 && Integer.parseInt(dayBox.getText().toString()) <= 31);
                        boolean valid = validYear & validMonth & validDay;
                        // Any invalid field disables the button again, not only an empty one.
                        btn.setEnabled(valid);
                    }
                } catch (NumberFormatException nfe) {
                    // On a parse failure setEnabled(valid) is skipped, so the button keeps the
                    // state it had before. An empty box has already disabled it above.
                    System.out.println("NumberFormat Exception: invalid input string");
                }
            }
        });

        // Same check as the day watcher, attached to the month box.
        monthBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void updateButtonState() {

                // the button is accessible via the AlertDialog
                final Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                try {
                    if (yearBox.equals("null") || monthBox.equals("null") || dayBox.equals("null")) {
                    } else {

                        // set the enabled state on the button
                        if (yearBox.getText().length() == 0) {
                            yearBox.setError("Please fill your year of birth!");
                            btn.setEnabled(false);
                        }
                        if (monthBox.getText().length() == 0) {
                            monthBox.setError("Please fill your month of birth!");
                            btn.setEnabled(false);
                        }
                        if (dayBox.getText().length() == 0) {
                            dayBox.setError("Please fill your day of birth!");
                            btn.setEnabled(false);
                        }
                        // non-short-circuit: every field is parsed, so an empty field lands in the catch
                        boolean validYear = yearBox.getText().length() == 4;
                        boolean validMonth = monthBox.getText().length() == 2 & (Integer.parseInt(monthBox.getText().toString()) >= 1 && Integer.parseInt(monthBox.getText().toString()) <= 12);
                        boolean validDay = dayBox.getText().length() == 2 & (Integer.parseInt(dayBox.getText().toString()) >= 1 && Integer.parseInt(dayBox.getText().toString()) <= 31);
                        boolean valid = validYear & validMonth & validDay;
                        btn.setEnabled(valid);
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("NumberFormat Exception: invalid input string");
                }
            }
        });

        // Same check again, attached to the year box.
        yearBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }

            public void updateButtonState() {

                // the button is accessible via the AlertDialog
                final Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                try {
                    if (yearBox.equals("null") || monthBox.equals("null") || dayBox.equals("null")) {
                    } else {

                        // set the enabled state on the button
                        if (yearBox.getText().length() == 0) {
                            yearBox.setError("Please fill your year of birth!");
                            btn.setEnabled(false);
                        }
                        if (monthBox.getText().length() == 0) {
                            monthBox.setError("Please fill your month of birth!");
                            btn.setEnabled(false);
                        }
                        if (dayBox.getText().length() == 0) {
                            dayBox.setError("Please fill your day of birth!");
                            btn.setEnabled(false);
                        }
                        // non-short-circuit: every field is parsed, so an empty field lands in the catch
                        boolean validYear = yearBox.getText().length() == 4;
                        boolean validMonth = monthBox.getText().length() == 2 & (Integer.parseInt(monthBox.getText().toString()) >= 1 && Integer.parseInt(monthBox.getText().toString()) <= 12);
                        boolean validDay = dayBox.getText().length() == 2 & (Integer.parseInt(dayBox.getText().toString()) >= 1 && Integer.parseInt(dayBox.getText().toString()) <= 31);
                        boolean valid = validYear & validMonth & validDay;
                        btn.setEnabled(valid);
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("NumberFormat Exception: invalid input string");
                }
            }
        });

        // Shows the dialog without blocking; the caller continues before the user answers.
        dialog.show();
    }

    /**
     * Parses MM/dd/yyyy with Locale.US and returns the whole years between that date and now, or
     * -1 when parsing fails. SimpleDateFormat is lenient by default, so day 31 with month 02 rolls
     * into the following month instead of failing.
     */
    private static int calculateAge(String dob) {
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date date;
        try {
            date = sdf.parse(dob);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }

        Calendar today = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        // Starts from the year difference and subtracts one if this year's birthday has not come
        // yet. A birth year 10 before the current one, with a birthday later in the current month,
        // gives 10 - 1 = 9.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DATE) < birth.get(Calendar.DATE)) {
            age--;
        }
        return age;
    }


}
