package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import services.PhpServices;

/**
 * Starts the services' stand-in for each test, points the app at it and starts from a device
 * without the app's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public abstract class AppTestBase {
    protected PhpServices services;
    private HttpServer fixedAnswer;
    /** The home screen's controller, once openMain has opened it. */
    protected static ActivityController<MainActivity> mainScreen;

    @Before
    public void startServices() throws Exception {
        if (MainActivity.db != null) {
            MainActivity.db.close();
        }
        DatabaseHelper.deleteDataBase();
        services = new PhpServices("stubs/services-seed.txt").start(0);
        GlobalVar.URL = services.url();
        GlobalVar.URL_Files = services.url() + "uploads/";
        GlobalVar.deviceNotification = "yes";
        MainActivity.alert_pop_up = false;
        CheckNewAppVersion.setStoreVersion(null);
    }

    @After
    public void stopServices() {
        services.stop();
        if (fixedAnswer != null) {
            fixedAnswer.stop(0);
        }
    }

    /** Points the app at a server that answers every service with body. */
    protected void servicesAnswer(final String body) throws Exception {
        fixedAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixedAnswer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixedAnswer.start();
        GlobalVar.URL = "http://127.0.0.1:" + fixedAnswer.getAddress().getPort() + "/";
    }

    /** Points the app at a port of this machine where nothing answers. */
    protected static void servicesUnreachable() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            GlobalVar.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    /** How many GPS location requests are registered, as the screens that read the location make them. */
    protected static int gpsRequests(MainActivity main) {
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** A private field's value, such as MainActivity's recorder. */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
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

    /** Lets pending work, layout and animations run. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Logs in from the login screen; returns the login screen's controller. */
    protected static ActivityController<LoginActivity> logIn(String username, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.input_username)).setText(username);
        ((EditText) login.get().findViewById(R.id.input_password)).setText(password);
        login.get().findViewById(R.id.btn_login).performClick();
        return login;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in as the seeded customer and opens the home screen, once its start has synched. */
    protected static MainActivity openMain() throws Exception {
        final ActivityController<LoginActivity> login = logIn("demo", "demo1234");
        waitFor(() -> login.get().isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainScreen.get();
        waitFor(() -> MainActivity.menu_send != null
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM shop_user").isEmpty()
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM `order`").isEmpty()
                && !MainActivity.db.getArrayHashRecords("SELECT * FROM request").isEmpty());
        return main;
    }

    protected static Fragment visibleScreen() {
        return MainActivity.RootFragment.findFragmentById(MainActivity.RootFragmentID);
    }

    /** Picks a menu item as a person would. */
    protected static Fragment openFromMenu(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        settle();
        return visibleScreen();
    }

    /** Runs the listener that a screen set on a menu item. */
    protected static void invoke(MenuItem item) {
        ((MenuItemImpl) item).invoke();
        settle();
    }

    /** Home, then "order" or "request", then the first chosen shop. */
    protected static Fragment openEdit(MainActivity main, int homeButton) {
        main.findViewById(homeButton).performClick();
        settle();
        ListView shops = (ListView) visibleScreen().getView();
        shops.performItemClick(shops.getChildAt(0), 0, 0);
        settle();
        return visibleScreen();
    }

    /** Picks photo in the gallery after the screen asked for images. */
    protected static void pickPhoto(MainActivity main, File photo) {
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Records a voice note; the recorder here writes no file, so voice stands for what it heard. */
    protected static void recordVoiceNote(MainActivity main, byte[] voice) throws Exception {
        main.findViewById(R.id.btn_record).performClick();
        main.findViewById(R.id.btn_record).performClick();
        Files.write(new File(main.get_audio_name()).toPath(), voice);
    }

    /** Fills the open edit screen with a note, a photo and a voice note, and sends it. */
    protected static void send(MainActivity main, String note, File photo, byte[] voice) throws Exception {
        main.findViewById(R.id.img_choose_photo).performClick();
        pickPhoto(main, photo);
        recordVoiceNote(main, voice);
        ((EditText) main.findViewById(R.id.txt_note)).setText(note);
        invoke(MainActivity.menu_send);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses OK on the dialog shown last and checks that it opens the home screen. */
    protected static void assertOkOpensHome() {
        while (nextStarted() != null) {
        }
        pressDialogButton(android.R.id.button1);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Presses a button (android.R.id.button1 is the positive one) of the dialog shown last. */
    protected static void pressDialogButton(int button) {
        ((Button) ShadowDialog.getLatestDialog().findViewById(button)).performClick();
        settle();
    }

    /** A tap on view, given to its parent. */
    protected static void tap(View parent, View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A touch on screen where none of its views is, such as to hide the keyboard. */
    protected static void touchEmptyPart(View screen) {
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5000, 0));
        settle();
    }

    /** Pulls the list down from its top, as for a refresh. */
    protected static void pull(View swipe) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 8; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 485, 0));
        settle();
        // The spinner's animation ends as the screen is drawn, which does not happen here: its end
        // is given to the spinner, and the refresh starts there.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
            View child = ((ViewGroup) swipe).getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(child);
            }
        }
        settle();
    }

    /** Writes a small JPEG photo, as a gallery holds it. */
    protected static File photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Status code and length of the services' file at path under uploads/. */
    protected static int[] fetch(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalVar.URL_Files + path).openConnection();
        int code = c.getResponseCode();
        return new int[]{code, code == 200 ? c.getInputStream().readAllBytes().length : 0};
    }

    /** What the services answer the logged-in customer at service. */
    protected static String ask(String service) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalVar.URL + service).openConnection();
        c.setDoOutput(true);
        String form = "username=" + GlobalVar.deviceUsername + "&password=" + GlobalVar.devicePassword
                + "&token=" + URLEncoder.encode(GlobalVar.deviceTokenString, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
