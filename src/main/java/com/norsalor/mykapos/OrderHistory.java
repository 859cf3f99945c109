/*
 * Shows the device's order history as a swipe-to-refresh list and keeps the local `order` table in
 * step with the server. The list is first built from that table. A swipe posts the stored device
 * credentials to get_orders.php, replaces the table's rows in one database transaction, then
 * rebuilds the list from the table. Tapping a row opens an OrderView for that row's order code and
 * shows the shared cancel menu item only while the order's status is 1 or lower. A static variant
 * runs the same sync with no UI, so other screens can refresh the table; both variants and the
 * list share MainActivity.db.
 */
package com.norsalor.mykapos;

import android.graphics.Paint;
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

public class OrderHistory extends Fragment {
    private EmptyRecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private  View emptyView;
    private Paint paint = new Paint();

    private SwipeRefreshLayout swipeContainer;
    private ScrollView scr_view;

    private View fgr_view;
    /**
     * One map per row of the `order` table, keyed by column name. The row click listener reads
     * this field when tapped, so after read_from_sqlite swaps in a new list, positions index the
     * refreshed rows.
     */
    ArrayList<HashMap<String, String>> orders;

    /**
     * Returns the inflated root layout; it stays null until onCreateView has run.
     */
    public View getPrivateView(){
        return this.fgr_view;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.history_order, container, false);

        // Kept in a field so that the refresh listener, which runs later, can pass the root view
        // on to read_from_server.
        fgr_view = view;

        swipeContainer = view.findViewById(R.id.swipeContainer);

        scr_view = view.findViewById(R.id.scr_view);

        mRecyclerView = view.findViewById(R.id.rv);

        emptyView = view.findViewById(R.id.empty_view);

        // The recycler is given its placeholder view before any adapter is set.
        mRecyclerView.setEmptyView(emptyView);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The first list comes from the local table only; the server is asked only when the user
        // swipes.
        orders = MainActivity.db.getArrayHashRecords("SELECT * FROM `order`");

