// Stand-in of the platform's stored design row of an entity in one language.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMetaL extends AbstractDesignMeta implements kd.bos.metadata.DesignMetaL {
    private String localeId;

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }
}
