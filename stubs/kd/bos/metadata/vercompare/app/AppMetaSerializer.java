// Stand-in of the platform's reader of one compared app document: the app metadata and its design-time record in the
// current language.
package kd.bos.metadata.vercompare.app;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.DesignAppMetaL;

public class AppMetaSerializer {
    private final Map<String, Object> app;

    public AppMetaSerializer(Map<String, Object> app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    public AppMetadata getAppMetadata() {
        AppMetadata m = new AppMetadata();
        m.setId(app.get("id") == null ? null : app.get("id").toString());
        m.setNumber(app.get("number") == null ? null : app.get("number").toString());
        Object name = app.get("name");
        m.setName(name instanceof Map ? LocaleString.fromMap((Map<String, Object>) name) : new LocaleString(name == null ? null : name.toString()));
        return m;
    }

    @SuppressWarnings("unchecked")
    public DesignAppMetaL getDesignAppMetaL() {
        Object name = app.get("name");
        return new DesignAppMetaL(Lang.get().name(), name instanceof Map ? (String) ((Map<String, Object>) name).get(Lang.get().name())
            : name == null ? null : name.toString(), app.get("number") == null ? null : app.get("number").toString());
    }
}
