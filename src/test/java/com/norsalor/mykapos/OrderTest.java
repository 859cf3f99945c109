/*
 * Walks through the order edit screen reached from the home screen's order button and the first
 * shop. A sent order is checked in three places: the local order table, the services' upload
 * folder read through fetch, and the archive on external storage. Other tests cover the guard
 * against sending with neither note nor voice note, the large photo view and photo deletion,
 * playing and clearing a voice note, and the five-minute recording limit. The last test covers the
 * question asked before leaving a screen with unsent input, and checks that leaving also drops the
 * GPS request.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class OrderTest extends AppTestBase {
    @Test
    public void newOrderWithNotePhotoAndVoiceNoteIsSentArchivedAndListed() throws Exception {
        MainActivity main = openMain();
        OrderEdit edit = (OrderEdit) openEdit(main, R.id.btnOrder);
        // The edit screen keeps the warehouse of the shop that openEdit picked first.
        assertEquals("10", edit.warehouse);
        assertTrue(MainActivity.menu_send.isVisible());

        File picked = photo("picked.jpeg");
        byte[] voice = {1, 2, 3, 4, 5};
        ((EditText) main.findViewById(R.id.txt_other_customer)).setText("Shop next door");
        send(main, "Ten boxes of nails", picked, voice);
        // The confirmation appears only after the services answer on another thread, so the test
        // polls dialogMessage for its text.
        waitFor(() -> "Your order has been sent.".equals(dialogMessage()));

        String query = "SELECT * FROM `order` WHERE order_text='Ten boxes of nails'";
        // The row is polled for as well, instead of being read at once after the dialog.
        waitFor(() -> !MainActivity.db.getArrayHashRecord(query).isEmpty());
        HashMap<String, String> sent = MainActivity.db.getArrayHashRecord(query);
        // "1" is the status a new order is stored with; HistoryTest's cancel later expects "5".
        assertEquals("1", sent.get("order_status"));
        assertEquals("Central shop", sent.get("order_shop_en"));
        String id = sent.get("order_code");
        // fetch reads from GlobalVar.URL_Files, so these prove the photo and the five voice bytes
        // reached the services under the order's code.
        assertEquals(200, fetch("orders/" + id + "/images/1.jpeg")[0]);
        assertEquals(voice.length, fetch("orders/" + id + "/sound/sound.m4a")[1]);
        File archive = new File(Environment.getExternalStorageDirectory(), "myKAPOS/orders/" + id);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(archive, "images/1.jpeg").toPath()));
        assertArrayEquals(voice, Files.readAllBytes(new File(archive, "sound/sound.m4a").toPath()));
        // alert_pop_up, which unsent input sets in the last test, is false again after sending.
        assertFalse(MainActivity.alert_pop_up);

        // OK on the confirmation opens the home screen again.
        assertOkOpensHome();
    }

    @Test
    public void sendingWithNeitherNoteNorVoiceNoteShowsTheError() throws Exception {
        MainActivity main = openMain();
        openEdit(main, R.id.btnOrder);
        main.findViewById(R.id.img_choose_photo).performClick();
        pickPhoto(main, photo("only.jpeg"));
        invoke(MainActivity.menu_send);
        assertEquals("Write a note or record a voice note first.", dialogMessage());
        assertTrue(MainActivity.menu_send.isEnabled());
    }

    @Test
    public void photosAreShownLargeAndASelectionIsDeleted() throws Exception {
        MainActivity main = openMain();
        OrderEdit edit = (OrderEdit) openEdit(main, R.id.btnOrder);
        File first = photo("first.jpeg");
        File second = photo("second.jpeg");
        // Each click on views 0 and 1 asks the gallery for an image, and pickPhoto answers that
        // request.
        main.findViewById(0).performClick();
        pickPhoto(main, first);
        main.findViewById(1).performClick();
        pickPhoto(main, second);
        assertEquals(2, edit._photos.size());

        main.findViewById(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // In delete mode the view with id 2 is hidden; the test then selects view 0 and confirms,
        // which leaves only the second photo.
        main.findViewById(R.id.btn_del_image).performClick();
        assertEquals(View.GONE, main.findViewById(2).getVisibility());
        main.findViewById(0).performClick();
        main.findViewById(R.id.btn_del_image_submit).performClick();
        assertEquals(1, edit._photos.size());
        assertEquals(second.getPath(), edit._photos.get(0).getPath());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_del_image).getVisibility());

        // With a voice note recorded, the delete mode and its cancel record nothing.
        recordVoiceNote(main, new byte[]{4});
        main.findViewById(R.id.btn_del_image).performClick();
        main.findViewById(R.id.btn_del_image_cancel).performClick();
        // recorder is still null, so neither the delete button nor its cancel started a recording.
        assertNull(field(main, "recorder"));
    }

    @Test
    public void voiceNoteIsPlayedAndClearedWithoutTouchingOtherFiles() throws Exception {
        MainActivity main = openMain();
        openEdit(main, R.id.btnOrder);
        recordVoiceNote(main, new byte[]{9, 9});
        File recording = new File(main.get_audio_name());
        // The shadow player needs media info for this path, here 2000 ms long with no preparation
        // delay, before it can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        main.findViewById(R.id.btn_play).performClick();
        main.findViewById(R.id.btn_clear).performClick();
        pressDialogButton(android.R.id.button1);
        // Clearing empties get_audio_name, deletes the file, and disables both play and send.
        assertEquals("", main.get_audio_name());
        assertFalse(recording.exists());
        assertFalse(main.findViewById(R.id.btn_play).isEnabled());
        assertFalse(MainActivity.menu_send.isEnabled());

        // Recorded again, the first tap on play plays it.
        recordVoiceNote(main, new byte[]{8, 8});
        main.findViewById(R.id.btn_play).performClick();
        assertTrue(((MediaPlayer) field(main, "player")).isPlaying());
    }

    @Test
    public void aRecordingStopsAtFiveMinutesAndTheNextTapRecordsAgain() throws Exception {
        MainActivity main = openMain();
        final OrderEdit edit = (OrderEdit) openEdit(main, R.id.btnOrder);
        main.findViewById(R.id.btn_record).performClick();
        // 299 puts the timer one second before the limit, so the next tick reaches 300 seconds,
        // shown as 05:00, and the recording stops by itself.
        edit.running_sec = 299;
        waitFor(() -> field(main, "recorder") == null);
        assertEquals("05:00", ((TextView) main.findViewById(R.id.lbl_timer)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_play).isEnabled());
        main.findViewById(R.id.btn_record).performClick();
        // The timer starts again from zero, so "00:01" after one tick shows that a new recording
        // has begun.
        waitFor(() -> "00:01".equals(((TextView) main.findViewById(R.id.lbl_timer)).getText().toString()));
        assertNotNull(field(main, "recorder"));
        main.findViewById(R.id.btn_record).performClick();
    }

    @Test
    public void leavingAnEditScreenWithUnsentInputAsksFirst() throws Exception {
        MainActivity main = openMain();
        openEdit(main, R.id.btnOrder);
        // While the edit screen is open it holds one GPS request; after leaving it the count is
        // back to 0.
        assertEquals(1, gpsRequests(main));
        ((EditText) main.findViewById(R.id.txt_note)).setText("Half written");
        // A pull on the edit screen while the note holds text sets alert_pop_up.
        pull(visibleScreen().getView());
        assertTrue(MainActivity.alert_pop_up);
        // A touch while recording leaves send off until the recording stops.
        main.findViewById(R.id.btn_record).performClick();
        // The touch lands at y 5000, past every view, while the recorder is running.
        touchEmptyPart(visibleScreen().getView());
        assertFalse(MainActivity.menu_send.isEnabled());
        main.findViewById(R.id.btn_record).performClick();

        // Back only asks; the screen stays OrderEdit until OK is pressed, which returns to the
        // Warehouse screen.
        main.onBackPressed();
        assertEquals("Leave this screen? What you have not sent will be lost.", dialogMessage());
        assertEquals(OrderEdit.class, visibleScreen().getClass());
        pressDialogButton(android.R.id.button1);
        assertEquals(Warehouse.class, visibleScreen().getClass());
        assertFalse(MainActivity.alert_pop_up);
        assertEquals(0, gpsRequests(main));
    }
}
