// Stand-in for NexusDialog's FormSectionController (com.github.dkharrat.nexusdialog.controllers):
// a group of fields.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;

import com.github.dkharrat.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

public class FormSectionController {
    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context) {
    }

    public void addElement(FormElementController element) {
        elements.add(element);
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    public void setModel(FormModel model) {
        for (FormElementController element : elements) {
            element.setModel(model);
        }
    }
}
