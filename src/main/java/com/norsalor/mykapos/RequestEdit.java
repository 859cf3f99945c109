/*
 * Builds a form for composing a request from a text note, up to six photos and one audio
 * recording, then uploads it and refreshes the locally stored request list. onCreateView wires the
 * controls: the record button drives a one-second Timer that counts running_sec and stops
 * recording by itself at 300 seconds, while play and clear act on the recording held by the host
 * MainActivity. Six image slots either open the photo picker, show a photo, or toggle selection
 * while in delete mode. Picked photos arrive through onActivityResult from MainActivity.mMedia and
 * are appended to _photos, whose index i is drawn into slot i. check_send_button and submit both
 * require a non-blank note or an audio file name before sending is allowed. After a successful
 * upload the files are copied into a per-request folder, read_from_server rebuilds the request
 * table, and the fragments are removed.
 */
package com.norsalor.mykapos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

public class RequestEdit extends Fragment {
    /**
     * _btn_record, _btn_play and _btn_clear control the audio note, and _img_choose_photo asks the
     * picker for as many images as there are free slots.
     */
    ImageButton _btn_play, _btn_clear, _btn_record, _img_choose_photo;
    /**
     * True means the next record click starts a recording, and false means one is running. The
     * current value is passed to MainActivity.onRecord before it is flipped. mStartPlaying follows
     * the same pattern for playback.
     */
    boolean mStartRecording = true;
    boolean mStartPlaying = true;
    /**
     * Sent as the "category" parameter and used by submit to look up the shop user. It defaults to
     * "0".
     */
    public String warehouse = "0";

    /**
     * The six slot buttons in layout order. onCreateView later sets each button's id to its index
     * so that a click can be mapped to a position in _photos, which holds the chosen image URIs in
     * slot order.
     */
    ArrayList<ImageButton> _img_photo = new ArrayList<ImageButton>();
    ArrayList<Uri> _photos = new ArrayList<Uri>();

    ScrollView view;
    EditText _txt_note;
    TextView _lbl_timer;

    /**
     * The timer and its task exist only while recording. running_sec counts the seconds since
     * recording started and is set back to 0 whenever recording stops.
     */
    TimerTask timerTask = null;
    Timer timer = null;
    int running_sec = 0;

    LocationManager lm;
    Location location;
    LocationListener locationListener;

    /**
     * Both coordinates start at 0 and stay 0 when no fix is known or location permission is
     * refused. They are sent with the request as they are.
     */
    double longitude=0;
    double latitude=0;

    /**
     * The mode button enters selection, submit deletes the selected photos, and cancel leaves
     * selection without deleting.
     */
    Button _btn_del_image_mode, _btn_del_image_cancel, _btn_del_image_submit;
    private ProgressDialog mProgressDialog;

    /**
     * Closes the soft keyboard for the window of v. It does nothing while the fragment is detached
     * and getContext returns null.
     */
    private void hideKeyboard(View v) {
        if(getContext()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Hiding the keyboard usually follows note editing, so send availability is checked
            // again, unless a recording is in progress, which keeps send off.
            if (mStartRecording) {
                check_send_button();
            }
        }
    }

