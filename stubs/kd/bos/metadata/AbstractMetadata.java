// Stand-in of the platform's metadata document: id, number, model type, inheritance and ownership.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.BeanMaps;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.LightExt;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String masterId;
    private String modelType;
    private String isv;
    private String inheritPath;
    private String devType;
    private String bizappId;
    private java.util.List<Object> extElements = new java.util.ArrayList<>();
    private String envRegion;
    private String isvSign;
    private Boolean enableGlobalExtLimits;
    private int subSysId;
    private LightExt lightExt;
    private Date modifyDate;
    private String modifierId;
    private final List<ErrorInfo> buildErrors = new ArrayList<>();
    private boolean registerFormPlugin;
    private boolean registerOpPlugin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    /** The elements an extension adds or changes, as the extension stores them. */
    public java.util.List<Object> getExtElements() {
        return extElements;
    }

    public void setExtElements(java.util.List<Object> extElements) {
        this.extElements = extElements;
    }

    public String getEnvRegion() {
        return envRegion;
    }

    public void setEnvRegion(String envRegion) {
        this.envRegion = envRegion;
    }

    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }

    public Boolean getEnableGlobalExtLimits() {
        return enableGlobalExtLimits;
    }

    public void setEnableGlobalExtLimits(Boolean enableGlobalExtLimits) {
        this.enableGlobalExtLimits = enableGlobalExtLimits;
    }

    public int getSubSysId() {
        return subSysId;
    }

    public void setSubSysId(int subSysId) {
        this.subSysId = subSysId;
    }

    public LightExt getLightExt() {
        return lightExt;
    }

    public void setLightExt(LightExt lightExt) {
        this.lightExt = lightExt;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    /** The errors the checks of a save recorded on this metadata. */
    public List<ErrorInfo> getBuildErrors() {
        return buildErrors;
    }

    public void addError(ErrorInfo error) {
        buildErrors.add(error);
    }

    /** The key this metadata's design map goes under in a design content: formmeta or entitymeta. */
    protected String getDesignMetaKey() {
        return "formmeta";
    }

    /** The design content of this metadata, its texts in the given language: id, its design map, its texts of several
     *  languages under localeItems.form (a form) or localeItems.entity (an entity), and its model type. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("id", getId());
        List<Map<String, Object>> localeItems = new ArrayList<>();
        design.put(getDesignMetaKey(), BeanMaps.toDesignMap(this, lang, localeItems));
        Map<String, Object> byMeta = new LinkedHashMap<>();
        byMeta.put("formmeta".equals(getDesignMetaKey()) ? "form" : "entity", localeItems);
        design.put("localeItems", byMeta);
        design.put("modelType", getModelType());
        return design;
    }

    public boolean isRegisterFormPlugin() {
        return registerFormPlugin;
    }

    public void setRegisterFormPlugin(boolean registerFormPlugin) {
        this.registerFormPlugin = registerFormPlugin;
    }

    public boolean isRegisterOpPlugin() {
        return registerOpPlugin;
    }

    public void setRegisterOpPlugin(boolean registerOpPlugin) {
        this.registerOpPlugin = registerOpPlugin;
    }

    private kd.bos.metadata.LocaleKeyCollection localeResItems;

    /** The texts of the metadata by resource id. */
    public kd.bos.metadata.LocaleKeyCollection getLocaleResItems() {
        if (localeResItems == null) {
            localeResItems = new kd.bos.metadata.LocaleKeyCollection();
        }
        return localeResItems;
    }

    /** The resource bundle of the metadata's texts: its app's number, else "bos". */
    public String getResBundleName() {
        kd.bos.entity.AppInfo app = getBizappId() == null ? null : kd.bos.metadata.dao.MetadataDao.getMasterAppInfo(getBizappId());
        return app == null || app.getNumber() == null ? "bos" : app.getNumber();
    }

    /** Takes the identity of a stored design row: id, key, model type, parent, master, ISV and app. */
    public void convertFromDesignMeta(AbstractDesignMeta meta) {
        setId(meta.getId());
        if (meta.getKey() != null) {
            setKey(meta.getKey());
        }
        if (meta.getModelType() != null) {
            setModelType(meta.getModelType());
        }
        setParentId(meta.getParentId());
        setMasterId(meta.getMasterId());
        if (meta.getIsv() != null) {
            setIsv(meta.getIsv());
        }
        if (meta.getBizappId() != null) {
            setBizappId(meta.getBizappId());
        }
    }
}
