/*
 * Checks that a designer save keeps the developer's ISV prefix on control keys, table names and
 * column names, with one exemption for elements that already existed. check converts the cached
 * original metadata JSON and the new metadata map into metadata objects. It then checks control
 * keys on the form and on the list metadata nested in its bill form control, then entity table and
 * field names. All violations go into one map keyed by element id, so several problems on one
 * element merge into a single result with joined descriptions. When any result exists, a result
 * form is shown and check returns false; otherwise it returns true.
 */
package kd.bos.designer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.QingViewAp;
import kd.bos.param.ParameterReader;
import kd.sdk.annotation.SdkPublic;

/**
 * Holds only static logic; the one shared structure is the blank-list control table, filled once
 * by the static initializer and only read afterwards.
 */
@SdkPublic
public class MetaIsvCheck {

    /**
     * Resource project name passed with every resource key, so localized labels and messages are
     * looked up under this plug-in.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Page-cache flags are stored and compared as this string rather than as booleans.
     */
    private static final String TRUE = "true";

    /**
     * Tells the result form which designer surface a problem belongs to; the checks here only ever
     * assign Form and List.
     */
    public enum MetaType {
        Form,List,Mob,MobList;

        /**
         * The default branch returns an empty LocaleString only to satisfy the compiler, because
         * every constant has its own case.
         */
        public ILocaleString getName() {
            switch (this) {
                case Form:
                    return ResManager.getLocaleString("表单", "MetaIsvCheck_0", BOS_DESIGNER_PLUGIN);
                case List:
                    return ResManager.getLocaleString("列表", "MetaIsvCheck_1", BOS_DESIGNER_PLUGIN);
                case Mob:
                    return ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", BOS_DESIGNER_PLUGIN);
                case MobList:
                    return ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", BOS_DESIGNER_PLUGIN);
                default:
                    return new LocaleString();
            }
        }
    }

    /**
     * One problem report per element id. Text fields start as empty strings so unset columns are
     * never null, and metaType starts as Form.
     */
    public static class IsvCheckResult implements Serializable {

        private static final long serialVersionUID = 6067859875462605127L;

        private String id = "";

        private String name = "";

        private String control  = "";

        private String table = "";

        private String field = "";

        private String descriptions = "";

        private MetaType metaType = MetaType.Form;

        /**
         * Keeps each message in insertion order; descriptions is always rebuilt from this list by
         * addDescription.
         */
        private List<String> descriptionsList = new ArrayList<>();

        public IsvCheckResult(){
        }

        public IsvCheckResult(String id, String name){
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getControl() {
            return control;
        }

        public void setControl(String control) {
            this.control = control;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        /**
         * Rejoins the whole list with CRLF on every call, so messages "a" then "b" give "a\r\nb".
         * Text set through setDescriptions is replaced on the next addDescription, because the
         * list does not contain it.
         */
        public void addDescription(String msg) {
            this.descriptionsList.add(msg);
            this.descriptions = StringUtils.join(descriptionsList.toArray(),"\r\n");
        }

        public String getDescriptions() {
            return descriptions;
        }

        public void setDescriptions(String descriptions) {
            this.descriptions = descriptions;
        }

        public MetaType getMetaType() {
            return metaType;
        }

        public void setMetaType(MetaType metaType) {
            this.metaType = metaType;
        }
    }


    /**
     * The check runs by default: a missing or empty public parameter cache, or no
     * designer_isv_check entry, all give true. A present entry is cast to Boolean, so it must hold
     * a Boolean.
     */
    private static boolean isNeedCheckIsv(){

        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if(null == cache || cache.isEmpty()){
            return true;
        }
        Object needIsvCheck = cache.get("designer_isv_check");
        if(null == needIsvCheck){
            return true;
        }

        return (Boolean) needIsvCheck;

    }

    /**
     * Returns true to let the save go on. It exits early, in this order, when the ISV has the
     * platform rule, when the parameter switches checking off, or when the ISV id starts with a
     * digit.
     */
    protected static boolean check(IFormView view, Map<String, Object> newMetaMap, String originMetaCache){

        String isv = ISVService.getISVInfo().getId();
        if(ISVService.hasKingdeeRule(isv)){
            return true;
        }

        if(!isNeedCheckIsv()){
            return true;
        }

        if(startWithNumber(isv)){
            return true;
        }

        // With no cached original, an empty map is converted; if that yields null, the guard below
        // skips the check entirely.
        Map<String, Object> originMetaMap = new HashMap<>();
        if(StringUtils.isNotBlank(originMetaCache)){
            originMetaMap = (Map<String, Object>) SerializationUtils.fromJsonString(originMetaCache, Map.class);
        }

        // Print models are recognised by modelType before any conversion, so they never reach the
        // converter.
        String modelType = (String) newMetaMap.get("modelType");
        if("PrintModel".equalsIgnoreCase(modelType)){
            return true; // 打印器完全忽略isv检查
        }
        IMetadataConverter converter = new FormMetadataConverter();
        AbstractMetadata originMeta = converter.convertTo(originMetaMap);
        AbstractMetadata newMeta = converter.convertTo(newMetaMap);

        // Both sides must be non-print metadata, because the checks below cast them to
        // FormMetadata.
        if(null == originMeta || originMeta instanceof PrintMetadata){
            return true;
        }

        if(null == newMeta || newMeta instanceof PrintMetadata){
            return true;
        }

        // Must run before the list check, because isBlankListMeta reads the page-cache flag
        // written here.
        setBillType(view, newMeta);

        // Shared by all three checks. A control and an entity item with the same id therefore land
        // in the same result.
        Map<String, IsvCheckResult> checkResultMap = new HashMap<>();

        // 控件标识检查
        fieldCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap, view);

        // 列表控件检查
        subFormFieldCheck(isv, newMeta, originMeta, checkResultMap, view);

        // 实体检查
        entityCheck(isv, MetaType.Form, newMeta, originMeta, checkResultMap);

        if(checkResultMap.isEmpty()){
            return true;
        }

        // The shown form receives every collected result at once. Returning false tells the caller
        // not to proceed.
        FormShowParameter parameter = MetaIsvCheckResultPlugIn.show(checkResultMap.values());
        view.showForm(parameter);
        return false;
    }

