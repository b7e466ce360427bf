/*
 * Template of bill forms. The blank form and entity are read from the classpath resources that
 * getFormResource and getEntityResource name (the bill form root, and the bill entity with its
 * business control); each call gives them a new id. A template whose resource is missing falls
 * back to the plain roots built in code. The root of a blank bill read from its resource carries
 * a blank mobile form and mobile list layout (MobBillFormTemplate, MobListFormTemplate), as a
 * bill made from a parent template does; its list layout stays empty.
 */
package kd.bos.designer.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class BillFormTemplate extends AbstractFormTemplate {
    private static final String FORM_RESOURCE = "/BillForm.xml";
    private static final String ENTITY_RESOURCE = "/BillEntity.xml";

    public BillFormTemplate(String modelType) {
        super(modelType);
    }

    protected String getFormResource() {
        return FORM_RESOURCE;
    }

    protected String getEntityResource() {
        return ENTITY_RESOURCE;
    }

    @Override
    protected FormAp createRootAp() {
        return new BillFormAp();
    }

    @Override
    protected MainEntity createRootEntity() {
        return new BillEntity();
    }

    @Override
    public FormMetadata getFormMetadata() {
        FormMetadata form = (FormMetadata) readResource(getFormResource());
        if (form == null) {
            return super.getFormMetadata();
        }
        form.setId(DBServiceHelper.genStringId());
        form.setModelType(modelType);
        BillFormAp root = (BillFormAp) form.getRootAp();
        root.setMobMeta(new MobBillFormTemplate("MobileBillFormModel").getFormMetadata());
        root.setMobListMeta(new MobListFormTemplate("MobileListModel").getFormMetadata());
        return form;
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        EntityMetadata entity = (EntityMetadata) readResource(getEntityResource());
        if (entity == null) {
            return super.getEntityMetadata();
        }
        entity.setId(DBServiceHelper.genStringId());
        entity.setModelType(modelType);
        return entity;
    }

    /** The metadata a design XML resource holds, or null when there is no such resource. */
    private Object readResource(String resource) {
        try (InputStream in = BillFormTemplate.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new DcxmlSerializer(getBinder()).deserializeFromString(xml, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read template " + resource, e);
        }
    }
}
