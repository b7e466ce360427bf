/*
 * Adds default controls, entity items, operations and permission items to a newly created bill or
 * base-data model, changing the passed FormMetadata and EntityMetadata in place. For a bill whose
 * parent is one of the two bill templates, genNewBillTemplate adds print operations and print
 * buttons. It then builds an advanced container holding an entry grid with modifier and
 * modify-date fields and entry add/delete operations, restyles the PC form, and rebuilds the
 * mobile form and mobile list layouts. For base data, genNewBaseTemplate restyles the six base
 * templates and adds network control when the parent descends from BOS_BSASETPL. Most lookups use
 * fixed control ids, so the template's controls must already exist.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.ModifyDateField;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.container.LayoutFlexAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.list.CardFlexPanelAp;
import kd.bos.metadata.list.CardListColumnAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据模型动态组装组件
 */
public class DynamicComponentAssemble {
    /**
     * 单据
     */
    private static final String BOS_BILLTPL = "00305e8b000006ac";
    /**
     * 组织单据
     */
    private static final String BOS_BILLORGTPL = "ab7efc31000010ac";

    /**
     * 基础资料无分组
     */
    private static final String BOS_BSASETPL = "1942c188000065ac";


    /**
     * 设计器组件
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * 基础资料分组
     */
    private static final String BOS_BASEGROUPORGTPL = "6138b0d200000eac";
    /**
     * 基础资料分组-公共模板
     */
    private static final String BOS_BASEGROUPTPL = "5f7203ba00002eac";
    /**
     * 基础资料-组织模板
     */
    private static final String BOS_BASEORGTPL = "ab7efc31000015ac";
    /**
     * 基础资料树形分组
     */
    private static final String BOS_BASETREEORGTPL = "b0d31cea000006ac";

    /**
     * 基础资料树形
     */
    private static final String BOS_BASETREETPL = "b0d31cea000001ac";
    /**
     * 主内容面板
     */
    private static final String CONTENT_PANEL_ID = "sb5ReliwR1";
    /**
     * 补充信息面板id
     */
    private static final String BSINFO_PANEL_ID = "mqK0FWAH2I";
    /**
     * 附件容器
     */
    private static final String ATTACHMENT_PANEL_ID = "rrz4n5821A";

    /**
     * 构建新建单据控件，属性，实体集合
     */
    protected static void genNewBillTemplate(FormMetadata formMeta, EntityMetadata entityMeta, String modelType, String parentId) {
        // Permission items are added for any BillFormModel with a parent, before the null check
        // below. A bill whose parent is not one of the two bill templates therefore still gets
        // them, even though it returns at the template check.
        if (entityMeta != null && StringUtils.equals(modelType, "BillFormModel") && StringUtils.isNotBlank(parentId)) {
            addPermissionItems(entityMeta);
        }
        // From here on formMeta, entityMeta and parentId are all present.
        if (formMeta == null || entityMeta == null || StringUtils.isBlank(parentId)) {
            return;
        }
        // Only the two bill templates continue. Any other parent returns at the else, so the entry
        // container and the mobile layouts are built only for these two. The print operations go
        // into the entity and the print buttons into the PC form and list before any layout work
        // starts.
        if (BOS_BILLTPL.equals(parentId) || BOS_BILLORGTPL.equals(parentId)) {
            addOperations(entityMeta);
            addOperationsBarItemAp(formMeta);
        }
        else {
            return;
        }
        // A fresh Uuid16 id. addControl uses it as the parent id of the summary panel, the toolbar
        // and the child panel.
        String advconapId = Uuid16.create().toString();
        AdvConAp advconap = new AdvConAp();
        advconap.setKey("advconap");
        advconap.setName(ResManager.getLocaleString("分录", "DynamicComponentAssemble_0", "bos-designer-plugin"));
        advconap.setId(advconapId);
        advconap.setIndex(2);
        // The literal is the same value as CONTENT_PANEL_ID, so the container sits inside the
        // content panel that adjustmentLayout restyles. Index 2 is the slot that the attachment
        // panel (index 3) follows.
        advconap.setParentId("sb5ReliwR1");
        advconap.setCollapsible(true);
        advconap.setGrow(0);
        advconap.setShrink(0);

        // addControl appends advconap to the form items, and adjustmentLayout then sets the colour
        // and style on that same object, so the stored control carries them. The two mobile
        // builders copy several PC field controls by fixed id, so the PC items must still hold
        // them.
        addControl(formMeta, entityMeta, advconap);
        adjustmentLayout(formMeta, advconap);
        genMobBillFormTemplate(formMeta, parentId);
        genMobListBillFormTemplate(formMeta, parentId);
    }

    /**
     * 新增基础资料模型，操作，属性
     */
    protected static void genNewBaseTemplate(FormMetadata formMeta, EntityMetadata entityMeta, String modelType, String parentId) {
        // Unlike genNewBillTemplate, a null form stops everything here, including the permission
        // items.
        if (formMeta == null || StringUtils.isBlank(parentId)) {
            return;
        }
        if (entityMeta != null && StringUtils.equals(modelType, "BaseFormModel")) {
            addPermissionItems(entityMeta);
        }
        boolean isBaseTpl = false;
        // One of the six base template ids turns on the PC restyle. Other parents skip it but
        // still reach the network-control check, which also follows inheritance.
        if (BOS_BSASETPL.equals(parentId) || BOS_BASEGROUPORGTPL.equals(parentId) || BOS_BASEGROUPTPL.equals(parentId) || BOS_BASEORGTPL.equals(parentId) || BOS_BASETREEORGTPL.equals(parentId) || BOS_BASETREETPL.equals(parentId)) {
            isBaseTpl = true;
        }
        if (isBaseTpl) {
            adjsutMentBaseTplLayout(formMeta);
        }
        // Runs for every non-blank parent, not only the six listed above.
        isAdjustNetCtrlOperation(parentId, entityMeta, modelType);
    }

