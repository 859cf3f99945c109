package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norsalor.mykapos.Helper.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    @Test
    public void logInStoresTheUserAndTheNextStartGoesStraightToHome() throws Exception {
        MainActivity main = openMain();
        assertEquals("demo", MainActivity.db.getArrayHashRecord("SELECT * FROM user").get("user_name"));
        assertEquals(OrderOrRequest.class, MainActivity.RootFragment.findFragmentById(MainActivity.RootFragmentID).getClass());
        assertTrue(DatabaseHelper.checkStaticDataBase());

        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(again.get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsLoginFailed() throws Exception {
        final ActivityController<LoginActivity> login = logIn("demo", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(!login.get().isFinishing());
        assertTrue(!DatabaseHelper.checkStaticDataBase());
    }
}
