// Stand-in of the platform's Label control.
package kd.bos.form.control;

public class Label extends Control {
    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener l) {
        if (!uploadListeners.contains(l)) {
            uploadListeners.add(l);
        }
    }

    /** The host's upload: the files' URLs reach the listeners. */
    public void upload(Object[] urls) {
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.afterUpload(new kd.bos.form.control.events.UploadEvent(this, urls));
        }
    }

    public void setText(String text) {
        state().put("text", text);
    }
}
