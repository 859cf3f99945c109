/*
 * A settings form for language, notifications, the user assigned to each selectable shop, and a
 * read-only service number. `initForm` builds the fields from the local database and preselects
 * the current values, and it fills `shops`, which `submit` reads, so `initForm` has to run first.
 * `submit` stores language and notifications in globals and default SharedPreferences. It then
 * maps each shop's chosen display name back to a user id, updates that shop row locally and posts
 * everything to set_settings.php. When the language changes, the success alert ends the process
 * once it is confirmed.
 */
package com.norsalor.mykapos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormFragment;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;
import com.github.dkharrat.nexusdialog.utils.MessageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends FormFragment {

    /**
     * Model keys for the fixed fields. Each shop field is keyed by its shop_id instead.
     */
    private static final String LANGUAGE = "language";
    private static final String NOTIFICATION = "notification";
    private static final String SERVICE_NO = "service";

    /**
     * Shops with shop_choose='true', filled by `initForm` and gone through again by `submit`.
     */
    private ArrayList<HashMap<String,String>> shops;
    /**
     * Maps shop_id to the display name to preselect: a user's "name surname", or the auto-assign
     * label.
     */
    private HashMap<String,String> selected_users;
    public static SharedPreferences prefs;

    public void submit() {
        // Kept before the global is overwritten, so the success handler can tell whether the
        // language changed.
        final String previousLang = GlobalVar.deviceLang;
        // Model values are the display strings. Anything other than "English" is stored as "el".
        if (getModel().getValue(LANGUAGE).equals("English")){
            GlobalVar.deviceLang = "en";
        }else{
            GlobalVar.deviceLang = "el";
        }

        if (getModel().getValue(NOTIFICATION).equals(getString(R.string.yes))){
            GlobalVar.deviceNotification = "yes";
        }else{
            GlobalVar.deviceNotification = "no";
        }

        // commit writes synchronously. The preference keys are the uppercase strings written here,
        // not the form keys.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LANGUAGE", GlobalVar.deviceLang);
        editor.putString("NOTIFICATION", GlobalVar.deviceNotification);

        // Commit the edits!
        editor.commit();
        Log.i("Language", GlobalVar.deviceLang);
        Log.i("Notification",GlobalVar.deviceNotification);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username",GlobalVar.deviceUsername);
        params.put("password",GlobalVar.devicePassword);
        params.put("token", GlobalVar.deviceTokenString);
        params.put("device_type", "2");
        params.put("device_os", Build.VERSION.RELEASE);
        params.put("device_mobile", Build.MANUFACTURER + " / " + Build.MODEL);
        params.put("device_id", GlobalVar.deviceID);
        params.put("device_lang", GlobalVar.deviceLang);
        // The server gets "true"/"false", while the global and preferences hold "yes"/"no".
        if (getModel().getValue(NOTIFICATION).equals(getString(R.string.yes)))
            params.put("notification", "true");
        else
            params.put("notification", "false");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        params.put("notification_token", GlobalVar.deviceNotificationTokenString);
        // For each shop, the chosen display name is compared with "name surname" rebuilt from that
        // shop's users, using the language suffix as set at the top of this method.
        for (int i=0;i<shops.size();++i){
            HashMap<String,String> shop = shops.get(i);
            ArrayList<HashMap<String,String>> shop_users = MainActivity.db.getArrayHashRecords("SELECT * FROM shop_user WHERE shop_user_shop_fk=" + DatabaseUtils.sqlEscapeString(shop.get("shop_id")));
            int k;
            for (k =0; k < shop_users.size();++k){
                if(getModel().getValue(shops.get(i).get("shop_id")).equals(shop_users.get(k).get("shop_user_name_" + GlobalVar.deviceLang) + " " + shop_users.get(k).get("shop_user_surname_" + GlobalVar.deviceLang))){
                    // Only a matched shop gets a shop_<id> parameter, and auto-assigned shops send
                    // none. break keeps the first user whose full name matches.
                    params.put("shop_" + shops.get(i).get("shop_id"), shop_users.get(k).get("shop_user_id"));
                    MainActivity.db.updateItem("shop","shop_user_fk",shop_users.get(k).get("shop_user_id"),shops.get(i).get("shop_id"));
                    break;
                }
            }
            // no matching user selected: fall back to automatic assignment
            if (k==shop_users.size())
                MainActivity.db.updateItem("shop","shop_user_fk","0",shops.get(i).get("shop_id"));

        }

        // Local settings are already saved by this point. A server failure is only printed and
        // does not roll them back. The answer may come after this screen is left: it is shown on
        // the activity kept here.
        final Activity activity = getActivity();
        client.post(GlobalVar.URL + "set_settings.php", params, new BaseJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                // The body is parsed only to print it. A non-JSON body ends up in the catch, and
                // no alert is shown.
                try {
                    JSONObject jsonObject = new JSONObject(rawJsonResponse);
                    System.out.println(jsonObject);

                    // On a language change, OK finishes the activity and calls System.exit(0). The
                    // new language is already saved in preferences by then.
                    if (!GlobalVar.deviceLang.equals(previousLang)){
                        final AlertDialog al = MessageUtil.showAlertMessage("",activity.getString(R.string.settingsaresaved) + "\n" + activity.getString(R.string.changeLanguage), activity);
                        al.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                al.dismiss();
                                activity.finish();
                                System.exit(0);
                            }
                        });
                    }else{
                        final AlertDialog al = MessageUtil.showAlertMessage("",activity.getString(R.string.settingsaresaved), activity);
                        al.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                al.dismiss();
                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {
                // A failure is only printed and the user is not told.
                System.out.println(rawJsonData);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // No parsing is done, and the handlers use the raw string.
                return null;
            }
        });
    }

    @Override
    public void initForm(FormController controller) {
        // The query has no WHERE, so the first user row is used. Its user_atlantis_code is shown
        // as the service number.
        HashMap<String,String> user = MainActivity.db.getArrayHashRecord("SELECT * FROM `user`");

        Context context = getContext();
        FormSectionController settingsSectionController = new FormSectionController(context);

        // The language options are fixed labels, and `submit` checks for "English" only.
        settingsSectionController.addElement(new SelectionController(context, LANGUAGE, getString(R.string.Language), true, getString(R.string.select), Arrays.asList("English",  "Ελληνικά"), true));
        settingsSectionController.addElement(new SelectionController(context, NOTIFICATION, getString(R.string.Notification), true, getString(R.string.select), Arrays.asList(getString(R.string.yes), getString(R.string.no)), true));

        // Only shops flagged shop_choose='true' get an assignment field.
        shops = MainActivity.db.getArrayHashRecords("SELECT * FROM shop WHERE shop_choose='true'");
        selected_users = new HashMap<>();

        for(int i=0;i<shops.size();++i){
            HashMap<String,String> shop = shops.get(i);
            ArrayList<HashMap<String,String>> shop_users = MainActivity.db.getArrayHashRecords("SELECT * FROM shop_user WHERE shop_user_shop_fk=" + DatabaseUtils.sqlEscapeString(shop.get("shop_id")));

            final ArrayList<String> strings_shop_users = new ArrayList<>();
            // The auto-assign label is the first option and the default choice. It is replaced
            // only when shop_user_fk equals one of the shop's user ids, so with shop_user_fk "0"
            // and no user having id "0", auto-assign stays selected.
            strings_shop_users.add(getString(R.string.autoassign));

            selected_users.put(shop.get("shop_id"),getString(R.string.autoassign));
            for(int k=0;k<shop_users.size();++k) {
                strings_shop_users.add(shop_users.get(k).get("shop_user_name_" + GlobalVar.deviceLang)+ " " + shop_users.get(k).get("shop_user_surname_" + GlobalVar.deviceLang));
                if(shop.get("shop_user_fk").equals(shop_users.get(k).get("shop_user_id")))
                    selected_users.put(shop.get("shop_id"), shop_users.get(k).get("shop_user_name_" + GlobalVar.deviceLang)+ " " + shop_users.get(k).get("shop_user_surname_" + GlobalVar.deviceLang));
            }

            // The field key is the shop_id, which is how `submit` reads each choice back.
            settingsSectionController.addElement(new SelectionController(context, shop.get("shop_id"), shop.get("shop_name_" + GlobalVar.deviceLang), true, getString(R.string.select),strings_shop_users, true));
        }

        // Displays the service number. `submit` does not read it.
        settingsSectionController.addElement(new ValueController(context, SERVICE_NO, getString(R.string.serviceno)));
        controller.addSection(settingsSectionController);

        controller.getModel().setValue(SERVICE_NO,user.get("user_atlantis_code"));

        if (GlobalVar.deviceLang.equals("en"))
            controller.getModel().setValue(LANGUAGE,"English");
        else
            controller.getModel().setValue(LANGUAGE,"Ελληνικά");

        if (GlobalVar.deviceNotification.equals("yes"))
            controller.getModel().setValue(NOTIFICATION,getString(R.string.yes));
        else
            controller.getModel().setValue(NOTIFICATION,getString(R.string.no));

        // The preselected users are applied once the section has been added to the controller.
        for (String key: selected_users.keySet()){
            controller.getModel().setValue(key,selected_users.get(key));
        }

    }
}
