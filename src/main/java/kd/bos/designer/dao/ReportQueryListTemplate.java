/*
 * Template of report query lists: a query list form root and a query entity.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.list.QueryListFormAp;

public class ReportQueryListTemplate extends AbstractFormTemplate {
    public ReportQueryListTemplate(String modelType) {
        super(modelType);
    }

    @Override
    protected FormAp createRootAp() {
        return new QueryListFormAp();
    }

    @Override
    protected MainEntity createRootEntity() {
        return new QueryEntity();
    }
}
