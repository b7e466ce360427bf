/*
 * Template of mobile forms and car entry menus: a mobile form root and a main entity.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.MobileFormAp;

public class MobileFormTemplate extends AbstractFormTemplate {
    public MobileFormTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected FormAp createRootAp() {
        return new MobileFormAp();
    }
}
