// Stand-in of the platform's session: the open views by page id, and values kept for the run (settings "session.<key>").
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.getView(pageId);
    }

    public void put(String key, Object value) {
        Host.settings().put("session." + key, value);
    }

    public Object get(String key) {
        return Host.settings().get("session." + key);
    }
}
