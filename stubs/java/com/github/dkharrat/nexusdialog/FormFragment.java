// Stand-in for NexusDialog's FormFragment (com.github.dkharrat.nexusdialog), which no registry
// serves: a support Fragment that builds its form from initForm and shows it in a scrolling list.
package com.github.dkharrat.nexusdialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.dkharrat.nexusdialog.controllers.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

public abstract class FormFragment extends Fragment {
    private FormController controller;

    public abstract void initForm(FormController controller);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controller = new FormController();
        initForm(controller);
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        for (FormSectionController section : controller.getSections()) {
            for (FormElementController element : section.getElements()) {
                form.addView(element.getView());
            }
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(form);
        return scroll;
    }

    public FormModel getModel() {
        return controller.getModel();
    }
}
