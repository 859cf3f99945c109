/*
 * Exercises the FAQ screen opened from the home screen's menu, where a pull on the swipe container
 * fetches entries into a table. One test follows a tapped row to the detail screen and across a
 * recreate. The other checks that a malformed reply, and then a port where nothing answers, leave
 * the table and the stored rows as they were.
 */
package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

public class FaqTest extends AppTestBase {
    @Test
    public void anEmptyFaqIsFetchedByAPullAndATapShowsQuestionAndAnswer() throws Exception {
        MainActivity main = openMain();
        final TableLayout table = openFromMenu(main, R.id.menu_faq).getView().findViewById(R.id.table);
        assertEquals(0, table.getChildCount());

        pull(main.findViewById(R.id.swipeContainer));
        // The reply arrives on another thread, so waitFor idles the main looper until the four
        // rows are there.
        waitFor(() -> table.getChildCount() == 4);
        table.getChildAt(2).performClick();
        settle();
        assertEquals(FAQDetails.class, visibleScreen().getClass());
        assertEquals("Can I cancel an order?", ((TextView) main.findViewById(R.id.txt_question)).getText().toString());
        assertEquals("Yes, while it is still pending.", ((TextView) main.findViewById(R.id.txt_answer)).getText().toString());

        // Turned, the screen is made again and still shows the entry.
        mainScreen.recreate();
        settle();
        assertEquals("Can I cancel an order?", ((TextView) mainScreen.get().findViewById(R.id.txt_question)).getText().toString());
        assertEquals("Yes, while it is still pending.", ((TextView) mainScreen.get().findViewById(R.id.txt_answer)).getText().toString());
    }

    @Test
    public void aBadReplyOrNoNetworkKeepsTheListAndStopsTheSpinner() throws Exception {
        MainActivity main = openMain();
        final TableLayout table = openFromMenu(main, R.id.menu_faq).getView().findViewById(R.id.table);
        final SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        pull(swipe);
        waitFor(() -> table.getChildCount() == 4);

        // The fixed reply's only entry carries just an id; the asserts expect the two stored faq
        // rows and the four table rows to stay unchanged.
        servicesAnswer("{\"my_faq\":[{\"my_faq_id\":\"9\"}]}");
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, MainActivity.db.getArrayHashRecords("SELECT * FROM `faq`").size());
        assertEquals(4, table.getChildCount());

        // The port was closed before this pull, so the request fails to connect instead of getting
        // any reply.
        servicesUnreachable();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(4, table.getChildCount());
    }
}
