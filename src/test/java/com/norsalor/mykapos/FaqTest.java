package com.norsalor.mykapos;

import static org.junit.Assert.assertEquals;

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
        waitFor(() -> table.getChildCount() == 4);
        table.getChildAt(2).performClick();
        settle();
        assertEquals(FAQDetails.class, visibleScreen().getClass());
        assertEquals("Can I cancel an order?", ((TextView) main.findViewById(R.id.txt_question)).getText().toString());
        assertEquals("Yes, while it is still pending.", ((TextView) main.findViewById(R.id.txt_answer)).getText().toString());
    }
}
