/*
 * Template of dynamic forms and every model type without a template of its own: a form root and a main entity.
 */
package kd.bos.designer.dao;

public class DynamicFormTemplate extends AbstractFormTemplate {
    public DynamicFormTemplate(String modelType) {
        super(modelType);
    }
}
