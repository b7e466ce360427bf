// Stand-in of the platform's form designer control: property changes pushed to it are kept as client state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class FormDesigner extends Control {
    /** Records each property change set (a Map or a List) sent to the designer. */
    @SuppressWarnings("unchecked")
    public void setProperty(Object properties) {
        ((List<Object>) state().computeIfAbsent("properties", k -> new ArrayList<Object>())).add(properties);
    }
}
