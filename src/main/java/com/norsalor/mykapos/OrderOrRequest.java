/*
 * Home screen with two pairs of buttons; one pair opens the Warehouse screen for an order, the
 * other for a request. Both buttons of a pair run the same call, show_warehouse, which hands the
 * choice to a new Warehouse fragment and swaps it into MainActivity's root container with a
 * back-stack entry, so Back returns here.
 */
package com.norsalor.mykapos;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class OrderOrRequest extends Fragment {

    /**
     * While pressed, the background is darkened by a half-transparent black filter drawn over it,
     * and the filter is cleared on release. Returning false leaves the touch unconsumed, so the
     * button's click listener still fires.
     */
    private void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x88000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.order_or_request, container, false);

        // The title is reset and the send item hidden only when the activity's menu already
        // exists, since menu_send is null before then.
        if (MainActivity.menu_send!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.Home));
            MainActivity.menu_send.setVisible(false);
        }

        Button btnOrder = view.findViewById(R.id.btnOrder);
        Button btnOrder_S = view.findViewById(R.id.btnOrder_S);
        Button btnRequest = view.findViewById(R.id.btnRequest);
        Button btnRequest_S = view.findViewById(R.id.btnRequest_S);

        // Only these two buttons get the press effect; the _S buttons open the same screens
        // without it.
        buttonEffect(btnOrder);
        buttonEffect(btnRequest);

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_warehouse("order");
            }
        });

        btnOrder_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_warehouse("order");
            }
        });

        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_warehouse("request");
            }
        });

        btnRequest_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_warehouse("request");
            }
        });

        return view;
    }

    public void show_warehouse(String order_or_request){
        Warehouse fragment = new Warehouse();
        // The mode string is set on the fragment before it is committed, so Warehouse already has
        // it when its own lifecycle starts.
        fragment.order_or_request = order_or_request;
        FragmentTransaction transaction = MainActivity.RootFragment.beginTransaction();
        transaction.replace(MainActivity.RootFragmentID, fragment, Warehouse.class.getName());
        transaction.addToBackStack(OrderOrRequest.class.getName());
        //Commit the transaction
        transaction.commit();
    }

}
