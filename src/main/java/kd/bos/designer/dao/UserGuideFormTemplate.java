/*
 * Template of user guide forms: a form root and a main entity.
 */
package kd.bos.designer.dao;

public class UserGuideFormTemplate extends AbstractFormTemplate {
    public UserGuideFormTemplate(String modelType) {
        super(modelType);
    }
}
