/*
 * Template of mobile lists: a mobile list form root and a main entity; new mobile lists start from their default parent, so this template mostly serves the conversions.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.list.MobileListFormAp;

public class MobListFormTemplate extends AbstractFormTemplate {
    public MobListFormTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected FormAp createRootAp() {
        return new MobileListFormAp();
    }
}
