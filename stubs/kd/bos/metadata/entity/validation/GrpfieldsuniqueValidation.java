// Stand-in of the platform's group-fields-unique validation: the fields and its flags.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.rule.FieldId;

public class GrpfieldsuniqueValidation extends Validation {
    private List<FieldId> fields = new ArrayList<>();
    private boolean isCheckEmptyValue;
    private boolean isCheckAllEntity;
    private boolean isCheckMultilang;
    private LocaleString customPromp;
    private boolean checkadata;

    public List<FieldId> getFields() {
        return fields;
    }

    public void setFields(List<FieldId> fields) {
        this.fields = fields;
    }

    public boolean getIsCheckEmptyValue() {
        return isCheckEmptyValue;
    }

    public void setIsCheckEmptyValue(boolean isCheckEmptyValue) {
        this.isCheckEmptyValue = isCheckEmptyValue;
    }

    public boolean getIsCheckAllEntity() {
        return isCheckAllEntity;
    }

    public void setIsCheckAllEntity(boolean isCheckAllEntity) {
        this.isCheckAllEntity = isCheckAllEntity;
    }

    public boolean getIsCheckMultilang() {
        return isCheckMultilang;
    }

    public void setIsCheckMultilang(boolean isCheckMultilang) {
        this.isCheckMultilang = isCheckMultilang;
    }

    public LocaleString getCustomPromp() {
        return customPromp;
    }

    public void setCustomPromp(LocaleString customPromp) {
        this.customPromp = customPromp;
    }

    public boolean isCheckadata() {
        return checkadata;
    }

    public void setCheckadata(boolean checkadata) {
        this.checkadata = checkadata;
    }
}