        mAdapter = new HistoryOrderAdapter(orders, getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.invalidate();
        // Opens the tapped order in place of this list. The position is used directly as an index
        // into orders.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        OrderView fragment = new OrderView();
                        // id must be set before the transaction is committed, because OrderView
                        // builds its SQL query and file paths from it when it creates its view.
                        fragment.id = orders.get(position).get("order_code");
                        // Status 1 or lower shows the cancel item, so "1" shows it and "2" hides
                        // it. The stored status must parse as an integer, or Integer.valueOf
                        // throws.
                        if (Integer.valueOf(orders.get(position).get("order_status")) <= 1) {
                            MainActivity.menu_cancel.setVisible(true);
                            // The menu listener is replaced on every tap, so it always cancels
                            // through the fragment opened most recently.
                            MainActivity.menu_cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick (MenuItem item) {
                                    fragment.cancel();

                                    return true;
                                }
                            });
                        }
                        else{
                            MainActivity.menu_cancel.setVisible(false);
                        }
                        FragmentTransaction transaction = MainActivity.RootFragment.beginTransaction();
                        transaction.replace(MainActivity.RootFragmentID, fragment, OrderView.class.getName());
                        // The back-stack entry lets Back return from the order details to this
                        // list.
                        transaction.addToBackStack(OrderHistory.class.getName());
                        transaction.commit();
                    }
                })
        );

        // A swipe starts a server sync; the spinner is stopped by that request's callbacks.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                read_from_server(fgr_view);
            }
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
        {
            // Hiding the fragment stops the spinner, so it does not stay on the screen while a
            // refresh is still in flight.
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * The same sync as read_from_server, but it touches no views, so it can run from outside this
     * fragment, as OrderView.cancel does after a successful cancel. It updates only the table; a
     * list already shown is not rebuilt.
     */
    public static void read_from_server_wo_interface(){
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The server identifies the device by these three stored values, sent as POST form fields.
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        client.post(GlobalVar.URL + "get_orders.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The table is replaced in one transaction: if the JSON is invalid, it keeps its
                // rows. If "my_order" is an empty array, the table stays empty until the next
                // successful sync.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    // Deleting inside the open transaction means a rollback also brings back the
                    // old rows.
                    MainActivity.db.deleteAll("`order`");
                    JSONObject jsonRootObject = new JSONObject(rawJsonResponse);
                    // getString returns the array's text, which is then parsed again, so
                    // "my_order" may arrive either as an array or as a string that holds one.
                    JSONArray jsonArray = new JSONArray(jsonRootObject.getString("my_order"));
                    ArrayList<String> colname = new ArrayList<String>();
                    ArrayList<String> colval = new ArrayList<String>();
                    int i;
                    // colname and colval are reused for every row and paired by index, so each
                    // column name must be added immediately before its value. If a row lacks any
                    // key, getString throws and no row of this reply is kept.
                    for (i = 0; i < jsonArray.length(); i++) {
                        colname.clear();
                        colval.clear();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        colname.add("order_code");
                        // The server's key names differ from the local columns: for example,
                        // my_order_id is stored as order_code and my_order_status_type_id as
                        // order_status.
                        colval.add(jsonObject.getString("my_order_id"));
                        colname.add("order_no");
                        colval.add(jsonObject.getString("my_order_no"));
                        colname.add("order_text");
                        colval.add(jsonObject.getString("my_order_text"));
                        colname.add("order_note");
                        colval.add(jsonObject.getString("my_order_note_to_customer"));
                        colname.add("order_status");
                        colval.add(jsonObject.getString("my_order_status_type_id"));
                        colname.add("order_last_update");
                        colval.add(jsonObject.getString("my_order_datetime_inserted"));
                        colname.add("order_user_en");
                        colval.add(jsonObject.getString("my_user_fullname_en"));
                        colname.add("order_user_el");
                        colval.add(jsonObject.getString("my_user_fullname_el"));
                        colname.add("order_shop_en");
                        colval.add(jsonObject.getString("my_shop_en"));
                        colname.add("order_shop_el");
                        colval.add(jsonObject.getString("my_shop_el"));

                        MainActivity.db.insertItems("`order`", colname, colval);
                    }
                    // Reached only after every row has parsed; only then is the delete and insert
                    // committed.
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Ends the transaction on every path: it commits if the transaction was marked
                    // successful and rolls back otherwise.
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {

                // A network or HTTP failure only prints the body; the table is not touched.
                System.out.println(rawJsonData);

            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Returning null means the response argument of the callbacks is null. The
                // handlers parse rawJsonResponse themselves.
                return null;
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * The swipe-refresh sync. It writes the table as the static variant does, then stops the
     * spinner and redraws the list from the table.
     */
    void read_from_server(final View view){
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        client.post(GlobalVar.URL + "get_orders.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The table is replaced in one transaction, as in the static variant, and partial
                // input behaves the same way.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    MainActivity.db.deleteAll("`order`");
                    JSONObject jsonRootObject = new JSONObject(rawJsonResponse);
                    JSONArray jsonArray = new JSONArray(jsonRootObject.getString("my_order"));
                    ArrayList<String> colname = new ArrayList<String>();
                    ArrayList<String> colval = new ArrayList<String>();
                    int i;
                    for (i = 0; i < jsonArray.length(); i++) {
                        colname.clear();
                        colval.clear();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The name/value pairs are added here in a different order from the static
                        // variant. What must hold is only that each name and its value share an
                        // index.
                        colname.add("order_no");
                        colval.add(jsonObject.getString("my_order_no"));
                        colname.add("order_code");
                        colval.add(jsonObject.getString("my_order_id"));
                        colname.add("order_text");
                        colval.add(jsonObject.getString("my_order_text"));
                        colname.add("order_note");
                        colval.add(jsonObject.getString("my_order_note_to_customer"));
                        colname.add("order_status");
                        colval.add(jsonObject.getString("my_order_status_type_id"));
                        colname.add("order_last_update");
                        colval.add(jsonObject.getString("my_order_datetime_inserted"));
                        colname.add("order_user_en");
                        colval.add(jsonObject.getString("my_user_fullname_en"));
                        colname.add("order_user_el");
                        colval.add(jsonObject.getString("my_user_fullname_el"));
                        colname.add("order_shop_en");
                        colval.add(jsonObject.getString("my_shop_en"));
                        colname.add("order_shop_el");
                        colval.add(jsonObject.getString("my_shop_el"));

                        MainActivity.db.insertItems("`order`", colname, colval);
                    }
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();
                    // Both calls run inside the try block, before endTransaction in the finally
                    // block, and only after every row has been inserted.
                    swipeContainer.setRefreshing(false);
                    read_from_sqlite(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On bad JSON the spinner stops and the list, like the table, keeps the old
                    // orders.
                    swipeContainer.setRefreshing(false);
                } finally {
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {

                System.out.println(rawJsonData);
                // On failure only the spinner stops; the table and the list keep their old
                // contents.
                swipeContainer.setRefreshing(false);
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Reloads orders from the table and rebuilds the adapter around the new list. The click
     * listener sees the new rows through the orders field.
     */
    void read_from_sqlite(View view){

        orders = MainActivity.db.getArrayHashRecords("SELECT * FROM `order`");
        // The list is forced visible and the placeholder hidden, even if the query returned no
        // rows.
        mRecyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        mAdapter = new HistoryOrderAdapter(orders, getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.invalidate();
    }
}
