// Stand-in of the platform's stored design row of a form in one language.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMetaL extends AbstractDesignMeta implements kd.bos.metadata.DesignMetaL {
    private String localeId;

    /** The form's number: its key. */
    public String getNumber() {
        return getKey();
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }
}
