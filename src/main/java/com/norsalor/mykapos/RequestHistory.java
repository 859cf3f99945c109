/*
 * Lists the user's service requests from the local `request` table and keeps that table in step
 * with the server. onCreateView binds the list to a fresh read of the table and opens a request's
 * detail screen on tap. It also wires the swipe gesture to read_from_server. Both server methods
 * post the device credentials to get_requests.php and, on success, replace every row of the table
 * inside one database transaction. Only read_from_server then stops the spinner and reloads the
 * list through read_from_sqlite, so the static variant needs no fragment and leaves any shown list
 * as it was.
 */
package com.norsalor.mykapos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norsalor.mykapos.Helper.EmptyRecyclerView;
import com.norsalor.mykapos.Helper.RecyclerItemClickListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHistory extends Fragment {
    private EmptyRecyclerView mRecyclerView;
    private View emptyView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows are held as column-name maps. The tap listener reads this field at tap time, so after
     * read_from_sqlite replaces it, tapped positions match the new adapter.
     */
    ArrayList<HashMap<String, String>> requests;
    private SwipeRefreshLayout swipeContainer;
    private ScrollView scr_view;
    /**
     * Root of the inflated layout, kept so the swipe listener can hand it to read_from_server.
     */
    private View fgr_view;

    /**
     * Gives callers the view inflated by the last onCreateView, or null before it has run.
     */
    public View getPrivateView() {
        return fgr_view;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View history_cards = inflater.inflate(R.layout.history_request, container, false);

        fgr_view = history_cards;

        swipeContainer = history_cards.findViewById(R.id.swipeContainer);
        scr_view = history_cards.findViewById(R.id.scr_view);
        mRecyclerView = history_cards.findViewById(R.id.rv);
        emptyView = history_cards.findViewById(R.id.empty_view);
        mRecyclerView.setEmptyView(emptyView);

        // Tells the RecyclerView that adapter changes never change its own size, so it skips
        // re-measuring itself on updates.
        mRecyclerView.setHasFixedSize(true);

        // Layout manager hold how each view will be presented
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Load the requests stored in the local database into the adapter responsible to show those data
        requests = MainActivity.db.getArrayHashRecords("SELECT * FROM `request`");
        mAdapter = new HistoryRequestAdapter(requests, getContext());
        mRecyclerView.setAdapter(mAdapter);

            /*
            * On each item of the history requests we can have access to more information about that specific request
            * and to preform some action
            */
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A new detail fragment is made on every tap and given the request_code of the
                // tapped row.
                final RequestView fragment = new RequestView();
                fragment.id = requests.get(position).get("request_code");

                // Status values 0 and 1 show the shared cancel menu item, and any higher value
                // hides it. For example, "1" shows it and "2" hides it. The status text must be a
                // whole number, since Integer.valueOf throws NumberFormatException otherwise.
                if (Integer.valueOf(requests.get(position).get("request_status")) <= 1) {
                    MainActivity.menu_cancel.setVisible(true);
                    // Each qualifying tap replaces the listener, so the menu item always cancels
                    // the request opened last.
                    MainActivity.menu_cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            fragment.cancel();

                            return true;
                        }
                    });
                } else {
                    MainActivity.menu_cancel.setVisible(false);
                }

                // The detail screen takes this list's place in the root container. Pressing Back
                // pops the transaction and brings the list back.
                FragmentTransaction transaction = MainActivity.RootFragment.beginTransaction();
                transaction.replace(MainActivity.RootFragmentID, fragment, RequestView.class.getName());
                transaction.addToBackStack(RequestHistory.class.getName());
                transaction.commit();

            }
        }));

        /*
        * With this method we provide to our history request with ability to refresh themselves from server
        */
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                read_from_server(fgr_view);
            }
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        return history_cards;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding only stops the spinner; a request already sent still completes and writes the
        // table.
        if (hidden) {
            swipeContainer.setRefreshing(false);
        }
    }

    /*
    * This static method update user's request local database from server in order
    * to be up-to-date without the intervention of layout interface
    */
    public static void read_from_server_wo_interface() {
        // Each call builds its own client, and nothing ties the reply to a screen, so it can run
        // while no fragment is shown.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);

        client.post(GlobalVar.URL + "get_requests.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The table is replaced in one transaction. If parsing fails partway, it keeps
                // the rows it had.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    // Deleting before inserting means stale rows never mix with new ones, and
                    // requests missing from the reply are gone after the commit.
                    MainActivity.db.deleteAll("`request`");

                    JSONObject obj = new JSONObject(rawJsonResponse);
                    // getString returns the text of the my_request value whether the server sends
                    // an array or a string holding one, and JSONArray then parses that text.
                    JSONArray history_requests = new JSONArray(obj.getString("my_request"));
                    // Both lists are reused for every item and cleared at the start of each pass,
                    // so index k of requestFields always names the value at index k of
                    // requestValues.
                    ArrayList<String> requestFields = new ArrayList<>();
                    ArrayList<String> requestValues = new ArrayList<>();

                    // An empty array leaves an empty table once committed.
                    for (int i = 0; i < history_requests.length(); i++) {
                        requestFields.clear();
                        requestValues.clear();

                        JSONObject request = history_requests.getJSONObject(i);

                        // Maps server keys to local column names. Every key must be present:
                        // getString throws JSONException for a missing key, which stops the loop
                        // and keeps no row of this reply.
                        requestFields.add("request_no");
                        requestValues.add(request.getString("my_request_no"));
                        requestFields.add("request_code");
                        requestValues.add(request.getString("my_request_id"));
                        requestFields.add("request_text");
                        requestValues.add(request.getString("my_request_text"));
                        requestFields.add("request_note");
                        requestValues.add(request.getString("my_request_note_to_customer"));
                        requestFields.add("request_status");
                        requestValues.add(request.getString("my_request_status_type_id"));
                        requestFields.add("request_answer");
                        requestValues.add(request.getString("my_request_answer"));
                        requestFields.add("request_last_update");
                        requestValues.add(request.getString("my_request_datetime_inserted"));
                        requestFields.add("request_user_en");
                        requestValues.add(request.getString("my_user_fullname_en"));
                        requestFields.add("request_user_el");
                        requestValues.add(request.getString("my_user_fullname_el"));
                        requestFields.add("request_shop_en");
                        requestValues.add(request.getString("my_shop_en"));
                        requestFields.add("request_shop_el");
                        requestValues.add(request.getString("my_shop_el"));

                        // Each request becomes one row with these eleven columns.
                        MainActivity.db.insertItems("`request`", requestFields, requestValues);
                    }
                    // Marked successful only after every item is inserted. endTransaction in
                    // finally then commits, or rolls back if this line was never reached.
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // A failed request leaves the table untouched; the raw body is only printed.
                System.out.println(rawJsonData);
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            // onStart and onRetry are empty, so nothing happens while the request starts or
            // retries.
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /*
    * This function updates user's request local database and is called from swipe action
    */
    void read_from_server(final View view) {
        // Sends the same request as read_from_server_wo_interface, but its reply also updates this
        // fragment's spinner and list.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);

        client.post(GlobalVar.URL + "get_requests.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // Replaces the table all at once, exactly as the static method does, and adds the
                // UI steps.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    MainActivity.db.deleteAll("`request`");

                    JSONObject obj = new JSONObject(rawJsonResponse);
                    JSONArray history_requests = new JSONArray(obj.getString("my_request"));
                    ArrayList<String> requestFields = new ArrayList<>();
                    ArrayList<String> requestValues = new ArrayList<>();

                    for (int i = 0; i < history_requests.length(); i++) {
                        requestFields.clear();
                        requestValues.clear();

                        JSONObject request = history_requests.getJSONObject(i);

                        requestFields.add("request_no");
                        requestValues.add(request.getString("my_request_no"));
                        requestFields.add("request_code");
                        requestValues.add(request.getString("my_request_id"));
                        requestFields.add("request_text");
                        requestValues.add(request.getString("my_request_text"));
                        requestFields.add("request_note");
                        requestValues.add(request.getString("my_request_note_to_customer"));
                        requestFields.add("request_status");
                        requestValues.add(request.getString("my_request_status_type_id"));
                        requestFields.add("request_answer");
                        requestValues.add(request.getString("my_request_answer"));
                        requestFields.add("request_last_update");
                        requestValues.add(request.getString("my_request_datetime_inserted"));
                        requestFields.add("request_user_en");
                        requestValues.add(request.getString("my_user_fullname_en"));
                        requestFields.add("request_user_el");
                        requestValues.add(request.getString("my_user_fullname_el"));
                        requestFields.add("request_shop_en");
                        requestValues.add(request.getString("my_shop_en"));
                        requestFields.add("request_shop_el");
                        requestValues.add(request.getString("my_shop_el"));

                        MainActivity.db.insertItems("`request`", requestFields, requestValues);
                    }
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();

                    // The spinner is stopped on every path out: here on success, in the catch on a
                    // parse error, and in onFailure when the request fails.
                    swipeContainer.setRefreshing(false);

                    /*
                    * From sqlite local database retrieve updated request's data and insert it to the adapter.
                    * The adapter is responsible to represent those data
                    */
                    read_from_sqlite(view);
                } catch (JSONException e) {
                    e.printStackTrace();

                    swipeContainer.setRefreshing(false);
                } finally {
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                System.out.println(rawJsonData);
                // A failed request leaves both the table and the shown list as they were.
                swipeContainer.setRefreshing(false);
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /*
    * This method is used from read_from_server function in order to update layout interface
    * */
    void read_from_sqlite(View view) {
        // Rereads the whole table and builds a new adapter rather than updating the old one.
        requests = MainActivity.db.getArrayHashRecords("SELECT * FROM `request`");

        // Forces the list to show and the empty view to hide, even when the table is now empty.
        mRecyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);

        mAdapter = new HistoryRequestAdapter(requests, getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.invalidate();
    }
}