    // 无父级的单据或基础资料表单，在页面缓存中标记为空白单据
    private static void setBillType(IFormView view, AbstractMetadata metadata){
        // The flag is only ever set here, never cleared, so it stays in the page cache for later
        // saves on the same page.
        if(!(metadata instanceof FormMetadata) || view == null){
            return;
        }

        FormMetadata formMetadata = (FormMetadata) metadata;

        String modelType = formMetadata.getModelType();

        String parentId = formMetadata.getParentId();

        if(StringUtils.isBlank(parentId)
                && ("BillFormModel".equals(modelType)
                || "BaseFormModel".equals(modelType) )
        ){
            view.getPageCache().put("metaIsvCheck_blankBill", TRUE);
            return;
        }

    }

    /**
     * Trims before looking at the first character, so " 1ab" counts as starting with a digit; a
     * blank string gives false.
     */
    private static boolean startWithNumber(String str) {

        if(StringUtils.isBlank(str)){
            return false;
        }

        char first = str.trim().charAt(0);

        return first >= '0' && first <= '9';
    }

    private static void subFormFieldCheck(String isv, AbstractMetadata newMeta, AbstractMetadata originMeta, Map<String, IsvCheckResult> checkResultMap, IFormView view) {
        // Takes the first BillFormAp in each form. When there is none, its list metadata is null.
        BillFormAp originBillFormAp = ((FormMetadata)originMeta).getItems().stream()
                .filter(control -> control instanceof BillFormAp)
                .map(control -> (BillFormAp) control)
                .findFirst().orElse(null);
        BillFormAp newBillFormAp = ((FormMetadata)newMeta).getItems().stream()
                .filter(control -> control instanceof BillFormAp)
                .map(control -> (BillFormAp) control)
                .findFirst().orElse(null);
        FormMetadata originListMeta = null == originBillFormAp ? null : originBillFormAp.getListMeta();
        FormMetadata newListMeta = null == newBillFormAp ? null : newBillFormAp.getListMeta();

        // A null new list makes fieldCheck return without checks. A null original list only means
        // no keys are exempt as existing.
        fieldCheck(isv, MetaType.List, newListMeta, originListMeta, checkResultMap, view);

    }

