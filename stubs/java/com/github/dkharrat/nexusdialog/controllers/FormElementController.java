// Stand-in for NexusDialog's element base (com.github.dkharrat.nexusdialog.controllers): a
// labelled field bound to one name of the form's model.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormModel;

public abstract class FormElementController {
    protected final Context context;
    private final String name;
    private final String label;
    protected FormModel model;
    private View view;

    protected FormElementController(Context context, String name, String label) {
        this.context = context;
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setModel(FormModel model) {
        this.model = model;
        model.addField(this);
    }

    /**
     * The field's own control, without its label.
     */
    protected abstract View createField();

    /**
     * Shows the model's current value in the field.
     */
    public abstract void refresh();

    public View getView() {
        if (view == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(24, 12, 24, 12);
            TextView title = new TextView(context);
            title.setText(label);
            row.addView(title);
            row.addView(createField());
            view = row;
            refresh();
        }
        return view;
    }
}
