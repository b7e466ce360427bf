// Stand-in of the platform's form root element: plug-ins, JS plug-ins, rules and the form's own settings.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.Uuid8;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.rule.FormRule;

public class FormAp extends ContainerAp<Object> {
    private List<Plugin> plugins = new ArrayList<>();
    private List<Plugin> jsPlugins = new ArrayList<>();
    private List<FormRule> rules = new ArrayList<>();
    private boolean enableExtendProperty = true;
    private boolean enableInheritProperty = true;
    private String devLanguage;
    private String language;
    private String listOpenLayoutBill;

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public List<Plugin> getJsPlugins() {
        return jsPlugins;
    }

    public void setJsPlugins(List<Plugin> jsPlugins) {
        this.jsPlugins = jsPlugins;
    }

    public List<FormRule> getRules() {
        return rules;
    }

    public void setRules(List<FormRule> rules) {
        this.rules = rules;
    }

    public boolean isEnableExtendProperty() {
        return enableExtendProperty;
    }

    public void setEnableExtendProperty(boolean enableExtendProperty) {
        this.enableExtendProperty = enableExtendProperty;
    }

    public boolean isEnableInheritProperty() {
        return enableInheritProperty;
    }

    public void setEnableInheritProperty(boolean enableInheritProperty) {
        this.enableInheritProperty = enableInheritProperty;
    }

    public String getDevLanguage() {
        return devLanguage;
    }

    public void setDevLanguage(String devLanguage) {
        this.devLanguage = devLanguage;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getListOpenLayoutBill() {
        return listOpenLayoutBill;
    }

    public void setListOpenLayoutBill(String listOpenLayoutBill) {
        this.listOpenLayoutBill = listOpenLayoutBill;
    }

    /** Gives the form its own JS plug-in when it has none: a new key, class "<form id>_<key>", the form's number. */
    public void initializeJsPlugin() {
        for (Plugin p : jsPlugins) {
            if (!p.isInherit()) {
                return;
            }
        }
        Plugin js = new Plugin();
        js.setRowKey(jsPlugins.size());
        js.setEnabled(true);
        js.setFpk(Uuid8.generateShortUuid());
        js.setClassName(getId() + "_" + js.getFpk());
        js.setSourceNumber(getKey());
        js.setSourceName(getName());
        jsPlugins.add(js);
    }
}
