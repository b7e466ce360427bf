// Stand-in of the platform's stored design row of a form in one language.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMetaL extends AbstractDesignMeta {
    private String localeId;

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }
}
