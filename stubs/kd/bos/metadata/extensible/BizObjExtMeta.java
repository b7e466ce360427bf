// Stand-in of the platform's light-extension record, mapped by the ORM onto t_meta_bizobj_ext: status, model type and
// the staged design XML.
package kd.bos.metadata.extensible;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(name = "bos_bizextmeta", tableName = "t_meta_bizobj_ext", dbRouteKey = "meta")
public class BizObjExtMeta {
    private String id;
    private String status;
    private String modelType;
    private String formdata;
    private String entitydata;

    @SimplePropertyAttribute(alias = "fid", isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "fstatus")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @SimplePropertyAttribute(alias = "fmodeltype")
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @SimplePropertyAttribute(alias = "fformdata_tag", dbType = java.sql.Types.NCLOB)
    public String getFormdata() {
        return formdata;
    }

    public void setFormdata(String formdata) {
        this.formdata = formdata;
    }

    @SimplePropertyAttribute(alias = "fentitydata_tag", dbType = java.sql.Types.NCLOB)
    public String getEntitydata() {
        return entitydata;
    }

    public void setEntitydata(String entitydata) {
        this.entitydata = entitydata;
    }
}
