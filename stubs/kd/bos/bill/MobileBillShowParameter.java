// Stand-in of the platform's mobile bill show parameter: bill type, form config and plug-ins added for this show.
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

public class MobileBillShowParameter extends BillShowParameter {
    private String billTypeId;
    private FormConfig formConfig;
    private final List<String> custPlugins = new ArrayList<>();

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    /** The config of the shown form: set for this show, else the cached config of the form. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(getFormId());
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    @Override
    public java.util.Map<String, Object> shownDetails() {
        java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
        details.put("billTypeId", billTypeId);
        details.put("custPlugins", custPlugins);
        return details;
    }
}
