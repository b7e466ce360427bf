// Stand-in of the platform's vector (icon) control: clickable, and an upload target.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Vector extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener l) {
        if (!uploadListeners.contains(l)) {
            uploadListeners.add(l);
        }
    }

    /** The host's upload: the files' URLs reach the listeners. */
    public void upload(Object[] urls) {
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, urls));
        }
    }
}
