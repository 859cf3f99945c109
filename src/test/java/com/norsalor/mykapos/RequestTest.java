/*
 * Tests the request screens under Robolectric across three flows. The first sends a request with a
 * note, a photo and a voice note, then finds it in the local table, in the services' files and in
 * the archive on external storage, and views and cancels it from the history. The second covers
 * the recorder: the five-minute limit, the photo buttons and the send item staying off. The third
 * opens an in-progress request with its answer and turns it into an order. Sending finishes
 * asynchronously, so the tests wait on dialog texts or database rows rather than asserting
 * straight away.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class RequestTest extends AppTestBase {
    @Test
    public void newRequestWithNotePhotoAndVoiceNoteIsSentArchivedAndListed() throws Exception {
        MainActivity main = openMain();
        RequestEdit edit = (RequestEdit) openEdit(main, R.id.btnRequest);
        assertEquals("10", edit.warehouse);
        // The three sound bytes given here are what the fetch of sound.m4a counts below.
        send(main, "Do you have red paint?", photo("sample.jpeg"), new byte[]{3, 1, 4});
        waitFor(() -> "Your request has been sent.".equals(dialogMessage()));

        String query = "SELECT * FROM request WHERE request_text='Do you have red paint?'";
        // The row may be written after the confirmation shows, so it is waited for as well.
        waitFor(() -> !MainActivity.db.getArrayHashRecord(query).isEmpty());
        // No GPS request is counted once the request is sent, against one while editing in the
        // next test.
        assertEquals(0, gpsRequests(main));
        String id = MainActivity.db.getArrayHashRecord(query).get("request_code");
        // Both files are read back under the request's code: the photo answers 200 and the sound
        // gives 3, as many as the bytes sent.
        assertEquals(200, fetch("requests/" + id + "/images/1.jpeg")[0]);
        assertEquals(3, fetch("requests/" + id + "/sound/sound.m4a")[1]);
        // A copy is kept under myKAPOS/requests/<code> on external storage, and the history view
        // reads the media from there.
        File archive = new File(Environment.getExternalStorageDirectory(), "myKAPOS/requests/" + id);
        assertTrue(new File(archive, "images/1.jpeg").exists());

        // OK on the confirmation opens the home screen again.
        assertOkOpensHome();

        // Viewed from the history with its archived media, then cancelled while pending.
        openFromMenu(main, R.id.menu_request_history);
        RecyclerView list = main.findViewById(R.id.rv);
        // The new request is the history list's second row.
        tap(list, list.getChildAt(1));
        RequestView view = (RequestView) visibleScreen();
        assertEquals(1, view._photos.size());
        // The audio path is the archived file, not a download.
        assertEquals(new File(archive, "sound/sound.m4a").getPath(), main.get_audio_name());
        // A pending request offers no conversion to an order; the in-progress request in the last
        // test does.
        assertEquals(View.GONE, main.findViewById(R.id.btn_to_order).getVisibility());
        invoke(MainActivity.menu_cancel);
        // button1 is the dialog's positive button, which confirms the cancel; the row then reaches
        // status "5".
        pressDialogButton(android.R.id.button1);
        waitFor(() -> "5".equals(MainActivity.db.getArrayHashRecord(query).get("request_status")));
    }

    @Test
    public void recordingIsStoppedByThePhotoButtonsAndAtFiveMinutesAndKeepsSendOff() throws Exception {
        MainActivity main = openMain();
        final RequestEdit edit = (RequestEdit) openEdit(main, R.id.btnRequest);
        // One GPS request is counted while the request is being edited.
        assertEquals(1, gpsRequests(main));
        ((EditText) main.findViewById(R.id.txt_note)).setText("Blue tiles?");
        main.findViewById(R.id.btn_record).performClick();
        // While recording, send stays disabled even after a touch on an empty part of the screen.
        touchEmptyPart(edit.getView());
        assertFalse(MainActivity.menu_send.isEnabled());
        // At 299 s the next timer tick reaches 300 s, the five-minute limit, so the recorder stops
        // and is cleared, and the label shows "05:00".
        edit.running_sec = 299;
        waitFor(() -> field(main, "recorder") == null);
        assertEquals("05:00", ((TextView) main.findViewById(R.id.lbl_timer)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_play).isEnabled());

        // The next tap records; after it stops, the delete mode and its cancel record nothing.
        main.findViewById(R.id.btn_record).performClick();
        // Waiting for one full second means the recorder has really started before the next taps.
        waitFor(() -> "00:01".equals(((TextView) main.findViewById(R.id.lbl_timer)).getText().toString()));
        assertNotNull(field(main, "recorder"));
        // A second tap stops the recording, and then the photo picker is used.
        main.findViewById(R.id.btn_record).performClick();
        main.findViewById(R.id.img_choose_photo).performClick();
        pickPhoto(main, photo("tiles.jpeg"));
        main.findViewById(R.id.btn_del_image).performClick();
        assertNull(field(main, "recorder"));
        main.findViewById(R.id.btn_del_image_cancel).performClick();
        assertNull(field(main, "recorder"));
    }

    @Test
    public void aRequestInProgressShowsItsAnswerAndConvertsToAnOrder() throws Exception {
        // Of the request's photos only the second is on this phone.
        File second = new File(Environment.getExternalStorageDirectory(), "myKAPOS/requests/1/images/2.jpeg");
        second.getParentFile().mkdirs();
        Files.copy(photo("second.jpeg").toPath(), second.toPath());
        MainActivity main = openMain();
        openFromMenu(main, R.id.menu_request_history);
        RecyclerView list = main.findViewById(R.id.rv);
        assertEquals("In progress", ((TextView) list.getChildAt(0).findViewById(R.id.history_status)).getText().toString());
        tap(list, list.getChildAt(0));
        assertEquals(RequestView.class, visibleScreen().getClass());
        assertEquals("120 euros for ten", ((TextView) main.findViewById(R.id.txt_answer)).getText().toString());
        assertEquals("George Green", ((TextView) main.findViewById(R.id.txt_seller)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_to_order).getVisibility());
        // The view with id 1 opens a dialog, which is dismissed before going on.
        main.findViewById(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Back from the order screen and on to it again, the order takes that photo once.
        main.findViewById(R.id.btn_to_order).performClick();
        settle();
        // Pressing back on the order screen asks for confirmation; the positive button returns to
        // the request view.
        main.onBackPressed();
        pressDialogButton(android.R.id.button1);
        assertEquals(RequestView.class, visibleScreen().getClass());

        main.findViewById(R.id.btn_to_order).performClick();
        settle();
        OrderEdit order = (OrderEdit) visibleScreen();
        // After two visits the order still holds one photo: the local one, taken once.
        assertEquals(1, order._photos.size());
        // The order's note starts as the request's text.
        assertEquals("Price for ten drills?", ((EditText) main.findViewById(R.id.txt_note)).getText().toString());
        invoke(MainActivity.menu_send);
        waitFor(() -> "Your order has been sent.".equals(dialogMessage()));
        String query = "SELECT * FROM `order` WHERE order_text='Price for ten drills?'";
        waitFor(() -> !MainActivity.db.getArrayHashRecord(query).isEmpty());
        HashMap<String, String> sent = MainActivity.db.getArrayHashRecord(query);
        // The order goes to the request's shop and seller, and request_id ties it to request 1.
        assertEquals("Harbour shop", sent.get("order_shop_en"));
        assertEquals("George Green", sent.get("order_user_en"));
        assertEquals("1", order.request_id);
    }
}
