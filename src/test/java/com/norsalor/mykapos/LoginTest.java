/*
 * Tests the login and forgotten-password screens against the seeded services. A login stores the
 * user, and a later start skips the login and goes home in the language kept in default shared
 * preferences. A refused login leaves no database behind. The forgot screen closes only for a name
 * the services know, frees its button again when nothing answers, and checks the name's length
 * before sending. The store version set on CheckNewAppVersion decides whether an update notice
 * appears, and both screens' web links start view intents.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.norsalor.mykapos.Helper.DatabaseHelper;
import com.vansuita.library.CheckNewAppVersion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    @Test
    public void logInStoresTheUserAndTheNextStartGoesStraightHomeInTheSavedLanguage() throws Exception {
        openMain();
        assertEquals("demo", MainActivity.db.getArrayHashRecord("SELECT * FROM user").get("user_name"));
        // After the login, the home screen's first fragment is OrderOrRequest.
        assertEquals(OrderOrRequest.class, visibleScreen().getClass());
        assertEquals("demo", GlobalVar.deviceUsername);

        // commit writes the preference before the next login screen is built; the last assert
        // expects that screen to copy it into GlobalVar.deviceLang.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("LANGUAGE", "el").commit();
        // A newer version in the store: the login screen has already closed, so it shows no notice.
        CheckNewAppVersion.setStoreVersion("1.10");
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        // With a stored user, this login screen finishes on its own and starts the home screen.
        // dialogMessage gives null because no dialog is left showing.
        assertTrue(again.get().isFinishing());
        assertNull(dialogMessage());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("el", GlobalVar.deviceLang);
    }

    @Test
    public void aRefusedLogInShowsLoginFailedAndStoresNothing() throws Exception {
        final ActivityController<LoginActivity> login = logIn("demo", "wrong");
        // The refusal comes back asynchronously, so the test waits for a toast rather than
        // settling once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.get().isFinishing());
        // startServices deleted the database before the test, so false here means the refused
        // login created none.
        assertFalse(DatabaseHelper.checkStaticDataBase());
    }

    /**
     * Opens the forgot screen the way the login link does, by building it from the intent the
     * login screen started for a result. It then types the name and presses the button. It returns
     * without waiting, so each caller polls for the outcome it expects.
     */
    private static ActivityController<ForgotActivity> askForPassword(String username) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.link_signup).performClick();
        Intent forgot = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        ActivityController<ForgotActivity> screen = Robolectric.buildActivity(ForgotActivity.class, forgot).setup();
        ((EditText) screen.get().findViewById(R.id.input_username)).setText(username);
        screen.get().findViewById(R.id.btn_signup).performClick();
        return screen;
    }

    @Test
    public void forgottenPasswordClosesForAKnownNameAndStaysForAnUnknownOne() throws Exception {
        final ActivityController<ForgotActivity> known = askForPassword("demo");
        waitFor(() -> known.get().isFinishing());
        assertEquals("You will get your password to your mobile soon", ShadowToast.getTextOfLatestToast());

        // The reset makes the next waitFor react only to the toast for the unknown name, not to
        // the one left from the first request.
        ShadowToast.reset();
        final ActivityController<ForgotActivity> unknown = askForPassword("nobody");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast is the same for a known and an unknown name; only whether the screen finishes
        // tells them apart.
        assertEquals("You will get your password to your mobile soon", ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.get().isFinishing());

        // No answer at all: the progress closes and the button can be pressed again.
        servicesUnreachable();
        final ActivityController<ForgotActivity> offline = askForPassword("demo");
        // The button being enabled again marks the failed request as over.
        waitFor(() -> offline.get().findViewById(R.id.btn_signup).isEnabled());
        assertNull(dialogMessage());
        assertFalse(offline.get().isFinishing());
    }

    @Test
    public void aUsernameUnderThreeCharactersShowsItsErrorAndSendsNothing() throws Exception {
        // "ab" is one character short of the three that the error text asks for.
        ActivityController<ForgotActivity> screen = askForPassword("ab");
        settle();
        assertEquals("at least 3 characters", ((EditText) screen.get().findViewById(R.id.input_username)).getError().toString());
        assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void aNewerVersionInTheStoreShowsTheNoticeWithItsButton() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        // startServices set the store version to null, so no notice dialog has been made at all.
        assertNull(ShadowDialog.getLatestDialog());

        CheckNewAppVersion.setStoreVersion("1.10");
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        assertEquals("A new version of the app is available.", dialogMessage());
        pressDialogButton(android.R.id.button1);
        Intent store = shadowOf(login.get()).getNextStartedActivity();
        // The notice's positive button starts a market intent for the app's own package id.
        assertEquals("market://details?id=com.norsalor.mykapos", store.getDataString());
    }

    @Test
    public void webLinksOpenTheBrowserFromBothScreens() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.link_web).performClick();
        Intent browse = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.shop.example/", browse.getDataString());

        ActivityController<ForgotActivity> forgot = Robolectric.buildActivity(ForgotActivity.class).setup();
        forgot.get().findViewById(R.id.link_web).performClick();
        assertEquals("http://www.website.example/", shadowOf(forgot.get()).getNextStartedActivity().getDataString());
    }
}
