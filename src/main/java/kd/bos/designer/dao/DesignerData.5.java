/*
 * Validates designer metadata before it is saved and prepares it for writing. The checks record
 * their findings through addBuildError or metadata.addError with a level, where 2 is treated as a
 * blocking error and lower levels as warnings. extPluginCheck runs the extension plugins and then
 * turns the metadata's collected build errors into either a failure map or warning text, so checks
 * that should be reported must record their errors before it runs. checkKFlowRule and checkKFlowOp
 * change metadata in place, giving copied KFlow rules and operations new reference ids. The
 * remaining helpers report ownership, primary key, paging, bill type, name history, hyperlink,
 * HTML and form name problems.
 */
package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcXMLWriter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.operation.KFlowOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

@SdkPublic
public class DesignerData {

    /**
     * Logger used by checkFormName to record the name values it rejects.
     */
    private static final Log logger = LogFactory.getLog(DesignerData.class);
    /**
     * Logger used by checkForHtmlXSS for debug output and for parse failures.
     */
    private static final Log log = LogFactory.getLog(DesignerData.class);

    /**
     * Reports a blocking error for every parent and child assistant field pair whose assistant
     * data types are both set and differ. parentMap maps a parent field id to its child field ids,
     * and assistantMap resolves ids to fields. Pairs where either field or either type is missing
     * are skipped. For example, parent A with type T1 and child B with type T2 yields the pair [A,
     * B].
     */
    private void checkUpAndLowerAssistantType(
            Map<String, Set<String>> parentMap,
            Map<String, AssistantField> assistantMap,
            EntityMetadata entityMetadata) {
        List<List<String>> lists = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : parentMap.entrySet()) {
            AssistantField upperAssistant = assistantMap.get(entry.getKey());
            // 获取父类id对应的子类id集合
            Set<String> lowerAssistantIds = entry.getValue();
            for (String lowerAssistantId : lowerAssistantIds) {
                AssistantField lowerAssistant = assistantMap.get(lowerAssistantId);
                // 检查子类和父类的辅助类型是否一致
                if (upperAssistant != null
                        && lowerAssistant != null
                        && StringUtils.isNotEmpty(upperAssistant.getAsstTypeId())
                        && StringUtils.isNotEmpty(lowerAssistant.getAsstTypeId())
                        && !upperAssistant.getAsstTypeId().equals(lowerAssistant.getAsstTypeId())) {
                    // Each pair is stored as [upper id, lower id]. deduplicate later reorders the
                    // two ids.
                    List<String> list =
                            new ArrayList<String>(2) {
                                {
                                    add(upperAssistant.getId());
                                    add(lowerAssistant.getId());
                                }
                            };

                    lists.add(list);
                }
            }
        }
        // After this step each pair's ids are in ascending string order, so list.get(0) is the
        // smaller id, not necessarily the parent. The pairs [A, B] and [B, A] become one entry.
        lists = deduplicate(lists);
        for (List<String> list : lists) {
            // Only two-element pairs were built above. The re-lookup guards against ids that no
            // longer resolve to a field.
            if (list != null && list.size() == 2) {
                AssistantField up = assistantMap.get(list.get(0));
                AssistantField low = assistantMap.get(list.get(1));
                if (up != null && low != null) {
                    addBuildError(
                            2,
                            "AssistantFieldId",
                            String.format(
                                    ResManager.loadKDString(
                                            "%1$s与%2$s的辅助资料类型应该保持一致。",
                                            "DesignerData_135",
                                            "bos-metadata",
                                            new Object[0]),
                                    assistantMap.get(list.get(0)).getName(),
                                    assistantMap.get(list.get(1)).getName()),
                            entityMetadata);
                }
            }
        }
    }

    /** List<List<String>> 根据列表内列表内元素去重 */
    private List<List<String>> deduplicate(List<List<String>> lists) {
        // The set compares lists by content, so two pairs holding the same ids in any order
        // collapse once sorted. Order across the result follows HashSet iteration, not the input
        // order.
        Set<List<String>> set = new HashSet<>(lists.size());
        List<List<String>> result = new ArrayList<>(lists.size());
        for (List<String> list : lists) {
            List<String> sortedList = new ArrayList<>(list);
            // 对 String 类型元素进行排序
            sortedList.sort(null);
            set.add(sortedList);
        }
        result.addAll(set);
        return result;
    }

    /**
     * Returns null when saving may go on: the caller is a developer, or the metadata's ISV equals
     * currentIsv ignoring case. Otherwise it returns a map with success false and one ErrorInfo.
     * Print templates get a message asking the user to copy the metadata; all other types get one
     * asking the user to extend it. currentIsv must not be null, because equalsIgnoreCase is
     * called on it.
     */
    protected Map<String, Object> checkIsv(
            Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        // A missing isDeveloper key is treated as false. A present value is cast to Boolean.
        if ((content.get("isDeveloper") != null && (Boolean) content.get("isDeveloper"))
                || currentIsv.equalsIgnoreCase(metadata.getIsv())) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        List<ErrorInfo> errors = new ArrayList<>();
        ErrorInfo errInfo = new ErrorInfo();
        String message = "";
        if (metadata.getModelType().equals("PrintModel")) {
            message =
                    String.format(
                            ResManager.loadKDString(
                                    "修改的打印模板不属于当前开发商%s，无法保存。请复制该元数据后再进行修改。",
                                    "DesignerData_2",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            currentIsv);
        } else {
            message =
                    String.format(
                            ResManager.loadKDString(
                                    "修改的元数据不属于当前开发商%s，无法保存。请扩展该元数据后再进行修改。",
                                    "DesignerData_3",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            currentIsv);
        }
        errInfo.setError(message);
        errors.add(errInfo);
        result.put("errors", errors);

        return result;
    }

    /**
     * Builds the writer for the given model type from IDevLangMetadataDao. It attaches a fresh XML
     * writer context whose preserved elements are the properties listed by EntityMetadataUtil, so
     * those elements are kept when the metadata is written.
     */
    protected MetadataWriter getMetadataWriter(String modelType) {
        DcXMLWriter.XMLWriterContext context = new DcXMLWriter.XMLWriterContext();
        // 保留的属性
        context.getPreservedElements().addAll(EntityMetadataUtil.getPreservedPropertys());

        MetadataWriter metadataWriter =
                IDevLangMetadataDao.create().getMetadataWriter(modelType);
        metadataWriter.setXMLWriterContext(context);
        return metadataWriter;
    }

    /*
     * 检查KFLow保存规则,如果是由另一个实体复制过来的，需要更新其引用ID
     */
    private void checkKFlowRule(FormMetadata formMetadata) {
        // 扩展时不更新
        String masterId = formMetadata.getMasterId();
        // A non-blank master id marks an extension, which keeps the reference ids it inherits.
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        FormAp formAp = formMetadata.getRootAp();
        if (formAp == null) {
            return;
        }
        String formId = formMetadata.getId();
        IFlowDesignService flowService = getKFlowService();
        List<FormRule> rules = formAp.getRules();
        // A KFlow rule whose ObjectId is not this form's id came from another form. For example, a
        // rule with ObjectId "A" copied into form "B" gets ObjectId "B" and a new RefId, so the
        // two forms no longer share a reference. Rules with no extProps are left alone.
        for (FormRule rule : rules) {
            if (RuleType.KFlowRule.name().equals(rule.getRuleType())) {
                Map<String, Object> extProps = rule.getExtProps();
                if (extProps != null && !StringUtils.equals((String) extProps.get("ObjectId"), formId)) {
                    extProps.put("ObjectId", formId);
                    extProps.put("RefId", flowService.genReferenceId());
                }
            }
        }
        // Bill forms can also carry a mobile layout whose root has its own rule list. It gets the
        // same ObjectId and RefId rewrite, using the same form id.
        if (formAp instanceof BillFormAp
                && ((BillFormAp) formAp).getMobMeta() != null
                && ((BillFormAp) formAp).getMobMeta().getRootAp() != null) {
            List<FormRule> mobileFormRules = ((BillFormAp) formAp).getMobMeta().getRootAp().getRules();
            for (FormRule mFormRule : mobileFormRules) {
                if (RuleType.KFlowRule.name().equals(mFormRule.getRuleType())) {
                    Map<String, Object> extProps = mFormRule.getExtProps();
                    if (extProps != null && !StringUtils.equals((String) extProps.get("ObjectId"), formId)) {
                        extProps.put("ObjectId", formId);
                        extProps.put("RefId", flowService.genReferenceId());
                    }
                }
            }
        }
    }

    /*
     * 检查KFLow实体操作,如果是由另一个实体复制过来的，需要更新其引用ID
     */
    private void checkKFlowOp(EntityMetadata entityMetadata) {
        // 扩展时不更新
        String masterId = entityMetadata.getMasterId();
        // As with rules, extensions keep their inherited KFlow operation references.
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        if (entityMetadata.getRootEntity() == null
                || CollectionUtils.isEmpty(entityMetadata.getRootEntity().getOperations())) {
            return;
        }
        List<Operation> ops = entityMetadata.getRootEntity().getOperations();
        // Maps each numeric reference id to the KFlow operation parameter that uses it. If two
        // operations share a refId, the later one replaces the earlier entry. The refId string
        // must parse as a long.
        Map<Long, Object> refParaMap = new HashMap<>(16);
        for (Operation op : ops) {
            if ("kflow".equalsIgnoreCase(op.getOperationType())
                    && op.getParameter() instanceof KFlowOpParameter) {
                KFlowOpParameter parameter = (KFlowOpParameter) op.getParameter();
                // The refId is read from the operation parameter map built for this entity. Only
                // String values are taken.
                Map<String, Object> opParam = parameter.createEntityOperateParameter(entityMetadata);
                if (opParam.get("refId") instanceof String) {
                    String refId = (String) opParam.get("refId");
                    refParaMap.put(Long.parseLong(refId), parameter);
                }
            }
        }
        List<Long> refList = new ArrayList<Long>(refParaMap.keySet());
        // Looks up the stored reference rows. A null result means there were no KFlow references
        // and nothing is changed.
        DynamicObjectCollection col = queryByRefId(refList);
        if (col != null) {
            String entityId = entityMetadata.getId();
            IFlowDesignService service = getKFlowService();
            for (DynamicObject obj : col) {
                if (obj != null) {
                    DynamicObject resource = obj.getDynamicObject("resourceid");
                    // A reference row whose resource is a different entity means this operation
                    // was copied from it, so its parameter gets a freshly generated reference id.
                    // Rows with no resource, or that already point at this entity, are left
                    // untouched.
                    if (resource != null && !StringUtils.equals(entityId, resource.getString("id"))) {
                        KFlowOpParameter parameter = (KFlowOpParameter) refParaMap.get(obj.getLong("id"));
                        parameter.setRefId(service.genReferenceId());
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than running a query when there are no ids. checkKFlowOp relies on this
     * null to skip its loop.
     */
    private DynamicObjectCollection queryByRefId(List<Long> refList) {
        if (CollectionUtils.isEmpty(refList)) {
            return null;
        }
        ORM orm = ORM.create();
        // The ids are passed as an object array so that one "in" filter on kf_reference covers all
        // references.
        QFilter[] filters = {new QFilter("id", "in", refList.toArray(new Object[refList.size()]))};
        return orm.query("kf_reference", filters);
    }

    /**
     * Lets every IDesignerDataExtPlugin inspect the new and old metadata. Both are cast to
     * FormMetadata. Afterwards it reads all build errors on the metadata, including those recorded
     * by earlier checks. Any level 2 error produces a map with success false and those errors.
     * Otherwise every build error message is appended to warnInfo, and null is returned to let the
     * save go on.
     */
    private Map<String, Object> extPluginCheck(
            AbstractMetadata metadata,
            AbstractMetadata oldMetadata,
            String modelType,
            List<String> warnInfo) {
        PluginProxy<IDesignerDataExtPlugin> extPluginPluginProxy =
                new PluginProxyImpl().create(null, IDesignerDataExtPlugin.class);
        DesignerDataCheckEvent event =
                new DesignerDataCheckEvent(
                        (FormMetadata) metadata, (FormMetadata) oldMetadata, modelType);

        // Each plugin's check is invoked through the proxy. The lambda returns null because the
        // checks report through the event and the metadata, not through a return value.
        extPluginPluginProxy.callReplace(
                plugin -> {
                    plugin.check(event);
                    return null;
                });

        List<ErrorInfo> errorInfoList =
                metadata.getBuildErrors().stream()
                        .filter(error -> error.getLevel() == 2)
                        .collect(Collectors.toList());
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        }

        // Only reached without blocking errors, so every remaining entry is a warning, whatever
        // its level.
        metadata.getBuildErrors().stream().forEach(e -> warnInfo.add(e.getError()));
        return null;
    }

    private void checkPkTypeChange(
            EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // Applies only to bill and base form models and only when a previous version exists to
        // compare against. Otherwise it returns at once.
        if (oldEntityMetadata == null
                || !"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
            return;
        }
        int pkType = entityMetadata.getRootEntity().getPkType();
        int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
        // Changing the primary key type is allowed but gives a level 1 warning, since the data
        // table may no longer match.
        if (pkType != oldPkType) {
            addBuildError(
                    1,
                    "PkType",
                    ResManager.loadKDString(
                            "主键类型已发生变化，请确认是否和数据表一致。",
                            "DesignerData_96",
                            "bos-designer-plugin",
                            new Object[0]),
                    entityMetadata);
        }
    }

    /**
     * For every paged entry grid with a maximum page row set, the default rows per page must not
     * exceed that maximum. A pageRow of 0 is compared as 5000. For example, pageRow 0 with maximum
     * "3000" fails because 5000 > 3000, and pageRow 100 with maximum "200" passes. maxPageRow must
     * hold an integer string, since it goes through Integer.parseInt.
     */
    private void checkEntryPageRow(FormMetadata formMetadata) {
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ap;
                boolean isSplitPage = entryAp.isSplitPage();
                int pageRow = entryAp.getPageRow();
                String maxPageRow = entryAp.getMaxPageRow();
                if (!isSplitPage || StringUtils.isBlank(maxPageRow)) {
                    continue;
                }
                int maxPageRowInt = Integer.parseInt(maxPageRow);
                // 最大分页行小于每页条数时,如果是0则默认5000,否则就是设置的最大值
                if ((pageRow == 0 && 5000 > maxPageRowInt) || ((pageRow != 0) && pageRow > maxPageRowInt)) {
                    String msg =
                            String.format(
                                    ResManager.loadKDString(
                                            "%1$s的默认分页条数值，必须小于等于最大分页条数。",
                                            "DesignerData_131",
                                            "bos-designer-plugin",
                                            new Object[0]),
                                    entryAp.getName());
                    // The error is recorded on the form's entity metadata, which is where
                    // extPluginCheck later reads build errors from.
                    addBuildError(2, "MaxPageRow", msg, formMetadata.getEntityMetadata());
                }
            }
        }
    }

    /**
     * Bill entities that enable bill type business control may not also define a default layout.
     * The default page setting is JSON parsed into a map, and a single non-blank value is enough
     * to fail. For example, {"pc":"","mobile":"x"} is rejected, while a map of only blank values
     * passes.
     */
    private void checkBillType(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) entityMetadata.getRootEntity();
            if (!billEntity.getBusinessControl().isBillType()) {
                return;
            }
            String defaultPageSetting = billEntity.getDefaultPageSetting();
            if (StringUtils.isNotBlank(defaultPageSetting)) {
                Map<String, String> map =
                        SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
                if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                    addBuildError(
                            2,
                            "DefaultPageSetting",
                            ResManager.loadKDString(
                                    "不能同时设置单据类型（业务控制）和默认布局（实体属性）",
                                    "DesignerData_95",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            entityMetadata);
                }
            }
        }
    }

    /**
     * 检测实体和表单名称历史版本配置
     *
     * @param entityMetadata 实体元数据
     * @param formMetadata 表单元数据
     */
    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        MainEntity rootEntity = entityMetadata.getRootEntity();
        if (rootEntity instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) rootEntity;
            // VersionControl, when present, holds the id of the field that drives name history.
            String versionControlId = (String) billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp) item;
                        // Only the first matching field lacking the immediate value update flag is
                        // reported, as a level 1 warning. The method then returns, so the primary
                        // key check below is not reached in that case.
                        if (versionControlId.equals(fieldAp.getFieldId()) && !fieldAp.isFireUpdEvt()) {
                            addBuildError(
                                    1,
                                    "FireUpdEvt",
                                    String.format(
                                            ResManager.loadKDString(
                                                    "名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。",
                                                    "DesignerData_97",
                                                    "bos-designer-plugin",
                                                    new Object[0]),
                                            fieldAp.getName()),
                                    entityMetadata);
                            return;
                        }
                    }
                }
            }
            // When name history is on, the root primary key must be integer type 1 and named fid,
            // ignoring case. Anything else is a blocking error. For example, pkType 1 with pk
            // field "fpk" fails, and so does pkType 2 with "fid".
            if (rootEntity instanceof BaseEntity) {
                BaseEntity baseEntity = (BaseEntity) rootEntity;
                if (baseEntity.isEnableNameVersion()) {
                    String pkFieldName = baseEntity.getPkFieldName();
                    int pkType = baseEntity.getPkType();
                    // 主键类型 1 为整型
                    if (pkType != 1 || !"fid".equalsIgnoreCase(pkFieldName)) {
                        String message =
                                ResManager.loadKDString(
                                        "根节点主键字段名非fid，并且主键类型非整型时，不支持开启“支持名称历史”属性。",
                                        "DesignerData_144",
                                        "bos-designer-plugin",
                                        new Object[0]);
                        addBuildError(2, "EnableNameVersion", message, entityMetadata);
                    }
                }
            }
        }
    }

    /**
     * Scans hyperlink controls and stops at the first link that UrlUtil rejects. It records a
     * level 2 error on the form metadata, keyed by the control's key, and returns false. It
     * returns true when every link passes or there are no hyperlinks.
     */
    private boolean checkUrl(FormMetadata metadata) {
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp) item).getLinkUrl();
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    // The control key stands in for the display name when the control has no name.
                    String name = (item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
                    info.setError(String.format(ResManager.loadKDString(
                            "超链接:%s 的链接地址格式不合法，请重新输入。", "DesignerData_78", "bos-designer-plugin", new Object[0]), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks every HTML control's content against the allow list. The system parameter
     * htmlxsscheck makes failures blocking errors (level 2). Otherwise they stay level 1 warnings.
     * At level 2 the first failure returns false. At level 1 every failing control is recorded and
     * the method still returns true. A null parameter map keeps level 1 and no extra allowed tags.
     */
    private boolean checkHtml(FormMetadata metadata) {
        int level = 1;
        Map<String, Object> sysParam = getSystemParam();
        String htmlxsswltag = null;
        if (sysParam != null) {
            Boolean htmlxsscheck = (Boolean)sysParam.get("htmlxsscheck");
            if (htmlxsscheck != null && htmlxsscheck) {
                level = 2;
            }
            // htmlxsswhitelist is a comma-separated list of additional tag names allowed by
            // checkForHtmlXSS.
            htmlxsswltag = (String)sysParam.get("htmlxsswhitelist");
        }

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HtmlAp) {
                String htmlContent = ((HtmlAp) item).getHtmlContent();
                // Empty content is skipped and never checked.
                if (StringUtils.isNotEmpty(htmlContent)) {
                    if (!checkForHtmlXSS(htmlContent, htmlxsswltag)) {
                        ErrorInfo info = new ErrorInfo();
                        info.setItemId(metadata.getId());
                        info.setPropertyName(item.getKey());
                        info.setType("formmeta");
                        info.setLevel(level);
                        String name = (item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
                        info.setError(String.format(ResManager
                                .loadKDString("HTML控件:%s 内容存在白名单外的元素，存在XSS注入风险。", "DesignerData_134",
                                        "bos-designer-plugin", new Object[] {}), name));
                        metadata.addError(info);
                        if (2 == level) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when the parsed body contains nothing outside the allow list. The list
     * starts from jsoup's relaxed list and adds iframe sizing and naming attributes, the style and
     * hr tags, and class and style on all tags. customTags is split on commas with blank entries
     * dropped. For example, "video,,audio" adds video and audio.
     */
    private static boolean checkForHtmlXSS(String html, String customTags) {
        try {
            Safelist safelist = Safelist.relaxed();
            safelist.addAttributes("iframe", "width", "height", "name", "style", "id");
            safelist.addTags("style", "hr");
            safelist.addAttributes(":all", "class", "style");
            if (StringUtils.isNotEmpty(customTags)) {
                String[] tags = Arrays.stream(customTags.split(","))
                        .filter(StringUtils::isNotBlank)
                        .toArray(String[]::new);
                if (tags.length > 0) {
                    safelist.addTags(tags);
                }
            }
            // The fragment is parsed as a full document first, and only the body's inner HTML is
            // validated, so the validation sees the body content.
            Document parse = Jsoup.parse(html);
            String body = parse.body().html();
            boolean ret = Jsoup.isValid(body, safelist);
            if (!ret && log.isDebugEnabled()) {
                log.debug("html:{},body:{},result", html, body, Jsoup.clean(body, safelist));
            }
            return ret;
        } catch (Exception e) {
            // Any exception during parsing or validation is logged and counted as a failure, so
            // the caller reports the content instead of letting it through.
            log.warn(e);
            // 报错时按校验不通过返回
            return false;
        }
    }

    /**
     * 检测表单元数据是否设置名称，表单元数据名称不能为空
     *
     * @param metadata 表单元数据
     */
    private void checkFormName(FormMetadata metadata) {
        // The name counts as missing when it is null, or when both the localized value and the raw
        // value for the root layout's language are blank. This reads getRootAp without a null
        // check, so a root layout is required. The failure is logged and recorded as a blocking
        // error on the entity metadata.
        LocaleString name = metadata.getName();
        if (null == name
                || (StringUtils.isBlank(name.get(metadata.getRootAp().getLanguage()))
                        && StringUtils.isBlank(name.getRawValue(metadata.getRootAp().getLanguage())))) {
            logger.info("{}", name == null ? " [name is null]." : Arrays.deepToString(name.values().toArray()));
            addBuildError(
                    2,
                    "Name",
                    ResManager.loadKDString(
                            "页面名称不能为空。", "DesignerData_106", "bos-designer-plugin", new Object[0]),
                    metadata.getEntityMetadata());
        }
    }

}
