/*
 * Shows one order, chosen by its code in id, from the local `order` table, then attaches its voice
 * note and up to six photos kept under myKAPOS/orders/<id>/ on external storage. onCreateView
 * fills the text fields, maps the numeric status to a label and picks the English or the
 * other-language names. Media already on the device is shown at once; each missing file is passed
 * to a background download task together with the widgets it should fill. Playback is toggled
 * through MainActivity, and cancel() asks for confirmation, posts the cancellation, then re-syncs
 * the table through OrderHistory's static sync. id must be set before the view is created.
 */
package com.norsalor.mykapos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norsalor.mykapos.Helper.DownloadImageAsync;
import com.norsalor.mykapos.Helper.DownloadSoundAsync;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class OrderView extends Fragment {
    TextView _no_note,_no_photos,_no_sound,_txt_note,_txt_no,_txt_shop,_txt_seller,_txt_date,_txt_answer,_txt_status,_lbl_timer;
    ImageButton _btn_play;
    View view;
    /**
     * True means the next tap on the play button starts playback. It is flipped after each call to
     * onPlay.
     */
    boolean mStartPlaying = true;
    /**
     * Holds the order's order_code. It feeds the SQL query, every file path and download URL, and
     * the cancel request, so it must be assigned before onCreateView runs.
     */
    public String id = "0";
    private ProgressDialog mProgressDialog;
    /**
     * Six photo buttons, indexed by slot 0 to 5, which match the files 1.jpeg to 6.jpeg.
     */
    ArrayList<ImageButton> _img_photo = new ArrayList<ImageButton>();
    /**
     * Photo Uris stored at their slot index. Both the local files and the download tasks fill this
     * list, and mImageListener reads from it.
     */
    ArrayList<Uri> _photos = new ArrayList<Uri>();
    Timer timer = null;
    int running_sec = 0;

    /**
     * The loop further down sets each photo button's view id to its slot index, so v.getId()
     * selects the matching Uri in _photos.
     */
    private View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).showImage(_photos.get(v.getId()));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.order_details, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.orderview));

        HashMap<String, String> items;
        String qr;

        // Columns are aliased to the short keys read below, and answer is a constant blank.
        // sqlEscapeString quotes the code and doubles any quote inside it, so a code O'1 becomes
        // 'O''1'.
        qr = "SELECT order_no as no,order_shop_en as shop_en,order_shop_el as shop_el,order_user_en as user_en,order_user_el as user_el,order_id as id,order_code as code,order_text as text,order_note as note,order_status as status,' ' as answer,order_last_update as last_update " +
                "FROM `order` WHERE order_code=" + DatabaseUtils.sqlEscapeString(this.id) ;

        items = MainActivity.db.getArrayHashRecord(qr);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading) + "........");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        _txt_no = view.findViewById(R.id.txt_no);
        _txt_date = view.findViewById(R.id.txt_date);
        _txt_answer = view.findViewById(R.id.txt_answer);
        _txt_note = view.findViewById(R.id.txt_note);
        _txt_shop = view.findViewById(R.id.txt_shop);
        _txt_seller  = view.findViewById(R.id.txt_seller);
        _txt_status = view.findViewById(R.id.txt_status);
        _no_note = view.findViewById(R.id.no_note);
        _no_sound = view.findViewById(R.id.no_sound);
        _no_photos = view.findViewById(R.id.no_photos);
        _lbl_timer = view.findViewById(R.id.lbl_timer);
        _btn_play = view.findViewById(R.id.btn_play);

        _txt_no.setText(items.get("no"));
        _txt_date.setText(items.get("last_update"));
        // Stored text holds line breaks as the two characters backslash and n. Here they become
        // real newlines, so "a\nb" shows as two lines.
        _txt_answer.setText(items.get("note").replace("\\n", "\n"));
        _txt_note.setText(items.get("text").replace("\\n", "\n"));

        // While the note is touched, its parent is told not to intercept the gesture, so the text
        // can scroll inside the scrolling page. Returning false keeps the text view's normal
        // handling.
        _txt_note.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        _txt_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Status 1 to 4 maps to pending, in progress, invoiced and delivered. Any other integer,
        // such as 0 or 5, shows cancelled.
        if (Integer.valueOf(items.get("status"))==1) {
            _txt_status.setText(getString(R.string.pending));
        }
        else if (Integer.valueOf(items.get("status"))==2) {
            _txt_status.setText(getString(R.string.inprogress));
        }
        else if (Integer.valueOf(items.get("status"))==3) {
            _txt_status.setText(getString(R.string.invoiced));
        }
        else if (Integer.valueOf(items.get("status"))==4) {
            _txt_status.setText(getString(R.string.delivered));
        }
        else{
            _txt_status.setText(getString(R.string.cancelled));
        }


        // Only the exact code "en" picks the _en names; any other language shows the _el names.
        if (GlobalVar.deviceLang.equals("en")){
            _txt_seller.setText(items.get("user_en"));
            _txt_shop.setText(items.get("shop_en"));
        }else{
            _txt_seller.setText(items.get("user_el"));
            _txt_shop.setText(items.get("shop_el"));
        }

        // An empty note is swapped for its placeholder. The answer field is shown even when empty.
        if (_txt_note.getText().length()==0){
            _txt_note.setVisibility(View.GONE);
            _no_note.setVisibility(View.VISIBLE);
        }else{
            _no_note.setVisibility(View.GONE);
        }

        _img_photo.add(0,view.findViewById(R.id.img_btn_1));
        _img_photo.add(1,view.findViewById(R.id.img_btn_2));
        _img_photo.add(2,view.findViewById(R.id.img_btn_3));
        _img_photo.add(3,view.findViewById(R.id.img_btn_4));
        _img_photo.add(4,view.findViewById(R.id.img_btn_5));
        _img_photo.add(5,view.findViewById(R.id.img_btn_6));

        // Both folders are created before any download writes into them. The result of mkdirs is
        // only printed.
        File folder = new File(Environment.getExternalStorageDirectory() +
                File.separator + "myKAPOS/orders/" + id + "/images");
        if(!folder.exists()){
            boolean success = folder.mkdirs();
            System.out.println("Created Image Folder: " + success);
        }

        folder = new File(Environment.getExternalStorageDirectory() +
                File.separator + "myKAPOS/orders/" + id +"/sound");
        if(!folder.exists()){
            boolean success = folder.mkdirs();
            System.out.println("Created Sound Folder: " + success);
        }

        File f = new File(Environment.getExternalStorageDirectory() +
                File.separator + "myKAPOS/orders/" + id +"/sound/sound.m4a");

        // The sound is already on the device: the play button is shown and enabled, the path is
        // handed to the activity for playback, and the file's length is shown.
        if (f.exists()) {
            _no_sound.setVisibility(View.GONE);
            _btn_play.setEnabled(true);
            _btn_play.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).set_audio_name(Environment.getExternalStorageDirectory() +
                    File.separator + "myKAPOS/orders/" + id + "/sound/sound.m4a");
            // MediaPlayer.create returns null when the file cannot be prepared; the timer label
            // then keeps its layout text. The player is released at once, since only the duration
            // is needed.
            final MediaPlayer mp = MediaPlayer.create(getActivity(),Uri.fromFile(f));
            if(mp != null) {
                // Milliseconds are split into minutes and seconds: 125000 ms gives 125 s, that is
                // 2 min and 5 s, shown as "02:05".
                int secs = mp.getDuration() /1000;
                int mins = secs / 60;
                secs = secs - mins * 60;
                String output = String.format("%02d:%02d", mins, secs);
                _lbl_timer.setText(output);
                mp.release();
            }
        }
        else{
            // No local sound: the button stays hidden and disabled, and the download task gets the
            // label, timer and button together with the target path.
            _no_sound.setVisibility(View.VISIBLE);
            _btn_play.setEnabled(false);
            _btn_play.setVisibility(View.GONE);
            new DownloadSoundAsync((MainActivity)getActivity(),_no_sound,_lbl_timer,_btn_play,Environment.getExternalStorageDirectory() +
                    File.separator + "myKAPOS/orders/" + id +"/sound/sound.m4a").execute(
                    GlobalVar.URL_Files + "orders/" + id +"/sound/sound.m4a");
        }

        _btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                ((MainActivity)getActivity()).onPlay( mStartPlaying,btn);
                // onPlay gets the state from before the tap. After the first tap the flag is
                // false, so the pause icon is shown; a second tap restores the play icon.
                mStartPlaying = !mStartPlaying;
                if(mStartPlaying){
                    btn.setImageResource(R.mipmap.play_button);
                }
                else{
                    btn.setImageResource(R.mipmap.pause_sign);
                }
            }
        });

        // Each button's id becomes its slot index, as mImageListener requires. All buttons start
        // hidden and appear only once an image is found or downloaded.
        for(int i = 0; i < _img_photo.size(); i++) {
            _img_photo.get(i).setId(i);
            _img_photo.get(i).setOnClickListener(this.mImageListener);
            _img_photo.get(i).setVisibility(View.GONE);
        }

        // File number i from 1 to 6 maps to slot i-1. The "no photos" label is hidden as soon as
        // any local image exists; each missing image starts its own download task.
        for (int i=1; i<=6; i++){
            f = new File(Environment.getExternalStorageDirectory() +
                    File.separator + "myKAPOS/orders/" + id +"/images/"+ i +".jpeg");
            if (f.exists()) {
                _no_photos.setVisibility(View.GONE);
                // Kept at its slot's index, as the downloads keep theirs.
                DownloadImageAsync.putAtSlot(_photos, i - 1, Uri.fromFile(f));
                this._img_photo.get(i-1).setImageURI(Uri.fromFile(f));
                this._img_photo.get(i-1).setVisibility(View.VISIBLE);
            }
            else{
                new DownloadImageAsync(
                        getActivity(),_no_photos,_img_photo.get(i-1), Environment.getExternalStorageDirectory() +
                        File.separator + "myKAPOS/orders/" + id +"/images/"+ i +".jpeg",_photos,i-1)
                        .execute(GlobalVar.URL_Files + "orders/" + id + "/images/" + i + ".jpeg");
            }
        }

        return view;
    }

    /**
     * Asks for confirmation, then posts the order id to cancel_order.php. The dialog is dismissed
     * on both success and failure; a failure is also told.
     */
    public void cancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.confirmcancelorder));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("username", GlobalVar.deviceUsername);
                params.put("password", GlobalVar.devicePassword);
                params.put("token", GlobalVar.deviceTokenString);
                // The order is identified to cancel_order.php by the same code that selected its
                // row.
                params.put("id", id);
                client.post(GlobalVar.URL + "cancel_order.php", params, new BaseJsonHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                        // After a successful cancel, the local table is synced again so that it
                        // holds the server's new status, and the cancel item is hidden for this
                        // order.
                        OrderHistory.read_from_server_wo_interface();
                        MainActivity.menu_cancel.setVisible(false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {
                        System.out.println(rawJsonData);
                        // The toast uses the dialog's context, taken from the callback's dialog
                        // argument.
                        Toast.makeText(((AlertDialog) dialog).getContext(), R.string.interneterror, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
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
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
