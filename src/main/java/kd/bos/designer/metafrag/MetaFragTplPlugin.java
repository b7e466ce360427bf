/*
 * Backs a dialog that saves a bos_metafragtpl template record, either creating one from layout
 * metadata passed in by the opener or editing a stored one whose id arrives as a custom parameter.
 * afterCreateNewData fills the model, afterBindData loads the domain and scene choices and shows
 * or hides controls, and the ok button runs doSave. doSave validates the fields, builds or reloads
 * the record, saves it together with the user's collect mark in one new transaction, notifies the
 * parent view and closes. The page cache entry under src tracks the latest preview image, so
 * afterUpload and beforeClosed can delete images that never get saved. A JVM system property
 * switches to a development mode, where a typed image path replaces uploads.
 */
package kd.bos.designer.metafrag;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.metatemplate.MetaTemplateDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.userconfig.UserConfigQuery;

/**
 * 模板保存表单
 */
public class MetaFragTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Resource project name passed with every ResManager key in this class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Model field that holds the fragment metadata as JSON while the dialog is open; in a new
     * saved record it holds the generated form metadata XML instead.
     */
    private static final String DATA_TAG = "data_tag";

    private static final String SRC = "src";

    /**
     * Page cache key holding the image URL that the stored record currently points to.
     */
    private static final String SAVED_SRC = "savedsrc";

    /**
     * Record field describing how src is stored: doSave writes STATIC_SRCTYPE in development mode
     * and "0" otherwise.
     */
    private static final String SRC_TYPE = "srctype";

    private static final String STATIC_SRCTYPE = "1";

    /**
     * Hand-entered image path, used only in development mode in place of an upload.
     */
    private static final String DEV_SRC = "devsrc";

    /**
     * Hint control shown in development mode while DEV_SRC is blank, in place of the image
     * preview.
     */
    private static final String SRC_TIPS = "srctips";

    private static final String MODEL_TYPE = "modeltype";

    /**
     * Both upload controls are registered to the same afterUpload handler.
     */
    private static final String UPLOAD_SRC = "uploadsrc";

    private static final String UPLOAD_SRC_LAB = "uploadsrc2";

    /**
     * Prefix of the user configuration key that marks a template as collected by the current user,
     * e.g. metafragtpl_123 for id 123.
     */
    private static final String META_FRAG_TPL_KEY_PREFIX = "metafragtpl_";

    @Override
    public void registerListener(EventObject e) {
        // Each control lookup is null-checked, so the plugin does not fail on layouts that lack
        // the group field or either upload control.
        addClickListeners("cancel", "ok");
        BasedataEdit groupEdit = this.getView().getControl("group");
        if (groupEdit != null) {
            groupEdit.addBeforeF7SelectListener(this);
        }
        Vector vector = this.getView().getControl(UPLOAD_SRC);
        if (vector != null) {
            vector.addUploadListener(this);
        }
        Label uploadSrcLab = this.getView().getControl(UPLOAD_SRC_LAB);
        if (uploadSrcLab != null) {
            uploadSrcLab.addUploadListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A bos_metafragtpl_datapkid parameter means an existing template is being edited and its
        // values are copied from the stored record; without it the opener supplies new metadata,
        // an image and a model type.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object idObj = fsp.getCustomParam("bos_metafragtpl_datapkid");
        String src = "";
        String modelType = "";
        if (null != idObj) {
            // The id may arrive as any object, so it is parsed from its string form; a non-numeric
            // value throws NumberFormatException.
            long id = Long.parseLong(idObj.toString());
            this.getModel().setValue("id", id);
            DynamicObject updateData = BusinessDataServiceHelper.loadSingle(id, "bos_metafragtpl");
            this.getModel().setValue("name", updateData.getLocaleString("name"));
            this.getModel().setValue("domain", updateData.get("domain"));
            this.getModel().setValue("scene", updateData.get("scene"));
            this.getModel().setValue("group", updateData.get("group"));
            src = updateData.getString("src");
            String previewSrc = src;
            // In development mode the stored value is a path relative to the domain context, so
            // DEV_SRC keeps it unchanged while the preview gets the joined absolute URL.
            if (isDev()) {
                this.getModel().setValue(DEV_SRC, src);
                previewSrc = getDomainContextPreSrc(src);
            }
            // setImageSrc also records the URL in the page cache, which afterUpload and
            // beforeClosed read later.
            setImageSrc(previewSrc);
            this.getPageCache().put(SAVED_SRC, previewSrc);
            modelType = updateData.getString(MODEL_TYPE);
            // The template counts as marked when a user configuration exists under the prefixed
            // key for the current user; this seeds the marked checkbox that doSave turns into
            // collect or uncollect.
            String markKey = META_FRAG_TPL_KEY_PREFIX + id;
            UserConfig userConfig = new UserConfigQuery().getUserConfig(markKey, RequestContext.get().getCurrUserId());
            if (userConfig != null && userConfig.getId() != null) {
                this.getModel().setValue("marked", true);
            }
        } else {
            // For a new template the metadata map is kept as JSON in DATA_TAG until doSave parses
            // it back.
            Map<String, Object> meta = fsp.getCustomParam("meta");
            src = fsp.getCustomParam(SRC);
            if (src != null) {
                setImageSrc(src);
            }
            modelType = fsp.getCustomParam("modelType");
            if (meta != null) {
                this.getModel().setValue(DATA_TAG, SerializationUtils.toJsonString(meta));
            }
        }
        // When modelType is null the field keeps its default, and doSave then refuses to create a
        // record.
        if (modelType != null) {
            this.getModel().setValue(MODEL_TYPE, modelType);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Domain and scene options come from assistant data loaded at bind time rather than from
        // the static combo definition.
        initMulComboItems("domainassign", "domain");
        initMulComboItems("sceneassign", "scene");
        // Development mode shows either the hint or the preview depending on DEV_SRC and hides
        // flexpanelap2; normal mode shows the preview and flexpanelap2 and hides the path field.
        boolean isDev = isDev();
        if (isDev) {
            String devSrc = (String)this.getModel().getValue(DEV_SRC);
            boolean showSrcTips = StringUtils.isBlank(devSrc);
            setControlVisible(showSrcTips, SRC_TIPS);
            setControlVisible(!showSrcTips, SRC);
            setControlVisible(Boolean.FALSE, "flexpanelap2");
        } else {
            setControlVisible(Boolean.TRUE, SRC, "flexpanelap2");
            setControlVisible(Boolean.FALSE, DEV_SRC);
        }
        // Only a value that parses as true, case-insensitively, hides download and the marked
        // checkbox; the same flag makes doSave leave the collect state alone.
        String fromManage = (String)this.getView().getFormShowParameter().getCustomParam("fromManage");
        if (Boolean.parseBoolean(fromManage)) {
            setControlVisible(Boolean.FALSE, "downloadbtn");
            setControlVisible(Boolean.FALSE, "marked");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        // Only the group field's F7 is filtered: records whose parent is 0 are excluded, and the
        // list is sorted by the order field when a filter parameter exists.
        if (source instanceof BasedataEdit && "group".equals(((BasedataEdit)source).getFieldKey())) {
            // 过滤子分组
            QFilter filter = new QFilter("parent", "!=", 0);
            evt.addCustomQFilter(filter);
            FormShowParameter fsp = evt.getFormShowParameter();
            if (fsp instanceof ListShowParameter) {
                ListShowParameter lsp = (ListShowParameter)fsp;
                ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
                if (listFilterParameter != null) {
                    listFilterParameter.setOrderBy("order");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && ((Button)source).getKey() != null) {
            Button btn = (Button)source;
            String key = btn.getKey();
            // ok saves; cancel closes without saving, and beforeClosed then handles image cleanup.
            switch (key) {
                case "ok":
                    doSave();
                    break;
                case "cancel":this.getView().close();
                default:
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // When several files come back, only the first URL is used.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        String url = (String)urls[0];
        // 遗留的未保存的图片
        String lastSrc = this.getPageCache().get(SRC);
        // The previous cached URL must be read before setImageSrc replaces it, otherwise the
        // cleanup below would delete the image just uploaded.
        setImageSrc(url);
        // 清空遗留未保存的图片
        if (!isDev() && (lastSrc == null || !lastSrc.equals(this.getPageCache().get(SAVED_SRC)))) {
            removeImageSrc(lastSrc);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时，删除无效的图片
        long id = (Long)this.getModel().getValue("id");
        // Cleanup is skipped only when the record exists in the database and, in normal mode, the
        // cached image is the one the record points to; in normal mode that check also needs a
        // nonzero id, while in development mode it runs even for id 0. doSave writes the new id to
        // the model, so a saved new template keeps its image.
        // The cache holds the last URL passed to setImageSrc, whether uploaded or loaded from the
        // stored record.
        String userSrc = (String)this.getView().getPageCache().get(SRC);
        if ((isDev() || id != 0) && isSave(id)
                && (isDev() || userSrc == null || userSrc.equals(this.getView().getPageCache().get(SAVED_SRC)))) {
            // 保存成功不做删除动作
            return;
        }
        removeImageSrc(userSrc);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only edits of DEV_SRC are handled, and the first change entry supplies the new path.
        if (property != null && DEV_SRC.equals(property.getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                ChangeData changeData = changeSet[0];
                String newValue = (String)changeData.getNewValue();
                if (StringUtils.isNotBlank(newValue)) {
                    // 设置预览, 隐藏提示
                    setControlVisible(Boolean.FALSE, SRC_TIPS);
                    setControlVisible(Boolean.TRUE, SRC);
                    // The preview needs an absolute URL, while the relative path typed by the user
                    // stays in DEV_SRC for saving.
                    String preSrc = getDomainContextPreSrc(newValue);
                    setImageSrc(preSrc);
                } else {
                    // 隐藏预览, 显示提示
                    setControlVisible(Boolean.TRUE, SRC_TIPS);
                    setControlVisible(Boolean.FALSE, SRC);
                    setImageSrc("");
                }
            }
        }
    }

    /**
     * Sends the same visibility metadata under the vi key to every given control, so one call can
     * show or hide several controls.
     */
    private void setControlVisible(Boolean isShow, String... key) {
        Map<String, Object> visibleMeta = new HashMap<>(1);
        // 63: 全部可见, 0: 隐藏
        int visible = isShow ? 63 : 0;
        visibleMeta.put("vi", visible);
        for (String visibleKey : key) {
            this.getView().updateControlMetadata(visibleKey, visibleMeta);
        }
    }

    /**
     * 是否为开发模式
     */
    private boolean isDev() {
        // The property is read on every call; anything other than the exact lowercase string true
        // means normal mode.
        return "true".equals(System.getProperty("customerDevModel", "false"));
    }

    private void doSave() {
        // Validation runs first, and on any message nothing is written.
        String checkResult = checkField();
        if (StringUtils.isNotBlank(checkResult)) {
            this.getView().showErrorNotification(checkResult);
            return;
        }

        Object name = this.getModel().getValue("name");
        DynamicObject group = (DynamicObject)this.getModel().getValue("group");
        // checkField has already rejected a null group, so the cast result can be dereferenced
        // here.
        Object groupId = group.getPkValue();
        String src = (String)this.getModel().getValue(SRC);

        String srcType = "0";
        // In development mode the record is always flagged STATIC_SRCTYPE, and a non-blank typed
        // path wins over SRC, so a blank DEV_SRC keeps the stored or uploaded image.
        if (isDev()) {
            String devSrc = (String)this.getModel().getValue(DEV_SRC);
            srcType = STATIC_SRCTYPE;
            if (StringUtils.isNotBlank(devSrc)) {
                // 如果未配置, 使用旧图片地址, 否则使用新地址
                src = devSrc;
            }
        }

        String domain = (String)this.getModel().getValue("domain");
        String scene = (String)this.getModel().getValue("scene");

        // The ISV id and the version tag are written only to new records; edits keep their stored
        // values.
        String isv = ISVService.getISVInfo().getId();
        // V2.0版本标识
        String version = "2.0";
        long id = (long)this.getModel().getValue("id");
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject metaFragObj = null;
        // An id of 0 means the model was never bound to a stored record, so a new one is created;
        // the generated id is written back to the model so the existence check in beforeClosed
        // finds the saved record.
        if (id == 0) {
            id = IDService.get().genLongId();
            metaFragObj = BusinessDataServiceHelper.newDynamicObject("bos_metafragtpl");
            metaFragObj.set("id", id);
            // 编号给的是id
            metaFragObj.set("number", id);
            metaFragObj.set("name", name);
            metaFragObj.set("status", "C");
            metaFragObj.set("enable", "1");
            metaFragObj.set("creator", currUserId);
            metaFragObj.set("createtime", new Date());
            metaFragObj.set("modifier", currUserId);
            metaFragObj.set("modifytime", new Date());
            metaFragObj.set("masterid", id);
            metaFragObj.set("group", groupId);
            metaFragObj.set("src", src);
            metaFragObj.set(SRC_TYPE, srcType);

            String metaStr = (String)this.getModel().getValue(DATA_TAG);
            String formMetaXml = "";
            String entityMetaXml = "";
            String modelType = (String)this.getModel().getValue(MODEL_TYPE);
            // A new record needs modelType, because both the quota check and the XML builders
            // depend on it.
            if (StringUtils.isBlank(modelType)) {
                this.getView().showErrorNotification("error：modelType is null");
                return;
            }
            // Creation is refused once the enterprise already holds 100 fragments of this model
            // type; model types starting with Mob get their own message.
            int enterPriceMetaFragCount = MetaTemplateDao.getInstance().getEnterPriceMetaFragCount(modelType);
            // 企业级限流限制
            if (enterPriceMetaFragCount >= 100) {
                String msg = ResManager.getKDString("MetaFragTplPlugin_8", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
                if (modelType.startsWith("Mob")) {
                    msg = ResManager.getKDString("MetaFragTplPlugin_9", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
                }
                this.getView().showErrorNotification(msg);
                return;
            }
            this.getModel().setValue("id", id);
            // The formmeta and entitymeta lists in the JSON are each turned into XML for the model
            // type; a missing list leaves that XML as an empty string.
            if (metaStr != null) {
                Map<String, Object> meta = SerializationUtils.fromJsonString(metaStr, Map.class);
                List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>)meta.get("formmeta");
                List<Map<String, Object>> entityMetaItems = (List<Map<String, Object>>)meta.get("entitymeta");
                if (formMetaItems != null) {
                    formMetaXml = MetaTemplateDao.getInstance().buildV2FormMetaXml(formMetaItems, modelType);
                }
                if (entityMetaItems != null) {
                    entityMetaXml = MetaTemplateDao.getInstance().buildV2EntityMetaXml(entityMetaItems, modelType);
                }
            }
            if (formMetaXml != null) {
                metaFragObj.set(DATA_TAG, formMetaXml);
            }
            if (entityMetaXml != null) {
                metaFragObj.set("entitydata_tag", entityMetaXml);
            }
            metaFragObj.set("version", version);
            metaFragObj.set("isv", isv);
            metaFragObj.set(MODEL_TYPE, modelType);
            metaFragObj.set("scene", scene);
            metaFragObj.set("domain", domain);

            // 记录创建个数
            Map<String, Object> metaFragContext = new HashMap<>(1);
            metaFragContext.put("modelType", modelType);
            MetaTemplateDao.getInstance().recordMetaFragNewCount(metaFragContext);
        } else {
            // Edits reload the stored record and overwrite only the user-editable fields and the
            // modifier data.
            metaFragObj = BusinessDataServiceHelper.loadSingle(id, "bos_metafragtpl");
            metaFragObj.set("name", name);
            metaFragObj.set("modifier", currUserId);
            metaFragObj.set("modifytime", new Date());
            metaFragObj.set("group", groupId);
            metaFragObj.set("src", src);
            metaFragObj.set("domain", domain);
            metaFragObj.set("scene", scene);
            metaFragObj.set(SRC_TYPE, srcType);
        }
        boolean marked = (boolean)this.getModel().getValue("marked");
        String markedMsg = "";
        // A new transaction groups the save with the collect change; any exception marks it for
        // rollback and is rethrown, so no success message is shown. A collect call that returns
        // false does not roll back and only adds a tip.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {metaFragObj});
                String fromManage = (String)this.getView().getFormShowParameter().getCustomParam("fromManage");
                // When opened from management the collect state is left unchanged.
                if (!Boolean.parseBoolean(fromManage)) {
                    if (marked) {
                        // The checkbox alone decides the call, so saving an unmarked template
                        // always uncollects it.
                        boolean success = MetaTemplateDao.getInstance().collectMetaFrag(String.valueOf(id));
                        if (!success) {
                            markedMsg = ResManager.getKDString("MetaFragTplPlugin_0", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
                        }
                    } else {
                        boolean success = MetaTemplateDao.getInstance().unCollectMetaFrag(String.valueOf(id));
                        if (!success) {
                            markedMsg = ResManager.getKDString("MetaFragTplPlugin_1", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
                        }
                    }
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // 保存成功后删除被替换的图片
        String savedSrc = this.getPageCache().get(SAVED_SRC);
        if (!isDev() && !src.equals(savedSrc)) {
            removeImageSrc(savedSrc);
        }
        this.getPageCache().put(SAVED_SRC, src);
        String msg = ResManager.getKDString("MetaFragTplPlugin_2", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        // Notifications go to the parent view, which is then sent with sendFormAction, because
        // this dialog closes right after.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(msg);
            if (StringUtils.isNotBlank(markedMsg)) {
                parentView.showTipNotification(markedMsg);
            }
            this.getView().sendFormAction(parentView);
        }
        this.getView().close();
    }

    /**
     * Returns the first failing check's message, or an empty string, checking name, image, group,
     * domain and scene in that order; domain and scene are multi-select strings whose length is
     * compared with the combo field's maximum length.
     */
    private String checkField() {
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");
        if (name == null || StringUtils.isBlank(name.getLocaleValue())) {
            return ResManager.getKDString("MetaFragTplPlugin_3", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        }
        String src = (String)this.getModel().getValue(SRC);
        if (StringUtils.isBlank(src)) {
            return ResManager.getKDString("MetaFragTplPlugin_4", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        }
        DynamicObject group = (DynamicObject)this.getModel().getValue("group");
        if (group == null) {
            return ResManager.getKDString("MetaFragTplPlugin_5", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        }

        String domain = (String)this.getModel().getValue("domain");
        ComboProp domainProp = (ComboProp)this.getModel().getProperty("domain");
        if (StringUtils.isNotBlank(domain) && domain.length() > domainProp.getMaxLength()) {
            return ResManager.getKDString("MetaFragTplPlugin_6", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        }
        String scene = (String)this.getModel().getValue("scene");
        ComboProp sceneProp = (ComboProp)this.getModel().getProperty("scene");
        if (StringUtils.isNotBlank(scene) && scene.length() > sceneProp.getMaxLength()) {
            return ResManager.getKDString("MetaFragTplPlugin_7", MetaFragTplPlugin.BOS_DESIGNER_PLUGIN);
        }
        return "";

    }

    private boolean isSave(long id) {
        // Existence in the database, rather than the model id, tells whether the template was
        // saved.
        return ORM.create().exists("bos_metafragtpl", id);
    }

    private void initMulComboItems(String assistantFieldKey, String mulComboKey) {
        // Without assistant data the combo keeps its own items; otherwise each row becomes an item
        // whose value is its id and whose caption is its name.
        DynamicObjectCollection assistantDatas = MetaTemplateDao.getInstance().getMetaFragAssistant(assistantFieldKey);
        if (assistantDatas == null || assistantDatas.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(assistantDatas.size());
        assistantDatas.forEach(dynamicObject -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(dynamicObject.getString("id"));
            comboItem.setCaption(new LocaleString(dynamicObject.getString("name")));
            comboItems.add(comboItem);
        });
        MulComboEdit checkboxGroupEdit = this.getView().getControl(mulComboKey);
        checkboxGroupEdit.setComboItems(comboItems);
    }

    private void setImageSrc(String url) {
        // Blank URLs are ignored, so this method never clears the model field or the cache.
        if (StringUtils.isNotBlank(url)) {
            this.getModel().setValue(SRC, url);
            this.getView().getPageCache().put(SRC, url);
        }
    }

    private void removeImageSrc(String url) {
        // Deletes through the image file service; blank URLs are skipped.
        if (StringUtils.isNotBlank(url)) {
            FileServiceFactory.getImageFileService().delete(url);
        }
    }

    /**
    * 获取预览用地址
    */
    private String getDomainContextPreSrc(String src) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (domainContextUrl == null || src == null) {
            return src;
        }
        // Joins the two parts with exactly one slash: a context ending in ctx and the path
        // /img/a.png give ctx/img/a.png. If either the context or the path is null, the path is
        // returned unchanged.
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        if (src.startsWith("/")) {
            src = src.substring(1);
        }
        return domainContextUrl + src;
    }

}