    /**
     * Decides whether the new model descends from BOS_BSASETPL. It does if the parent is that id,
     * or if the parent's cached bos_formmeta row has that id anywhere in its inheritpath string.
     * For example, a group template whose inheritpath lists BOS_BSASETPL among its ancestors
     * qualifies.
     */
    private static void isAdjustNetCtrlOperation(String parentId, EntityMetadata entityMeta, String modelType) {
        boolean isBaseTpl = false;
        if (BOS_BSASETPL.equals(parentId)) {
            isBaseTpl = true;
        } else {
            // Only id and inheritpath are loaded, from the cache. The test below is a plain
            // substring match on the path.
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bos_formmeta", "id,inheritpath");
            String inheritpath = parent.getString("inheritpath");
            if (StringUtils.isNotBlank(inheritpath) && inheritpath.contains(BOS_BSASETPL)) {
                isBaseTpl = true;
            }
        }
        if (isBaseTpl) {
            adjsutMentBaseEntity(entityMeta, modelType);
        }
    }

    /**
     * Takes the item with a fixed id, casts it to MuliLangTextField and calls setGL(true) on it;
     * the item is already among the entity items. The submit network control is added only when
     * the model type is BaseFormModel.
     */
    private static void adjsutMentBaseEntity(EntityMetadata entityMeta, String modelType) {
        List<EntityItem<?>> entityList = entityMeta.getItems();
        MuliLangTextField nameField = (MuliLangTextField) entityMeta.getItemById("8oq6R4m9CF");
        nameField.setGL(true);
        // 提交网控
        if (StringUtils.equals("BaseFormModel", modelType)) {
            // The root entity's live network-control list. The new entry has a fixed id, is marked
            // inherited, and its key joins the group id and the operation key.
            List<NetCtrlOperation> networkControl = entityMeta.getRootEntity().getNetworkControl();
            NetCtrlOperation submitCtrl = new NetCtrlOperation();
            submitCtrl.setGroupId("default_netctrl");
            submitCtrl.setOperationKey("submit");
            submitCtrl.setId("c91d5125000034ac");
            submitCtrl.setKey("default_netctrl_submit");
            submitCtrl.setInherit(true);
            networkControl.add(submitCtrl);

        }
    }

    /**
     * Restyles the PC base template: a grey form background, with white title and content panels
     * found by fixed ids. If the content panel has no style or no padding, the method returns
     * after setting the colours and leaves padding and border untouched.
     */
    private static void adjsutMentBaseTplLayout(FormMetadata formMeta) {
        // 表单 背景色
        FormAp formAp = formMeta.getRootAp();
        formAp.setBackColor("#E2E7EF");
        // 标题容器面板背景色
        ControlAp titlepanel = formMeta.getItem("LL4BVAnADa");
        titlepanel.setBackColor("#ffffff");
        // 内容容器面板
        ControlAp conentpanel = formMeta.getItem("PxNfkkak4s");
        conentpanel.setGrow(0);
        conentpanel.setBackColor("#ffffff");
        // 内容容器面板 style
        Style conentpanelStyle = conentpanel.getStyle();
        if (conentpanelStyle == null) {
            return;
        }
        // 内容容器面板 style 内边距
        Padding conentpanelPadding = conentpanelStyle.getPadding();
        if (conentpanelPadding == null) {
            return;
        }
        // Left padding becomes 2px and right padding is set to an empty string. The Padding object
        // is changed in place inside the existing style.
        conentpanelPadding.setLeft("2px");
        conentpanelPadding.setRight("");
        // 内容容器面板 style 边框
        Border conentpanelBorder = new Border();
        // A new Border replaces any existing one. Its 10px solid sides use the same grey as the
        // form background, so a grey band shows around the white panel.
        conentpanelBorder.setBottom("10px_solid_#E2E7EF");
        conentpanelBorder.setLeft("10px_solid_#E2E7EF");
        conentpanelBorder.setRight("10px_solid_#E2E7EF");
        conentpanelBorder.setTop("10px_solid_#E2E7EF");
        conentpanelStyle.setBorder(conentpanelBorder);
    }


    /**
     * 添加控件，和对应的实体集合、属性、操作
     */
    private static void addControl(FormMetadata formMeta, EntityMetadata entityMeta, AdvConAp advconap) {

        // This is the form's live item list, so every add below lands directly in formMeta.
        final List<ControlAp<?>> list = formMeta.getItems();

        // 分录面板摘要容器面板
        AdvConSummaryPanelAp advconSummarypanel = new AdvConSummaryPanelAp();
        // Builds this tree: advconap holds the summary panel, the toolbar (index 1) and the child
        // panel (index 2). The toolbar holds tb_new and tb_del. The child panel holds the entry
        // grid, which holds two hidden field controls.
        advconSummarypanel.setId(Uuid16.create().toString());
        advconSummarypanel.setKey("advconsummarypanelap");
        advconSummarypanel.setName(ResManager.getLocaleString("高级面板摘要容器", "DynamicComponentAssemble_1", "bos-designer-plugin"));
        advconSummarypanel.setParentId(advconap.getId());

        // 分录面板工具栏容器
        AdvConToolbarAp advConToolbarAp = new AdvConToolbarAp();
        advConToolbarAp.setId(Uuid16.create().toString());
        advConToolbarAp.setKey("advcontoolbarap");
        advConToolbarAp.setName(ResManager.getLocaleString("高级面板工具栏", "DynamicComponentAssemble_2", "bos-designer-plugin"));
        advConToolbarAp.setParentId(advconap.getId());
        advConToolbarAp.setIndex(1);

        // 分录面板子容器
        AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
        // The child panel stacks its children in one non-wrapping column stretched across the
        // width, so the grid fills the panel.
        advConChildPanelAp.setId(Uuid16.create().toString());
        advConChildPanelAp.setKey("advconchildcanelap");
        advConChildPanelAp.setName(ResManager.getLocaleString("高级面板子容器", "DynamicComponentAssemble_3", "bos-designer-plugin"));
        advConChildPanelAp.setParentId(advconap.getId());
        advConChildPanelAp.setIndex(2);
        advConChildPanelAp.setDirection("column");
        advConChildPanelAp.setWrap(false);
        advConChildPanelAp.setAlignItems("stretch");

        // 分录面板子容器 工具栏 增行按钮
        AdvConBarItemAp tbNew = new AdvConBarItemAp();
        // The button's operationKey "newentry" matches the key of the entry operation built below.
        // tb_del likewise matches "deleteentry"; both buttons use index 0.
        tbNew.setId(Uuid16.create().toString());
        tbNew.setKey("tb_new");
        tbNew.setName(ResManager.getLocaleString("增行", "DynamicComponentAssemble_4", "bos-designer-plugin"));
        tbNew.setOperationKey("newentry");
        tbNew.setParentId(advConToolbarAp.getId());
        tbNew.setIndex(0);
        // 分录面板子容器 工具栏 删行按钮
        AdvConBarItemAp tbDel = new AdvConBarItemAp();
        tbDel.setId(Uuid16.create().toString());
        tbDel.setKey("tb_del");
        tbDel.setName(ResManager.getLocaleString("删行", "DynamicComponentAssemble_5", "bos-designer-plugin"));
        tbDel.setOperationKey("deleteentry");
        tbDel.setParentId(advConToolbarAp.getId());
        tbDel.setIndex(0);
        // 单据体
        EntryAp entryAp = new EntryAp();
        // The grid shows a row sequence and selection checkboxes. Its id is reused as the
        // EntryEntity id below.
        entryAp.setKey("entryentity");
        entryAp.setName(ResManager.getLocaleString("单据体", "DynamicComponentAssemble_6", "bos-designer-plugin"));
        entryAp.setParentId(advConChildPanelAp.getId());
        entryAp.setId(Uuid16.create().toString());
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);

