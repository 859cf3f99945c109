/*
 * Covers the order history list and the order view opened from it. The first test empties the
 * order table so the list starts on its empty view; a pull then fills it from the services, and a
 * photo found on the phone opens a dialog. The second sends an order through the edit screen and
 * deletes its cached photo and voice note from external storage. Opening that order from the
 * history must then download both again. Finally it cancels the order through the menu and the
 * confirmation dialog.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class HistoryTest extends AppTestBase {
    @Test
    public void anEmptyOrderHistoryIsFilledByAPull() throws Exception {
        MainActivity main = openMain();
        // openMain waits until at least one order row exists, so the table is cleared here to
        // reach the empty state.
        MainActivity.db.deleteAll("`order`");
        final OrderHistory history = (OrderHistory) openFromMenu(main, R.id.menu_order_history);
        assertEquals("Order history", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rv).getVisibility());

        pull(main.findViewById(R.id.swipeContainer));
        waitFor(() -> history.orders.size() == 1);
        settle();
        RecyclerView list = main.findViewById(R.id.rv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Order no: O-1", ((TextView) list.getChildAt(0).findViewById(R.id.history_name)).getText().toString());
        assertEquals("Invoiced", ((TextView) list.getChildAt(0).findViewById(R.id.history_status)).getText().toString());

        // Of its photos only the second is on this phone: a tap on it shows it.
        File second = new File(Environment.getExternalStorageDirectory(), "myKAPOS/orders/1/images/2.jpeg");
        second.getParentFile().mkdirs();
        Files.copy(photo("second.jpeg").toPath(), second.toPath());
        // tap sends the down and up events to the list at the centre of the row, not a click on
        // the row view.
        tap(list, list.getChildAt(0));
        // The view with id 1 is expected to open a dialog because its photo file was copied into
        // place just above.
        main.findViewById(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSentOrderIsViewedWithItsDownloadedMediaAndCancelled() throws Exception {
        MainActivity main = openMain();
        openEdit(main, R.id.btnOrder);
        send(main, "A crate of bolts", photo("crate.jpeg"), new byte[]{7, 7, 7});
        waitFor(() -> MainActivity.db.getArrayHashRecords("SELECT * FROM `order`").size() == 2);
        // The send confirmation is dismissed so that the later dialog checks see only dialogs
        // opened after it.
        ShadowDialog.getLatestDialog().dismiss();
        // A new phone: nothing of the order is cached.
        File archive = new File(Environment.getExternalStorageDirectory(), "myKAPOS/orders/2");
        for (String name : new String[]{"images/1.jpeg", "sound/sound.m4a"}) {
            assertTrue(new File(archive, name).delete());
        }

        openFromMenu(main, R.id.menu_order_history);
        RecyclerView list = main.findViewById(R.id.rv);
        // Child 1 is asserted below to be order 2, the one just sent; child 0 is the seeded order.
        tap(list, list.getChildAt(1));
        final OrderView view = (OrderView) visibleScreen();
        assertEquals("2", view.id);
        assertTrue(MainActivity.menu_cancel.isVisible());
        assertEquals("A crate of bolts", ((TextView) main.findViewById(R.id.txt_note)).getText().toString());
        assertEquals("Pending", ((TextView) main.findViewById(R.id.txt_status)).getText().toString());
        assertEquals("Central shop", ((TextView) main.findViewById(R.id.txt_shop)).getText().toString());
        // The photo and the voice note are downloaded off the main thread, so the test waits until
        // one photo is loaded and the play button shows.
        waitFor(() -> view._photos.size() == 1 && main.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.no_photos).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_sound).getVisibility());
        assertTrue(new File(archive, "images/1.jpeg").exists());
        assertEquals(new File(archive, "sound/sound.m4a").getPath(), main.get_audio_name());
        main.findViewById(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        invoke(MainActivity.menu_cancel);
        pressDialogButton(android.R.id.button1);
        // Status "5" is what the stored row holds once the cancel has gone through; the change
        // arrives asynchronously, hence waitFor.
        waitFor(() -> "5".equals(MainActivity.db.getArrayHashRecord("SELECT * FROM `order` WHERE order_code='2'").get("order_status")));
    }
}
