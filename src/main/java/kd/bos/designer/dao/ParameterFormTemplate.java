/*
 * Template of parameter forms (model types starting with ParameterFormModel): a form root and a main entity.
 */
package kd.bos.designer.dao;

public class ParameterFormTemplate extends AbstractFormTemplate {
    public ParameterFormTemplate(String modelType) {
        super(modelType);
    }
}