    /**
     * Inflates the form, reads a first location fix, registers a listener on every control and
     * returns the root ScrollView. The host activity must be a MainActivity, because it is cast
     * without a check, starting with the removeAudioFile call.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ScrollView) inflater.inflate(R.layout.request_edit, container, false);

        ((MainActivity) getActivity()).removeAudioFile();

        // Touching anywhere on the scroll view hides the keyboard. Returning false lets the touch
        // still reach scrolling and the child views.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(view);
                return false;
            }
        });

        // The back key cancels the record timer and is consumed by returning true. The recording
        // itself is not stopped here, so running_sec keeps the value it had reached.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        // Takes the last known location from GPS first, then network, then passive, trying each
        // only while the earlier ones gave nothing. A SecurityException, which is thrown when
        // location permission is missing, leaves the coordinates at 0.
        try {
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gps_enabled) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (network_enabled && location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            boolean passive_enabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            if (passive_enabled && location == null) {
                location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
        } catch (SecurityException e) {
        }

        // Keeps the coordinates current while the view exists. The other provider callbacks are
        // ignored.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Requests GPS updates at most every 2000 ms or every 10 m of movement. When
            // permission is refused, the coordinates are set to 0.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        } catch (SecurityException e) {
            longitude = 0;
            latitude = 0;
        }

        // A spinner is shown during the upload. It is not cancelable, so only the response
        // handlers dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading) + "........");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        _btn_del_image_mode = view.findViewById(R.id.btn_del_image);
        _btn_del_image_cancel = view.findViewById(R.id.btn_del_image_cancel);
        _btn_del_image_submit = view.findViewById(R.id.btn_del_image_submit);
        _txt_note = view.findViewById(R.id.txt_note);
        _img_choose_photo = view.findViewById(R.id.img_choose_photo);
        _img_choose_photo.setOnClickListener(mChoosePhotoListener);

        _btn_record = view.findViewById(R.id.btn_record);
        _lbl_timer = view.findViewById(R.id.lbl_timer);
        _btn_play = view.findViewById(R.id.btn_play);
        _btn_clear = view.findViewById(R.id.btn_clear);

        // Slots are added in layout order, so list index i is img_btn_(i+1). The id reassignment
        // at the end of onCreateView depends on this order.
        _img_photo.add(0, view.findViewById(R.id.img_btn_1));
        _img_photo.add(1, view.findViewById(R.id.img_btn_2));
        _img_photo.add(2, view.findViewById(R.id.img_btn_3));
        _img_photo.add(3, view.findViewById(R.id.img_btn_4));
        _img_photo.add(4, view.findViewById(R.id.img_btn_5));
        _img_photo.add(5, view.findViewById(R.id.img_btn_6));

        //enable-disable the buttons
        _btn_play.setEnabled(false);
        _btn_clear.setEnabled(false);

        // Play and clear start disabled and grey because no recording exists yet.
        HelperImageButton.convertDrawableToGrayScale(_btn_play.getDrawable());
        HelperImageButton.convertDrawableToGrayScale(_btn_clear.getDrawable());

        //hide the delete photo buttons
        _btn_del_image_mode.setVisibility(View.GONE);
        _btn_del_image_cancel.setVisibility(View.GONE);
        _btn_del_image_submit.setVisibility(View.GONE);

        _btn_del_image_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scan runs from 0 upward, so the selected indices come out in ascending
                // order, which the subtraction below relies on.
                ArrayList<Integer> selected_images = new ArrayList<Integer>();
                for (int i = 0; i < _img_photo.size(); i++) {
                    if (_img_photo.get(i).isSelected()) selected_images.add(i);
                }
                for (int j = 0; j < selected_images.size(); j++) {
                    // Indices in selected_images are ascending, and each earlier removal shifts the
                    // later photos one place left, so j is subtracted. For example, selected slots
                    // 1 and 3 remove index 1, then index 3 - 1 = 2. Integer minus int gives an int,
                    // so this calls remove(int index), not remove(Object).
                    _photos.remove(selected_images.get(j) - j);
                }
                // Redraws all slots from the shortened _photos and hides the delete-mode button
                // when no photo is left.
                fix_images();

                // Selection mode ends here. fix_images has already decided whether the mode button
                // is visible.
                _btn_del_image_cancel.setVisibility(View.GONE);
                _btn_del_image_submit.setVisibility(View.GONE);

            }
        });
        // Entering delete mode first stops any running recording, which is detected as a non-null
        // timer with mStartRecording false, in the same way the cancel and image handlers do. It
        // then swaps the mode button for cancel and submit.
        _btn_del_image_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                _btn_del_image_mode.setVisibility(View.GONE);
                _btn_del_image_cancel.setVisibility(View.VISIBLE);
                _btn_del_image_submit.setVisibility(View.VISIBLE);
                // Hides the empty slots so that only existing photos can be selected. For example,
                // with 2 photos, the slots at indices 2 to 5 are hidden.
                for (int j = _photos.size(); j < _img_photo.size(); j++) {
                    _img_photo.get(j).setVisibility(View.GONE);
                }
            }
        });

        // Leaves selection without touching _photos. It shows all six slots again and clears any
        // selection and dimming, after stopping a recording the same way entering the mode does.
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


        // Clearing asks for confirmation. On yes, the recording is cleared through MainActivity
        // and both flags return to their idle true state. Play and clear are greyed, the label
        // goes back to 00:00, and send availability is recomputed, because the audio may have been
        // the only content.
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

                                check_send_button();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Passes the current mStartPlaying and the button to onPlay, then flips the flag. After
        // the flip, false means playback is running, so the pause icon is shown.
        _btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                ((MainActivity) getActivity()).onPlay(mStartPlaying, btn);

                mStartPlaying = !mStartPlaying;
                if (mStartPlaying) {
                    btn.setImageResource(R.mipmap.play_button);
                } else {
                    btn.setImageResource(R.mipmap.pause_sign);
                }
            }
        });

        // Stops playback, passes the current flag to onRecord and flips it. A flip to true means a
        // running recording has just ended, and a flip to false means a new one starts with its
        // own timer.
        _btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                ((MainActivity) getActivity()).stopPlaying();
                ((MainActivity) getActivity()).onRecord(mStartRecording);

                mStartRecording = !mStartRecording;
                if (mStartRecording) {
                    check_send_button();
                    running_sec = 0;
                    // A Timer exists here, since the flag only turns false in the else branch
                    // below, which creates one.
                    timer.cancel();
                    btn.setImageResource(R.mipmap.record);
                    _btn_play.setEnabled(true);
                    _btn_clear.setEnabled(true);
                    HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                    HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                } else {

                    // Send stays disabled for the whole recording. It is checked again when the
                    // recording stops.
                    MainActivity.menu_send.setEnabled(false);
                    MainActivity.menu_send.getIcon().setAlpha(130);

                    // A fresh Timer is needed for each recording, because a cancelled
                    // java.util.Timer cannot schedule tasks again.
                    timer = new Timer();
                    _lbl_timer.setText("00:00");
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread. The count is incremented there and the
                            // label work is posted to the UI thread.
                            running_sec = running_sec + 1;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Splits the count into minutes and seconds. For example,
                                        // running_sec 75 gives mins 1 and secs 15, shown as
                                        // "01:15".
                                        int mins = (running_sec / 60);
                                        int secs = running_sec - mins * 60;
                                        String timer_text = String.format("%02d:%02d", mins, secs);
                                        // The label updates up to and including 300, which shows
                                        // "05:00". At 300 the recording is stopped automatically
                                        // with onRecord(false). The flag goes back to true, the
                                        // counter is reset, the timer is cancelled, and send is
                                        // enabled outright after check_send_button.
                                        if (running_sec <= 300) {
                                            _lbl_timer.setText(timer_text);
                                        }
                                        if (running_sec >= 300) {
                                            check_send_button();
                                            _btn_record.setImageResource(R.mipmap.record);
                                            ((MainActivity) getActivity()).onRecord(false);
                                            mStartRecording = true;
                                            running_sec = 0;
                                            timer.cancel();
                                            _btn_play.setEnabled(true);
                                            _btn_clear.setEnabled(true);
                                            HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                                            HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());

                                            MainActivity.menu_send.setEnabled(true);
                                            MainActivity.menu_send.getIcon().setAlpha(255);
                                        }
                                    }
                                });
                            } else {
                                // Once the fragment is detached, the task cancels itself and the
                                // timer so that the ticks stop.
                                if (timerTask != null) {
                                    timerTask.cancel();
                                }
                                if (timer != null) {
                                    timer.cancel();
                                }
                            }

                        }
                    };
                    // The first tick comes after 1 s and then one every 1 s at a fixed rate, so
                    // running_sec tracks the elapsed whole seconds.
                    timer.scheduleAtFixedRate(timerTask, 1000, 1000);
                    btn.setImageResource(R.mipmap.record_stop);
                }
                // Redraws the button with its new icon.
                btn.invalidate();
            }
        });

        // Replaces each slot's view id with its list index, 0 to 5, which mImageListener compares
        // against _photos.size(). After this, these buttons can no longer be found by their layout
        // ids.
        for (int i = 0; i < _img_photo.size(); i++) {
            _img_photo.get(i).setId(i);
            _img_photo.get(i).setOnClickListener(mImageListener);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location updates asked for in onCreateView end with the view.
        lm.removeUpdates(locationListener);
    }

    /**
     * Resets every slot to the add-photo placeholder, visible, unselected and fully opaque, then
     * draws _photos entry i into slot i. Setting the URI to null first makes ImageView reload even
     * when the new URI equals the one it already held.
     */
    private void fix_images(){
        for(int i=0;i<_img_photo.size();i++){
            _img_photo.get(i).setVisibility(View.VISIBLE);
            _img_photo.get(i).setImageURI(null);
            _img_photo.get(i).setImageResource(R.mipmap.add_photo);
            _img_photo.get(i).invalidate();
            _img_photo.get(i).setSelected(false);
            _img_photo.get(i).setAlpha(1.0f);
        }
        for(int i=0;i<_photos.size();i++){
            _img_photo.get(i).setImageURI(null);
            _img_photo.get(i).setImageURI(_photos.get(i));
            _img_photo.get(i).invalidate();
        }
        // The delete-mode button is shown only when at least one photo exists to delete.
        if(_photos.size()==0){
            _btn_del_image_mode.setVisibility(View.GONE);
        }else{
            _btn_del_image_mode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Send is enabled when the trimmed note is non-empty or the audio name from MainActivity is
     * non-empty. Photos alone do not count. alert_pop_up mirrors the result. For example, a note
     * of "  " with audio "" disables send. The audio name must not be null, since isEmpty is
     * called on it.
     */
    private void check_send_button() {
        String audio = ((MainActivity) getActivity()).get_audio_name();
        if (_txt_note.getText().toString().trim().isEmpty() && (audio.isEmpty() || audio.equals(""))) {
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
     * First stops an active recording as the other handlers do. Outside selection, meaning the
     * mode button is visible or there are no photos, an empty slot opens the picker and a filled
     * slot shows its photo. In selection, the tap toggles the slot's selection.
     */
    private View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton btn = (ImageButton) v;

            //stop recording/playing
            check_send_button();
            running_sec = 0;
            if(timer!=null && !mStartRecording) {

                timer.cancel();
                ((MainActivity) getActivity()).stopPlaying();
                ((MainActivity) getActivity()).onRecord(mStartRecording);

                _btn_play.setEnabled(true);
                _btn_clear.setEnabled(true);

                HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                mStartRecording=true;
            }
            _btn_record.setImageResource(R.mipmap.record);

            if (_btn_del_image_mode.getVisibility() == View.VISIBLE || _photos.size()==0) {
                // The id is the slot index. For example, with 3 photos, tapping id 4 (above 2)
                // asks for 6 - 3 = 3 more images, while tapping id 1 shows _photos.get(1).
                if (btn.getId() > _photos.size() - 1) {
                    int rem = 6 - _photos.size();
                    ((MainActivity) getActivity()).getImages(rem);
                } else {
                    ((MainActivity) getActivity()).showImage(_photos.get(btn.getId()));
                }
            } else {

                // Selected slots are dimmed to half alpha. The delete submit handler reads
                // isSelected to decide which photos to remove.
                btn.setSelected(!btn.isSelected());
                if (btn.isSelected()) {
                    btn.setAlpha(0.5f);
                } else {
                    btn.setAlpha(1.0f);
                }
            }
        }
    };

    /**
     * Stops a running recording in the same way, then asks the picker for the free slot count. For
     * example, with 2 photos it asks for 4.
     */
    private View.OnClickListener mChoosePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //stop recording/playing
            check_send_button();
            running_sec = 0;
            if(timer!=null && !mStartRecording) {

                timer.cancel();
                ((MainActivity) getActivity()).stopPlaying();
                ((MainActivity) getActivity()).onRecord(mStartRecording);

                _btn_play.setEnabled(true);
                _btn_clear.setEnabled(true);

                HelperImageButton.setImageButtonEnabled(_btn_play.getDrawable());
                HelperImageButton.setImageButtonEnabled(_btn_clear.getDrawable());
                mStartRecording=true;
            }
            _btn_record.setImageResource(R.mipmap.record);

            int rem = 6 - _photos.size();
            ((MainActivity) getActivity()).getImages(rem);
        }
    };

