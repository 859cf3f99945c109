/*
 * Shows the user's stored profile in five editable fields and sends edited values to the server,
 * along with the device's coordinates. onCreateView fills the coordinates from the first provider
 * that has a last known fix. A GPS listener then keeps them current until onDestroyView removes
 * it. The fields are filled from the record returned for the local `profile` table. submit reads
 * the fields when it is called, so onCreateView must have run first, and the server's answer only
 * ever shows as an alert message.
 */
package com.norsalor.mykapos;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.dkharrat.nexusdialog.utils.MessageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class Profile extends Fragment {
    EditText _txt_firstname;
    EditText _txt_primaryMobile;
    EditText _txt_secondaryMobile;
    EditText _txt_telephone;
    EditText _txt_address;
    /**
     * Both coordinates stay 0.0 until a fix is found, and submit sends whatever they hold at the
     * moment it runs.
     */
    double longitude = 0.0;
    double latitude = 0.0;
    LocationManager lm;
    Location location;
    LocationListener locationListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View profile_view = inflater.inflate(R.layout.profile, container, false);

        //Location step
        try {
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Providers are tried in the order GPS, network, passive, and each later one is asked
            // only while location is still null, so a GPS fix wins over a network one. A
            // SecurityException anywhere in this block skips the rest of it and leaves the
            // coordinates as they were.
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
        } catch (SecurityException ex) {
        }

        // listener for gps coords
        locationListener = new LocationListener() {
            // Runs for each GPS update and overwrites both coordinates, so a later submit sends
            // the newest fix.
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
            // Asks for GPS updates no more often than every 2000 ms and only after a move of at
            // least 10 meters.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        } catch (SecurityException ex) {
            // Without permission both coordinates go back to 0.0, which also drops any last known
            // fix read above.
            longitude = 0.0;
            latitude = 0.0;
        }

        _txt_firstname = profile_view.findViewById(R.id.txt_firstName);
        _txt_primaryMobile = profile_view.findViewById(R.id.txt_primaryMobile);
        _txt_secondaryMobile = profile_view.findViewById(R.id.txt_secondaryMobile);
        _txt_telephone = profile_view.findViewById(R.id.txt_telephone);
        _txt_address = profile_view.findViewById(R.id.txt_address);

        // Each value below is looked up in the returned record by its column name.
        HashMap<String, String> profile = MainActivity.db.getArrayHashRecord("SELECT * FROM `profile`");
        _txt_firstname.setText(profile.get("profile_name"));
        _txt_primaryMobile.setText(profile.get("profile_mobile_1"));
        _txt_secondaryMobile.setText(profile.get("profile_mobile_2"));
        _txt_telephone.setText(profile.get("profile_telephone"));
        // The stored address marks line breaks with a literal backslash followed by n. For
        // example, stored text Main St\nTown is shown on two lines in the field.
        _txt_address.setText(profile.get("profile_address").replace("\\n", "\n"));

        return profile_view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location updates asked for in onCreateView end with the view.
        lm.removeUpdates(locationListener);
    }

    /**
     * Posts the five field values, the device credentials and token, and the current coordinates
     * to request_profile.php. It returns at once, and the reply arrives later on the handler.
     */
    public void submit() {
        String profile_firstname = _txt_firstname.getText().toString();
        String profile_primaryMobile = _txt_primaryMobile.getText().toString();
        String profile_secondaryMobile = _txt_secondaryMobile.getText().toString();
        String profile_telephone = _txt_telephone.getText().toString();
        String profile_address = _txt_address.getText().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", GlobalVar.deviceUsername);
        params.put("password", GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        params.put("firstname", profile_firstname);
        params.put("mobile_p", profile_primaryMobile);
        params.put("mobile_s", profile_secondaryMobile);
        params.put("telephone", profile_telephone);
        params.put("address", profile_address);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        // The answer may come after this screen is left: it is shown on the activity kept here.
        final Activity activity = getActivity();

        client.post(GlobalVar.URL + "request_profile.php", params, new BaseJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                        // Every success status shows the same confirmation, and the reply body is
                        // never read.
                        MessageUtil.showAlertMessage("", activity.getString(R.string.changeprofile) + '\n' + activity.getString(R.string.submitted) + '\n', activity);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                        // Every failure status or network error gives the same message asking the
                        // user to check the connection.
                        MessageUtil.showAlertMessage("Field Values", activity.getString(R.string.wronghappens) + '\n' + activity.getString(R.string.checkinternet) + '\n', activity);
                    }

                    @Override
                    protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        return null;
                    }
                }

        );
    }

}
