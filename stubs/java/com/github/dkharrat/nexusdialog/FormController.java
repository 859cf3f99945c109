// Stand-in for NexusDialog's FormController (com.github.dkharrat.nexusdialog): the sections of a
// form and the model that holds their values.
package com.github.dkharrat.nexusdialog;

import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

import java.util.ArrayList;
import java.util.List;

public class FormController {
    private final FormModel model = new FormModel();
    private final List<FormSectionController> sections = new ArrayList<>();

    public void addSection(FormSectionController section) {
        sections.add(section);
        section.setModel(model);
    }

    public List<FormSectionController> getSections() {
        return sections;
    }

    public FormModel getModel() {
        return model;
    }
}
