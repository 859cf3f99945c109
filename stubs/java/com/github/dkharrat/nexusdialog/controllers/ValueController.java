// Stand-in for NexusDialog's ValueController (com.github.dkharrat.nexusdialog.controllers): shows
// the field's value as text.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ValueController extends FormElementController {
    private TextView text;

    public ValueController(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    protected View createField() {
        text = new TextView(context);
        return text;
    }

    @Override
    public void refresh() {
        Object value = model.getValue(getName());
        if (text != null) {
            text.setText(value == null ? "" : value.toString());
        }
    }
}
