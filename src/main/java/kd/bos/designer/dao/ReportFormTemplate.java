/*
 * Template of report forms: a form root and a main entity; new reports start from their default parent, so this template mostly serves the conversions.
 */
package kd.bos.designer.dao;

public class ReportFormTemplate extends AbstractFormTemplate {
    public ReportFormTemplate(String modelType) {
        super(modelType);
    }
}
