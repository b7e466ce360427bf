/*
 * Template of mobile user guide forms: a mobile form root and a main entity.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.MobileFormAp;

public class MobUserGuideFormTemplate extends AbstractFormTemplate {
    public MobUserGuideFormTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected FormAp createRootAp() {
        return new MobileFormAp();
    }
}
