/*
 * Builds, validates and saves designer metadata for forms, entities and print templates. The
 * mapping checks walk two trees in parallel: the entity tree from the root entity, and the control
 * tree from the form's root container. Both use one shared lambda that climbs parent ids to find
 * an item's owning entity, and they report problems through addBuildError. createPrintModel turns
 * request parameters into a print template's design map. The save overloads all funnel into
 * saveDesignMetadata, while getDesignerMeatadata and getMeatadata convert submitted designer
 * content back into metadata objects.
 */
package kd.bos.designer.dao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {
    /**
     * Default locale used both to wrap a plain string name and to build the design map in
     * createPrintModel.
     */
    private String localeId = "zh_CN";
    private static String checkNumber;

    private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        if (formMetadata.getModelType() != "BaseFormModel" &&
                formMetadata.getModelType() != "BillFormModel" &&
                formMetadata.getModelType() != "MobileBillFormModel") {
            return;
        }
        // Boolean.getBoolean reads a JVM system property and is true only when it is set to
        // "true", ignoring case, so the check can be switched off per process.
        if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore")) {
            return;
        }
        // Climbs parentId links until it reaches an item that is an Entity, skipping any
        // non-entity items along the way. For example, a field whose parent is a non-entity item
        // inside entry E resolves to E. It returns null for a null item, when the chain ends on a
        // blank id, or when an id does not resolve.
        BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) -> {
            if (it == null) {
                return null;
            }
            String parentId = it.getParentId();
            Entity parent = null;
            while (StringUtils.isNotBlank(parentId) && parent == null) {
                EntityItem p = meta.getItemById(parentId);
                if (p instanceof Entity) {
                    parent = (Entity) p;
                    break;
                }
                // A parent id that matches no item ends the walk with null instead of looping.
                if (p == null) {
                    break;
                }
                parentId = p.getParentId();
            }
            return parent;
        };
        // Entity items are validated first, starting at the root entity. Controls are then
        // validated from the root container, with the root entity's key as the entity they are
        // expected to belong to.
        validateEntityItemMapping((Entity) entityMetadata.getRootEntity(), entityMetadata,
                getParentEntryFunc);
        validateControlMapping((ContainerAp) formMetadata.getRootAp(),
                entityMetadata.getRootEntity().getKey(), formMetadata, entityMetadata,
                getParentEntryFunc);
    }

    /**
     * 检查子单据体对应的父单据体控件
     * 
     * @param formMetadata
     * @param entityMetadata
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        for (Entity it : entityMetadata.getEntitys()) {
            if (it instanceof SubEntryEntity) {

            }
        }
        // Maps a parent entry's key to the grid controls of its subentries, so each parent needs
        // only one lookup below.
        Map<String, List<EntryAp>> subEntryMap = new HashMap<>();
        // Maps each bound entry's key to its grid controls. A key's presence here means the entry
        // has at least one grid on the form.
        Map<String, List<EntryAp>> allEntryApMap = new HashMap<>(10);
        for (ControlAp ctl : formMetadata.getItems()) {
            if (ctl instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ctl;
                // Grid controls whose entry id does not resolve are ignored by both maps.
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry != null) {
                    List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
                    if (entryApList == null) {
                        entryApList = new ArrayList<>(2);
                        allEntryApMap.put(entry.getKey(), entryApList);
                    }
                    entryApList.add((EntryAp) ctl);
                    // A subentry's grid is registered only when its parent id resolves to an entry
                    // entity.
                    if (entry instanceof SubEntryEntity) {
                        String parentEntityId = ((SubEntryEntity) entry).getParentId();
                        EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                        if (entity != null) {
                            List<EntryAp> subList = subEntryMap.get(entity.getKey());
                            if (subList == null) {
                                subList = new ArrayList<>();
                                subEntryMap.put(entity.getKey(), subList);
                            }
                            subList.add(entryAp);
                        }
                    }

                }
            }
        }
        // Any grid at all for the parent entry suppresses errors for all of its subentry grids.
        // For example, if subentry S sits under entry E and only S has a grid, exactly one error
        // naming S's grid is added.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            if (allEntryApMap.get(parentEntryKey) != null) {
                continue;
            }
            for (EntryAp subAp : ent.getValue()) {
                addBuildError(1, subAp.getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString(
                                        "请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。",
                                        "DesignerData_83", "bos-designer-plugin"),
                                subAp.getName().getLocaleValue()),
                        entityMetadata);
            }
        }

    }

    /**
     * Recurses over a container's direct items, carrying the key of the entity that its controls
     * should belong to. Field controls are compared against that key. Grid controls replace the
     * key with their own entry's key and recurse. Other control types are neither checked nor
     * descended into.
     */
    private void validateControlMapping(ContainerAp entryAp, String currenEntryKey,
            FormMetadata formMetadata, EntityMetadata entityMetadata,
            BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            if (ctl instanceof FieldAp) {
                Entity entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                // A field whose owning entity cannot be resolved is not reported. Example: with
                // root key "bill", a field owned by entry "entryentity" placed directly in the
                // root container gets an error. The comparison ignores case.
                if (entry != null && !StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString(
                                    "“{0}”{1}的控制字段不在符合要求的实体上。", "DesignerData_127",
                                    "bos-designer-plugin"), ctl.getName().getLocaleValue(),
                                    ctl.getKey()),
                            entityMetadata);
                }
            } else if (ctl instanceof EntryAp) {
                // An unbound grid is reported and its children are not visited, since there is no
                // entry key to check them against.
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体。",
                                    "DesignerData_84", "bos-designer-plugin"),
                                    ctl.getName().getLocaleValue(), ctl.getKey()),
                            entityMetadata);
                } else {
                    // The cast assumes every grid control is also a container.
                    validateControlMapping((ContainerAp) ctl,
                            ((EntryAp) ctl).getEntry().getKey(), formMetadata, entityMetadata,
                            getParentFunc);
                }
            }
        }
    }

    /**
     * Builds the set of entity keys this entity's fields may point to, collects
     * field-to-control-field pairs, recurses into nested entries, and then checks each pair.
     */
    private void validateEntityItemMapping(Entity entity, EntityMetadata entityMetadata,
            BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Used as a case-insensitive set; each key maps to itself.
        Map<String, String> acceptedEntityKeys = new BosCaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(),
                entityMetadata.getRootEntity().getKey());
        // A root-level entity accepts only the root key.
        if (entity instanceof EntryEntity) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // Adds every ancestor entity. Example: subentry S under entry E under root R gives the
            // accepted keys {R, E, S}.
            Entity p = getParentFunc.apply(entity, entityMetadata);
            while (p != null) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
                p = getParentFunc.apply(p, entityMetadata);
            }
        }
        // Only direct items are examined here; each nested entry is handled by its own recursive
        // call with its own accepted set.
        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem item : items) {
            // Only basedata property fields that have a control field are collected; everything
            // else except entries is ignored.
            if (item instanceof BasedataPropField) {
                Field controlField = ((Field) item).getControlField();
                if (controlField == null) {
                    continue;
                }
                // LinkedHashMap keeps declaration order, so errors are added in the same order as
                // the items.
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                validateEntityItemMapping((Entity) item, entityMetadata, getParentFunc);
            }
        }
        // Every collected key is a BasedataPropField, so the second check always runs when the
        // first one passes.
        for (Map.Entry<EntityItem, Field> it : controlFields.entrySet()) {
            Entity entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }
            // The else-if gives at most one error per field. Example: a property field on entry E
            // whose control field is on root R passes the first check (R is accepted) but fails
            // the second (R is not E), so DesignerData_87 is reported.
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                // The error is filed under the control field's name, while the message text names
                // the property field and its key.
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。",
                                        "DesignerData_85", "bos-designer-plugin"),
                                it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                        entityMetadata);
            } else if (isBasePropField
                    && (basePropEntry == null
                            || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString("基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上。",
                                        "DesignerData_87", "bos-designer-plugin"),
                                it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                        entityMetadata);
            }
        }
    }

    /**
     * 新建一个打印单据
     *
     * @param parameters
     * @return
     */
    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        Map<String, Object> tMap = new HashMap<>();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        // A subSystem value that is not an Integer raises ClassCastException here.
        Integer subSystemId = (Integer) parameters.get("subSystem");

        // 为表单名称赋值
        Object objName = parameters.get("name");
        LocaleString name = null;
        // The name may be a LocaleString, an OrmLocaleValue copied locale by locale, or anything
        // else cast to String under localeId. A null name therefore takes the last branch.
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        }
        else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        }
        else {
            name = new LocaleString(localeId, (String) objName);
        }

        // The cast below requires modelType to produce a print template; any other template type
        // raises ClassCastException.
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();
        // Stamps the print form with the current ISV's id.
        formMeta.setIsv(ISVService.getISVInfo().getId());
        formMeta.setKey(key);
        formMeta.setName(name);

        // 单据关联的实体（未指定则为其自身）
        String entityId = (String) parameters.get("entityId");

        // 如果实体id已指定，则直接使用
        EntityMetadata entityMeta = null;
        // A given entity id is used as is. A blank one makes the template's own entity metadata
        // share the form's id, so the form acts as its own entity.
        if (StringUtils.isNotBlank(entityId)) {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        }
        else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);
        // Replaces the empty map created at the start with the design map built in localeId.
        tMap = formMeta.buildDesignMeta(localeId);
        tMap.put("modelType", modelType);
        // A missing bizappid becomes an empty string, and a missing subSystem becomes 1.
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        tMap.put("subSystem", subSystemId == null ? 1 : subSystemId);
        return tMap;
    }

    /**
     * Marks every element in the list as inherited.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * A null entity is a no-op. Otherwise table properties are removed first, then link set
     * properties.
     */
    private void resetTableName(EntityMetadata entityMeta) {
        if (entityMeta == null) {
            return;
        }
        removeTableProperty(entityMeta);
        removeLinkSetProperty(entityMeta);
    }

    /**
     * Delegates to MetadataDao; the result comes from there.
     */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /**
     * Static lookup delegated to MetadataDao, usable without an instance.
     */
    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Saves as a non-draft with no previous content.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }

    /**
     * Passes the previous content through and saves as a non-draft.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        return saveDesignMetadata(content, oldContent, false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    /**
     * 获取设计态实体和单据对象
     * 
     * @param content
     * @return
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        // Content must hold a "formmeta" map with a "ModelType" entry; without it this line or the
        // next throws NullPointerException.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        // 是FormMetadata的话需要获取EntityMetadata
        MetadataWriter writer = getMetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // 单据与实体不同
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
            }
            return writer
                    .convertToDesignMeta(new AbstractMetadata[] {metadata, entityMetadata});
        }
        return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
    }

    /**
     * 按指定语言转换设计内容
     * 
     * @param content
     * @param lang
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        // The converter is picked from the model type together with the content, and it rewrites
        // the content for the requested language.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        IMetadataConverter metadataConverter = getMetadataConverter(modelType, content);
        return metadataConverter.convertLang(content, lang);
    }

    /**
     * Delegates with null as the previous content.
     */
    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, null, isDraft);
    }
}
