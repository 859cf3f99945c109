/*
 * Screen for asking the server to reset a forgotten password. onCreate binds the widgets with
 * ButterKnife after setting the layout. resetPassword checks the username, disables the button,
 * shows a progress dialog and posts the username. The server's JSON `result` decides the outcome:
 * "block" and "not found" keep the screen open through onResetFailed, while any other result
 * deletes the local database and closes the screen through onResetSuccess.
 */
package com.norsalor.mykapos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends AppCompatActivity {
    private static final String TAG = "ForgotActivity";
    @InjectView(R.id.input_username) EditText _usernameText;
    @InjectView(R.id.btn_signup) Button _resetButton;
    @InjectView(R.id.link_login) TextView _loginLink;
    public void openURL(View v) {
        // Opens the fixed web page in whichever app handles ACTION_VIEW for it.
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.website.example/" ) );
        startActivity( browse );
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        // Must follow setContentView, since the views are looked up in the layout it inflates.
        ButterKnife.inject(this);
        _resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        _loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close this screen
                finish();
            }
        });
    }
    /**
     * Validates the input, then disables the button so the request is not sent twice.
     * onResetSuccess and onResetFailed enable it again.
     */
    public void resetPassword() {
        if (!validate()) {
            onResetFailed("Failed!");
            return;
        }
        _resetButton.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(ForgotActivity.this, R.style.AppTheme);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.sendyournewpassword));
        progressDialog.show();

        final String username = _usernameText.getText().toString();



        // Send New Password Request from Server
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams myparams = new RequestParams();
        myparams.put("username", username);
        client.post(GlobalVar.URL + "reset_password.php", myparams, new BaseJsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // Every reply from a reachable server shows this same text, success or not; only a
                // connection failure shows a different message.
                final String message = getString(R.string.youwillgetyourpasswordtoyourmobilesoon);
                try {
                    JSONObject res = new JSONObject(rawJsonResponse);
                    // "block", "not found" and a body that fails to parse end as failures. Any
                    // other result is a success.
                    if (res.getString("result").equals("block")) {
                        progressDialog.dismiss();
                        onResetFailed(message);
                        return;
                    } else if (res.getString("result").equals("not found")) {
                        // Requested account is not registered
                        progressDialog.dismiss();
                        onResetFailed(message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    onResetFailed(message);
                    return;
                }
                // The local database is deleted only once the reset was accepted.
                new DatabaseHelper(getApplicationContext());
                DatabaseHelper.deleteDataBase();
                onResetSuccess(message);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                // CAN NOT CONNECT
                progressDialog.dismiss();
                onResetFailed(getString(R.string.interneterror));
            }
        });
    }

    /**
     * RESULT_OK plus finish() hands control back to the screen that started this one.
     */
    public void onResetSuccess(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        _resetButton.setEnabled(true);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Leaves the screen open with the button enabled again so the user can retry.
     */
    public void onResetFailed(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        _resetButton.setEnabled(true);
    }

    public boolean validate() {
        boolean valid = true;
        String username = _usernameText.getText().toString();
        // The text is not trimmed, so "ab" fails while "abc" or three spaces pass.
        if (username.isEmpty() || username.length() < 3) {
            _usernameText.setError("at least 3 characters");
            valid = false;
        } else {
            _usernameText.setError(null);
        }
        return valid;
    }
}
