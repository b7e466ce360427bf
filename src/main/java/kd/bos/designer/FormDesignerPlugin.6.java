/*
 * Backs the form designer page on the server by handling its save results, sub-designer commits,
 * parameter publishing, language switches, theme events and card-entry control additions. Most
 * methods share state through the page cache, using keys such as bizappid, id, number, openformid,
 * modelType, localeItems and gitSessionId. analyseSaveResult refreshes those keys after a
 * successful save, so steps that run after it read the new values. When a card entry control is
 * added, afterAddControl builds operation definitions through handleOperationData and pushes the
 * resulting property changes to both designer controls through setOperationAndContent.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.ListDesignerValidator;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.devportal.common.FieldsType;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.CreateOperationUtils;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * The designer control delivers tab, shortcut-key, control-added and element-added events to this
 * plugin through the listener interfaces it implements.
 */
@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener,
    ShortCutKeyListener, AfterAddControlListener, AddElementListener, BeforeAddControlListener {


    /**
     * In this class the logger records Git repository failures, so that a failed push does not
     * interrupt an otherwise completed save.
     */
    private static final Log            log                            = LogFactory.getLog(FormDesignerPlugin.class);

    /**
     * Builds the argument map that verifyPermissionAndLock reads, with bizappid and biznumber. The
     * number is copied from the page cache as it is and may be null.
     */
    private JSONObject devPermission(){
        String appId = (String) this.getPageCache().get("bizappid");
        String id = (String) this.getPageCache().get("id");
        // A null or blank cached app id is resolved from the cached metadata id through
        // GitPermissionUtil, so bizappid is filled even on pages opened without it.
        if(appId == null || StringUtils.isBlank(appId)){
            appId = GitPermissionUtil.getBizAppId(id);
        }
        String number = (String) this.getPageCache().get("number");
        JSONObject arg = new JSONObject();
        arg.put("bizappid",appId);
        arg.put("biznumber",number);
        return arg;
    }
    /**
     * Returns true only when both checks pass. The permission check runs first, so a user without
     * rights gets the permission tip and never reaches the lock lookup or learns who holds the
     * lock. Each failure shows a tip notification before returning false.
     */
    private boolean verifyPermissionAndLock(JSONObject arg){
        //校验权限
        String bizAppId = arg.getString("bizappid");
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
        if (!isPermission) {
            String tip = ResManager.loadKDString("您没有开发平台上该应用的权限，请联系管理员。",
                "FormDesignerPlugin_34", "bos-designer-plugin");
            this.getView().showTipNotification(tip);
            return false;
        }
        //校验是否锁定
        String bizNumber = arg.getString("biznumber");
        Map<String,Object> lockInfo = DevVerifyServiceHelper.verifyLock(null, bizNumber);
        // A true result means another user holds the lock, and the username from the same map is
        // put into the message through its %s placeholder.
        if ((Boolean)lockInfo.get("result")) {
            String userName =(String) lockInfo.get("username");
            String tip = String.format(ResManager.loadKDString("该页面已被【%s】锁定。",
                "FormDesignerPlugin_35", "bos-designer-plugin"),userName);
            this.getView().showTipNotification(tip);
            return  false;
        }
        return true;
    }

    /**
     * Applies the outcome of a save and returns the result's success flag, which must be present
     * as a Boolean. On success the steps run in order: field mapping, ISV check against the cached
     * originMetadata, cache refresh, logging, the Git push and then the notification. On failure
     * only the error display runs.
     */
    private boolean analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        FormDesigner designer = this.getView().getControl("formdesigner");
        boolean success = (boolean) result.get("success");
        if(success){
            //保存设计字段配置
            if(!"3".equals(FieldsType.getFieldCreateWay())){
                saveFieldsMap(designer);
            }
            String originMetaCache = (String) this.getPageCache().get("originMetadata");
            // ISV相关check
            MetaIsvCheck.check(getView(), content, originMetaCache);
            // Stores the just-saved content, serialized to JSON, as the new oldmetadata snapshot.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            // The formmeta Key is the form number. If a save renamed it, for example from bill_a
            // to bill_b, the cache first takes the new key and then bill types still pointing at
            // bill_a are moved through updateBillTypeFormId(new, old).
            String openformId = (String)((Map)content.get("formmeta")).get("Key");
            String oldKey = (String) this.getPageCache().get("openformid");
            if(!openformId.equals(oldKey)){
                this.getPageCache().put("openformid", openformId);
                BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
            }
            // Refreshes id and number from the saved formmeta in one put, so
            // saveMetadataToRepository and later permission lookups use the saved identifiers.
            // number and openformid both come from Key.
            Map<String, Object> contentMap = (Map)content.get("formmeta");
            Map<String, String> cacheValues = new HashMap(3);
            cacheValues.put("openformid", openformId);
            cacheValues.put("id", (String)contentMap.get("Id"));
            cacheValues.put("number", (String)contentMap.get("Key"));
            this.getPageCache().put(cacheValues);

            // The realtime metadata snapshot is dropped once the content has been saved.
            this.getPageCache().remove("realtimemetadata");

            //构建日志信息
            buildLogInfo(openformId);
            //写日志信息
            writeLog((String)contentMap.get("Id"), openformId);

            //将元数据保存到Git仓库
            saveMetadataToRepository();

            // Only Boolean.TRUE counts as a warning. A missing or false flag falls through to the
            // success notification that carries the result message.
            if (Boolean.TRUE.equals(result.get("warning"))) {
                if (StringUtils.isNotBlank((String) result.get("message"))) {
                    this.getView().showTipNotification((String) result.get("message"));
                }
                if (StringUtils.isNotBlank((String) result.get("showMessageType"))) {
                    this.getView().showMessage((String) result.get("showMessageType"));
                }
            } else {
                this.getView().showSuccessNotification((String) result.get("message"));
            }
        }else{
            // The ErrorInfo list goes to JSON and back so that designer.showErrors receives plain
            // maps, while the notification text is built from the original objects.
            List<ErrorInfo> errorList = (List)result.get("errors");
            String strError = SerializationUtils.toJsonString(errorList);
            List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
            designer.showErrors(errorMaps);
            this.getView().showErrorNotification(buildErrMsg(errorList));
        }
        return success;
    }

    /**
     * 将元数据保存到Git仓库，失败时只记录日志
     */
    private void saveMetadataToRepository() {
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = (String) this.getPageCache().get("gitSessionId");
            String id = (String) this.getPageCache().get("id");
            String bizAppId = (String) this.getPageCache().get("bizappid");
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
        } catch (Exception e) {
            log.info("git save metadata error", e);
        }
    }

    /**
     * A null list gives an empty string. With fewer than two errors the separator has no effect,
     * while two or more are joined with line breaks, for example errors "A" and "B" give "A\nB".
     */
    private String buildErrMsg(List<ErrorInfo> errorList){
        if(errorList == null){
            return "";
        }
        List<String> list = new ArrayList(10);
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        if (list.size() < 2) {
            return String.join(" ",list);
        }
        return String.join("\n", list);
    }

    /**
     * Returns false to stop the commit and true to continue. Outside QueryListModel, a sub
     * designer with no content or no designer name has nothing to merge. ListMeta and MobListMeta
     * use BillListCDWDesignerPlugin, MobMeta uses MobBillDesignerPlugin, and any other name merges
     * nothing. In QueryListModel the entitymeta Items are validated instead, and a non-blank
     * message aborts the commit.
     */
    public boolean commitSubDesignerData(Map<String, Object> content) {
        FormDesigner subdesigner = this.getView().getControl("subformdesigner");
        String modelType = (String)this.getPageCache().get("modelType");
        if (!"QueryListModel".equals(modelType)) {
            Map<String, Object> tmap = subdesigner.getContent();
            if (tmap == null) {
                return true;
            }
            String designerName = (String)tmap.get("designer");

            if (StringUtils.isBlank(designerName)) {
                return true;
            } else {
                ISubDesginer plugin = null;
                if (!"ListMeta".equals(designerName) && !"MobListMeta".equals(designerName)) {
                    if ("MobMeta".equals(designerName)) {
                        plugin = new MobBillDesignerPlugin();
                    }
                } else {
                    plugin = new BillListCDWDesignerPlugin();
                }

                if (plugin != null) {
                    if (plugin instanceof IFormPlugin) {
                        ((AbstractFormDesignerPlugin)plugin).setViewNoModelListener(this.getView());
                    }

                    // The designer name is put into the sub designer's params as propertyName
                    // before getReturnData reads them.
                    Map<String, Object> params = (Map)tmap.get("designerparams");
                    params.put("propertyName", designerName);
                    Object v = plugin.getReturnData(subdesigner, params);
                    // A String return signals a validation failure. A blank string still aborts,
                    // but without showing a tip.
                    if (v instanceof String) {
                        if (StringUtils.isNotBlank(v)) {
                            this.getView().showTipNotification((String)v);
                        }

                        return false;
                    }

                    // A map return must carry propertyName and value. The value is written onto
                    // the first element of formmeta Items, so that list must not be empty.
                    Map<String, Object> formMeta = (Map)content.get("formmeta");
                    List<Map<String, Object>> items = (List)formMeta.get("Items");
                    Map<String, Object> formAp = (Map)items.get(0);
                    Map<String, Object> value = (Map)v;
                    formAp.put((String)value.get("propertyName"), value.get("value"));
                }
            }
        } else {

            ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
            String validate = listDesignerValidator.validate(content, null, (List)((Map)content.get("entitymeta")).get("Items"));
            if (StringUtils.isNotBlank(validate)) {
                this.getView().showErrorNotification(validate);
                return false;
            }
        }

        return true;
    }

    /**
     * Opens ide_parapublishconsole as a modal child of the current form. The app id comes from the
     * custom params, or from the runtime form metadata of the id param when it is blank. modelType
     * decides paramType: "public" for public parameters and the app id for application parameters.
     * Cloud parameters only show a message and return without opening the console, and every other
     * type shows an error.
     */
    private void doPublish() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_parapublishconsole");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String appId = (String)params.get("bizappid");
        if (StringUtils.isBlank(appId)) {
            String id = (String)params.get("id");
            AbstractMetadata formMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            appId = formMetadata.getBizappId();
        }

        String modelType = (String)this.getPageCache().get("modelType");
        DynamicObject cloudObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        switch (modelType) {
            case "ParameterFormModel_public":
                parameter.setCustomParam("paramType", "public");
                break;
            case "ParameterFormModel_cloud":
                parameter.setCustomParam("paramType", cloudObj.getString("id"));
                this.getView().showMessage(ResManager.loadKDString("暂不支持云参数发布。", "FormDesignerPlugin_26", "bos-designer-plugin"));
                return;
            case "ParameterFormModel_application":
                parameter.setCustomParam("paramType", appId);
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("只支持公共参数、云产品参数、应用参数的发布", "FormDesignerPlugin_20", "bos-designer-plugin"));
                return;
        }

        // The console gets the designer's current preview language, so it shows text in the same
        // language.
        parameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
        this.getView().showForm(parameter);
    }

    /**
     * Reacts only to the Language property. It rebuilds the metadata in the chosen language from
     * the current designer content plus the cached locale items, then reopens the designer with it
     * and locks fields by id. The rebuilt clientLocaleItems and localeItems are removed from the
     * map after the designer opens: the first goes to the client, and the second is cached for the
     * next switch.
     */
    public void afterSetProperty(PropertyEvent e) {
        String propertyName = e.getPropertName();
        if ("Language".equals(propertyName)) {
            FormDesigner designer = this.getView().getControl("formdesigner");
            Map<String, Object> content = designer.getContent();
            String lang = (String)e.getParam().get("value");
            content.put("localeItems", SerializationUtils.fromJsonString((String)this.getPageCache().get("localeItems"), Map.class));
            DesignerData designerData = new DesignerData();
            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            Map<String, Object> formmeta = (Map)tMap.get("formmeta");
            // An Isv value of kdprod in formmeta is kept. Every other case takes the id of the
            // current ISV.
            if (formmeta != null && "kdprod".equals((String)formmeta.get("Isv"))) {
                tMap.put("isv", formmeta.get("Isv"));
            } else {
                tMap.put("isv", ISVService.getISVInfo().getId());
            }

            String modelType = (String)tMap.get("modelType");
            fillInheritProperty(tMap, lang);
            switchPreviewLang(lang);
            designer.open(modelType, tMap);
            lockFields((String)tMap.get("id"));
            designer.sendMulLangProperty((Map)tMap.remove("clientLocaleItems"));
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(tMap.remove("localeItems")));
        }

    }

    /**
     * Rebuilt metadata may lose the Inherit flags, so they are copied back by item Id from the
     * stored designer metadata for the same id and language. A missing map, a blank id or no
     * stored metadata leaves designMeta unchanged.
     */
    private void fillInheritProperty(Map<String, Object> designMeta, String lang) {
        if (null == designMeta) {
            return;
        }

        String id = (String)designMeta.get("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);
        if (null == originDesignMeta) {
            return;
        }

        Map<String, Object> originFormMeta = (Map)originDesignMeta.get("formmeta");
        Map<String, Object> originEntityMeta = (Map)originDesignMeta.get("entitymeta");
        Map<String, Boolean> originControlInheritMap = getMetaInheritMap(originFormMeta);
        Map<String, Boolean> originEntityInheritMap = getMetaInheritMap(originEntityMeta);
        Map<String, Object> formMeta = (Map)designMeta.get("formmeta");
        Map<String, Object> entityMeta = (Map)designMeta.get("entitymeta");
        fillInherit(formMeta, originControlInheritMap);
        fillInherit(entityMeta, originEntityInheritMap);
    }

    /**
     * Overwrites Inherit only on items with a non-blank Id that exists in the map. Other items
     * keep whatever Inherit they already have.
     */
    private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
        if (null == meta) {
            return;
        }

        List<Map<String, Object>> items = (List)meta.get("Items");
        if (null == items) {
            return;
        }

        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            if (StringUtils.isNotBlank(id)) {
                Object idValue = inheritMap.get(id);
                if (idValue != null) {
                    item.put("Inherit", idValue);
                }
            }
        }
    }

    /**
     * Maps item Id to its Inherit flag and skips items lacking either one. For example, [{Id:a,
     * Inherit:true}, {Id:b}] gives {a=true}. With duplicate Ids the later item wins.
     */
    private Map<String, Boolean> getMetaInheritMap(Map<String, Object> meta) {
        Map<String, Boolean> inheritMap = new HashMap();
        if (null == meta) {
            return inheritMap;
        }

        List<Map<String, Object>> items = (List)meta.get("Items");
        if (null == items) {
            return inheritMap;
        }

        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            Boolean inherit = (Boolean)item.get("Inherit");
            if (StringUtils.isNotBlank(id) && null != inherit) {
                inheritMap.put(id, inherit);
            }
        }
        return inheritMap;
    }

    /**
     * Dispatches client custom events by key, and unknown keys are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        long userID = 0L;
        long themeID = 0L;
        String userIDStr = null;
        String themeIDStr = null;
        //调用前端相关js函数类
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        switch (key) {
            case "getUserTheme":
                // A user id that does not parse as a long ends the event silently, with no reply
                // to the client.
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                Map<String,Object> theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(),"getUserTheme",new Object[]{theme});
                break;
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                // The event args hold the theme id. A numeric nonzero value uses the long
                // overload, for example "12" gives setUserTheme(uid, 12L). A non-numeric value
                // such as "abc", or "0", falls back to the string overload.
                themeIDStr = e.getEventArgs();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return ;
                }
                try {
                    themeID = Long.parseLong(themeIDStr);
                }catch (Exception ex){
                    themeID = 0;
                }
                if (themeID == 0L){
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                }else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }
                Map<String,Object> result = new HashMap<>();
                result.put("themeNum",themeIDStr);
                // Caches the raw theme argument as JSON {"themeNum": ...} in the bos AppCache
                // under "theme" followed by the user id.
                AppCache.get("bos").put("theme"+userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                String themeNum = themeIDStr = e.getEventArgs();
                // An empty theme number sends an error message back to the client and skips the
                // CSS lookup.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常：不存在参数“themeNum”。", "FormDesignerPlugin_21", "bos-designer-plugin");
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{errorMessage});
                    return;
                }
                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(),"getThemeCSS",new Object[]{css});
                break;
            case "showMobileCtrl":
                preview("cos_component", "MobileBillFormModel");
                break;
            default:
                break;
        }
    }

    /**
     * Ctrl together with key code 83 saves the designer data, and all other key combinations are
     * ignored.
     */
    public void keyDown(KeyPressArgs keys) {

        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            this.saveData();
        }

    }

    /**
     * Does nothing unless the params carry both operations and data lists. Only data entries whose
     * controlType is CardEntryAp (case-insensitive), with a non-blank rootId and entryId and a
     * non-empty setAttr, are processed. Other types keep a blank entryId and are skipped. The same
     * ops list is passed for every entry, so operations created for one entry are visible to the
     * next.
     */
    public void afterAddControl(AfterAddControlEvent event) {
        // operationParams: {operations: operations, data: [{controlType:'', entryId, rootId, 'setAttr': {type: '', prop: '', id: ''}]}
        Map<String, Object> params = event.getParams();
        List<Map<String, Object>> ops = new ArrayList(10);
        List<Map<String, Object>> dataList = new ArrayList(10);
        if (params.get("operations") != null && params.get("data") != null) {

            ops = (List)params.get("operations");
            dataList = (List)params.get("data");
        } else {
            return;
        }
        if (!ops.isEmpty()&& !dataList.isEmpty()) {
            String rootId = "";
            for (Map<String, Object> data : dataList) {
                rootId = (String)data.get("rootId");
                String entryId = "";
                if ("CardEntryAp".equalsIgnoreCase((String)data.get("controlType"))) {
                    entryId = (String)data.get("entryId");
                }
                if (!StringUtils.isBlank(rootId) && !StringUtils.isBlank(entryId)) {
                    Map<String, Object> attributes = (Map)data.get("setAttr");
                    if (attributes != null && !attributes.isEmpty()) {
                        List<Map<String, Object>> formDataList = new ArrayList(10);
                        Map<String, Object> entityOpData = handleOperationData(attributes, formDataList, ops, entryId, rootId);
                        setOperationAndContent(entityOpData, formDataList);
                    }
                }
            }

        }
    }

    /**
     * For each operation type in the attribute's type list, it reuses an operation of that type
     * whose Parameter EntryId matches the entry, or else creates one and appends it to the
     * caller's ops list. The returned map sets the root entity's Operations to the whole ops list.
     * Form-side updates are added to formDataList only for OperationKey or CardOperationBar. An
     * invalid attribute returns an empty map.
     */
    private Map<String, Object> handleOperationData(Map<String, Object> attribute, List<Map<String, Object>> formDataList,
        List<Map<String, Object>> ops, String entryId, String rootId) {

        Map<String, Object> entityOpData = new HashMap(5);
        String itemId = (String)attribute.get("id");
        String propName = (String)attribute.get("prop");
        String opName = "";
        String opKey = "";
        List<String> opTypes = (List)attribute.get("type");
        if (!StringUtils.isBlank(itemId) && !StringUtils.isBlank(propName) && opTypes != null && !opTypes.isEmpty()) {
            List<Map<String, Object>> addOps = new ArrayList(10);
            for (String opType : opTypes) {
                Map<String, Object> addOp = new HashMap(6);
                boolean existOp = false;
                // 查找分录上已存在的同类型操作
                for (Map<String, Object> op : ops) {
                    if (op != null && opType.equalsIgnoreCase((String)op.get("OperationType"))) {
                        Map<String, Object> par = (Map)op.get("Parameter");
                        if (par != null && entryId.equalsIgnoreCase((String)par.get("EntryId"))) {
                            addOp = op;
                            existOp = true;
                            break;
                        }
                    }
                }

                // A new operation is also created when the matching one has no Id.
                if (addOp.get("Id") == null || !existOp) {
                    addOp = CreateOperationUtils.createOperationByTypeAndId(opType, entryId);
                }

                // These are overwritten on each pass, so with types [a, b] the form receives the
                // key and name of b's operation.
                opName = (String)addOp.get("Name");
                opKey = (String)addOp.get("Key");
                addOps.add(addOp);
                if (!existOp) {
                    ops.add(addOp);
                }
            }

            if (entityOpData.get("value") == null) {
                entityOpData.put("alias", getOperationAlias(ops));
                entityOpData.put("itemId", rootId);
                entityOpData.put("metaType", "entitymeta");
                entityOpData.put("propertyName", "Operations");
                entityOpData.put("value", ops);
            }

            Map<String, Object> formData = new HashMap(6);
            formData.put("itemId", itemId);
            formData.put("metaType", "formmeta");
            // OperationKey yields two updates on the same item: the operation key itself, and the
            // item's Name set to the operation name.
            if ("OperationKey".equalsIgnoreCase(propName)) {
                formData.put("propertyName", propName);
                formData.put("opName", opName);
                formData.put("operations", entityOpData);
                formData.put("value", opKey);
                formDataList.add(formData);
                Map<String, Object> formData1 = new HashMap(6);
                formData1.put("itemId", itemId);
                formData1.put("metaType", "formmeta");
                formData1.put("propertyName", "Name");
                formData1.put("value", opName);
                formDataList.add(formData1);
            } else if ("CardOperationBar".equalsIgnoreCase(propName)) {
                formData.put("alias", getOperationAlias(addOps));
                formData.put("propertyName", propName);
                List<Map<String, Object>> valueList = new ArrayList(10);
                // Bar items are numbered from 1 in type order, so two operations get Index 1 and
                // 2. Each gets a fresh Uuid16 id and the fixed visibility list.
                int index = 1;

                for (Map<String, Object> op : addOps) {
                    Map<String, Object> value1 = new HashMap(5);
                    value1.put("Id", Uuid16.create().toString());
                    value1.put("Key", op.get("Key"));
                    value1.put("Name", op.get("Name"));
                    value1.put("Index", index++);
                    value1.put("Visible", "init,new,edit,view,submit,audit");
                    value1.put("OpKey", op.get("Key"));
                    valueList.add(value1);
                }

                formData.put("value", valueList);
                formDataList.add(formData);
            }

            return entityOpData;
        } else {
            return entityOpData;
        }
    }

    /**
     * Applies the entity operation update before the form updates, to the main designer and then
     * to the sub designer. A designer that is not found is skipped.
     */
    private void setOperationAndContent(Map<String, Object> entityOpData, List<Map<String, Object>> formDataList) {
        IFormView formView = this.getView();
        FormDesigner designer = formView.getControl("formdesigner");
        FormDesigner subDesigner = formView.getControl("subformdesigner");
        if (designer != null) {
            designer.setProperty(entityOpData);
            designer.setProperty(formDataList);
        }

        if (subDesigner != null) {
            subDesigner.setProperty(entityOpData);
            subDesigner.setProperty(formDataList);
        }

    }

    /**
     * Joins the Name of each non-null operation with commas, for example Save and Submit give
     * "Save,Submit". A null or empty list gives an empty string.
     */
    private String getOperationAlias(List<Map<String, Object>> ops) {
        StringBuilder alias = new StringBuilder();
        if (ops != null && !ops.isEmpty()) {
            for (Map<String, Object> op : ops) {
                if (op != null) {
                    alias.append((alias.length() == 0) ? "" : ",").append(op.get("Name"));
                }
            }
        }
        return alias.toString();
    }
}