        // Each field control gets a fresh id that is also its field id. The ModifierField and
        // ModifyDateField below take these same ids, which is what binds each control to its
        // property.
        EntryFieldAp modifierAp = createEntryFieldAp("modifierfield", ResManager.getLocaleString("修改人", "DynamicComponentAssemble_7", "bos-designer-plugin"), 0, entryAp.getId());
        EntryFieldAp modifyDateAp = createEntryFieldAp("modifydatefield", ResManager.getLocaleString("修改时间", "DynamicComponentAssemble_8", "bos-designer-plugin"), 1, entryAp.getId());

        // All nine new controls are appended in one batch, parents before children.
        list.add(advconap);
        list.add(advconSummarypanel);
        list.add(advConToolbarAp);
        list.add(advConChildPanelAp);
        list.add(tbNew);
        list.add(tbDel);
        list.add(entryAp);
        list.add(modifierAp);
        list.add(modifyDateAp);


        // 添加实体 单据体对象 对应实体
        EntryEntity entryEntity = new EntryEntity();
        // The entity and the grid share one id, and setEntryId points the grid back at it. Both
        // use the key "entryentity", and the entity hangs under the root entity.
        entryEntity.setId(entryAp.getId());
        entryAp.setEntryId(entryEntity.getId());
        entryEntity.setKey("entryentity");
        entryEntity.setName(ResManager.getLocaleString("单据体", "DynamicComponentAssemble_6", "bos-designer-plugin"));
        entryEntity.setParentId(entityMeta.getRootEntity().getId());

        // 添加 修改人 属性
        ModifierField modifier = new ModifierField();
        // The property's id equals modifierAp's id, and it is parented to the entry entity. The
        // base entity id is a fixed value passed through as it stands.
        modifier.setId(modifierAp.getId());
        modifier.setName(ResManager.getLocaleString("修改人", "DynamicComponentAssemble_7", "bos-designer-plugin"));
        modifier.setParentId(entryEntity.getId());
        modifier.setNumberProp("number");
        modifier.setKey("modifierfield");
        modifier.setFieldName("fmodifierfield");
        modifier.setEditSearchProp("number");
        modifier.setDisplayProp("name");
        modifier.setBaseEntityId("68bde9ca00000eac");

        // 添加 修改时间 属性
        ModifyDateField modifierDate = new ModifyDateField();
        // Linked to modifyDateAp the same way, by a shared id and the entry entity as parent.
        modifierDate.setId(modifyDateAp.getId());
        modifierDate.setKey("modifydatefield");
        modifierDate.setName(ResManager.getLocaleString("修改时间", "DynamicComponentAssemble_8", "bos-designer-plugin"));
        modifierDate.setParentId(entryEntity.getId());
        modifierDate.setFieldName("fmodifydatefield");
        // 添加分录操作 新增
        Operation newEntry = new Operation();
        // The key and operation type both match tb_new's operation key. EntryOpParameter scopes
        // the operation to the new entry entity's id.
        newEntry.setId(Uuid16.create().toString());
        newEntry.setKey("newentry");
        newEntry.setName(ResManager.getLocaleString("新增分录", "DynamicComponentAssemble_9", "bos-designer-plugin"));
        newEntry.setOperationType("newentry");
        EntryOpParameter newOpParam = new EntryOpParameter();
        newOpParam.setEntryId(entryEntity.getId());
        newEntry.setParameter(newOpParam);
        // 添加分录操作 删除
        Operation deleteEntry = new Operation();
        // Scoped to the same entry id, and matched by tb_del through the key "deleteentry".
        deleteEntry.setId(Uuid16.create().toString());
        deleteEntry.setKey("deleteentry");
        deleteEntry.setName(ResManager.getLocaleString("删除分录", "DynamicComponentAssemble_10", "bos-designer-plugin"));
        deleteEntry.setOperationType("deleteentry");
        EntryOpParameter delOpParam = new EntryOpParameter();
        delOpParam.setEntryId(entryEntity.getId());
        deleteEntry.setParameter(delOpParam);


