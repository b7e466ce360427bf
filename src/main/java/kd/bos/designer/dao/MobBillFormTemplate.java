/*
 * Template of mobile bill forms: a mobile bill form root and a bill entity.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.MobileBillFormAp;

public class MobBillFormTemplate extends AbstractFormTemplate {
    public MobBillFormTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected FormAp createRootAp() {
        return new MobileBillFormAp();
    }

    @Override
    protected MainEntity createRootEntity() {
        return new BillEntity();
    }
}
