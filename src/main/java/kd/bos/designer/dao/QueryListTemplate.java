/*
 * Template of query lists: the blank query list of QueryListDesigner (a query list form root with
 * its filter panel, toolbar and list) and a query entity.
 */
package kd.bos.designer.dao;

import kd.bos.designer.QueryListDesigner;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormMetadata;

public class QueryListTemplate extends AbstractFormTemplate {
    public QueryListTemplate(String modelType) {
        super(modelType);
    }

    @Override
    public FormMetadata getFormMetadata() {
        return new QueryListDesigner().createBlankFormMetadata("", null);
    }

    @Override
    protected MainEntity createRootEntity() {
        return new QueryEntity();
    }
}