    private static void entityCheck(String isv, MetaType metaType, AbstractMetadata newMeta,
                                    AbstractMetadata originMeta, Map<String, IsvCheckResult> checkResultMap) {
        // originTableMap maps element id to table name, for entities and multi-basedata fields.
        // originTableFieldMap maps element id to column name, for fields and for the primary-key
        // column of bill entities.
        Map<String, String> originTableMap = new HashMap<>();
        Map<String, String> originTableFieldMap = new HashMap<>();
        EntityMetadata originEntityMeta = ((FormMetadata) originMeta).getEntityMetadata();
        List<EntityItem<?>> originEntityItems = originEntityMeta.getItems();
        for(EntityItem<?> item : originEntityItems){
            if(item instanceof Field){
                originTableFieldMap.put(item.getId(), ((Field)item).getFieldName());
                if(item instanceof MulBasedataField){
                    originTableMap.put(item.getId(), ((MulBasedataField)item).getTableName());
                }
            } else if (item instanceof Entity){
                originTableMap.put(item.getId(), ((Entity)item).getTableName());
                if(item instanceof BillEntity){
                    originTableFieldMap.put(item.getId(), ((BillEntity) item).getPkFieldName());
                }
            }
        }

        // For isv "abc" these become "tk_abc_" and "fk_abc_"; they are compared without regard to
        // case.
        String tablePrefixCheck = "tk_" + isv + "_";
        String fieldPrefixCheck = "fk_" + isv + "_";

        List<EntityItem<?>> entityItems = ((FormMetadata)newMeta).getEntityMetadata().getItems();
        for(EntityItem<?> item : entityItems){
            // A multi-basedata field is checked twice, once for its column and once for its own
            // table. Both failures merge into one result under its id.
            if(item instanceof Field){
                String id = item.getId();
                String field = ((Field)item).getFieldName();
                if(!checkField(id, field, fieldPrefixCheck, originTableFieldMap)){
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msgLocale = ResManager.loadKDString("字段名“%1$s”不符合规范：“%2$s”，请修改。","MetaIsvCheck_4", BOS_DESIGNER_PLUGIN);
                    String msg = String.format(msgLocale, field, fieldPrefixCheck);
                    // The first failure for an id creates the result with that item's localized
                    // name; later failures on the same id only append descriptions.
                    IsvCheckResult result = checkResultMap.computeIfAbsent(id, k-> new IsvCheckResult(id, name));
                    result.setField(field);
                    result.addDescription(msg);
                    result.setMetaType(metaType);
                }
                if(item instanceof MulBasedataField){
                    String tableName = ((MulBasedataField)item).getTableName();
                    if(!checkField(id, tableName, tablePrefixCheck, originTableMap)){
                        LocaleString nameLocale = item.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msgLocale = ResManager.loadKDString("表名“%1$s”不符合规范：“%2$s”，请修改。","MetaIsvCheck_5", BOS_DESIGNER_PLUGIN);
                        String msg = String.format(msgLocale, tableName, tablePrefixCheck);
                        IsvCheckResult result = checkResultMap.computeIfAbsent(id, k-> new IsvCheckResult(id, name));
                        result.setTable(tableName);
                        result.addDescription(msg);
                        result.setMetaType(metaType);
                    }
                }
            }
            // Entities are checked only for their table name against originTableMap.
            if(item instanceof Entity){
                String id = item.getId();
                String tableName = ((Entity)item).getTableName();
                if(!checkField(id, tableName, tablePrefixCheck, originTableMap)){
                    String msgLocale = ResManager.loadKDString("表名“%1$s”不符合规范：“%2$s”，请修改。","MetaIsvCheck_5", BOS_DESIGNER_PLUGIN);
                    String msg = String.format(msgLocale, tableName, tablePrefixCheck);
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    IsvCheckResult result = checkResultMap.computeIfAbsent(id, k-> new IsvCheckResult(id, name));
                    result.setTable(tableName);
                    result.addDescription(msg);
                    result.setMetaType(metaType);
                }
            }
        }
    }

    private static void fieldCheck(String isv, MetaType metaType, AbstractMetadata newMeta, AbstractMetadata originMeta, Map<String, IsvCheckResult> checkResultMap, IFormView view) {
        // Without new metadata there is nothing to check. Without original metadata,
        // originControlMap stays empty, so every key must carry the prefix.
        if(null == newMeta){
            return;
        }

        Map<String, String> originControlMap = new HashMap<>(16);
        if(null != originMeta){
            List<ControlAp<?>> originControls = ((FormMetadata) originMeta).getItems();
            for(ControlAp<?> control : originControls){
                originControlMap.put(control.getId(), control.getKey());
            }
        }

        // For isv "abc" the required control key prefix is "abc_".
        String controlPrefixCheck = isv + "_";

        List<ControlAp<?>> controls = ((FormMetadata) newMeta).getItems();
        for(ControlAp<?> control : controls){
            // The root form controls of mobile, mobile bill and list forms are skipped, so their
            // keys are never checked.
            if(control instanceof MobileFormAp || control instanceof MobileBillFormAp || control instanceof ListFormAp){
                continue;
            }
            String id = control.getId();
            String key = control.getKey();
            LocaleString nameLocale = control.getName();
            String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
            // Passing metaType, newMeta and view lets list checks apply the blank-list exemption.
            if(!checkField(id, key, controlPrefixCheck, originControlMap, metaType, newMeta, view)){
                String msgLocale = ResManager.loadKDString("标识“%1$s”不符合二开的前缀规范：“%2$s”，请修改。","MetaIsvCheck_6", BOS_DESIGNER_PLUGIN);
                String msg = String.format(msgLocale, key, controlPrefixCheck);
                IsvCheckResult result = checkResultMap.computeIfAbsent(id, k-> new IsvCheckResult(id, name));
                result.setControl(key);
                result.addDescription(msg);
                result.setMetaType(metaType);
            }
        }
    }

