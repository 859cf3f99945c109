// Stand-in for NexusDialog's form model (com.github.dkharrat.nexusdialog): the value of each
// field by name. A value set here shows in the field of that name.
package com.github.dkharrat.nexusdialog;

import com.github.dkharrat.nexusdialog.controllers.FormElementController;

import java.util.HashMap;
import java.util.Map;

public class FormModel {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, FormElementController> fields = new HashMap<>();

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
        FormElementController field = fields.get(name);
        if (field != null) {
            field.refresh();
        }
    }

    public void addField(FormElementController field) {
        fields.put(field.getName(), field);
    }
}
