/*
 * Shows the FAQ as a table of numbered questions read from the local SQLite `faq` table, and
 * refreshes that table from the server when the user pulls down. onCreateView fills the table from
 * the database at once. read_from_server replaces the stored rows, clears the table and calls
 * read_from_sqlite again. Each row's id is its index in `faqs`, which onClickListener uses to open
 * FAQDetails with that entry's question and answer in the device language. The pull gesture works
 * only while the scroll view sits at the top.
 */
package com.norsalor.mykapos;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQ extends Fragment {
    // --------------------------------------------------------------------------------------
    private ScrollView scr_view;
    private SwipeRefreshLayout swipeContainer;
    private View fgr_view;
    /**
     * Rows are only ever appended by read_from_sqlite, so anyone refilling it must clear it first.
     */
    TableLayout table;
    /**
     * Records from the latest read_from_sqlite, in row order; a row's view id is its position in
     * this list.
     */
    ArrayList<HashMap<String, String>> faqs;
    // --------------------------------------------------------------------------------------
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.faq, container, false);
        // Kept so the refresh listener, which fires long after onCreateView returns, still has the
        // root view to build rows from.
        fgr_view = v;
        table = v.findViewById(R.id.table);
        swipeContainer = v.findViewById(R.id.swipeContainer);
        scr_view = v.findViewById(R.id.scr_view);
        // Pull-to-refresh is only allowed while the list is scrolled to the top
        scr_view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scr_view.getScrollY() == 0)
                    swipeContainer.setEnabled(true);
                else
                    swipeContainer.setEnabled(false);
            }
        });
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                read_from_server(fgr_view);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,R.color.colorAccent);
        // Opening the screen uses only the stored rows; the network is contacted only on a
        // pull-to-refresh.
        read_from_sqlite(v);
        return v;
    }
    // --------------------------------------------------------------------------------------
    void read_from_server(final View v) {
        // Download the FAQ list from the server into the local database
        AsyncHttpClient client = new AsyncHttpClient();
        // The stored username, password and token are sent with every refresh; the shown code only
        // reads these GlobalVar fields and never assigns them.
        RequestParams myparams = new RequestParams();
        myparams.put("username", GlobalVar.deviceUsername);
        myparams.put("password", GlobalVar.devicePassword);
        myparams.put("token", GlobalVar.deviceTokenString);
        client.post(GlobalVar.URL + "faq.php", myparams, new BaseJsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Returning null makes the `response` argument of onSuccess null, so the body is
                // parsed by hand from rawJsonResponse.
                return null;
            }
            @Override
            public void onStart() {}
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The old rows are replaced in one transaction, so a body that fails to parse
                // leaves them as they were.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    MainActivity.db.deleteAll("`faq`");
                    JSONObject res = new JSONObject(rawJsonResponse);
                    // getString gives the array's text whether `my_faq` arrives as a nested array
                    // or as a string holding one, and the text is then parsed again as an array.
                    JSONArray jsonMainNode = new JSONArray(res.getString("my_faq"));
                    ArrayList<String> faq_fields = new ArrayList<String>();
                    ArrayList<String> faq_values = new ArrayList<String>();
                    // An empty array still commits, so after an empty reply every stored FAQ is
                    // deleted and the table is left blank.
                    for (int i = 0; i < jsonMainNode.length(); i++) {
                        // The two lists are reused for each item and refilled in the same order,
                        // so each field name stays at the same index as its value.
                        faq_fields.clear();
                        faq_values.clear();
                        // A missing key here throws JSONException, which discards the whole batch
                        // and not just this item.
                        JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                        // ------------------------------------------------
                        faq_fields.add("faq_id");
                        faq_values.add(jsonChildNode.getString("my_faq_id"));
                        // ------------------------------------------------
                        faq_fields.add("faq_question_en");
                        faq_values.add(jsonChildNode.getString("my_faq_question_en"));
                        // ------------------------------------------------
                        faq_fields.add("faq_answer_en");
                        faq_values.add(jsonChildNode.getString("my_faq_answer_en"));
                        // ------------------------------------------------
                        faq_fields.add("faq_question_el");
                        faq_values.add(jsonChildNode.getString("my_faq_question_el"));
                        // ------------------------------------------------
                        faq_fields.add("faq_answer_el");
                        faq_values.add(jsonChildNode.getString("my_faq_answer_el"));
                        // ------------------------------------------------
                        MainActivity.db.insertItems("`faq`", faq_fields, faq_values);
                    }
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();
                    // Needed because read_from_sqlite appends rows; without it the old rows would
                    // stay above the new ones.
                    table.removeAllViews();
                    swipeContainer.setRefreshing(false);
                    read_from_sqlite(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeContainer.setRefreshing(false);
                } finally {
                    // Runs on every path; the changes are committed only if
                    // setTransactionSuccessful was reached, otherwise SQLite rolls them back.
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // A failed request leaves both the stored rows and the visible table unchanged and
                // only stops the spinner.
                System.out.println(rawJsonData);
                swipeContainer.setRefreshing(false);
            }
            @Override
            public void onRetry(int retryNo) {}
        });
    }
    // --------------------------------------------------------------------------------------
    void read_from_sqlite(final View v) {
        // Pixels per density-independent pixel; on a screen of density 2.0 this is 2, so the rows
        // below are at least 160 px high and the number has 20 px of side padding.
        final int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Read from local sqlite and fill up table
        faqs = MainActivity.db.getArrayHashRecords("SELECT * FROM `faq`");
        for (int i = 0; i < faqs.size(); i++) {
            HashMap<String, String> rec = faqs.get(i);
            TableRow tableRow = new TableRow(v.getContext());
            // The index doubles as the row id so onClickListener can find this record again with
            // faqs.get(v.getId()).
            tableRow.setId(i);
            tableRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tableRow.setOrientation(TableRow.HORIZONTAL);
            tableRow.setGravity(Gravity.CENTER_VERTICAL);
            tableRow.setMinimumHeight(dp * 80);
// --------------------------------------------------------------------------------------------------
            TextView tv_num = new TextView(v.getContext());
            tv_num.setTextColor(Color.BLACK);
            TextView tv_question = new TextView(v.getContext());
            tv_question.setTextColor(Color.BLACK);
            // --------------------------------------------------------------------------------------------------
            tv_num.setText(String.valueOf(i + 1) + ".");
            // The column is picked by language, for example "faq_question_" plus "el" gives
            // "faq_question_el"; only the en and el columns are stored.
            tv_question.setText(rec.get("faq_question_" + GlobalVar.deviceLang));
            // --------------------------------------------------------------------------------------------------
            tv_num.setGravity(Gravity.CENTER_VERTICAL);
            tv_question.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // --------------------------------------------------------------------------------------------------
            tv_num.setTypeface(null, Typeface.BOLD);
            tv_question.setTypeface(null, Typeface.BOLD);
            // --------------------------------------------------------------------------------------------------
            tv_num.setTextSize(15f);
            tv_question.setTextSize(15f);
            // --------------------------------------------------------------------------------------------------
            tv_num.setPadding(dp*10, 0, dp*10, 0);
            // The question takes the full screen width in pixels less 100 px, leaving room for the
            // number column.
            tv_question.setWidth(MainActivity.Resources.getDisplayMetrics().widthPixels -100);
            // --------------------------------------------------------------------------------------------------
            tableRow.addView(tv_num);
            tableRow.addView(tv_question);
            tableRow.setClickable(true);
            tableRow.setOnClickListener(onClickListener);
            table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            // --------------------------------------------------------------------------------------------------
            View line = new View(v.getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
            line.setLayoutParams(params);
            line.setBackgroundColor(Color.BLACK);
            table.addView(line);
        }        
    }
    // ------------------------------------------------------------------------------------------------
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FAQDetails details = new FAQDetails();
            // Relies on `faqs` still matching the rows on screen, which holds because both are
            // rebuilt in the same read_from_sqlite call.
            HashMap<String, String> record = faqs.get(v.getId());
            details.Question = record.get("faq_question_" + GlobalVar.deviceLang);
            details.Answer = record.get("faq_answer_" + GlobalVar.deviceLang);
            // ---------------------------------------------------------------------------------------------
            FragmentTransaction transaction = MainActivity.RootFragment.beginTransaction();
            transaction.replace(MainActivity.RootFragmentID, details, FAQDetails.class.getName());
            transaction.addToBackStack(FAQDetails.class.getName());
            transaction.commit();
        }
    };
    // ------------------------------------------------------------------------------------------------
}
