// Stand-in of the platform's regular-expression validation: the fields, the pattern or preset type, and the message.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.rule.FieldId;

public class RegexValidation extends Validation {
    private List<FieldId> fields = new ArrayList<>();
    private String regex;
    private String validateType;
    private boolean ignoreBlank;
    private LocaleString message;

    public List<FieldId> getFields() {
        return fields;
    }

    public void setFields(List<FieldId> fields) {
        this.fields = fields;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(Object regex) {
        this.regex = regex == null ? null : regex.toString();
    }

    public String getValidateType() {
        return validateType;
    }

    public void setValidateType(String validateType) {
        this.validateType = validateType;
    }

    public boolean isIgnoreBlank() {
        return ignoreBlank;
    }

    public void setIgnoreBlank(boolean ignoreBlank) {
        this.ignoreBlank = ignoreBlank;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }
}
