// Stand-in of the platform's reader of one compared form document: the form metadata and its design-time record in
// the current language.
package kd.bos.metadata.vercompare;

import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;

public class FormMetaSerializer {
    private final Map<String, Object> formmeta;

    public FormMetaSerializer(Map<String, Object> formmeta) {
        this.formmeta = formmeta;
    }

    public FormMetadata getFormMetadata() {
        return BeanMaps.toBean(formmeta, FormMetadata.class);
    }

    @SuppressWarnings("unchecked")
    public DesignFormMetaL getDesignFormMetaL() {
        DesignFormMetaL l = new DesignFormMetaL();
        l.setId(formmeta.get("Id") == null ? null : formmeta.get("Id").toString());
        l.setKey(formmeta.get("Key") == null ? null : formmeta.get("Key").toString());
        l.setLocaleId(Lang.get().name());
        Object name = formmeta.get("Name");
        l.setName(name instanceof Map ? (String) ((Map<String, Object>) name).get(Lang.get().name()) : name == null ? null : name.toString());
        return l;
    }
}