    /**
     * Used by entity checks. Passing MetaType.Form means the blank-list exemption can never apply
     * to tables or columns.
     */
    private static boolean checkField(String id, String field, String expectPrefix, Map<String, String> originMap) {
        return checkField(id, field, expectPrefix, originMap, MetaType.Form, null, null);
    }

    /**
     * Blank id or value passes. An existing id passes if its value is unchanged or carries the
     * prefix; a new id passes only with the prefix. With prefix "abc_" and original {f1: "name"}:
     * f1 "name" passes, f1 "title" fails, f2 "ABC_x" passes, f2 "x" fails.
     */
    private static boolean checkField(String id, String field, String expectPrefix, Map<String, String> originMap,
                                      MetaType metaType, AbstractMetadata newMeta, IFormView view) {
        if(StringUtils.isBlank(id) || StringUtils.isBlank(field)){
            return true;
        }
        if (metaType == MetaType.List && isBlankListMeta(id, newMeta, view)) {
            //新建无实体列表时允许其为空
            return true;
        }
        if (originMap.containsKey(id) || StringUtils.startsWithIgnoreCase(field, expectPrefix)){
            String originField = originMap.get(id);
            if(originMap.containsKey(id) && !StringUtils.equals(field, originField)
                    && !StringUtils.startsWithIgnoreCase(field, expectPrefix)){
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean isBlankListMeta(String id, AbstractMetadata newMeta, IFormView view) {
        // The exemption needs a page-cache flag first; without one, the normal prefix rule
        // decides.
        if (!isBlankListMeta(view)) {
            //不创建空列表或不存在，则按通常逻辑走
            return false;
        }
        // The control is looked up by id in the new metadata. This cast requires newMeta to be a
        // FormMetadata whenever a flag is set.
        ControlAp<?> item = ((FormMetadata) newMeta).getItem(id);
        if (item == null) {
            //控件不存在，则按通常逻辑走
            return false;
        }
        String key = item.getKey();
        // The lookup uses the exact runtime class, so a subclass of a listed control type gets no
        // exemption. The key must match the listed key, ignoring case.
        String controlKey = BLANK_LIST_META_CONTROLS.get(item.getClass());

        return (controlKey != null && controlKey.equalsIgnoreCase(key));
    }

    /**
     * Either flag is enough: the one set by a plug-in creating a blank list, or the blank-bill
     * flag set by setBillType. A null view means neither flag can be read.
     */
    private static boolean isBlankListMeta(IFormView view) {
        if (view == null) {
            return false;
        }
        return  TRUE.equals(view.getPageCache().get("pluginCreateBlankListMeta")) // (二开)插件的空列表标识
                || TRUE.equals(view.getPageCache().get("metaIsvCheck_blankBill"));
    }

    /**
     * Lists the default control key of each standard list control. It is keyed by class for
     * isBlankListMeta and is complete once class initialization finishes, before any check can
     * run.
     */
    private static final Map<Class<?>, String> BLANK_LIST_META_CONTROLS = new HashMap<>(16); // 空列表元数据类及其控件Key标识

    static {
        BLANK_LIST_META_CONTROLS.put(FilterContainerAp.class, "_FilterContainer_");
        BLANK_LIST_META_CONTROLS.put(FastSearchGridViewAp.class, "fastsearchgridview");
        BLANK_LIST_META_CONTROLS.put(FilterGridViewAp.class, "filtergridview");
        BLANK_LIST_META_CONTROLS.put(SchemeFilterViewAp.class, "schemefilterview");
        BLANK_LIST_META_CONTROLS.put(ToolbarAp.class, "_toolbar_");
        BLANK_LIST_META_CONTROLS.put(BillListAp.class, "_BillList_");
        BLANK_LIST_META_CONTROLS.put(ListGridViewAp.class, "gridview");
        BLANK_LIST_META_CONTROLS.put(ListCardViewAp.class, "cardview");
        BLANK_LIST_META_CONTROLS.put(QingViewAp.class, "qingview");
        BLANK_LIST_META_CONTROLS.put(CardRowPanelAp.class, "cardviewrow");
    }
}
