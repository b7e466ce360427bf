// Stand-in of the platform's form configuration cache: an entity's list forms are setting
// "listFormConfig" {entity: {listFormId, f7ListFormId}}, else the platform's list "bos_list" and F7 list "bos_listf7".
// A form's config is setting "formConfigs" {formId: {plugins: [{className, dynamicPlugin}]}}, else its form file's plug-ins.
package kd.bos.form;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.Plugin;
import kd.bos.host.FormFile;
import kd.bos.host.Host;

public class FormMetadataCache {
    @SuppressWarnings("unchecked")
    public static FormConfig getListFormConfig(String entityNumber) {
        Map<String, Object> all = Host.setting("listFormConfig", Collections.<String, Object>emptyMap());
        Map<String, Object> own = (Map<String, Object>) all.getOrDefault(entityNumber, Collections.emptyMap());
        FormConfig config = new FormConfig();
        config.setListFormId((String) own.getOrDefault("listFormId", "bos_list"));
        config.setF7ListFormId((String) own.getOrDefault("f7ListFormId", "bos_listf7"));
        return config;
    }

    public static FormConfig getFormConfig(String formId) {
        Map<?, ?> configs = Host.setting("formConfigs", null);
        if (configs != null && configs.get(formId) != null) {
            return JSON.parseObject(JSON.toJSONString(configs.get(formId)), FormConfig.class);
        }
        FormConfig config = new FormConfig();
        if (FormFile.exists(formId)) {
            for (String cls : FormFile.load(formId).getPlugins()) {
                Plugin p = new Plugin();
                p.setClassName(cls);
                config.getPlugins().add(p);
            }
        }
        return config;
    }

    /** An entity's mobile list form: setting "mobListFormConfig" {entity: {listFormId}}, null when not set. */
    @SuppressWarnings("unchecked")
    public static FormConfig getMobListFormConfig(String entityNumber) {
        Map<String, Object> all = Host.setting("mobListFormConfig", Collections.<String, Object>emptyMap());
        Map<String, Object> own = (Map<String, Object>) all.get(entityNumber);
        if (own == null) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setListFormId((String) own.get("listFormId"));
        return config;
    }
}
