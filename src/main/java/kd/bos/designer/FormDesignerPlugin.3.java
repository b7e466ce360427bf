/*
 * Drives the form designer page. It opens modal helper forms (the XML metadata editor and the
 * metadata log), switches between the main designer control "formdesigner" and the sub-designer
 * control "subformdesigner" on tab "tabdesigners", and merges dialog results back in through
 * closedCallBack. The page cache is the shared state. "designer" and "designer_key" record which
 * designer is active, while keys such as "modelType", "openformid", "localeItems" and "deploydata"
 * carry data from the request that opens a dialog to the callback that receives its result.
 * Sub-designer edits must be committed with commitSubDesignerData before returning to the main
 * designer or changing designer type. A failed commit keeps the sub-designer open.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.bizobjext.ExtDeployDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.SessionManager;
import kd.sdk.annotation.SdkPublic;

/**
 * Only the shown listener method tabSelected is implemented here; closedCallBack and
 * beforeFieldPostBack override the base plugin and are the entry points for dialog results and
 * field post-backs.
 */
@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener, AddElementListener, BeforeAddControlListener {
    
    /**
     * Opens the XML metadata editor as a modal form only after the permission check and lock
     * succeed. Otherwise it returns with nothing opened or hidden. The current designer content is
     * converted to DesignerMetas and passed as the "metas" custom param. The "xmledit" close
     * callback later shows again the toolbar buttons hidden at the end of this method.
     */
    private void editMetadata() {

        // 检查开发权限以及加锁
        final JSONObject arg = devPermission();
        final boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
        if (!verifyPermissionAndLock) {
            return;
        }

        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");

        final Map<String, Object> content = designer.getContent();
        final DesignerMetas metas = new DesignerMetas();

        // When the designer has no content, metas keeps no items and the editor still opens.
        if (content != null) {
            final String localItem = this.getPageCache().get("localeItems");
            if (localItem != null) {
                // Locale items are kept in the page cache as a JSON string and are parsed back
                // into a Map here, so DesignerData reads them as part of the content.
                content.put("localeItems", (Object)SerializationUtils.fromJsonString(localItem, (Class)Map.class));
            }

            final DesignerData designerData = new DesignerData();
            metas.setItems(designerData.getDesignerMeatadata(content));
        }

        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_metadataxml");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCustomParam("metas", (Object)metas.toJsonString());

        final CloseCallBack closeCallBack = new CloseCallBack(this, "xmledit");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("formConfigShowLang", (Object)this.getPreviewLang());
        this.getView().showForm(parameter);
        // 隐藏工具栏按钮
        this.getView().setVisible(false, new String[] { "save", "preview", "export", "btnxml", "publish", "btnlog" });
    }

    /**
     * 点击元数据日志
     */
    private void showMetadataLog() {
        // The ISV checks read the designer content before the permission check, so they run even
        // when the log form is not opened afterwards.
        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
        final Map<String, Object> content = designer.getContent();

        final boolean currentIsv = checkCurrentIsv();// 当前ISV是否为空
        final boolean isvIsSame = checkIsvIsSame(content);// 视图是否是本ISV创建的

        // 检查开发权限以及加锁
        final JSONObject arg = devPermission();
        final boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
        if (!verifyPermissionAndLock) {
            return;
        }

        // A cached "dcsMode" value wins when present. Otherwise DCS mode needs both the custom
        // param "isCustomDev" as a Boolean true and DCSApiHandleUtil.checkDcsEnable(). A missing
        // or non-Boolean param counts as false, so the String "true" does not enable it.
        final String dcsModeCache = this.getPageCache().get("dcsMode");
        final boolean dcsMode;
        if (StringUtils.isNotEmpty(dcsModeCache)) {
            dcsMode = Boolean.parseBoolean(dcsModeCache);
        } else {
            final Object isCustomDevParam = this.getView().getFormShowParameter().getCustomParam("isCustomDev");
            final boolean isCustomDev = isCustomDevParam instanceof Boolean && (boolean)isCustomDevParam;
            dcsMode = isCustomDev && DCSApiHandleUtil.checkDcsEnable();
        }
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_metalog_new");
        final String id = this.getPageCache().get("id");
        parameter.setCustomParam("id", (Object)id);
        parameter.setCustomParam("gray", (Object)AppGroupUtils.isGrayGroup()); // 是否在灰度组内
        // prod is true only in a product environment for a non-print model. A print template in
        // production therefore sends false.
        parameter.setCustomParam("prod", (Object)(EnvTypeHelper.isProductEnv() && !this.isPrintModel())); // 生产环境 且 非打印模板
        parameter.setCustomParam("deploy", (Object)EnvTypeHelper.isCurrentTenantDeploying());
        parameter.setCustomParam("currentIsvIsBank", (Object)currentIsv);
        parameter.setCustomParam("isvIsSame", (Object)isvIsSame);
        parameter.setCustomParam("bizext", this.getView().getFormShowParameter().getCustomParam("bizext"));
        parameter.setCustomParam("designerMetaLog", (Object)"true");
        // isPrintModel is sent as the String "true" or "false", while gray, prod and deploy are
        // sent as Boolean values.
        parameter.setCustomParam("isPrintModel", (Object)String.valueOf(this.isPrintModel()));
        // The "mode" key is only set in DCS mode; otherwise the log form receives no mode at all.
        if (dcsMode) {
            parameter.setCustomParam("mode", (Object)"dcs");
        }
        parameter.setCustomParam("bizOperateKey", (Object)this.getPageCache().get("bizOperateKey"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The log form's result, including a restore outcome, comes back through the
        // "metadataMergeCallBack" branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "metadataMergeCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * Returns true when the current ISV id is blank (null, empty or whitespace) and false
     * otherwise. The result is sent to the log form as currentIsvIsBank.
     */
    private boolean checkCurrentIsv() {
        final String currentIsv = ISVService.getISVInfo().getId();
        return StringUtils.isBlank(currentIsv);
    }

    /**
     * Decides whether the open metadata counts as the current ISV's. The content is converted with
     * a print converter when formmeta.ModelType is "PrintModel" and with a form converter
     * otherwise, only to read the metadata's isv.
     */
    private boolean checkIsvIsSame(final Map<String, Object> content) {
        final String currentIsv = ISVService.getISVInfo().getId();
        final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        final String modelType = (String)formMeta.get("ModelType");
        final AbstractMetadata meta = ((MetadataConverter)(("PrintModel".equals(modelType)) ? new PrintMetadataConverter() : new FormMetadataConverter())).convertTo(content);
        String metadataIsv = meta.getIsv();

        // A blank metadata isv is treated as the current ISV only when the current id equals this
        // fixed id, ignoring case. For any other current id, a blank metadata isv never matches.
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }

        final Boolean isDeveloper = (Boolean)content.get("isDeveloper");

        // An isDeveloper flag that is explicitly false short-circuits to true; null or true falls
        // through to the string comparison. For example, current "a" and metadata "b" give true
        // only when isDeveloper is Boolean.FALSE.
        return (null != isDeveloper && !isDeveloper) || StringUtils.equals(currentIsv, metadataIsv);
    }

    
    /**
     * Opens the named sub-designer from the main designer's current content.
     */
    private void changeView(final String subDesignerName) {
        this.changeView(subDesignerName, null);
    }

    
    /**
     * Builds the PropertyEvent that opens a sub-designer ("ListMeta", "MobListMeta" or "MobMeta")
     * for the first form item. designer_key is set first, so code reading it afterwards targets
     * "subformdesigner". A null designerMetadata falls back to the main designer's content.
     */
    private void changeView(final String subDesignerName, final Map<String, Object> designerMetadata) {
        this.getView().getPageCache().put("designer_key", "subformdesigner");
        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
        Map<String, Object> content = designerMetadata;
        if (content == null) {
            content = designer.getContent();
        }

        // List metadata first has its fields synced into content, so the sub-designer starts from
        // the current field set.
        if ("ListMeta".equals(subDesignerName)) {
            this.syncListField(content);
        }

        final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        final Map<String, Object> entityMeta = (Map<String, Object>)content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
        // Assumes formmeta.Items holds at least one entry. Index 0 supplies the event's item id,
        // and its property named subDesignerName supplies the sub-designer's value.
        final Map<String, Object> formAp = (Map<String, Object>)items.get(0);

        final String itemId = (String)formAp.get("Id");
        final Map<String, Object> param = new HashMap<String, Object>(2);
        param.put("value", formAp.get(subDesignerName));
        param.put("language", (Object)content.get("language"));

        // Mobile metadata gets a two-element context: form items first, then entity items. Every
        // other sub-designer gets the entity items alone.
        if ("MobMeta".equals(subDesignerName)) {
            final List<Object> context = new ArrayList<Object>(2);
            items = (List<Map<String, Object>>)formMeta.get("Items");
            context.add((Object)items);
            context.add((Object)entityMeta.get("Items"));
            param.put("context", (Object)context);
        }
        else {
            // When a list sub-designer has no saved value yet, the first entity item takes the
            // form item's Name, so a new list starts with the form's name. This changes the
            // content map in place.
            if (("ListMeta".equals(subDesignerName) || "MobListMeta".equals(subDesignerName)) && formAp.get(subDesignerName) == null) {
                final List<Map<String, Object>> entityItems = (List<Map<String, Object>>)entityMeta.get("Items");
                if (entityItems != null && !entityItems.isEmpty()) {
                    entityItems.get(0).put("Name", formAp.get("Name"));
                }
            }
            param.put("context", entityMeta.get("Items"));
        }

        // The event carries the main designer as source, "formmeta" as meta type and
        // subDesignerName as property name; openSubDesigner renders the sub-designer from param.
        final PropertyEvent e = new PropertyEvent(designer, itemId, "formmeta", subDesignerName, (Map)param);
        this.openSubDesigner(e);
    }

    /**
     * Resets the sub-designer side bar on tab change according to the cached "designer" value.
     * List designers get the entity tree and outline, and the mobile designer also gets the
     * toolbox. Any other value, including the empty string written by switchToMainDesigner, leaves
     * the side bar alone.
     */
    public void tabSelected(final TabSelectEvent e) {
        final String designerName = (String)this.getPageCache().get("designer");
        if ("ListMeta".equals(designerName) || "MobListMeta".equals(designerName)) {
            final FormDesigner designer = (FormDesigner)this.getView().getControl("subformdesigner");
            designer.resetSideBar(new String[] { "entitytree", "outline" });
        }
        else if ("MobMeta".equals(designerName)) {
            final FormDesigner designer = (FormDesigner)this.getView().getControl("subformdesigner");
            designer.resetSideBar(new String[] { "entitytree", "outline", "toolbox" });
        }
    }

    /**
     * Returns to the main designer only after the sub-designer's data commits; a failed commit
     * leaves the sub-designer open. The cached modelType decides the rest: the mobile bill and
     * mobile form models show btnjsmob and others show btnjs, and only the mobile bill model shows
     * userguide.
     */
    private void back() {
        if (this.commitSubDesignerData()) {
            this.switchToMainDesigner();
            final String modelType = this.getPageCache().get("modelType");
            this.getView().getPageCache().put("open_modelType", modelType);
            if ("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
                this.showJSBtn("btnjsmob");
            }
            else {
                this.showJSBtn("btnjs");
            }
            if ("MobileBillFormModel".equals(modelType)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "userguide" });
            }
        }
    }

    
    /**
     * Writes the realtime metadata snapshot before activating the main tab, then clears "designer"
     * and "designer_key", so later code reading those keys finds no active sub-designer.
     */
    public void switchToMainDesigner() {
        final Tab tab = (Tab)this.getControl("tabdesigners");
        this.setRealtimeMetadataPageCache();
        tab.activeTab("tabpagedesigner");
        this.getPageCache().put("designer", "");
        this.getPageCache().put("designer_key", "");
    }

    
    /**
     * Copies the sub-designer's formmeta into the main designer content, under the sub-designer's
     * key on the first form item, and then caches the whole content as JSON under
     * "realtimemetadata". The copy changes the map returned by getContent directly.
     */
    private void setRealtimeMetadataPageCache() {
        final FormDesigner subDesigner = (FormDesigner)this.getView().getControl("subformdesigner");
        final FormDesigner formDesigner = (FormDesigner)this.getView().getControl("formdesigner");
        final Map<String, Object> content = formDesigner.getContent();
        if (subDesigner.getContent() != null) {
            final String designerKey = (String)subDesigner.getContent().get("designer");
            final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
            final List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
            final Map<String, Object> formAp = (Map<String, Object>)items.get(0);
            formAp.put(designerKey, subDesigner.getContent().get("formmeta"));
        }
        // Only the JSON snapshot is guarded by a null check on the main content.
        if (content != null) {
            this.getPageCache().put("realtimemetadata", SerializationUtils.toJsonString((Object)content));
        }
    }

    
    /**
     * Maps a sub-designer name to its plugin. Both list designers share BillListCDWDesignerPlugin
     * and "MobMeta" uses MobBillDesignerPlugin. Any other name yields null, which
     * commitSubDesignerData treats as nothing to commit.
     */
    private ISubDesginer getISubDesigner(final String metaType) {
        ISubDesginer plugin = null;
        if ("ListMeta".equals(metaType) || "MobListMeta".equals(metaType)) {
            plugin = new BillListCDWDesignerPlugin();
        }
        else if ("MobMeta".equals(metaType)) {
            plugin = new MobBillDesignerPlugin();
        }
        return plugin;
    }

    
    /**
     * Returns true when there is nothing to commit (no sub-designer content, a blank designer name
     * or no plugin). It also returns true when the plugin returns a property map, which is then
     * applied to the active designer. It returns false for a Boolean false or for any String.
     */
    protected boolean commitSubDesignerData() {
        final FormDesigner subdesigner = (FormDesigner)this.getView().getControl("subformdesigner");
        final Map<String, Object> tmap = subdesigner.getContent();
        if (tmap == null) {
            return true;
        }
        final String designerName = (String)tmap.get("designer");
        if (StringUtils.isBlank((CharSequence)designerName)) {
            return true;
        }
        final ISubDesginer plugin = this.getISubDesigner(designerName);
        if (plugin == null) {
            return true;
        }
        // A plugin that is also a form plugin gets this view, without a model listener, before
        // getReturnData runs.
        if (plugin instanceof IFormPlugin) {
            ((IFormPlugin)plugin).setViewNoModelListener(this.getView());
        }
        final Map<String, Object> params = (Map<String, Object>)tmap.get("designerparams");
        // The designer name is written into the stored designerparams map, so getReturnData
        // receives it as propertyName.
        params.put("propertyName", designerName);
        final Object v = plugin.getReturnData(subdesigner, (Map)params);
        if (v instanceof Boolean && !(boolean)v) {
            return false;
        }
        // A non-blank String is shown as a tip before failing; an empty String fails without a
        // message.
        if (v instanceof String) {
            if (StringUtils.isNotBlank(v)) {
                this.getView().showTipNotification((String)v);
            }
            return false;
        }
        // The result goes to the designer named by getDesignerKey, which is not necessarily
        // "formdesigner".
        final FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
        final Map<String, Object> propValue = (Map<String, Object>)v;
        designer.setProperty((Map)propValue);
        return true;
    }

    /**
     * A change of the "designertype" field first commits the sub-designer. If the commit fails,
     * the field is redrawn with updateView and the post-back is cancelled, so the client value
     * matches the unchanged server state.
     */
    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        final String key = e.getKey();
        if ("designertype".equals(key)) {
            final boolean v = this.commitSubDesignerData();
            if (!v) {
                this.getView().updateView("designertype");
                e.setCancel(true);
            }
        }
    }

    /**
     * Shows exactly one of btnjs and btnjsmob, the one equal to btnKey. Any other btnKey hides
     * both, and in business object extension mode both stay hidden.
     */
    private void showJSBtn(final String btnKey) {
        if (this.isBizObjExt()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btnjs", "btnjsmob" });
            return;
        }
        final String jsBtnStr = "btnjs_btnjsmob";
        final String[] keys = jsBtnStr.split("_");
        for (final String key : keys) {
            if (key.equals(btnKey)) {
                this.getView().setVisible(true, new String[] { key });
            }
            else {
                this.getView().setVisible(false, new String[] { key });
            }
        }
    }

    /**
     * Calls the client method showJSScriptEditor on the active designer control, with an empty
     * list argument. It falls back to "formdesigner" when designer_key is blank, as it is after
     * switchToMainDesigner.
     */
    private void showJSScriptEditor() {
        final IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService((Class)IClientViewProxy.class);
        String designerKey = (String)this.getView().getPageCache().get("designer_key");
        if (StringUtils.isBlank((CharSequence)designerKey)) {
            designerKey = "formdesigner";
        }
        clientViewProxy.invokeControlMethod(designerKey, "showJSScriptEditor", new Object[] { new ArrayList() });
    }

    /**
     * Dispatches every dialog result by its action id. Most branches ignore a null result, which
     * occurs when a dialog closes without returning data.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();
        if ("setaddresscallback".equals(actionId)) {
            if (returnData != null) {
                final String libAddress = (String)returnData;
                // The library address is stored in the session rather than the page cache, so it
                // outlives this page.
                SessionManager.getCurrent().put("libaddress", (Object)libAddress);
            }
        } else if ("xmledit".equals(actionId)) {
            if (returnData != null) {
                this.updateXmlToDesigner((DesignerMetas)returnData);
            }
            // The view is rebuilt after the XML editor closes whether or not data came back. The
            // buttons editMetadata hid are shown again, and publish is visible only for model
            // types starting with "ParameterFormModel".
            final String modelType = (String)this.getPageCache().get("modelType");
            final String formId = (String)this.getPageCache().get("openformid");
            this.initDesignerView(formId, modelType, null);
            this.getView().setVisible(modelType.startsWith("ParameterFormModel"), new String[] { "publish" });
            this.getView().setVisible(true, new String[] { "btnxml", "preview", "save", "btnlog" });
        } else if ("metadataMergeCallBack".equals(actionId)) { // 元数据合并回调
            if (returnData != null) {
                final Map<String, Object> res = (Map<String, Object>) returnData;
                final String action = (String) res.get("action");
                // Only "restore" results are handled. Success refreshes the whole client page
                // through f5Refresh, and any other status shows the returned message in a
                // localized error.
                if (StringUtils.equals("restore", action)) {
                    final String status = (String) res.get("status");
                    if (StringUtils.equals("success", status)) {
                        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("f5Refresh", null);
                    } else {
                        final String message = (String) res.get("message");
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败：%s。",
                                "FormDesignerPlugin_42", "bos-designer-plugin", new Object[0]), message));
                    }
                }
            }
        } else if ("propertyEdit".equalsIgnoreCase(actionId)) {
            // Property editor results are either a list of property changes or a single map. For
            // each list entry whose propertyName is "RefField", a pending deletion cached under
            // "delref" is applied only when its ItemId matches the entry's itemId. That cache
            // entry is removed either way, so it is consumed once.
            if (returnData != null) {
                final FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
                if (returnData instanceof List) {
                    final List<Map<String, Object>> returnList = (List<Map<String, Object>>)returnData;
                    for (final Object ele : returnList) {
                        if (ele instanceof Map && "RefField".equals(((Map<?, ?>)ele).get("propertyName"))) {
                            final String delRefStr = this.getPageCache().get("delref");
                            if (StringUtils.isNotBlank(delRefStr)) {
                                final String itemId = (String)((Map)ele).get("itemId");
                                final Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(delRefStr, (Class)Map.class);
                                if (itemId.equals(paramMap.get("ItemId"))) {
                                    final PropertyEvent propertyEvent = new PropertyEvent(this, itemId, (String)paramMap.get("MetaType"), (String)null, (Map<String, Object>) paramMap);
                                    this.deleteRefField(propertyEvent);
                                }
                                this.getPageCache().remove("delref");
                            }
                            // cacheRefField receives the whole list and runs once for each
                            // matching RefField entry, before the list is applied to the designer.
                            this.cacheRefField(returnList);
                        }
                    }
                    designer.setProperty((List)returnList);
                }
                else {
                    designer.setProperty((Map)returnData);
                }
                // Cached property-event params are cleared after every non-null result.
                PropertyEditHelper.clearPropEventParamCache(this.getView());
            }
        } else if ("dopublish".equalsIgnoreCase(actionId)) {
            if (returnData instanceof Map) {
                final Map<String, Object> map = (Map<String, Object>)returnData;
                // Success is judged only by the presence of the "success" key, whatever its value.
                // The content cached as "deploydata" before publishing replaces the designer
                // content and is then saved through ExtDeployDesignerData.
                if (map.containsKey("success")) {
                    final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
                    final Map<String, Object> deplydata = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("deploydata"), (Class)Map.class);
                    designer.setContent((Map)deplydata);
                    this.getPageCache().remove("deploydata");
                    this.saveData((content, oldContent) -> {
                        DesignerData designerData = new ExtDeployDesignerData();
                        return designerData.save(content, oldContent);
                    });
                }
            }
        } else if ("setExtensible".equals(actionId)) {
            // Rebuilds the main designer from the extensible-setting result. It starts from the
            // content cached before the change and replaces formmeta and entitymeta. The UI
            // controls and entity tree are regenerated from the deserialized metadata, and locale
            // items are restored from cache.
            if (returnData instanceof Map) {
                final Map<String, Object> map2 = (Map<String, Object>)returnData;
                final FormDesigner formDesigner = (FormDesigner)this.getControl("formdesigner");
                final Map<String, Object> content = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("beforeSetExtensible_content"), (Class)Map.class);
                content.put("formmeta", map2.get("formMeta"));
                content.put("entitymeta", map2.get("entityMeta"));
                final String modelType = (String)map2.get("modelType");
                final MetadataSerializer template = new MetadataSerializer(modelType);
                final FormMetadata formMetadata = (FormMetadata)template.deserializeFromMap((Map)map2.get("formMeta"), null);
                final Map<String, Object> ui = formMetadata.builderDesgnerControls();
                content.put("ui", ui);
                final String localItem = this.getPageCache().get("localeItems");
                if (localItem != null) {
                    content.put("localeItems", SerializationUtils.fromJsonString(localItem, (Class)Map.class));
                }
                final String clientLocaleItems = this.getPageCache().get("clientLocaleItems_cache");
                if (StringUtils.isNotBlank(clientLocaleItems)) {
                    content.put("clientLocaleItems", SerializationUtils.fromJsonString(clientLocaleItems, (Class)Map.class));
                }
                // The entity tree is only rebuilt when entity metadata deserializes; otherwise the
                // cached tree stays in content.
                final EntityMetadata entityMetadata = (EntityMetadata)template.deserializeFromMap((Map)map2.get("entityMeta"), null);
                if (entityMetadata != null) {
                    content.put("entitytree", entityMetadata.buildDesgnerTree());
                }
                // openMetaVersion is reset to the current millisecond time on every rebuild before
                // the designer is reopened.
                content.put("openMetaVersion", System.currentTimeMillis());
                formDesigner.open(modelType, content);
                this.lockFields((String)content.get("id"));
                formDesigner.setContent(content);
                this.switchToMainDesigner();
                this.initDesignerView((String)this.getPageCache().get("openformid"), modelType, null);
            }
        }
        else if ("dcsGitLoginCallback".equals(actionId)) { // DCS授权登录回调
            // DCS callbacks are handed to a proxy around this plugin, one handler per action id.
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handleDcsGitLoginCallback(e);
        }
        else if ("dcsCheckInCallback".equals(actionId)) { // DCS签入回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handleDcsCheckInCallback(e);
        }
        else if ("dcsPullCallback".equals(actionId)) { // DCS拉取回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPullCallback(e);
        }
        else if ("dcsPushCallback".equals(actionId)) { // DCS推送回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPushCallback(e);
        }
        else if ("pushPullSelectCallback".equals(actionId)) {
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPullPushSelectCallback(e);
        }
        else if ("showBatchEdit".equals(actionId)) {
            // Batch edit passes its result through the page cache rather than returnData. A blank
            // value means nothing came back, and the method returns before the before-edit
            // snapshot is cleared.
            final String dataStr = this.getView().getPageCache().get("DesignerBatchEditPlugin_returnData");
            if (StringUtils.isBlank(dataStr)) {
                return;
            }
            final String metaStr = this.getPageCache().get("showBatchEdit_beforeMeta");
            // Both cache entries are removed before parsing, so a later callback cannot reuse
            // them.
            this.getPageCache().remove("DesignerBatchEditPlugin_returnData");
            this.getPageCache().remove("showBatchEdit_beforeMeta");

            // The content snapshot taken before batch edit is the base; formmeta and entitymeta
            // from the result replace its copies, and the UI and entity tree are regenerated as in
            // the setExtensible branch.
            final Map<String, Object> content2 = (Map<String, Object>)SerializationUtils.fromJsonString(metaStr, (Class)Map.class);
            final Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(dataStr, (Class)Map.class);
            final Map<String, Object> formMetaMap = (Map<String, Object>)data.get("formmeta");
            final Map<String, Object> entityMetaMap = (Map<String, Object>)data.get("entitymeta");
            final String modelType2 = (String)data.get("modelType");
            final MetadataSerializer template2 = new MetadataSerializer(modelType2);
            final FormMetadata formMetadata2 = (FormMetadata)template2.deserializeFromMap((Map)formMetaMap, null);
            final EntityMetadata entityMetadata2 = (EntityMetadata)template2.deserializeFromMap((Map)entityMetaMap, null);
            content2.put("formmeta", formMetaMap);
            content2.put("entitymeta", entityMetaMap);
            final Map<String, Object> ui2 = formMetadata2.builderDesgnerControls();
            content2.put("ui", ui2);
            final String localItem2 = (String)this.getPageCache().get("localeItems");
            if (localItem2 != null) {
                content2.put("localeItems", SerializationUtils.fromJsonString(localItem2, Map.class));
            }
            final String clientLocaleItems2 = (String)this.getPageCache().get("clientLocaleItems_cache");
            if (StringUtils.isNotBlank(clientLocaleItems2)) {
                content2.put("clientLocaleItems", SerializationUtils.fromJsonString(clientLocaleItems2, Map.class));
            }
            if (entityMetadata2 != null) {
                content2.put("entitytree", entityMetadata2.buildDesgnerTree());
            }
            content2.put("openMetaVersion", System.currentTimeMillis());
            final FormDesigner formDesigner2 = (FormDesigner)this.getControl("formdesigner");
            formDesigner2.open(modelType2, content2);
            // In this branch setContent runs before lockFields, whereas the setExtensible branch
            // locks fields first.
            formDesigner2.setContent(content2);
            this.lockFields((String)content2.get("id"));
            this.switchToMainDesigner();
            this.initDesignerView((String)this.getPageCache().get("openformid"), modelType2, null);
        } else if ("beforeAddControl_callBack".equals(actionId)) {
            // The returned field data is forwarded to the active designer's client method
            // designerAddField; a null result adds nothing.
            final Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (data != null) {
                final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(getDesignerKey(), "designerAddField", new Object[]{data});
            }
        }
    }

}
