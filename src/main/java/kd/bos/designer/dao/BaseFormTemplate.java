/*
 * Template of base-data forms: a bill form template whose resources hold a base-data form root
 * and a base entity with its number and name fields.
 */
package kd.bos.designer.dao;

public class BaseFormTemplate extends BillFormTemplate {
    private static final String FORM_RESOURCE = "/BaseForm.xml";
    private static final String ENTITY_RESOURCE = "/BaseEntity.xml";

    public BaseFormTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected String getFormResource() {
        return FORM_RESOURCE;
    }

    @Override
    protected String getEntityResource() {
        return ENTITY_RESOURCE;
    }
}
