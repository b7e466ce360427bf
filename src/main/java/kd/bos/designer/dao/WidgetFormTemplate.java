/*
 * Template of widget forms: a form root and a main entity.
 */
package kd.bos.designer.dao;

public class WidgetFormTemplate extends AbstractFormTemplate {
    public WidgetFormTemplate(String modelType) {
        super(modelType);
    }
}
