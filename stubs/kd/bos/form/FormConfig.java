// Stand-in of the platform's form configuration: the list and F7 list forms of an entity, the form's plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String listFormId;
    private String f7ListFormId;
    private String kdEncoding;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    /** The encoding the client uses for the fields it encodes. */
    public String getKdEncoding() {
        return kdEncoding;
    }

    public void setKdEncoding(String kdEncoding) {
        this.kdEncoding = kdEncoding;
    }

    private List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }
}
