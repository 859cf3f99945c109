/*
 * Shows a list of request records, each a map of string fields, as cards from the same
 * history_item layout used for orders. Each bind fills the request number, last update, a status
 * icon and label from the numeric request_status, and a user name picked by GlobalVar.deviceLang.
 * Unlike the order list, the item count is returned as is and nothing here changes the
 * RecyclerView's visibility.
 */
package com.norsalor.mykapos;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryRequestAdapter extends RecyclerView.Adapter<HistoryRequestAdapter.ViewHolder> {

    /**
     * Kept as given; each map must hold request_no, request_last_update, request_status and
     * request_user_en or request_user_el.
     */
    private ArrayList<HashMap<String,String>> mDataset;
    public Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cv;
        String id;
        TextView history_name;
        TextView history_date;
        TextView history_status;
        TextView history_user;
        ImageView history_photo;

        public ViewHolder(View v){
            super(v);
            cv = itemView.findViewById(R.id.cv);
            history_name = itemView.findViewById(R.id.history_name);
            history_status = itemView.findViewById(R.id.history_status);
            history_date = itemView.findViewById(R.id.history_date);
            history_user = itemView.findViewById(R.id.history_user);
            history_photo = itemView.findViewById(R.id.history_photo);
        }
    }

    public HistoryRequestAdapter(ArrayList<HashMap<String,String>> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
    }

    @Override
    public HistoryRequestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.history_name.setText(mContext.getString(R.string.requestno) + ": " + mDataset.get(position).get("request_no"));
        holder.history_date.setText(mDataset.get(position).get("request_last_update"));
        // A missing or non-numeric request_status makes Integer.valueOf throw
        // NumberFormatException. Branch order decides the label: "1" pending, "2" in progress,
        // anything above 3 (e.g. "5") cancelled, and the rest, so "3", "0" or "-1", complete with
        // icon_f.
        if(Integer.valueOf(mDataset.get(position).get("request_status"))==1) {
            holder.history_photo.setImageResource(R.drawable.icon_p);
            holder.history_status.setText(mContext.getString(R.string.pending));
        } else if(Integer.valueOf(mDataset.get(position).get("request_status"))==2) {
            holder.history_photo.setImageResource(R.drawable.icon_i);
            holder.history_status.setText(mContext.getString(R.string.inprogress));
        } else if(Integer.valueOf(mDataset.get(position).get("request_status"))>3) {
            holder.history_photo.setImageResource(R.drawable.icon_c);
            holder.history_status.setText(mContext.getString(R.string.cancelled));
        } else {
            holder.history_photo.setImageResource(R.drawable.icon_f);
            holder.history_status.setText(mContext.getString(R.string.complete));
        }

        // Only the exact code "en" picks the English user name; any other value shows
        // request_user_el.
        if(GlobalVar.deviceLang.equals("en")) {
            holder.history_user.setText(mDataset.get(position).get("request_user_en"));
        } else {
            holder.history_user.setText(mDataset.get(position).get("request_user_el"));
        }
        // Set on each bind so recycled holders always carry these colours.
        holder.history_name.setTextColor(mContext.getResources().getColor(R.color.colorTextGrey));
        holder.history_date.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
