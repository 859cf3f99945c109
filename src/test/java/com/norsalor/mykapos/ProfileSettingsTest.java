/*
 * Drives MainActivity under Robolectric through its menu to test the profile and settings screens.
 * It checks the values each screen loads, what a save sends as seen in the synch.php answer, and
 * what the save changes on the phone: the shop row, a shared preference and GlobalVar.deviceLang.
 * Each test changes fields, fires menu_save and waits for the confirmation text before checking.
 * Two tests also leave the screen right after saving, to show that the confirmation still comes.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class ProfileSettingsTest extends AppTestBase {
    @Test
    public void theProfileIsShownAndSavedFromTheMenu() throws Exception {
        MainActivity main = openMain();
        openFromMenu(main, R.id.menu_profile);
        // menu_save is a static field of MainActivity, so the check reads the item straight from
        // the class once the profile screen is open.
        assertTrue(MainActivity.menu_save.isVisible());
        assertEquals("Demo Customer", ((EditText) main.findViewById(R.id.txt_firstName)).getText().toString());
        // The address keeps its line break, so the multi-line field is compared with "\n" inside
        // it.
        assertEquals("1 Main Street\nAthens", ((EditText) main.findViewById(R.id.txt_address)).getText().toString());

        ((EditText) main.findViewById(R.id.txt_telephone)).setText("2109999999");
        openFromMenu(main, R.id.menu_save);
        waitFor(() -> "Your profile change\nhas been submitted.\n".equals(dialogMessage()));
        // The new number must come back from synch.php, which shows that the save reached the
        // services and did not only change the form.
        assertTrue(ask("synch.php").contains("\"my_telephone\":\"2109999999\""));
        // One GPS request is counted while the profile screen is open; the check below expects
        // none once the screen is left.
        assertEquals(1, gpsRequests(main));

        // Saved, then left before the answer: the answer is still confirmed, and the GPS is let go.
        ShadowDialog.getLatestDialog().dismiss();
        // Save and FAQ are clicked one after the other, and the pending fragment change is run at
        // once, so the screen is gone before the save's answer arrives.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        MainActivity.RootFragment.executePendingTransactions();
        // Waiting for any message and then comparing it exactly makes a wrong text fail on the
        // comparison instead of as a timeout.
        waitFor(() -> dialogMessage() != null);
        assertEquals("Your profile change\nhas been submitted.\n", dialogMessage());
        assertEquals(0, gpsRequests(main));
    }

    /**
     * Collects spinners depth-first in layout order into the list it is given, and returns that
     * same list. Spinner is tested first because it is itself a ViewGroup, so its own children are
     * never searched.
     */
    private static ArrayList<Spinner> spinners(android.view.View view, ArrayList<Spinner> found) {
        if (view instanceof Spinner) {
            found.add((Spinner) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                spinners(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void settingsAreSavedAndSentWithTheChosenSeller() throws Exception {
        MainActivity main = openMain();
        // Judged by the checks below, index 0 is the language, 1 the notification and 2 the seller
        // for shop 1.
        ArrayList<Spinner> fields = spinners(openFromMenu(main, R.id.menu_settings).getView(), new ArrayList<>());
        assertEquals(4, fields.size());
        assertEquals("English", fields.get(0).getSelectedItem());
        assertEquals("Auto assign", fields.get(2).getSelectedItem());
        assertEquals("George Green", fields.get(3).getSelectedItem());

        // Notification selection 1 comes out as "false" in synch.php and "no" in the preferences;
        // seller selection 2 is seller 12.
        fields.get(1).setSelection(1);
        fields.get(2).setSelection(2);
        // Lets the new selections be taken up before save reads them.
        settle();
        openFromMenu(main, R.id.menu_save);
        waitFor(() -> "Your settings are saved.".equals(dialogMessage()));
        // The save also writes the chosen seller into the local shop table.
        assertEquals("12", MainActivity.db.getArrayHashRecord("SELECT * FROM shop WHERE shop_id='1'").get("shop_user_fk"));
        String synch = ask("synch.php");
        assertTrue(synch.contains("\"my_notification\":\"false\""));
        assertTrue(synch.contains("\"my_shop_id\":\"1\",\"my_shop_name_en\":\"Central shop\",\"my_shop_name_el\":\"Κεντρικό κατάστημα\",\"my_shop_category_id\":\"10\",\"my_shop_choose\":\"true\",\"my_shop_user_id\":\"12\""));
        // The same off state is kept as "no" in the default preferences, though it is sent as
        // "false".
        assertEquals("no", android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("NOTIFICATION", ""));

        // Saved, then left before the answer: the answer is still confirmed.
        ShadowDialog.getLatestDialog().dismiss();
        // Turning notification back on makes the "true" below prove that this second save was
        // sent, even though its screen was left.
        fields.get(1).setSelection(0);
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_save);
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        MainActivity.RootFragment.executePendingTransactions();
        waitFor(() -> "Your settings are saved.".equals(dialogMessage()));
        assertTrue(ask("synch.php").contains("\"my_notification\":\"true\""));
    }

    @Test
    public void aChangedLanguageTellsThatItAppliesOnTheNextStart() throws Exception {
        MainActivity main = openMain();
        ArrayList<Spinner> fields = spinners(openFromMenu(main, R.id.menu_settings).getView(), new ArrayList<>());
        // Selecting the second language is what sets deviceLang to "el", as the last check shows.
        fields.get(0).setSelection(1);
        settle();
        openFromMenu(main, R.id.menu_save);
        waitFor(() -> dialogMessage() != null);
        // With a changed language the message gains a second line; the saves in the other test,
        // with the language unchanged, show only the first.
        assertEquals("Your settings are saved.\nThe language changes when the app starts again.", dialogMessage());
        assertEquals("el", GlobalVar.deviceLang);
    }
}
