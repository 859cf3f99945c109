package com.norsalor.mykapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class OrderFlowTest extends AppTestBase {
    /** Home, order, the first chosen shop: the new order screen. */
    private static OrderEdit openOrderEdit(MainActivity main) throws Exception {
        main.findViewById(R.id.btnOrder).performClick();
        settle();
        ListView shops = (ListView) visibleScreen().getView();
        assertEquals("Central shop", shops.getAdapter().getItem(0));
        shops.performItemClick(shops.getChildAt(0), 0, 0);
        settle();
        return (OrderEdit) visibleScreen();
    }

    @Test
    public void newOrderWithNotePhotoAndVoiceNoteIsSentArchivedAndListed() throws Exception {
        MainActivity main = openMain();
        OrderEdit edit = openOrderEdit(main);
        assertEquals("10", edit.warehouse);
        assertTrue(MainActivity.menu_send.isVisible());

        main.findViewById(R.id.img_choose_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = photo("picked.jpeg");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, edit._photos.size());

        main.findViewById(R.id.btn_record).performClick();
        main.findViewById(R.id.btn_record).performClick();
        String recording = main.get_audio_name();
        assertTrue(recording.endsWith(".m4a"));
        byte[] voice = {1, 2, 3, 4, 5};
        Files.write(new File(recording).toPath(), voice);
        assertTrue(main.findViewById(R.id.btn_play).isEnabled());

        ((EditText) main.findViewById(R.id.txt_note)).setText("Ten boxes of nails");
        invoke(MainActivity.menu_send);
        waitFor(() -> "Your order has been sent.".equals(dialogMessage()));

        HashMap<String, String> sent = MainActivity.db.getArrayHashRecord("SELECT * FROM `order` WHERE order_text='Ten boxes of nails'");
        waitFor(() -> !MainActivity.db.getArrayHashRecord("SELECT * FROM `order` WHERE order_text='Ten boxes of nails'").isEmpty());
        sent = MainActivity.db.getArrayHashRecord("SELECT * FROM `order` WHERE order_text='Ten boxes of nails'");
        assertEquals("1", sent.get("order_status"));
        assertEquals("Central shop", sent.get("order_shop_en"));
        String id = sent.get("order_code");
        assertEquals(200, fetch("orders/" + id + "/images/1.jpeg")[0]);
        assertEquals(voice.length, fetch("orders/" + id + "/sound/sound.m4a")[1]);
        File archive = new File(Environment.getExternalStorageDirectory(), "myKAPOS/orders/" + id);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(archive, "images/1.jpeg").toPath()));
        assertArrayEquals(voice, Files.readAllBytes(new File(archive, "sound/sound.m4a").toPath()));
    }

    @Test
    public void sendingWithNeitherNoteNorVoiceNoteShowsTheError() throws Exception {
        MainActivity main = openMain();
        openOrderEdit(main);
        invoke(MainActivity.menu_send);
        assertEquals("Write a note or record a voice note first.", dialogMessage());
        assertTrue(MainActivity.menu_send.isEnabled());
    }
}
