package com.norsalor.mykapos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the customer's chosen shops; a tap opens a new order or request for that shop's category.
 */
public class Warehouse extends Fragment {
    /**
     * "order" or "request", set by OrderOrRequest.show_warehouse.
     */
    public String order_or_request;
    ArrayList<HashMap<String, String>> shops;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.warehouse, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(order_or_request.equals("order") ? R.string.order : R.string.request));
        MainActivity.menu_send.setVisible(false);

        shops = MainActivity.db.getArrayHashRecords("SELECT * FROM shop WHERE shop_choose='true'");
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> shop : shops) {
            names.add(shop.get("shop_name_" + GlobalVar.deviceLang));
        }
        view.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                open(shops.get(position).get("shop_category_fk"));
            }
        });
        return view;
    }

    private void open(String category) {
        final Fragment fragment;
        if (order_or_request.equals("order")) {
            OrderEdit order = new OrderEdit();
            order.warehouse = category;
            fragment = order;
        } else {
            RequestEdit request = new RequestEdit();
            request.warehouse = category;
            fragment = request;
        }
        MainActivity.menu_send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (fragment instanceof OrderEdit) {
                    ((OrderEdit) fragment).submit();
                } else {
                    ((RequestEdit) fragment).submit();
                }
                return true;
            }
        });
        MainActivity.menu_send.setVisible(true);
        MainActivity.menu_send.setEnabled(true);
        FragmentTransaction transaction = MainActivity.RootFragment.beginTransaction();
        transaction.replace(MainActivity.RootFragmentID, fragment, fragment.getClass().getName());
        transaction.addToBackStack(Warehouse.class.getName());
        transaction.commit();
    }
}
