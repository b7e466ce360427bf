// Stand-in of the platform's filter compare type: id and multi-language name, serializable as callers send it.
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private LocaleString name;

    public CompareType() {
    }

    public CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
