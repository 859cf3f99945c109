package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norsalor.mykapos.Helper.DatabaseHelper;
import com.vansuita.library.CheckNewAppVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import services.PhpServices;

/**
 * Starts the services' stand-in for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public abstract class AppTestBase {
    protected PhpServices services;

    @Before
    public void startServices() throws Exception {
        if (MainActivity.db != null) {
            MainActivity.db.close();
        }
        DatabaseHelper.deleteDataBase();
        services = new PhpServices("stubs/services-seed.txt").start(0);
        GlobalVar.URL = services.url();
        GlobalVar.URL_Files = services.url() + "uploads/";
        GlobalVar.deviceLang = "en";
        GlobalVar.deviceNotification = "yes";
        MainActivity.alert_pop_up = false;
        CheckNewAppVersion.setStoreVersion(null);
    }

    @After
    public void stopServices() {
        services.stop();
    }

    /** Runs the main looper until condition holds (the services answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs in as username from the login screen; returns the login screen's controller. */
    protected static ActivityController<LoginActivity> logIn(String username, String password) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.input_username)).setText(username);
        ((EditText) login.get().findViewById(R.id.input_password)).setText(password);
        login.get().findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in as the seeded customer and opens the home screen, with the services' data synched. */
    protected static MainActivity openMain() throws Exception {
        final ActivityController<LoginActivity> login = logIn("demo", "demo1234");
        waitFor(() -> login.get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> MainActivity.menu_send != null
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM shop_user").isEmpty()
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM `order`").isEmpty()
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM request").isEmpty());
        return main;
    }

    /** The message of the dialog shown last, or null when it has none. */
    protected static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static android.support.v4.app.Fragment visibleScreen() {
        return MainActivity.RootFragment.findFragmentById(MainActivity.RootFragmentID);
    }

    /** Status code and size of a GET of the services' file at path (under uploads/). */
    protected static int[] fetch(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(GlobalVar.URL_Files + path).openConnection();
        int code = c.getResponseCode();
        return new int[]{code, code == 200 ? c.getInputStream().readAllBytes().length : 0};
    }

    /** Writes a small JPEG photo to a file, as a gallery would hold it. */
    protected static java.io.File photo(String name) throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static void invoke(android.view.MenuItem item) {
        ((MenuItemImpl) item).invoke();
    }

    /** A tap (down, then up) at the middle of view, given to its parent. */
    protected static void tap(View parent, View view) {
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
