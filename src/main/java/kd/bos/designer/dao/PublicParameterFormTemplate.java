/*
 * Template of public parameter forms (ParameterFormModel_public): the parameter form template.
 */
package kd.bos.designer.dao;

public class PublicParameterFormTemplate extends ParameterFormTemplate {
    public PublicParameterFormTemplate(String modelType) {
        super(modelType);
    }
}
