/*
 * Shows one stored request, found in the local database by its code in `id`: number, date, status
 * text, seller and shop in the device language, note, answer, a voice recording and up to six
 * photos. The recording and photos are read from a per-request folder on external storage, and any
 * file not there is handed to a download task together with the views it fills. `_photos` is
 * shared by the local photo loop, those download tasks, the image click listener and
 * `convert_to_order`. `id` has to be set before the view is created. `convert_to_order` swaps in
 * an `OrderEdit` screen built from this request, and `cancel` posts a cancellation after the user
 * confirms.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class RequestView extends Fragment {

    /**
     * Inflated root layout, kept so the views below can be looked up from it.
     */
    View view;
    TextView _no_sound,_lbl_timer,_no_photos,_txt_date,_txt_no,_txt_note,_txt_status,_no_note,_txt_answer,_txt_seller,_txt_shop;
    Button _btn_to_order;
    LinearLayout _ln_btn_to_order;
    ImageButton _btn_play;
    /**
     * True means the next tap on the play button starts playback. It is flipped after each tap and
     * also picks the button's icon.
     */
    boolean mStartPlaying = true;
    private ProgressDialog mProgressDialog;
    /**
     * Request code, set by the caller before the view is created. It is used in the SQL lookup, in
     * the storage paths, in the download URLs and as the id sent by `cancel`.
     */
    public String id = "0";
    /**
     * Six photo buttons in slot order. Index 0..5 matches file 1..6.jpeg, and each index is also
     * set as the button's view id.
     */
    ArrayList<ImageButton> _img_photo = new ArrayList<ImageButton>();
    /**
     * Photo URIs kept by slot index. The image listener reads it through the button id, and
     * `convert_to_order` skips null slots.
     */
    ArrayList<Uri> _photos = new ArrayList<Uri>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.request_details, container, false);
        // Made again on Back from the order screen: the lists start empty each time.
        _img_photo.clear();
        _photos.clear();

        // Send stays hidden on this screen and is shown only once the request is turned into an
        // order.
        MainActivity.menu_send.setVisible(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.requestview));
        // Selects the row whose request_code equals `id`, escaped with sqlEscapeString. Each
        // column is aliased to the short key read below, such as "status" or "answer".
        HashMap<String,String> request = MainActivity.db
                .getArrayHashRecord("SELECT request_no as no,request_shop_en as shop_en,request_shop_el as shop_el,request_user_en as user_en,request_user_el as user_el, request_id as id,request_code as code,request_text as text,request_note as note,request_status as status,request_answer as answer,request_last_update as last_update FROM `request` WHERE request_code=" + DatabaseUtils.sqlEscapeString(id));

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading)+"........");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        _txt_no = view.findViewById(R.id.txt_no);
        _txt_date = view.findViewById(R.id.txt_date);
        _txt_answer = view.findViewById(R.id.txt_answer);
        _txt_note = view.findViewById(R.id.txt_note);
        _txt_shop = view.findViewById(R.id.txt_shop);
        _txt_seller = view.findViewById(R.id.txt_seller);
        _txt_status = view.findViewById(R.id.txt_status);
        _btn_to_order = view.findViewById(R.id.btn_to_order);
        _ln_btn_to_order = view.findViewById(R.id.ln_btn_to_order);

        // Both are made visible first and hidden afterwards for status 1 or above 3. So status 2
        // or 3 (and anything below 1) offers conversion: status 2 shows the button, status 4 hides
        // it. `Integer.valueOf` throws NumberFormatException if the stored status is not numeric.
        _btn_to_order.setVisibility(View.VISIBLE);
        _ln_btn_to_order.setVisibility(View.VISIBLE);

        if((Integer.valueOf(request.get("status")) > 3) || (Integer.valueOf(request.get("status")) == 1)) {
            _btn_to_order.setVisibility(View.GONE);
            _ln_btn_to_order.setVisibility(View.GONE);
        }

        _btn_to_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convert_to_order();
            }
        });

        // requestDisallowInterceptTouchEvent(true) keeps the parent from taking over the gesture,
        // so the answer text can scroll by itself. Returning false lets the TextView go on
        // handling the event.
        _txt_answer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        _txt_note.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // 1 is pending, 2 in progress, and any value above 3 cancelled. Everything else, that is 3
        // and any value below 1, shows complete.
        if (Integer.valueOf(request.get("status")) == 1)
            _txt_status.setText(getString(R.string.pending));
        else if (Integer.valueOf(request.get("status")) == 2)
            _txt_status.setText(getString(R.string.inprogress));
        else if(Integer.valueOf(request.get("status")) > 3)
            _txt_status.setText(getString(R.string.cancelled));
        else
            _txt_status.setText(getString(R.string.complete));

        // Any language other than "en" takes the _el columns.
        if (GlobalVar.deviceLang.equals("en")){
            _txt_seller.setText(request.get("user_en"));
            _txt_shop.setText(request.get("shop_en"));
        }
        else{
            _txt_seller.setText(request.get("user_el"));
            _txt_shop.setText(request.get("shop_el"));
        }
        _lbl_timer = view.findViewById(R.id.lbl_timer);
        _btn_play = view.findViewById(R.id.btn_play);
        _txt_no.setText(request.get("no"));
        _txt_date.setText(request.get("last_update"));
        // The stored text holds literal backslash-n pairs, and each one becomes a real newline.
        // Both the answer and text columns have to be non-null, since replace is called on them.
        _txt_answer.setText(request.get("answer").replace("\\n", "\n"));
        _txt_note.setText(request.get("text").replace("\\n", "\n"));

        _no_note = view.findViewById(R.id.no_note);
        _no_sound = view.findViewById(R.id.no_sound);
        _no_photos = view.findViewById(R.id.no_photos);
        // Shown by default. It is hidden as soon as a local photo is found, and it is also handed
        // to each image download task.
        _no_photos.setVisibility(View.VISIBLE);

        // Checked after the newline conversion. An empty note hides the text view and shows the
        // placeholder instead.
        if (_txt_note.getText().length() == 0){
            _txt_note.setVisibility(View.GONE);
            _no_note.setVisibility(View.VISIBLE);
        }
        else
            _no_note.setVisibility(View.GONE);

        // Added in slot order so that index i-1 matches file i.jpeg in the loop below.
        _img_photo.add(0,view.findViewById(R.id.img_btn_1));
        _img_photo.add(1,view.findViewById(R.id.img_btn_2));
        _img_photo.add(2,view.findViewById(R.id.img_btn_3));
        _img_photo.add(3,view.findViewById(R.id.img_btn_4));
        _img_photo.add(4,view.findViewById(R.id.img_btn_5));
        _img_photo.add(5,view.findViewById(R.id.img_btn_6));

        // The folders are made ahead of time so that downloads have somewhere to write. The result
        // of mkdirs is only printed.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/images");
        if(!dir.exists()) {
            boolean result = dir.mkdirs();
            System.out.println("Created Image Folder: " + result);
        }

        File dir_sound = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/sound");
        if(!dir_sound.exists()){
            boolean result = dir_sound.mkdirs();
            System.out.println("Created Sound Folder: " + result);
        }

        // The recording exists locally: the play button is enabled and the path is registered with
        // the activity as the audio to play.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/sound/sound.m4a");
        if (file.exists()){
            _no_sound.setVisibility(View.GONE);
            _btn_play.setEnabled(true);
            _btn_play.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).set_audio_name(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/sound/sound.m4a");
            // MediaPlayer.create returns null when the file cannot be prepared, and then the timer
            // is left as it is. Duration is in ms, so 125400 gives 125 s, that is 2 min 5 s, shown
            // as "02:05". The player is released at once because only the length was needed.
            MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(file));
            if (mp != null) {
                int duration = mp.getDuration() / 1000;
                long minutes = duration / 60;
                long seconds = duration - minutes * 60;
                String formattedTime = String.format("%02d:%02d", minutes, seconds);
                _lbl_timer.setText(formattedTime);
                mp.release();
            }
        }
        else {
            // With no local file the button stays hidden. The download task gets the placeholder,
            // the timer, the button and the target path along with the URL.
            _btn_play.setEnabled(false);
            _btn_play.setVisibility(View.GONE);
            (new DownloadSoundAsync((MainActivity)getActivity(),_no_sound,_lbl_timer,_btn_play,Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/sound/sound.m4a")).execute(GlobalVar.URL_Files + "requests/" + id + "/sound/sound.m4a");
        }


        // The current flag is passed to the activity's onPlay and then flipped, so the icon shows
        // the next action. After a start tap the flag is false, and the pause icon is shown.
        _btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            ImageButton imageButton = (ImageButton) v;
            ((MainActivity)getActivity()).onPlay(mStartPlaying,imageButton);
            mStartPlaying = !mStartPlaying;
            if(mStartPlaying)
                imageButton.setImageResource(R.mipmap.play_button);
            else
                imageButton.setImageResource(R.mipmap.pause_sign);
            }
        });

        // setId(i) replaces the layout ids with the slot index 0..5, which `mImageListener` uses
        // to index `_photos`. Each button stays hidden until a photo for its slot is found.
        for(int i = 0; i<_img_photo.size();++i){
            _img_photo.get(i).setId(i);
            _img_photo.get(i).setOnClickListener(mImageListener);
            _img_photo.get(i).setVisibility(View.GONE);
        }

        // Files 1..6 map to slots 0..5. A missing file is downloaded from GlobalVar.URL_Files into
        // the same path, and the task receives the shared `_photos` list and the slot index.
        for(int i=1;i<=6;++i){
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/images/"+i+".jpeg");
            if(file.exists()){
                // A single photo found locally is enough to hide the "no photos" label. It is kept
                // at its slot's index, as the downloads keep theirs.
                _no_photos.setVisibility(View.GONE);
                DownloadImageAsync.putAtSlot(_photos, i - 1, Uri.fromFile(file));
                _img_photo.get(i-1).setImageURI(Uri.fromFile(file));
                _img_photo.get(i-1).setVisibility(View.VISIBLE);
            }else
                (new DownloadImageAsync(getActivity(),_no_photos,_img_photo.get(i-1),
                        Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + id + "/images/"+i+".jpeg",_photos,i-1)).execute(GlobalVar.URL_Files + "requests/" + id + "/images/"+i+".jpeg");
        }
        return view;
    }

    /**
     * Builds the order screen from this request: its code, the note text as shown, and the photos
     * collected so far. It then hands the send menu and the root container over to that screen.
     */
    private void convert_to_order(){
        final OrderEdit order_edit = new OrderEdit();
        order_edit.request_id = id;
        order_edit.fromRequestNote = _txt_note.getText().toString();
        // Copies only the photos known at click time. Photos still downloading (empty slots) are
        // not passed on.
        for (int i = 0; i < _photos.size();++i){
            if (_photos.get(i) != null)
                order_edit._photos.add(_photos.get(i));
        }
        // The listener holds this particular `OrderEdit`, so Send submits the order built by the
        // latest conversion.
        MainActivity.menu_send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                order_edit.submit();
                return true;
            }
        });
        MainActivity.menu_cancel.setVisible(false);
        MainActivity.menu_send.setVisible(true);
        MainActivity.menu_send.setEnabled(true);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.order));
        // Replaces the root container and adds the change to the back stack, so Back returns to
        // this request and its view is rebuilt.
        FragmentTransaction fragmentTransaction = MainActivity.RootFragment.beginTransaction();
        fragmentTransaction.replace(MainActivity.RootFragmentID, order_edit, OrderEdit.class.getName());
        fragmentTransaction.addToBackStack(MainActivity.class.getName());
        fragmentTransaction.commit();
    }

    private View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).showImage(_photos.get(v.getId()));
        }
    };

    /**
     * Asks for confirmation, then posts cancel_request.php. On success the history is reloaded and
     * the cancel menu item is hidden. The dialog is dismissed on both success and failure; a failure
     * is also told.
     */
    public void cancel(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getString(R.string.confirm));
        alert.setMessage(getString(R.string.confirmcancelrequest));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("username",GlobalVar.deviceUsername);
                params.put("password",GlobalVar.devicePassword);
                params.put("token", GlobalVar.deviceTokenString);
                // Sends the same request code that was used for the database lookup.
                params.put("id", id);
                client.post(GlobalVar.URL + "cancel_request.php", params, new BaseJsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                        // Any success status counts as cancelled. The body is not read, since
                        // parseResponse returns null.
                        RequestHistory.read_from_server_wo_interface();
                        MainActivity.menu_cancel.setVisible(false);
                        dialog.dismiss();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {
                        System.out.println(rawJsonData);
                        // The toast takes its context from the dialog that was clicked.
                        Toast.makeText(((AlertDialog) dialog).getContext(), R.string.interneterror, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }
                    @Override
                    protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        // No parsing is done, so `response` is always null in the handlers above.
                        return null;
                    }
                });
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }
}
