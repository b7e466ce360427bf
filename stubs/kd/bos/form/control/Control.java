// Stand-in of the platform's control: a key on a view, its listeners for this request, and client state kept by the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.HostView;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    private Map<String, Object> detachedState;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Client-side state of this control, kept by the view across requests. */
    protected Map<String, Object> state() {
        if (view instanceof HostView) {
            return ((HostView) view).getControlState(key);
        }
        if (detachedState == null) {
            detachedState = new LinkedHashMap<>();
        }
        return detachedState;
    }

    public void setVisible(Boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }

    public void setEnable(Boolean enable) {
        if (view != null) {
            view.setEnable(enable, key);
        }
    }

    /** The host's click: before-click listeners may cancel it, then click listeners run. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }
}
