/*
 * Builds and uploads an order from a free-text note, an optional other-customer text, up to six
 * photos, one voice recording and the device's coordinates. onCreateView reads a last known
 * location, subscribes to GPS updates and wires every button, then initFromRequest prefills the
 * form when request_id is set. The list _photos and the six slot buttons in _img_photo stay
 * index-aligned: photo i is drawn in slot i, and each slot's id is its index. Recording, playback
 * and image picking are handed to MainActivity, and the recording state lives in mStartRecording,
 * the timer and running_sec. check_send_button keeps MainActivity's send item in step with the
 * form. submit posts everything, saves local copies under the order ID the server returns, and
 * then calls read_from_server to refill the local order table.
 */
package com.norsalor.mykapos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norsalor.mykapos.Helper.HelperImageButton;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEdit extends Fragment {
    private ProgressDialog mProgressDialog;
    Button _btn_del_image_mode;
    Button _btn_del_image_cancel;
    Button _btn_del_image_submit;
    /**
     * True means the next record press starts a recording, so false means a recording is running
     * right now.
     */
    boolean mStartRecording = true;
    /**
     * True means the next play press starts playback. It is flipped after each press.
     */
    boolean mStartPlaying = true;
    ImageButton _btn_record;
    ImageButton _btn_clear;
    ImageButton _btn_play;
    TextView _lbl_timer;
    EditText _txt_note;
    EditText _txt_other_customer;
    /**
     * Sent as the order category for a new order. submit sets it to "-1" when the order comes from
     * a request, and the shop lookup then uses that value.
     */
    public String warehouse = "0";
    ImageButton _img_choose_photo;
    /**
     * The six photo slot buttons. Each slot's index in this list equals the id set on it in
     * onCreateView.
     */
    ArrayList<ImageButton> _img_photo = new ArrayList<>();
    /**
     * URIs of the chosen photos. Entry i is shown in slot i, so the list must never grow past six
     * entries.
     */
    ArrayList<Uri> _photos = new ArrayList<>();
    Timer timer = null;
    TimerTask timerTask = null;
    /**
     * Seconds counted by the recording timer task. It is reset to 0 whenever a recording stops.
     */
    int running_sec = 0;
    /**
     * Both stay 0 until a last known location or a GPS update supplies real values. Zeros are also
     * what submit sends when no fix exists.
     */
    double longitude = 0, latitude = 0;
    LocationManager lm;
    Location location;
    ProgressDialog progress;
    /**
     * An empty string means a new order. A non-empty value makes initFromRequest prefill the form
     * and makes submit send request_id instead of a category.
     */
    String request_id = "";
    String fromRequestNote;
    ScrollView view;
    LocationListener locationListener;

    /**
     * Handles taps on the photo slots. It first stops any running recording, then either toggles
     * the slot's selection in delete mode or opens or adds a photo.
     */
    private View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton button = (ImageButton) v;
            check_send_button();

            running_sec = 0;
            if (timer != null) {
                // A recording is running only when the flag is false. It is stopped the same way
                // the record button stops it: cancel the timer, then call onRecord(false).
                if (mStartRecording == false) {
                    timer.cancel();
                    ((MainActivity) getActivity()).stopPlaying();
                    ((MainActivity) getActivity()).onRecord(mStartRecording);
                    _btn_play.setEnabled(true);
                    _btn_clear.setEnabled(true);
                    HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                    HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                    mStartRecording = true;
                }
            }
            _btn_record.setImageResource(R.mipmap.record);

            // The delete-mode button is hidden while there are photos only after it has been
            // pressed, so this branch is delete mode. There, a tap marks or unmarks the slot for
            // deletion, and half alpha shows that it is marked.
            if (_btn_del_image_mode.getVisibility() != View.VISIBLE && _photos.size() != 0) {
                button.setSelected(!button.isSelected());
                if (button.isSelected()) {
                    button.setAlpha(0.5f);
                } else {
                    button.setAlpha(1.0f);
                }
            } else {
                // A slot past the last photo opens the picker for the slots left. For example,
                // with 2 photos, tapping slot id 2 requests 4 images. Slots that hold a photo show
                // that photo instead.
                if (button.getId() > _photos.size() - 1) {
                    int available = 6 - _photos.size();
                    ((MainActivity) getActivity()).getImages(available);
                } else {
                    ((MainActivity) getActivity()).showImage(_photos.get(button.getId()));
                }
            }
        }
    };

    /**
     * Prefills the form from a request: the note, the photo slots, and the saved recording under
     * myKAPOS/requests/<id>/sound/sound.m4a, if that file exists.
     */
    private void initFromRequest() {
        if (!request_id.isEmpty()) {
            _txt_note.setText(fromRequestNote);
            fix_images();
            File audio_file = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + request_id + "/sound/sound.m4a");
            if (audio_file.exists()) {
                _btn_clear.setEnabled(true);
                _btn_play.setEnabled(true);
                _btn_play.setVisibility(View.VISIBLE);
                HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                ((MainActivity) getActivity()).set_audio_name(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + request_id + "/sound/sound.m4a");

                MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.fromFile(audio_file));
                if (mp != null) {
                    // Duration shown as mm:ss. For example, 125000 ms gives 125 s, which is 2
                    // minutes and 5 seconds, shown as "02:05".
                    int duration_secs = mp.getDuration() / 1000;
                    int minutes = duration_secs / 60;
                    int seconds = duration_secs - minutes * 60;
                    _lbl_timer.setText(String.format("%02d:%02d", minutes, seconds));
                    mp.release();
                }
            }
            // The form came from a request, so send is turned on here even when the note is empty.
            // This overrides what fix_images just set through check_send_button.
            MainActivity.menu_send.setEnabled(true);
            MainActivity.menu_send.getIcon().setAlpha(255);
            MainActivity.alert_pop_up = true;
        }
    }

    private void hideKeyboard(View v) {
        // getContext() is null once the fragment is detached. In that case neither the keyboard
        // nor the send state is touched.
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Send stays off while a recording is in progress.
            if (mStartRecording)
                check_send_button();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout is a ScrollView. Touch and key listeners are attached to it directly.
        view = (ScrollView) inflater.inflate(R.layout.order_edit, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(view);
                // Returning false lets the ScrollView go on handling the touch, so scrolling still
                // works after the keyboard is hidden.
                return false;
            }
        });
        ((MainActivity) getActivity()).removeAudioFile();
        // Never shown by any code here. Uploads use mProgressDialog.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back stops the recording timer and is consumed here, so this view passes it no
                // further.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (timerTask != null)
                        timerTask.cancel();
                    if (timer != null)
                        timer.cancel();
                    return true;
                }
                return false;
            }
        });
        try {
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // getting passive status
            boolean isPassiveEnabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

            // Providers are tried in order GPS, network, passive. The first non-null last known
            // location wins, and each fallback only runs while location is still null.
            if (isGPSEnabled) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (isNetworkEnabled && location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (isPassiveEnabled && location == null) {
                location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }

        } catch (SecurityException ex) {
        }

        // Keeps the coordinates current while the view exists. submit reads them at the moment of
        // sending.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        try {
            // Asks for GPS updates at least 2000 ms and 10 m apart. Without location permission
            // this throws SecurityException, and the coordinates are zeroed.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10/*10 meters*/, locationListener);
        } catch (SecurityException ex) {
            longitude = 0;
            latitude = 0;
        }

        // Spinner shown while an upload runs. It is not cancelable, so it stays until the upload
        // callback dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading) + "........");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        _btn_del_image_mode = view.findViewById(R.id.btn_del_image);
        _btn_del_image_cancel = view.findViewById(R.id.btn_del_image_cancel);
        _btn_del_image_submit = view.findViewById(R.id.btn_del_image_submit);
        _txt_note = view.findViewById(R.id.txt_note);
        _txt_other_customer = view.findViewById(R.id.txt_other_customer);
        _img_choose_photo = view.findViewById(R.id.img_choose_photo);
        _img_choose_photo.setOnClickListener(mChoosePhotoListener);
        _btn_record = view.findViewById(R.id.btn_record);
        _lbl_timer = view.findViewById(R.id.lbl_timer);
        _btn_play = view.findViewById(R.id.btn_play);
        _btn_clear = view.findViewById(R.id.btn_clear);
        // Slots are added at fixed positions 0 to 5. The loop near the end of this method gives
        // each slot its position as its id.
        _img_photo.add(0, view.findViewById(R.id.img_btn_1));
        _img_photo.add(1, view.findViewById(R.id.img_btn_2));
        _img_photo.add(2, view.findViewById(R.id.img_btn_3));
        _img_photo.add(3, view.findViewById(R.id.img_btn_4));
        _img_photo.add(4, view.findViewById(R.id.img_btn_5));
        _img_photo.add(5, view.findViewById(R.id.img_btn_6));
        // Play and clear start disabled and grey. They are enabled once a recording exists.
        _btn_play.setEnabled(false);
        _btn_clear.setEnabled(false);
        HelperImageButton.convertDrawableToGrayScale(_btn_play.getDrawable());
        HelperImageButton.convertDrawableToGrayScale(_btn_clear.getDrawable());
        // All delete controls start hidden. fix_images and onActivityResult show the mode button
        // once photos exist.
        _btn_del_image_mode.setVisibility(View.GONE);
        _btn_del_image_cancel.setVisibility(View.GONE);
        _btn_del_image_submit.setVisibility(View.GONE);
        // Deletes the marked photos, then redraws the slots and leaves delete mode.
        _btn_del_image_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> selected_images = new ArrayList<>();
                // Indices are collected in ascending order, which the removal loop below depends
                // on.
                for (int i = 0; i < _img_photo.size(); i++) {
                    if (_img_photo.get(i).isSelected()) {
                        selected_images.add(i);
                    }
                }
                for (int i = 0; i < selected_images.size(); i++) {
                    // Each earlier removal shifts later photos down by one, so i is subtracted.
                    // For example, marked slots [1, 3] remove index 1 and then index 2, which held
                    // the old photo 3. The result is an int, so the index overload of remove is
                    // the one called.
                    _photos.remove(selected_images.get(i) - i);
                }
                // Redraws all slots from the shortened list and hides the mode button if no photos
                // remain.
                fix_images();
                _btn_del_image_cancel.setVisibility(View.GONE);
                _btn_del_image_submit.setVisibility(View.GONE);
            }
        });

        // Enters delete mode. The mode button is hidden and empty slots disappear, so only slots
        // holding photos can be tapped and marked.
        _btn_del_image_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _btn_del_image_mode.setVisibility(View.GONE);
                _btn_del_image_cancel.setVisibility(View.VISIBLE);
                _btn_del_image_submit.setVisibility(View.VISIBLE);
                for (int i = _photos.size(); i < _img_photo.size(); i++) {
                    _img_photo.get(i).setVisibility(View.GONE);
                }
            }
        });

        // Leaves delete mode without deleting anything. Any running recording is stopped, and
        // every slot is shown again unmarked at full alpha.
        _btn_del_image_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _btn_del_image_mode.setVisibility(View.VISIBLE);
                _btn_del_image_cancel.setVisibility(View.GONE);
                _btn_del_image_submit.setVisibility(View.GONE);

                check_send_button();

                running_sec = 0;
                if (timer != null && !mStartRecording) {
                    timer.cancel();
                    ((MainActivity) getActivity()).stopPlaying();
                    ((MainActivity) getActivity()).onRecord(mStartRecording);
                }
                mStartRecording = true;
                _btn_record.setImageResource(R.mipmap.record);
                _btn_play.setEnabled(true);
                _btn_clear.setEnabled(true);
                HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                for (int i = 0; i < _img_photo.size(); i++) {
                    _img_photo.get(i).setVisibility(View.VISIBLE);
                    _img_photo.get(i).setSelected(false);
                    _img_photo.get(i).setAlpha(1.0f);
                }
            }
        });

        // Asks for confirmation first. Only a yes answer clears the recording through
        // MainActivity, greys out play and clear, and resets the label to 00:00.
        _btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.confirmRecord))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((MainActivity) getActivity()).clearRecording();
                                mStartPlaying = true;
                                mStartRecording = true;
                                _btn_play.setEnabled(false);
                                _btn_clear.setEnabled(false);
                                HelperImageButton.convertDrawableToGrayScale(_btn_play.getDrawable());
                                HelperImageButton.convertDrawableToGrayScale(_btn_clear.getDrawable());
                                _lbl_timer.setText("00:00");
                                // Clearing may remove the only content, so send is checked again.
                                check_send_button();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        _btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton) v;
                ((MainActivity) getActivity()).onPlay(mStartPlaying, button);
                mStartPlaying = !mStartPlaying;
                if (mStartPlaying) {
                    button.setImageResource(R.mipmap.play_button);
                } else {
                    button.setImageResource(R.mipmap.pause_sign);
                }
            }
        });

        _btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton) v;
                ((MainActivity) getActivity()).stopPlaying();
                ((MainActivity) getActivity()).onRecord(mStartRecording);
                mStartRecording = !mStartRecording;
                // After the flip, true means a recording was just stopped. Send is checked again,
                // the counter resets, and play and clear become usable.
                if (mStartRecording) {
                    check_send_button();
                    running_sec = 0;
                    timer.cancel();
                    button.setImageResource(R.mipmap.record);
                    _btn_play.setEnabled(true);
                    _btn_clear.setEnabled(true);
                    HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                    HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());

                } else {
                    // Send is dimmed (alpha 130) and disabled for as long as the recording runs.
                    MainActivity.menu_send.setEnabled(false);
                    MainActivity.menu_send.getIcon().setAlpha(130);

                    // Each recording gets a fresh Timer, because the previous one was cancelled
                    // when that recording stopped.
                    timer = new Timer();
                    _lbl_timer.setText("00:00");
                    // Runs on the timer's own thread once a second. All view changes are posted to
                    // the UI thread.
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            running_sec++;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For example, 75 seconds gives 1 minute and 15 seconds,
                                        // shown as "01:15".
                                        int minutes = running_sec / 60;
                                        int seconds = running_sec - minutes * 60;
                                        String timelabel = String.format("%02d:%02d", minutes, seconds);

                                        // The label stops at 05:00.
                                        if (running_sec <= 300) {
                                            _lbl_timer.setText(timelabel);
                                        }

                                        // At 300 seconds the recording stops on its own, with the
                                        // same steps as pressing stop.
                                        if (running_sec >= 300) {
                                            _btn_record.setImageResource(R.mipmap.record);

                                            check_send_button();

                                            ((MainActivity) getActivity()).onRecord(false);
                                            mStartRecording = true;
                                            running_sec = 0;
                                            timer.cancel();
                                            _btn_play.setEnabled(true);
                                            _btn_clear.setEnabled(true);
                                            HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                                            HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                                        }
                                    }
                                });
                            } else {
                                // When the fragment has no activity any more, the task cancels
                                // itself and its timer.
                                if (timerTask != null)
                                    timerTask.cancel();
                                if (timer != null)
                                    timer.cancel();
                            }
                        }
                    };
                    // The first tick comes after 1 s and then one every second, so running_sec
                    // counts whole seconds.
                    timer.scheduleAtFixedRate(timerTask, 1000, 1000);
                    button.setImageResource(R.mipmap.record_stop);

                }
                button.invalidate();
            }
        });

        for (int i = 0; i < _img_photo.size(); i++) {
            // The id equals the slot's index. mImageListener uses it to tell an empty slot from a
            // filled one and to find the photo a slot shows.
            _img_photo.get(i).setId(i);
            _img_photo.get(i).setOnClickListener(mImageListener);
        }
        // Runs last, after every view field has been found, because it writes to those views.
        initFromRequest();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location updates asked for in onCreateView end with the view.
        lm.removeUpdates(locationListener);
    }

    /**
     * Redraws all six slots from _photos. It resets every slot to the add-photo placeholder,
     * unmarked and at full alpha, then draws photo i in slot i.
     */
    private void fix_images() {
        for (int i = 0; i < _img_photo.size(); i++) {
            _img_photo.get(i).setVisibility(View.VISIBLE);
            _img_photo.get(i).setImageURI(null);
            _img_photo.get(i).setImageResource(R.mipmap.add_photo);
            _img_photo.get(i).invalidate();
            _img_photo.get(i).setSelected(false);
            _img_photo.get(i).setAlpha(1.0f);
        }
        // Slots after the last photo keep the placeholder. Slot lookup by index means _photos must
        // hold six entries or fewer here.
        for (int i = 0; i < _photos.size(); i++) {
            _img_photo.get(i).setImageURI(null);
            _img_photo.get(i).setImageURI(_photos.get(i));
            _img_photo.get(i).invalidate();
        }

        // The delete-mode button is shown only when there is at least one photo.
        if (_photos.size() == 0) {
            _btn_del_image_mode.setVisibility(View.GONE);
        } else {
            _btn_del_image_mode.setVisibility(View.VISIBLE);
        }
        check_send_button();
    }

    /**
     * Enables send when the note has non-whitespace text or an audio path is registered. Photos
     * alone do not enable it. Alpha 130 dims the icon and 255 restores it, and alert_pop_up is set
     * to match.
     */
    private void check_send_button() {
        String audio_path = ((MainActivity) getActivity()).get_audio_name();
        if (_txt_note.getText().toString().trim().isEmpty() && (audio_path.isEmpty() || audio_path.equals(""))) {
            MainActivity.menu_send.setEnabled(false);
            MainActivity.menu_send.getIcon().setAlpha(130);
            MainActivity.alert_pop_up = false;
        } else {
            MainActivity.menu_send.setEnabled(true);
            MainActivity.menu_send.getIcon().setAlpha(255);
            MainActivity.alert_pop_up = true;
        }
    }

    /**
     * Handles the separate choose-photo button. Like the slot listener, it first stops a running
     * recording, then asks MainActivity for as many images as slots remain. For example, 4 photos
     * leave 2.
     */
    private View.OnClickListener mChoosePhotoListener = new View.OnClickListener() {
        public void onClick(View v) {
            check_send_button();

            running_sec = 0;
            if (timer != null) {
                if (mStartRecording == false) {
                    timer.cancel();
                    ((MainActivity) getActivity()).stopPlaying();
                    ((MainActivity) getActivity()).onRecord(mStartRecording);
                    _btn_play.setEnabled(true);
                    _btn_clear.setEnabled(true);
                    HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                    HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                    mStartRecording = true;

                }
            }
            _btn_record.setImageResource(R.mipmap.record);
            int available = 6 - _photos.size();
            ((MainActivity) getActivity()).getImages(available);
        }
    };

    /**
     * Fetches the user's orders with the device credentials and token, then replaces the local
     * order table with them.
     */
    void read_from_server() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);

        client.post(GlobalVar.URL + "get_orders.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // No parsed object is produced. onSuccess works from the raw response text.
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The local order table is emptied and refilled in one transaction. If parsing
                // fails partway, it keeps the rows it had.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    // The delete is inside the transaction, so it only takes effect if every row
                    // below parses.
                    MainActivity.db.deleteAll("`order`");
                    JSONObject obj = new JSONObject(rawJsonResponse);
                    // The value is read as text and then parsed, which works whether the server
                    // sends the array directly or as an encoded string.
                    JSONArray my_order = new JSONArray(obj.getString("my_order"));
                    // The two lists are reused for every order and cleared at the start of each
                    // one. Column names and values pair up by position.
                    ArrayList<String> prop = new ArrayList<>();
                    ArrayList<String> val = new ArrayList<>();
                    for (int i = 0; i < my_order.length(); i++) {
                        prop.clear();
                        val.clear();
                        JSONObject order = my_order.getJSONObject(i);
                        prop.add("order_no");
                        val.add(order.getString("my_order_no"));
                        prop.add("order_code");
                        val.add(order.getString("my_order_id"));
                        prop.add("order_text");
                        val.add(order.getString("my_order_text"));
                        prop.add("order_note");
                        val.add(order.getString("my_order_note_to_customer"));
                        prop.add("order_status");
                        val.add(order.getString("my_order_status_type_id"));
                        prop.add("order_last_update");
                        val.add(order.getString("my_order_datetime_inserted"));
                        prop.add("order_user_en");
                        val.add(order.getString("my_user_fullname_en"));
                        prop.add("order_user_el");
                        val.add(order.getString("my_user_fullname_el"));
                        prop.add("order_shop_en");
                        val.add(order.getString("my_shop_en"));
                        prop.add("order_shop_el");
                        val.add(order.getString("my_shop_el"));
                        MainActivity.db.insertItems("`order`", prop, val);
                    }
                    // Reached only when every order parsed. A JSONException skips this line, so
                    // the transaction rolls back and the old rows stay.
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MainActivity.db.getWritableDatabase().endTransaction();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // On failure the local table is left untouched. Only the raw body is printed.
                System.out.println(rawJsonData);
            }
        });
    }


    /**
     * Uploads the form as a multipart POST. Send is disabled first, so it cannot be pressed again
     * while this runs.
     */
    public void submit() {
        MainActivity.menu_send.setEnabled(false);
        MainActivity.menu_send.getIcon().setAlpha(130);

        String audio_path = ((MainActivity) getActivity()).get_audio_name();
        // The same rule as check_send_button. If the note is empty and there is no recording, an
        // error is shown, send is re-enabled and nothing is posted.
        if (_txt_note.getText().toString().trim().isEmpty() && (audio_path.isEmpty() || audio_path.equals(""))) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.missingSoundOrImage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
            MainActivity.menu_send.setEnabled(true);
            MainActivity.menu_send.getIcon().setAlpha(255);
            return;
        }

        mProgressDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        params.put("device_id", GlobalVar.deviceID);
        // These are zeros when no location was ever obtained.
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("note", _txt_note.getText().toString().trim());
        params.put("other_customer", _txt_other_customer.getText().toString().trim());
        // A new order sends the chosen category. A request order sends an empty category plus
        // request_id, and warehouse becomes "-1" for the shop lookup below.
        if (request_id.isEmpty()) {
            params.put("category", warehouse);
        } else {
            params.put("category", "");
            params.put("request_id", request_id);
            warehouse = "-1";
        }

        // Looks up the user of the chosen shop in the current category. The user field is sent
        // only when a row is found.
        String query = "SELECT shop_user_fk FROM shop WHERE shop_choose='true' AND shop_category_fk='" + warehouse + "'";
        HashMap<String, String> array_hashmap = MainActivity.db.getArrayHashRecord(query);
        if (array_hashmap.size() > 0)
            params.put("user", array_hashmap.get("shop_user_fk"));


        Uri photo_uri;
        Log.i("PHOTOS SIZE:", String.valueOf(_photos.size()));
        // Each photo is decoded, passed through getResizedBitmap with 800, and written to the
        // cache directory as JPEG at quality 100. Photo i becomes part file_(i+1). If one photo
        // fails, only that photo is left out.
        for (int i = 0; i < _photos.size(); i++) {
            try {
                photo_uri = Uri.fromFile(new File(_photos.get(i).getPath()));
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo_uri);
                bitmap = MainActivity.getResizedBitmap(bitmap, 800);

                // Cache names 1.jpeg to 6.jpeg are reused on every submit. FileOutputStream
                // replaces any earlier content, even when createNewFile finds the file already
                // there.
                File file = new File(getContext().getCacheDir(), (i + 1) + ".jpeg");
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
                params.put("file_" + (i + 1), file);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The recording is attached only when an audio path is registered. If the file is missing,
        // params.put throws FileNotFoundException and the sound is simply not sent.
        if (!((MainActivity) getActivity()).get_audio_name().equals("")) {
            File soundFile = new File(((MainActivity) getActivity()).get_audio_name());
            try {
                params.put("sound", soundFile);
            } catch (FileNotFoundException e) {
            }
        }
        client.post(GlobalVar.URL + "upload_order.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                try {
                    // The response must carry "ID". Local copies are kept under
                    // myKAPOS/orders/<ID>/images and /sound.
                    JSONObject obj = new JSONObject(rawJsonResponse);
                    System.out.println(obj);

                    // If the response has no ID, getString throws JSONException. All copying is
                    // then skipped, but the rest of onSuccess still runs.
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/orders/" + obj.getString("ID") + "/images");
                    if (!folder.exists()) {
                        boolean success = folder.mkdirs();
                        System.out.println("Created Image Folder: " + success);
                    }

                    File folder_sound = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/orders/" + obj.getString("ID") + "/sound");
                    if (!folder_sound.exists()) {
                        boolean success = folder_sound.mkdirs();
                        System.out.println("Created Sound Folder: " + success);
                    }

                    if (!((MainActivity) getActivity()).get_audio_name().equals("")) {
                        // The current recording is copied to sound.m4a in the order's folder.
                        File fsrc = new File(((MainActivity) getActivity()).get_audio_name());
                        File fdest = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/orders/" + obj.getString("ID") + "/sound/sound.m4a");
                        try {
                            MainActivity.copyDirectoryOneLocationToAnotherLocation(fsrc, fdest);
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    // The original picked file is copied, not the resized JPEG. Photo i is saved
                    // as (i+1).jpeg, the same numbering as the upload parts.
                    for (int i = 0; i < _photos.size(); i++) {
                        File fsrc = new File(_photos.get(i).getPath());
                        File fdest = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/orders/" + obj.getString("ID") + "/images/" + (i + 1) + ".jpeg");
                        try {
                            MainActivity.copyDirectoryOneLocationToAnotherLocation(fsrc, fdest);
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // The spinner is dismissed only after the copies finish.
                mProgressDialog.dismiss();

                MainActivity.menu_save.setVisible(false);
                MainActivity.menu_send.setVisible(false);
                // Every fragment in the activity is removed, this one included, before the orders
                // are reloaded.
                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null)
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }

                // Refreshes the local order table so it includes the order just sent.
                read_from_server();
                MainActivity.alert_pop_up = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.ordersubmit);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK starts MainActivity again.
                        startActivity(new Intent(getActivity().getApplicationContext(), MainActivity.class));
                    }
                });
                builder.show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // On failure the form is kept. Send is re-enabled only after the user taps OK on
                // the error dialog.
                mProgressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.interneterror);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        MainActivity.menu_send.setEnabled(true);
                        MainActivity.menu_send.getIcon().setAlpha(255);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the picked URIs from MainActivity.mMedia, not from the intent, and ignores the
        // request and result codes.
        ArrayList<Uri> mMedia = ((MainActivity) getActivity()).mMedia;
        System.out.println("SIZE " + mMedia.size());
        int old_size = _photos.size();
        // New photos are appended after the existing ones. For example, with 2 photos held and 3
        // picked, slots 2, 3 and 4 are filled. The count requested earlier is 6 minus the photos
        // held, which matches the slots left.
        for (int i = 0; i < mMedia.size(); i++) {
            _img_photo.get(i + old_size).setImageURI(null);
            _img_photo.get(i + old_size).setImageURI(mMedia.get(i));
            _img_photo.get(i + old_size).invalidate();
            _photos.add(mMedia.get(i));
            _btn_del_image_mode.setVisibility(View.VISIBLE);
        }
        // Photos alone do not enable send, but the check is run again anyway.
        check_send_button();
    }
}
