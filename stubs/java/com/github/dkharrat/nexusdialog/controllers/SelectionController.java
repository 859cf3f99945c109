// Stand-in for NexusDialog's SelectionController (com.github.dkharrat.nexusdialog.controllers):
// a spinner of the items; the item chosen is the field's value.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class SelectionController extends FormElementController {
    private final String prompt;
    private final List<String> items;
    private Spinner spinner;

    /**
     * This stub ignores isRequired and useItemsAsValues, unlike NexusDialog, where isRequired
     * makes the field required and useItemsAsValues false stores the item's index instead of its
     * text.
     */
    public SelectionController(Context context, String name, String label, boolean isRequired, String prompt, List<String> items, boolean useItemsAsValues) {
        super(context, name, label);
        this.prompt = prompt;
        this.items = items;
    }

    @Override
    protected View createField() {
        spinner = new Spinner(context, Spinner.MODE_DIALOG);
        spinner.setPrompt(prompt);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!items.get(position).equals(model.getValue(getName()))) {
                    model.setValue(getName(), items.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    public void refresh() {
        int position = items.indexOf(model.getValue(getName()));
        if (spinner != null && position >= 0) {
            spinner.setSelection(position);
        }
    }
}