        // 添加实体属性
        List<EntityItem<?>> entityList = entityMeta.getItems();
        // The entity items and the root operations are live lists, so appending registers the
        // entry, both fields and both operations.
        entityList.add(entryEntity);
        entityList.add(modifier);
        entityList.add(modifierDate);
        // 添加操作
        List<Operation> operations = entityMeta.getRootEntity().getOperations();
        operations.add(newEntry);
        operations.add(deleteEntry);
    }

    /**
     * 调整布局
     */
    private static void adjustmentLayout(FormMetadata formMeta, AdvConAp advconap) {
        // 表单 背景色
        FormAp formAp = formMeta.getRootAp();
        // The same grey that the content border below and the base restyle both use.
        formAp.setBackColor("#E2E7EF");

        // 内容容器面板
        ControlAp contentPanelAp = formMeta.getItem(CONTENT_PANEL_ID);
        // The background is cleared to an empty string. The existing style's Border is changed in
        // place rather than replaced, so the content panel must already have a style with a
        // border.
        contentPanelAp.setBackColor("");
        Border contentPanelBorder = contentPanelAp.getStyle().getBorder();
        contentPanelBorder.setBottom("10px_solid_#E2E7EF");
        contentPanelBorder.setTop("10px_solid_#E2E7EF");
        contentPanelBorder.setLeft("10px_solid_#E2E7EF");
        contentPanelBorder.setRight("10px_solid_#E2E7EF");


        // 补充信息 背景色
        ControlAp bsinfoAp = formMeta.getItem(BSINFO_PANEL_ID);
        // The supplementary-info panel is found by fixed id and must exist; it turns white.
        bsinfoAp.setBackColor("#ffffff");

        // 附件调整
        ControlAp attachmentpanel = formMeta.getItem(ATTACHMENT_PANEL_ID);
        // The attachment panel is optional. When present it gets a Style and Margin, created if
        // missing, a 10px top margin, a white background and index 3, which places it after the
        // entry container at index 2.
        if (attachmentpanel != null) {
            Style attachStyle = attachmentpanel.getStyle() == null ? new Style() : attachmentpanel.getStyle();
            Margin attachMargin = attachStyle.getMargin() == null ? new Margin() : attachStyle.getMargin();
            attachMargin.setTop("10px");
            attachStyle.setMargin(attachMargin);
            attachmentpanel.setStyle(attachStyle);
            attachmentpanel.setBackColor("#ffffff");
            attachmentpanel.setIndex(3);
        }


        // 分录面板容器 背景色及外边距
        Style advStyle = new Style();
        Margin advMargin = new Margin();
        advMargin.setTop("10px");
        advStyle.setMargin(advMargin);
        advconap.setBackColor("#ffffff");
        advconap.setStyle(advStyle);


    }


    /**
     * Only acts when the root is a BillFormAp, working on its mobile form metadata. Any other root
     * type leaves the form unchanged.
     */
    private static void genMobBillFormTemplate(FormMetadata formMeta, String parentId) {

        if (formMeta == null || formMeta.getRootAp() == null) {
            return;
        }
        FormAp formAp = formMeta.getRootAp();
        if (formAp instanceof BillFormAp) {
            FormMetadata mobMeta = ((BillFormAp) formAp).getMobMeta();
            List<ControlAp<?>> mobListItems = mobMeta.getItems();
            String mobRootId = mobMeta.getRootAp().getId();
            // 按key索引移动端的所有控件
            Map<String, ControlAp> mobKeyMap = new HashMap<>(mobListItems.size());
            // Indexes the mobile controls by key. If two controls share a key, the later one wins.
            for (ControlAp control : mobMeta.getItems()) {
                mobKeyMap.put(control.getKey(), control);
            }
            // 1. 单据移动端 新增两个字段布局容器
            LayoutFlexAp layoutFlexAp = createLayoutFlexAp("layoutflexap", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11", "bos-designer-plugin"), 0, mobRootId);
            LayoutFlexAp layoutFlexAp1 = createLayoutFlexAp("layoutflexap1", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11", "bos-designer-plugin"), 1, mobRootId);
            Style layoutFlexStyle = new Style();
            Margin layoutFlexMargin = new Margin();
            layoutFlexMargin.setTop("10px");
            layoutFlexStyle.setMargin(layoutFlexMargin);
            layoutFlexAp1.setStyle(layoutFlexStyle);
            mobListItems.add(layoutFlexAp);
            mobListItems.add(layoutFlexAp1);
            // 2. 调整字段 布局
            FieldAp billNoFiledAp = (FieldAp) mobKeyMap.get("billno");
            if (billNoFiledAp != null) {
                billNoFiledAp.setParentId(layoutFlexAp.getId());
                billNoFiledAp.setIndex(0);
                billNoFiledAp.setMobFieldPattern(1);
            } else {
                // 如果单据模型没有 【编号】字段，那么采用PC端UI的【编号】字段
                mobListItems.add(ControlConvertFieldAp(formMeta, "l0yky0Xm63", layoutFlexAp.getId(), 0));
            }
            // The other fields are copies of PC controls found by fixed id. One goes into row one
            // at index 1, and two go into row two at index 0 and 1. ControlConvertFieldAp casts
            // each PC control to FieldAp.
            mobListItems.add(ControlConvertFieldAp(formMeta, "6q69iznvHX", layoutFlexAp.getId(), 1));
            FieldAp auditorFieldAp = ControlConvertFieldAp(formMeta, "GnxpBjqGJ5", layoutFlexAp1.getId(), 0);
            mobListItems.add(auditorFieldAp);
            mobListItems.add(ControlConvertFieldAp(formMeta, "mGJPp5Qux7", layoutFlexAp1.getId(), 1));
            // 3. 调整 菜单栏 布局
            MToolbarAp mToolbarAp = (MToolbarAp) mobKeyMap.get("tbmain");
            mToolbarAp.setGrow(0);
            mToolbarAp.setShrink(0);
            mToolbarAp.setItemStyle(1);
            mToolbarAp.setTextStyle(0);

            // 暂存
            MBarItemAp saveBarItemAp = (MBarItemAp) mobKeyMap.get("bar_save");
            // The save button gets a white background, dark text, a 0.5px grey border on all
            // sides, 6px side margins and a 4px radius.
            saveBarItemAp.setBackColor("#ffffff");
            saveBarItemAp.setForeColor("#212121");
            saveBarItemAp.setFontSize(14);
            saveBarItemAp.setRadius("4px");
            Style savebtApStyle = new Style();
            Border saveBarItemAPBorder = new Border();
            saveBarItemAPBorder.setBottom("0.5px_solid_#cccccc");
            saveBarItemAPBorder.setTop("0.5px_solid_#cccccc");
            saveBarItemAPBorder.setLeft("0.5px_solid_#cccccc");
            saveBarItemAPBorder.setRight("0.5px_solid_#cccccc");
            savebtApStyle.setBorder(saveBarItemAPBorder);
            Margin saveBarItemAPMargin = new Margin();
            saveBarItemAPMargin.setLeft("6px");
            saveBarItemAPMargin.setRight("6px");
            savebtApStyle.setMargin(saveBarItemAPMargin);
            saveBarItemAp.setStyle(savebtApStyle);


            // 提交
            MBarItemAp mBarItemAp = new MBarItemAp();
            // A new submit button at index 1 in tbmain, bound to the operation key "submit". It
            // shares the save button's font size, radius and margins but has no border or colours
            // set here.
            mBarItemAp.setId(Uuid16.create().toString());
            mBarItemAp.setKey("bar_submit");
            mBarItemAp.setName(ResManager.getLocaleString("提交", "DynamicComponentAssemble_12", "bos-designer-plugin"));
            mBarItemAp.setOperationKey("submit");
            mBarItemAp.setIndex(1);
            mBarItemAp.setParentId(mToolbarAp.getId());
            mBarItemAp.setFontSize(14);
            mBarItemAp.setRadius("4px");
            Style submitbtApStyle = new Style();
            Margin submitBtApMargin = new Margin();
            submitBtApMargin.setLeft("6px");
            submitBtApMargin.setRight("6px");
            submitbtApStyle.setMargin(submitBtApMargin);
            mBarItemAp.setStyle(submitbtApStyle);
            mobListItems.add(mBarItemAp);
            // 4. 如果存在组织单据特有的属性，布局也需要特殊处理
            // 4.1 组织字段单独一行，原第二行下移
            if (BOS_BILLORGTPL.equals(parentId)) {
                LayoutFlexAp layoutFlexAp2 = createLayoutFlexAp("layoutflexap2", ResManager.getLocaleString("字段布局容器", "DynamicComponentAssemble_11", "bos-designer-plugin"), 1, mobRootId);
                layoutFlexAp2.setStyle(layoutFlexStyle);
                layoutFlexAp1.setIndex(2);
                mobListItems.add(layoutFlexAp2);
                FieldAp orgFieldAp = ControlConvertFieldAp(formMeta, "MwLyMGIJQa", layoutFlexAp2.getId(), 0);
                mobListItems.add(orgFieldAp);
            }
        }
    }

    /**
     * Works on the mobile list metadata of a BillFormAp root and does nothing for other roots.
     * Controls are indexed by id, not key.
     */
    private static void genMobListBillFormTemplate(FormMetadata formMeta, String parentId) {
        if (formMeta == null || formMeta.getRootAp() == null) {
            return;
        }
        FormAp formAp = formMeta.getRootAp();
        if (formAp instanceof BillFormAp) {
            FormMetadata mobListMeta = ((BillFormAp) formAp).getMobListMeta();
            List<ControlAp<?>> mobListItems = mobListMeta.getItems();
            Map<String, ControlAp<?>> mobListMapIdItems = new HashMap<>(mobListItems.size());
            // 调整排序面板 和 过滤面板index 值
            MobFilterSortAp mobfiltersort = null;
            // One pass does several things. It finds mobfiltersort, puts the sort panel at index 0
            // and the first filter panel at index 1 and renames both, and widens the fixed-id card
            // column to 100%.
            for (ControlAp control : mobListMeta.getItems()) {
                mobListMapIdItems.put(control.getId(), control);
                if (control instanceof MobFilterSortAp && "mobfiltersort".equals(control.getId())) {
                    mobfiltersort = (MobFilterSortAp) control;
                } else if (control instanceof MobFilterPanelAp && "mobfilterpanel".equals(control.getId())) {
                    control.setIndex(1);
                    control.setName(ResManager.getLocaleString("过滤项1", "DynamicComponentAssemble_13", "bos-designer-plugin"));
                } else if (control instanceof MobSortPanelAp && "mobsortpanel".equals(control.getId())) {
                    control.setIndex(0);
                    control.setName(ResManager.getLocaleString("排序项1", "DynamicComponentAssemble_14", "bos-designer-plugin"));
                } else if (control instanceof CardListColumnAp && "b1fbc6f800000cac".equals(control.getId())) {
                    ((CardListColumnAp) control).setWidth(new LocaleString("100%"));
                }
            }
            // 卡片行面板 属性设置
            CardRowPanelAp cardRowPanelAp = (CardRowPanelAp) mobListMapIdItems.get("b1fbc6f800000bac");
            cardRowPanelAp.setDirection("column");
            cardRowPanelAp.setWrap(false);
            cardRowPanelAp.setHeight(null);
            cardRowPanelAp.setBackColor("#ffffff");
            Border cardRowBorder = new Border();
            cardRowBorder.setBottom("0px_solid_#e5e5e5");
            cardRowBorder.setLeft("0px_solid_#e5e5e5");
            cardRowBorder.setRight("0px_solid_#e5e5e5");
            cardRowBorder.setTop("0px_solid_#e5e5e5");
            Padding cardRowPadding = new Padding();
            cardRowPadding.setLeft("12px");
            Style cardRowStyle = new Style();
            cardRowStyle.setBorder(cardRowBorder);
            cardRowStyle.setPadding(cardRowPadding);
            cardRowPanelAp.setStyle(cardRowStyle);
            cardRowPanelAp.setShrink(0);
            cardRowPanelAp.setJustifyContent("flex-start");
            cardRowPanelAp.setAlignItems("stretch");
            // 新建过滤面板 MobFilterPanelAp
            MobFilterPanelAp mobfilterpanelap = new MobFilterPanelAp();
            // A second filter panel at index 2, after sort (0) and the first filter (1). Its
            // parent id is an empty string when mobfiltersort was not found.
            mobfilterpanelap.setId(Uuid16.create().toString());
            mobfilterpanelap.setKey("mobfilterpanelap1");
            mobfilterpanelap.setName(ResManager.getLocaleString("过滤项2", "DynamicComponentAssemble_15", "bos-designer-plugin"));
            mobfilterpanelap.setIndex(2);
            mobfilterpanelap.setParentId(mobfiltersort != null ? mobfiltersort.getId() : "");
            mobListItems.add(mobfilterpanelap);
            // 新增 卡片容器面板 CardFlexPanelAp
            String cardflexpanelapParentId = cardRowPanelAp == null ? "b1fbc6f800000bac" : cardRowPanelAp.getId();
            // A column container at index 0 inside the card row. Its 1px bottom border draws a
            // line between list cards; the padding is 11px top, 13px bottom and "12" on the right.
            CardFlexPanelAp cardflexpanelap = new CardFlexPanelAp();
            cardflexpanelap.setId(Uuid16.create().toString());
            cardflexpanelap.setName(ResManager.getLocaleString("卡片布局容器", "DynamicComponentAssemble_16", "bos-designer-plugin"));
            cardflexpanelap.setKey("cardflexpanelap");
            cardflexpanelap.setIndex(0);
            cardflexpanelap.setParentId(cardflexpanelapParentId);
            Style cardflexpanelapStyle = new Style();
            Padding cardflexpanelapPadding = new Padding();
            cardflexpanelapPadding.setBottom("13px");
            cardflexpanelapPadding.setTop("11px");
            cardflexpanelapPadding.setRight("12");
            cardflexpanelapStyle.setPadding(cardflexpanelapPadding);
            Border cardflexpanelapBorder = new Border();
            cardflexpanelapBorder.setBottom("1px_solid_#e5e5e5");
            cardflexpanelapStyle.setBorder(cardflexpanelapBorder);
            cardflexpanelap.setStyle(cardflexpanelapStyle);
            cardflexpanelap.setDirection("column");
            cardflexpanelap.setWrap(false);
            cardflexpanelap.setJustifyContent("flex-start");
            cardflexpanelap.setAlignItems("stretch");
            mobListItems.add(cardflexpanelap);
            // 设置节点 【编号】 样式和修改父节点ID
            CardListColumnAp billNoAp = (CardListColumnAp) mobListMapIdItems.get("b1fbc6f800000cac");
            // The billno column moves into the new card container. It gets a 16 font size, dark
            // colours, a 5px bottom margin and no title, and its width and height are cleared so
            // the container sizes it.
            if (billNoAp != null) {
                billNoAp.setParentId(cardflexpanelap.getId());
                billNoAp.setFontSize(16);
                billNoAp.setForeColor("#212121");
                Style billNoStyle = new Style();
                Margin billNoMargin = new Margin();
                billNoMargin.setBottom("5px");
                billNoStyle.setMargin(billNoMargin);
                billNoAp.setStyle(billNoStyle);
                billNoAp.setShrink(0);
                billNoAp.setAutoTextWrap(true);
                billNoAp.setFieldFontSize(16);
                billNoAp.setFieldForeColor("#212121");
                billNoAp.setWidth(null);
                billNoAp.setHeight(null);
                billNoAp.setShowTitle(false);
            }
            // 增加节点： 单据状态
            mobListItems.add(createCardListColumnAp("cardlistcolumnap1", ResManager.getLocaleString("单据状态", "DynamicComponentAssemble_17", "bos-designer-plugin"), 1, cardflexpanelap.getId(), "billstatus"));
            // 增加节点： 创建人/组织
            if (BOS_BILLTPL.equals(parentId)) {
                // The status column is added at index 1. The index 2 column shows creator.name for
                // BOS_BILLTPL or org.name for BOS_BILLORGTPL; any other parent gets no index 2
                // column.
                mobListItems.add(createCardListColumnAp("cardlistcolumnap2", ResManager.getLocaleString("创建人.姓名", "DynamicComponentAssemble_18", "bos-designer-plugin"), 2, cardflexpanelap.getId(), "creator.name"));
            } else if (BOS_BILLORGTPL.equals(parentId)) {
                mobListItems.add(createCardListColumnAp("cardlistcolumnap2", ResManager.getLocaleString("组织.名称", "DynamicComponentAssemble_19", "bos-designer-plugin"), 2, cardflexpanelap.getId(), "org.name"));
            }
        }
    }

    /**
     * The field id is set to the control's own fresh id, so the matching property must use that
     * id. Every control made here is hidden.
     */
    private static EntryFieldAp createEntryFieldAp(String key, LocaleString name, int index, String parentId) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(Uuid16.create().toString());
        fieldAp.setFieldId(fieldAp.getId());
        fieldAp.setKey(key);
        fieldAp.setName(name);
        fieldAp.setIndex(index);
        fieldAp.setParentId(parentId);
        fieldAp.setHidden(true);
        return fieldAp;
    }

    /**
     * Builds a small grey list column: size 14 text, no title, no grow or shrink, bound to the
     * list field path given in listFieldId.
     */
    private static CardListColumnAp createCardListColumnAp(String key, LocaleString name, int index, String parentId, String listFieldId) {
        CardListColumnAp columnAp = new CardListColumnAp();
        columnAp.setId(Uuid16.create().toString());
        columnAp.setKey(key);
        columnAp.setName(name);
        columnAp.setIndex(index);
        columnAp.setParentId(parentId);
        columnAp.setListFieldId(listFieldId);
        columnAp.setFontSize(14);
        columnAp.setGrow(0);
        columnAp.setShrink(0);
        columnAp.setFieldFontSize(14);
        columnAp.setForeColor("#999999");
        columnAp.setFieldForeColor("#999999");
        columnAp.setShowTitle(false);
        return columnAp;
    }

    /**
     * A flex row that neither grows nor shrinks, so its height follows its fields.
     */
    private static LayoutFlexAp createLayoutFlexAp(String key, LocaleString name, int index, String parentId) {
        LayoutFlexAp layoutFlexAp = new LayoutFlexAp();
        layoutFlexAp.setKey(key);
        layoutFlexAp.setId(Uuid16.create().toString());
        layoutFlexAp.setName(name);
        layoutFlexAp.setIndex(index);
        layoutFlexAp.setGrow(0);
        layoutFlexAp.setParentId(parentId);
        layoutFlexAp.setShrink(0);
        return layoutFlexAp;
    }

    /**
     * Copies the key, name and field id of the PC control with the given id into a new mobile
     * FieldAp with a fresh id. The PC control must exist and be a FieldAp, or the cast fails.
     */
    private static FieldAp ControlConvertFieldAp(FormMetadata formMeta, String id, String parentId, int index) {
        ControlAp control = formMeta.getItem(id);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(Uuid16.create().toString());
        fieldAp.setKey(control.getKey());
        fieldAp.setName(control.getName());
        fieldAp.setFieldId(((FieldAp) control).getFieldId());
        fieldAp.setParentId(parentId);
        fieldAp.setIndex(index);
        fieldAp.setMobFieldPattern(1);
        return fieldAp;
    }

    /**
     * 添加权限项
     */
    private static void addPermissionItems(EntityMetadata entityMeta) {
        // Uses the entity's own ISV. If that is blank, it falls back to the current ISV from
        // ISVService.
        String currentIsv = entityMeta.getIsv();
        if (StringUtils.isBlank(currentIsv)) {
            currentIsv = ISVService.getISVInfo().getId();
        }
        // Seven fixed permission item ids. The ones the root entity already has are removed, so
        // only missing items are added.
        List<String> permItemIds = new ArrayList<>(10);
        permItemIds.add("2NJ5SR4NUEJ=");
        permItemIds.add("2NJ5VA7D2ONF");
        permItemIds.add("2NJ5W8AA040D");
        permItemIds.add("2NJ5XVVCMBCL");
        permItemIds.add("2NJ5YJOIS+MJ");
        permItemIds.add("2NJ5ZK67OB2T");
        permItemIds.add("2NJ6+I0X0CJ8");
        int size = 0;
        List<PermissionItem> permissionItems = entityMeta.getRootEntity().getPermissionItems();
        // size starts from the existing item count, so new indexes continue after it. For example,
        // three existing items with one match add six items indexed "3" to "8". An empty list
        // leaves size at 0, giving "0" to "6".
        if (!CollectionUtils.isEmpty(permissionItems)) {
            List<String> permissionItemIds = permissionItems.stream().map(PermissionItem::getItemId).collect(Collectors.toList());
            permItemIds.removeAll(permissionItemIds);
            size = permissionItems.size();
        }
        // Each item gets a string index and the chosen ISV, and is appended to the root entity's
        // live list.
        for (String itemId : permItemIds) {
            PermissionItem permissionItem = new PermissionItem();
            permissionItem.setItemId(itemId);
            permissionItem.setIndex(String.valueOf(size++));
            permissionItem.setIsv(currentIsv);
            permissionItems.add(permissionItem);
        }
    }

    /**
     * 添加操作
     */
    private static void addOperations(EntityMetadata entityMeta) {
        // 需启用操作日志的已有操作
        List<String> operationIds = new ArrayList<>(10);
        // These three existing operations get logging turned on. The one with the second id is
        // also renamed to the cloud-print caption.
        operationIds.add("f8f9e162000001ac");
        operationIds.add("f2843bab00012dac");
        operationIds.add("5dbe943a000010ac");

        List<Operation> operations = entityMeta.getRootEntity().getOperations();
        // Only operations already on the root entity are changed. A listed id that is absent is
        // simply skipped.
        for (Operation operation : operations) {
            if ("f2843bab00012dac".equals(operation.getId())) {
                operation.setName(ResManager.getLocaleString("云打印", "DynamicComponentAssemble_26", "bos-designer-plugin"));
            }
            if (operationIds.contains(operation.getId())) {
                operation.setLogEnable(true);
            }
        }

        // Four new operations follow, each with a fresh id, logging on and a key equal to its
        // type. Their keys match the dropdown operation keys built in createBarItemAp. Only
        // localprint gets a permission item, with a fixed item id and index "0".
        Operation localPrint = new Operation();
        localPrint.setId(Uuid16.create().toString());
        localPrint.setOperationType("localprint");
        localPrint.setName(ResManager.getLocaleString("本地打印", "DynamicComponentAssemble_20", "bos-designer-plugin"));
        localPrint.setKey("localprint");
        localPrint.setLogEnable(true);
        PermissionItem permissionItem = new PermissionItem();
        permissionItem.setItemId("4730fc9e000000ac");
        permissionItem.setIndex("0");
        localPrint.setPermissionItem(permissionItem);
        operations.add(localPrint);

        Operation printExportExcel = new Operation();
        printExportExcel.setId(Uuid16.create().toString());
        printExportExcel.setOperationType("printexportexcel");
        printExportExcel.setName(ResManager.getLocaleString("打印导出Excel", "DynamicComponentAssemble_22", "bos-designer-plugin"));
        printExportExcel.setKey("printexportexcel");
        printExportExcel.setLogEnable(true);
        operations.add(printExportExcel);

        Operation selectTplPrint = new Operation();
        selectTplPrint.setId(Uuid16.create().toString());
        selectTplPrint.setOperationType("selecttplprint");
        selectTplPrint.setName(ResManager.getLocaleString("选择模板打印", "DynamicComponentAssemble_23", "bos-designer-plugin"));
        selectTplPrint.setKey("selecttplprint");
        selectTplPrint.setLogEnable(true);
        operations.add(selectTplPrint);

        Operation listPrintPreview = new Operation();
        listPrintPreview.setId(Uuid16.create().toString());
        listPrintPreview.setOperationType("listprintpreview");
        listPrintPreview.setName(ResManager.getLocaleString("列表打印预览", "DynamicComponentAssemble_24", "bos-designer-plugin"));
        listPrintPreview.setKey("listprintpreview");
        listPrintPreview.setLogEnable(true);
        operations.add(listPrintPreview);
    }

    /**
     * Builds a print button for the "printpreview" operation. It has six switchable dropdown items
     * at indexes 1 to 6, for localprint, print, printexportexcel, selecttplprint, listprintpreview
     * and printsetting. The button and every item share one visibility list of form states.
     */
    private static BarItemAp createBarItemAp(String parentId, int index, String key) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setId(Uuid16.create().toString());
        barItemAp.setIndex(index);
        barItemAp.setVisible("init,new,edit,view,submit,audit");
        barItemAp.setName(ResManager.getLocaleString("打印", "DynamicComponentAssemble_25", "bos-designer-plugin"));
        barItemAp.setOperationKey("printpreview");
        barItemAp.setKey(key);
        barItemAp.setOperationStyle(0);
        barItemAp.setParentId(parentId);
        // The variable names skip _2, but the item indexes run 1 to 6 without a gap.
        List<DropdownItem> dropdownItems = new ArrayList<>(6);
        DropdownItem dropdownItem_0 = new DropdownItem();
        dropdownItem_0.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_0.setIndex(1);
        dropdownItem_0.setTitle(ResManager.getLocaleString("本地打印", "DynamicComponentAssemble_20", "bos-designer-plugin"));
        dropdownItem_0.setOperationKey("localprint");
        dropdownItem_0.setIsSwitch(true);
        dropdownItem_0.setId(Uuid16.create().toString());
        dropdownItem_0.setKey("localprint");
        dropdownItems.add(dropdownItem_0);

        DropdownItem dropdownItem_1 = new DropdownItem();
        dropdownItem_1.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_1.setIndex(2);
        dropdownItem_1.setTitle(ResManager.getLocaleString("云打印", "DynamicComponentAssemble_26", "bos-designer-plugin"));
        dropdownItem_1.setOperationKey("print");
        dropdownItem_1.setIsSwitch(true);
        dropdownItem_1.setId(Uuid16.create().toString());
        dropdownItem_1.setKey("print");
        dropdownItems.add(dropdownItem_1);

        DropdownItem dropdownItem_3 = new DropdownItem();
        dropdownItem_3.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_3.setIndex(3);
        dropdownItem_3.setTitle(ResManager.getLocaleString("打印导出Excel", "DynamicComponentAssemble_22", "bos-designer-plugin"));
        dropdownItem_3.setOperationKey("printexportexcel");
        dropdownItem_3.setIsSwitch(true);
        dropdownItem_3.setId(Uuid16.create().toString());
        dropdownItem_3.setKey("printexportexcel");
        dropdownItems.add(dropdownItem_3);

        DropdownItem dropdownItem_4 = new DropdownItem();
        dropdownItem_4.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_4.setIndex(4);
        dropdownItem_4.setTitle(ResManager.getLocaleString("选择模板打印", "DynamicComponentAssemble_23", "bos-designer-plugin"));
        dropdownItem_4.setOperationKey("selecttplprint");
        dropdownItem_4.setIsSwitch(true);
        dropdownItem_4.setId(Uuid16.create().toString());
        dropdownItem_4.setKey("selecttplprint");
        dropdownItems.add(dropdownItem_4);

        DropdownItem dropdownItem_5 = new DropdownItem();
        dropdownItem_5.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_5.setIndex(5);
        dropdownItem_5.setTitle(ResManager.getLocaleString("列表打印预览", "DynamicComponentAssemble_24", "bos-designer-plugin"));
        dropdownItem_5.setOperationKey("listprintpreview");
        dropdownItem_5.setIsSwitch(true);
        dropdownItem_5.setId(Uuid16.create().toString());
        dropdownItem_5.setKey("listprintpreview");
        dropdownItems.add(dropdownItem_5);

        DropdownItem dropdownItem_6 = new DropdownItem();
        dropdownItem_6.setVisible("init,new,edit,view,submit,audit");
        dropdownItem_6.setIndex(6);
        dropdownItem_6.setTitle(ResManager.getLocaleString("打印设置", "DynamicComponentAssemble_27", "bos-designer-plugin"));
        dropdownItem_6.setOperationKey("printsetting");
        dropdownItem_6.setIsSwitch(true);
        dropdownItem_6.setId(Uuid16.create().toString());
        dropdownItem_6.setKey("printsetting");
        dropdownItems.add(dropdownItem_6);

        // The items are appended to the button's own dropdown list rather than replacing it.
        barItemAp.getDropdownItems().addAll(dropdownItems);
        return barItemAp;
    }

    private static void addOperationsBarItemAp(FormMetadata formMeta) {
        // Removes the fixed-id controls from the form items and from the list metadata items;
        // removeIf does nothing when they are absent. Both casts assume the root is a BillFormAp.
        formMeta.getItems().removeIf(item -> "Owaosp9pGa".equals(item.getId()));
        ((BillFormAp) formMeta.getRootAp()).getListMeta().getItems().removeIf(item -> "0orqfYwYh3".equals(item.getId()));
        // 表单
        BarItemAp formBarItemAp = createBarItemAp("KEFmJcZ1zW", 7, "bar_print");
        // 列表
        BarItemAp listBarItemAp = createBarItemAp("_toolbar_", 4, "tblprint");
        // The form button goes under toolbar KEFmJcZ1zW at index 7 with key bar_print. The list
        // button goes under "_toolbar_" at index 4 with key tblprint.
        formMeta.getItems().add(formBarItemAp);
        ((BillFormAp) formMeta.getRootAp()).getListMeta().getItems().add(listBarItemAp);

    }

}