    /**
     * Posts the device credentials and token to get_requests.php. On success, it replaces the
     * local request table with the "my_request" array of the reply. A failure only prints the raw
     * body, so the table stays as it was.
     */
    void read_from_server() {


        // response field names
        final String TAG_MY_REQUEST_ID = "my_request_id";
        final String TAG_MY_REQUEST_NO = "my_request_no";
        final String TAG_MY_REQUEST_TEXT = "my_request_text";
        final String TAG_MY_REQUEST_NOTE_TO_CUSTOMER = "my_request_note_to_customer";
        final String TAG_MY_REQUEST_DATETIME_INSERTED = "my_request_datetime_inserted";
        final String TAG_MY_REQUEST_STATUS_TYPE_ID = "my_request_status_type_id";
        final String TAG_MY_REQUEST_ANSWER = "my_request_answer";
        final String TAG_MY_USER_FULL_NAME_EN = "my_user_fullname_en";
        final String TAG_MY_USER_FULL_NAME_EL = "my_user_fullname_el";
        final String TAG_MY_SHOP_EN = "my_shop_en";
        final String TAG_MY_SHOP_EL = "my_shop_el";


        //fetch and save page in local database
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        client.post(GlobalVar.URL + "get_requests.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {

                // All request rows are replaced in one transaction. A JSON error or a missing
                // field (getString throws on a missing key) leaves the table as it was.
                MainActivity.db.getWritableDatabase().beginTransaction();
                try {
                    MainActivity.db.deleteAll("`request`");
                    JSONObject object = new JSONObject(rawJsonResponse);
                    // The field is read as a string and parsed again, so it must hold a JSON array
                    // or the text of one.
                    JSONArray jArray = new JSONArray(object.getString("my_request"));
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    for (int i = 0; i < jArray.length(); i++) {
                        // The lists are reused for each row and cleared first, so each insertItems
                        // call receives exactly the eleven column names and values of one row.
                        names.clear();
                        values.clear();
                        JSONObject jsonObject = jArray.getJSONObject(i);
                        names.add("request_code");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_ID));
                        names.add("request_no");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_NO));
                        names.add("request_text");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_TEXT));
                        names.add("request_note");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_NOTE_TO_CUSTOMER));
                        names.add("request_status");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_STATUS_TYPE_ID));
                        names.add("request_answer");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_ANSWER));
                        names.add("request_last_update");
                        values.add(jsonObject.getString(TAG_MY_REQUEST_DATETIME_INSERTED));
                        names.add("request_user_en");
                        values.add(jsonObject.getString(TAG_MY_USER_FULL_NAME_EN));
                        names.add("request_user_el");
                        values.add(jsonObject.getString(TAG_MY_USER_FULL_NAME_EL));

                        names.add("request_shop_en");
                        values.add(jsonObject.getString(TAG_MY_SHOP_EN));

                        names.add("request_shop_el");
                        values.add(jsonObject.getString(TAG_MY_SHOP_EL));

                        MainActivity.db.insertItems("`request`", names, values);
                    }
                    MainActivity.db.getWritableDatabase().setTransactionSuccessful();

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MainActivity.db.getWritableDatabase().endTransaction();
                }

            }

            // Returning null leaves the response object null in onSuccess and onFailure. Both
            // handlers parse the raw string themselves.
            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                System.out.println(rawJsonData);
            }
        });

    }

    /**
     * Disables send straight away so that repeated taps do not start a second upload. It validates
     * with the same rule as check_send_button, then posts the note, coordinates, category,
     * optional shop user, photos and audio to upload_request.php.
     */
    public void submit() {
        MainActivity.menu_send.setEnabled(false);
        MainActivity.menu_send.getIcon().setAlpha(130);
        String audio = ((MainActivity) getActivity()).get_audio_name();
        if (_txt_note.getText().toString().trim().isEmpty() && (audio.isEmpty() || audio.equals(""))) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.missingSoundOrImage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
            // Validation failed, so send is enabled again for another try.
            MainActivity.menu_send.setEnabled(true);
            MainActivity.menu_send.getIcon().setAlpha(255);
        } else {
            mProgressDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("username", GlobalVar.deviceUsername);
            params.put("password", GlobalVar.devicePassword);
            params.put("token", GlobalVar.deviceTokenString);
            params.put("device_id", GlobalVar.deviceID);
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            params.put("note", _txt_note.getText().toString().trim());
            params.put("category", warehouse);
            //get user of shop
            String sql = "SELECT shop_user_fk FROM shop WHERE shop_choose='true' AND  shop_category_fk='" + warehouse + "'";
            HashMap<String, String> db_data = MainActivity.db.getArrayHashRecord(sql);
            if (db_data.size() > 0) {
                params.put("user", db_data.get("shop_user_fk"));
            }

            //add images
            Log.i("PHOTOS SIZE:",String.valueOf(_photos.size()));
            // Each photo is decoded, resized through getResizedBitmap with 800, re-encoded as JPEG
            // at quality 100 into the cache folder, and attached as file_1, file_2 and so on, in
            // slot order. A photo that fails with an IO error is skipped after a stack trace,
            // which can leave a gap in the numbering.
            for(int i=0;i<_photos.size();i++){
                try {
                    // Rebuilds a file URI from the path of the stored URI, so each _photos entry
                    // must carry a file-system path.
                    Uri myUri = Uri.fromFile(new File(_photos.get(i).getPath()));
                    Bitmap bitmap = null;
                    bitmap = MediaStore.Images.Media
                            .getBitmap(getActivity().getContentResolver(), myUri);
                    bitmap = MainActivity.getResizedBitmap(bitmap, 800);
                    // Cache names repeat across submissions. createNewFile leaves an existing file
                    // in place, and FileOutputStream then overwrites its content.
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

            //add audio note
            if (!((MainActivity) getActivity()).get_audio_name().equals("")) {
                File audio_final=new File(((MainActivity) getActivity()).get_audio_name());
                try {
                    params.put("sound", audio_final);
                } catch (FileNotFoundException e) {

                }
            }

            client.post(GlobalVar.URL + "upload_request.php", params, new BaseJsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onRetry(int retryNo) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                    try {
                        JSONObject jsonObj = new JSONObject(rawJsonResponse);
                        System.out.println(jsonObj);

                        // The reply's "ID" names a folder, myKAPOS/requests/<ID>, on external
                        // storage, with images and sound subfolders. A reply without "ID" throws
                        // JSONException, which skips the copies, but the rest of onSuccess still
                        // runs.
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + jsonObj.getString("ID") + "/images");
                        if (!file.exists()) {
                            boolean result = file.mkdirs();
                            System.out.println("Created Image Folder: " + result);
                        }

                        File file2 = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + jsonObj.getString("ID") + "/sound");
                        if (!file2.exists()) {
                            boolean result = file2.mkdirs();
                            System.out.println("Created Sound Folder: " + result);
                        }
                        //Copy audio File
                        if (!((MainActivity) getActivity()).get_audio_name().equals("")) {
                            // The recording is copied as sound.m4a.
                            File sdIn = new File(((MainActivity) getActivity()).get_audio_name());
                            File sdOut = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + jsonObj.getString("ID") + "/sound/sound.m4a");
                            try {
                                MainActivity.copyDirectoryOneLocationToAnotherLocation(sdIn, sdOut);
                            } catch (FileNotFoundException e) {

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The original photo files, not the resized cache copies, are copied as
                        // 1.jpeg, 2.jpeg and so on, matching the file_N numbering of the upload.
                        for(int i=0;i<_photos.size();i++){
                            File sdIn2 = new File(_photos.get(i).getPath());
                            File sdOut2 = new File(Environment.getExternalStorageDirectory() + File.separator + "myKAPOS/requests/" + jsonObj.getString("ID") + "/images/" + (i+1) + ".jpeg");
                            //Copy Images
                            try {
                                MainActivity.copyDirectoryOneLocationToAnotherLocation(sdIn2, sdOut2);
                            } catch (FileNotFoundException e) {

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // After success, the request list is refreshed in the background and both menu
                    // items are hidden. Every fragment in the manager is removed, this one
                    // included, and the dialog's OK starts MainActivity again.
                    mProgressDialog.dismiss();
                    read_from_server();
                    MainActivity.alert_pop_up = false;
                    MainActivity.menu_save.setVisible(false);
                    MainActivity.menu_send.setVisible(false);
                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                    if (fragments != null) {
                        for (final Fragment fragment : fragments) {
                            if (fragment != null) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                            }
                        }
                    }
                    AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                    build.setMessage(R.string.requestsubmit);
                    build.setIcon(android.R.drawable.ic_dialog_alert);
                    build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getActivity().getApplicationContext(), MainActivity.class));
                        }
                    });
                    build.show();

                }

                @Override
                protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    return null;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                    // On failure the form stays as it is. Send is enabled again only when the user
                    // confirms the error dialog.
                    mProgressDialog.dismiss();
                    AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                    build.setMessage(R.string.interneterror);
                    build.setIcon(android.R.drawable.ic_dialog_alert);
                    build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.menu_send.setEnabled(true);
                            MainActivity.menu_send.getIcon().setAlpha(255);
                        }
                    });
                    build.show();
                }
            });
        }
    }

    /**
     * Ignores requestCode, resultCode and data, and takes the picked URIs from
     * MainActivity.mMedia. They are appended after the existing photos. For example, with 2 photos
     * and 3 new ones, slots 2, 3 and 4 are filled and _photos grows to 5. Slot index i + start_j
     * must stay below 6, so mMedia may hold at most 6 - _photos.size() entries, which is the count
     * given to getImages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ArrayList<Uri> images;
        images = ((MainActivity) getActivity()).mMedia;
        System.out.println("SIZE " + images.size());
        int start_j=_photos.size();
        for(int i=0;i<images.size();i++){
            _img_photo.get(i+start_j).setImageURI(null);
            _img_photo.get(i+start_j).setImageURI(images.get(i));
            _img_photo.get(i+start_j).invalidate();
            _photos.add(images.get(i));
            // The delete-mode button becomes available once any photo is added.
            _btn_del_image_mode.setVisibility(View.VISIBLE);
        }
        // Send availability is checked again, though photos alone do not enable it.
        check_send_button();
    }
}
