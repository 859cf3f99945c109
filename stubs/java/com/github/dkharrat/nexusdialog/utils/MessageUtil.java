// Stand-in for NexusDialog's MessageUtil (com.github.dkharrat.nexusdialog.utils): shows a message
// in an AlertDialog with an OK button, and returns the dialog.
package com.github.dkharrat.nexusdialog.utils;

import android.app.AlertDialog;
import android.content.Context;

public class MessageUtil {
    public static AlertDialog showAlertMessage(String title, String message, Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }
}
