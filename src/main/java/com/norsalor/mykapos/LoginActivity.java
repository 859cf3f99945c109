/*
 * Login screen that first loads the language and notification settings from default shared
 * preferences into GlobalVar, then either goes straight to MainActivity when the database check
 * passes or shows a username and password form. The login button posts the credentials and device
 * token to login.php; a JSON reply replaces the stored user row and sets the GlobalVar credentials
 * before MainActivity opens, while a parse or HTTP failure shows a toast and re-enables the
 * button. A store version check runs in onCreate, onStart and onResume and reuses one dialog field
 * for its update prompt. Form fields are injected by ButterKnife only on the path that shows the
 * form.
 */
package com.norsalor.mykapos;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norsalor.mykapos.Helper.DatabaseHelper;
import com.vansuita.library.CheckNewAppVersion;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Used for both the ForgotActivity and MainActivity launches, so an OK result from either one
     * finishes this screen.
     */
    private static final int REQUEST_FORGOT = 0;
    @InjectView(R.id.input_username) EditText _usernameText;
    @InjectView(R.id.input_password) EditText _passwordText;
    @InjectView(R.id.btn_login) Button _loginButton;
    @InjectView(R.id.link_signup) TextView _forgotLink;

    /**
     * Created on the first update prompt and reused by later checks, so repeated checks show one
     * dialog instead of stacking new ones.
     */
    private AlertDialog dialog=null;

    public void openURL(View v) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/"));
        startActivity(browse);
    }

    /**
     * Makes DCIM/Camera under external storage when it is missing; mkdir creates only the last
     * folder, so nothing is made when DCIM itself is absent.
     */
    public static void fixMediaDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            File mediaDir = new File(sdcard, "DCIM");
            mediaDir = new File(mediaDir, "Camera");
            if (!mediaDir.exists()) {
                mediaDir.mkdir();                
            }
        }
    }

    /**
     * CheckNewAppVersion runs asynchronously after execute, and the listener is called with its
     * result once the check finishes.
     */
    private void check_version() {
        new CheckNewAppVersion(getApplicationContext()).setOnTaskCompleteListener(new CheckNewAppVersion.ITaskComplete() {
            @Override
            public void onTaskComplete(CheckNewAppVersion.Result result) {

                // A screen that has already closed (the database was there) shows no notice.
                if (result.hasNewVersion() && !isFinishing()) {

                        AlertDialog.Builder builder= new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getString(R.string.newupdate))
                                .setMessage(getString(R.string.newupdatemessage))
                                .setPositiveButton(getString(R.string.getit), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int id) {
                                        try {
                                            // Tries the store app's market link first; when no
                                            // activity handles it, ActivityNotFoundException falls
                                            // back to the store web page.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norsalor.mykapos")));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norsalor.mykapos")));
                                        }
                                        if(!dialog.isShowing()) {
                                            dialog.show();
                                        }
                                    }
                                });
                        // A builder is made on every check but only the first one becomes the
                        // dialog; later builders are dropped.
                        if(dialog==null) {
                            dialog = builder.create();
                        }
                        if(!dialog.isShowing()) {
                            dialog.show();
                        }
                }

            }
        }).execute();
    }

    /**
     * Rebuilds the camera folder and repeats the version check each time the screen becomes
     * visible.
     */
    public void onStart() {
        super.onStart();
        fixMediaDir();
        check_version();
    }

    public void onResume() {
        super.onResume();
        check_version();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        check_version();



        //Default value
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The notification token is written under KEY_DEVICE_TOKEN on every create, replacing any
        // earlier value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_DEVICE_TOKEN", GlobalVar.deviceNotificationTokenString);
        editor.apply();
        // LANGUAGE defaults to an empty string, meaning none chosen, and NOTIFICATION to "yes".
        GlobalVar.deviceLang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LANGUAGE", "");
        GlobalVar.deviceNotification = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("NOTIFICATION", "yes");

        // A saved code such as "en" becomes the process default locale and is pushed into the base
        // resources before setContentView, so the form's strings load in that language; with none
        // saved, the system language code is stored instead and resources are left as they are.
        if(!GlobalVar.deviceLang.equals("")) {
            Locale locale = new Locale(GlobalVar.deviceLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            GlobalVar.deviceLang = Locale.getDefault().getLanguage();
        }

        Log.i("Language", GlobalVar.deviceLang);
        Log.i("Notification", GlobalVar.deviceNotification);


        // When the check passes the form is never inflated or injected, so the view fields stay
        // null on this path.
        if(DatabaseHelper.checkStaticDataBase()) {
            Log.i("Database:", "Exists");
            finish();
            startActivityForResult(new Intent(getApplicationContext(), MainActivity.class), REQUEST_FORGOT);
        } else {
            setContentView(R.layout.activity_login);
            // Must run before the listeners are set, since the button and link fields are null
            // until injection.
            ButterKnife.inject(this);
            _loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check_login();
                }
            });
            _forgotLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ForgotActivity.class);
                    startActivityForResult(intent, REQUEST_FORGOT);
                }
            });
        }
    }

    private void check_login() {
        // Disabled so a second tap cannot send another request; onLoginFailed or onLoginSuccess
        // turns it back on.
        _loginButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_PopupOverlay);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticate));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("username", _usernameText.getText().toString());
        rp.put("password", _passwordText.getText().toString());
        // Sends the current device token; a successful reply replaces GlobalVar.deviceTokenString
        // with my_customer_key.
        rp.put("token", GlobalVar.deviceTokenString);

        client.post(GlobalVar.URL + "login.php",rp, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // Works from the raw body because parseResponse returns null; any missing key
                // makes getString throw JSONException, which is reported as a failed login.
                try {
                    JSONObject obj = new JSONObject(rawJsonResponse);
                    ArrayList<String> columns = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    DatabaseHelper db = new DatabaseHelper(getApplicationContext());

                    // columns and values are parallel lists, so each value must be added at the
                    // same index as its column name.
                    columns.add("user_id");
                    values.add(obj.getString("my_customer_id"));
                    columns.add("user_name");
                    values.add(_usernameText.getText().toString());
                    columns.add("user_password");
                    values.add(obj.getString("my_customer_password"));
                    columns.add("user_datetime");
                    values.add(obj.getString("my_customer_datetime"));
                    columns.add("user_settings_language");
                    values.add("en");
                    columns.add("user_settings_notification");
                    values.add("true");
                    columns.add("user_atlantis_code");
                    values.add(obj.getString("my_customer_altantis_code"));
                    columns.add("user_key");
                    values.add(obj.getString("my_customer_key"));
                    // Timestamp.toString gives the JDBC form yyyy-mm-dd hh:mm:ss.fffffffff, stored
                    // as the last sync time.
                    Timestamp now = new Timestamp(new Date().getTime());
                    columns.add("user_last_synch");
                    values.add(now.toString());

                    // Delete runs before insert, so the new row is written after the old ones are
                    // removed.
                    db.deleteAll("user");
                    db.insertItems("user", columns, values);

                    GlobalVar.deviceUsername = _usernameText.getText().toString();
                    GlobalVar.devicePassword = obj.getString("my_customer_password");
                    GlobalVar.deviceTokenString = obj.getString("my_customer_key");
                    onLoginSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoginFailed();
                }
                // Runs after either branch so the progress dialog closes on both success and parse
                // failure.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // Prints the raw body to standard output, then reports failure and closes the
                // progress dialog.
                System.out.println(rawJsonData);
                onLoginFailed();
                progressDialog.dismiss();
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }
        });
    }

    /**
     * Checks the fields with validate, then after a 3000 ms delay on the main looper calls
     * onLoginSuccess without sending anything to the server.
     */
    public void login() {
        Log.d(TAG, "Login");
        if (!validate()) {
            onLoginFailed();
            return;
        }
        _loginButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_PopupOverlay);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticate));
        progressDialog.show();

        String username = _usernameText.getText().toString();
        String password = _passwordText.getText().toString();

        new Handler().postDelayed(
            new Runnable() {
                public void run() {
                   onLoginSuccess();
                   progressDialog.dismiss();
                }
            }, 3000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for REQUEST_FORGOT closes this screen; other results leave the form
        // open.
        if (requestCode == REQUEST_FORGOT) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Sends the whole task to the background instead of finishing this screen.
     */
    @Override
    public void onBackPressed() {
        // disable going back to the MainActivity
        moveTaskToBack(true);
    }

    /**
     * Re-enables the button, closes this screen, then opens MainActivity with the shared request
     * code.
     */
    public void onLoginSuccess() {
        _loginButton.setEnabled(true);
        finish();
        startActivityForResult(new Intent(getApplicationContext(), MainActivity.class), REQUEST_FORGOT);
    }

    /**
     * Shows a long toast and re-enables the button so the user can try again.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), getString(R.string.loginfailed), Toast.LENGTH_LONG).show();
        _loginButton.setEnabled(true);
    }

    /**
     * Sets or clears an error on each field on every call. A username must be non-empty and a
     * password at least 4 characters: "abc" fails, "abcd" passes.
     */
    public boolean validate() {
        boolean valid = true;

        String username = _usernameText.getText().toString();
        String password = _passwordText.getText().toString();

        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.enterusername));
            valid = false;
        } else {
            _usernameText.setError(null);
        }

        if (password.isEmpty() || password.length() < 4) {
            _passwordText.setError(getString(R.string.atleast4char));
            valid = false;
        } else {
            _passwordText.setError(null);
        }
        return valid;
    }
}
