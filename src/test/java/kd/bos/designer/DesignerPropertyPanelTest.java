/*
 * Drives the designer page's property panel, palette drops and control-combination events through
 * scripts and checks what they leave in the output: shown forms, client calls, messages, property
 * sets, cache entries and saved rows. Most tests build their actions with the click, update, embed
 * and comb helpers and read client-call payloads with arg. Settings, data and sql rows in the seed
 * stand in for domain models, permissions and stored tables.
 */
package kd.bos.designer;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

/** The designer page's property panel, palette and control-combination events on AbstractFormDesignerPlugin. */
class DesignerPropertyPanelTest {
    /**
     * The form id every script here runs on.
     */
    private static final String PAGE = "abstractformdesignerplugin";

    /** A designer page script: page cache, seed entries (after "seed:{") and actions. */
    private static Map<String, Object> designer(String cache, String seed, String actions) {
        // Params are fixed at bizappid app1 and bizext ext1, which the editor tests expect to see
        // forwarded; cache and seed are passed as bare entries, and empty strings give empty
        // objects.
        return run(PAGE, "{params:{bizappid:'app1',bizext:'ext1'},cache:{" + cache + "},seed:{" + seed + "},actions:[" + actions + "]}");
    }

    private static String click(String item, String prop, String param) {
        // For example, click("F1","Tip","value:'hi'") yields a propertyClick on F1 with metaType
        // formmeta and param {value:'hi'}.
        return "{do:'propertyClick',itemId:'" + item + "',metaType:'formmeta',propertyName:'" + prop + "',param:{" + param + "}}";
    }

    @Test
    void aPropertyClickOpensTheEditorOfTheDomainModelWithTheDesignerContext() {
        // The editor is looked up in domainModels by the cached modelType, the item's _Type_
        // TextField and the property Tip. It opens modally with callback propertyEdit; the cached
        // openformid becomes parentFormId.
        Map<String, Object> out = designer("modelType:'BillFormModel',openformid:'bd_x'",
            "settings:{domainModels:{BillFormModel:{TextField:[{propertyName:'Tip',editor:{formId:'ide_tip',extenddata:{type:'item'}}}]}}}",
            click("F1", "Tip", "value:'hi',item:{_Type_:'TextField',Id:'F1'},context:[[{Id:'F1'}]]"));
        assertEquals("ide_tip", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals("propertyEdit", at(out, "view.shownForms[0].callBack"));
        Map<String, Object> params = at(out, "view.shownForms[0].params");
        assertEquals("F1", params.get("itemId"));
        assertEquals("BillFormModel", params.get("modelType"));
        assertEquals("hi", params.get("value"));
        assertEquals("app1", params.get("bizappid"));
        assertEquals("ext1", params.get("bizext"));
        assertEquals("bd_x", at(out, "view.shownForms[0].details.parentFormId"));
        // The cached PropEventArgs keeps the context's item list as item, which the editor's
        // return relies on.
        Map<String, Object> cached = JSON.parseObject(at(out, "view.cache.PropEventArgs"));
        assertEquals("[{\"Id\":\"F1\"}]", cached.get("item").toString());
    }

    @Test
    void theStandardFieldListOpensAsALookupAndKeepsTheReferenceToDelete() {
        // listFormConfig sends bos_devpn_stanardfield to the list std_f7. The string 'true' for
        // multiSelect arrives as a boolean, and the width is 960px though the form gives none.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "settings:{listFormConfig:{bos_devpn_stanardfield:{f7ListFormId:'std_f7'}}}",
            click("F1", "RefField", "form:{formId:'bos_devpn_stanardfield',showType:'ListType',multiSelect:'true',modeltype:'M',height:'300px'},"
                + "context:[[{Id:'F0',RefField:'r0'},{Id:'F1',RefField:'r1'}]]"));
        assertEquals("std_f7", at(out, "view.shownForms[0].formId"));
        assertEquals("FieldEdit", at(out, "view.shownForms[0].params.selectaction"));
        assertEquals("M", at(out, "view.shownForms[0].params.modeltype"));
        assertEquals(Map.of("billFormId", "bos_devpn_stanardfield", "multiSelect", true, "lookUp", true, "width", "960px", "height", "300px"),
            Map.of("billFormId", at(out, "view.shownForms[0].details.billFormId"), "multiSelect", at(out, "view.shownForms[0].details.multiSelect"),
                "lookUp", at(out, "view.shownForms[0].details.lookUp"), "width", at(out, "view.shownForms[0].details.width"),
                "height", at(out, "view.shownForms[0].details.height")));
        // delref keeps the RefField of the clicked item F1 (r1, not F0's r0) and records MetaType
        // entitymeta although the click used formmeta.
        assertEquals(Map.of("RefField", "r1", "ItemId", "F1", "MetaType", "entitymeta"), JSON.parseObject(at(out, "view.cache.delref")));
    }

    @Test
    void theOpenRulesFollowTheEditorAndTheProperty() {
        // Four clicks show three forms, so the fourth, a Del on Plugins, opens nothing. The
        // modelver client param comes from domainModelVersion '9'.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "settings:{domainModelVersion:'9'}",
            click("F1", "MustInputCondition", "form:{formId:'ide_custctrlconfig',designermodeltype:'BillFormModel'},context:[[]]") + ","
            + click("F1", "Plugins", "form:{formId:'ide_report_plugin'},context:[[]]") + ","
            + click("F1", "BasdataNumber", "form:{formId:'ide_x',showType:'ListType',multiSelect:true,listStyle:'s'},context:[[]]") + ","
            + click("F1", "Plugins", "form:{formId:'ide_plugins'},type:'Del',context:[[]]"));
        List<Object> shown = at(out, "view.shownForms");
        assertEquals(3, shown.size());
        assertEquals("必录条件设置", at(out, "view.shownForms[0].caption"));
        assertEquals(Map.of("modelType", "BillFormModel", "modelver", "9"), at(out, "view.shownForms[0].details.clientParams"));
        assertEquals(true, at(out, "view.shownForms[0].details.showFullScreen"));
        assertEquals("true", at(out, "view.shownForms[1].params.hideJava"));
        // A ListType form with multiSelect true and a listStyle opens bos_list as a non-lookup,
        // single-select list with rights checked.
        assertEquals("bos_list", at(out, "view.shownForms[2].formId"));
        assertEquals(false, at(out, "view.shownForms[2].details.lookUp"));
        assertEquals(false, at(out, "view.shownForms[2].details.multiSelect"));
        assertEquals(true, at(out, "view.shownForms[2].details.hasRight"));
    }

    @Test
    void theEditorsReturnGoesToSetPropertyAndClearsTheCachedEvent() {
        // The first return carries null data and sets nothing; the second carries two rows. A null
        // return leaves the cached event in place, as the second run shows.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "",
            click("F1", "Tip", "form:{formId:'ide_tip'},context:[]") + ",{do:'returnFromChild',form:'ide_tip',data:null},"
            + click("F1", "Tip", "form:{formId:'ide_tip2'},context:[]") + ",{do:'returnFromChild',form:'ide_tip2',data:[{itemId:'F1',"
            + "metaType:'formmeta',propertyName:'Tip',value:'x'},{itemId:'F2',metaType:'formmeta',propertyName:'Tip',value:'y'}]}");
        List<Object> sets = at(out, "view.controls.formdesigner.properties");
        // Both returned rows go into a single property set, a list whose element 1 holds F2's
        // value y.
        assertEquals(1, sets.size());
        assertEquals("y", ((Map<?, ?>) ((List<?>) at(out, "view.controls.formdesigner.properties[0]")).get(1)).get("value"));
        assertNull(at(out, "view.cache.PropEventArgs"));
        Map<String, Object> open = designer("modelType:'BillFormModel'", "",
            click("F1", "Tip", "form:{formId:'ide_tip'},context:[]") + ",{do:'returnFromChild',form:'ide_tip',data:null}");
        assertTrue(((String) at(open, "view.cache.PropEventArgs")).contains("\"propertyName\":\"Tip\""));
    }

    @Test
    void theDefaultHiddenFieldsEditorAndTheFieldPickerRunFromThePropertyPanel() {
        // The script is read from example/scripts under the working directory, so the test must
        // run from the project root.
        Map<String, Object> out = run(PAGE, exampleScript("editors-from-panel.json"));
        assertEquals("No;", at(out, "view.controls.formdesigner.properties[0].alias"));
        assertEquals("billdate", at(out, "view.controls.formdesigner.properties[0].value[1].FieldName"));
        assertEquals("billno", at(out, "view.controls.formdesigner.properties[1].id"));
        assertEquals(true, at(out, "view.shownForms[1].view.closed"));
    }

    /**
     * Six rule action types: the four without a prefix have serviceTypes 1, the two CardE_ ones
     * serviceTypes 2. controlType 2 marks the ones whose tree lists containers such as panel.
     */
    private static final String RULE_TYPES = "formRuleActionTypes:[{id:'SetVisibleAction',metaType:'formmeta',controlType:2,serviceTypes:1},"
        + "{id:'SetValueAction',metaType:'formmeta',controlType:1,serviceTypes:1},{id:'SetFieldFmtAction',metaType:'formmeta',controlType:1,"
        + "serviceTypes:1},{id:'LockAction',metaType:'entitymeta',controlType:1,serviceTypes:1},{id:'CardE_SetVisible',metaType:'formmeta',"
        + "controlType:2,serviceTypes:2},{id:'CardE_SetValue',metaType:'formmeta',controlType:1,serviceTypes:2}]";

    /**
     * Layout of bill bd_x: panel P1 holds billno's FieldAp, entry N1 holds qty, and card entry C1
     * nests view, row and the amt field.
     */
    private static final String FORM = "[{_Type_:'BillFormAp',Id:'E1',Key:'bd_x',Name:'Bill X'},{_Type_:'FlexPanelAp',Id:'P1',Key:'panel',"
        + "Name:'Panel',ParentId:'E1'},{_Type_:'FieldAp',Id:'A1',Key:'billno',Name:'No',FieldId:'F1',ParentId:'P1'},{_Type_:'EntryAp',Id:'N1',EntryId:'N1',"
        + "Key:'entryentity',Name:'Lines',ParentId:'E1'},{_Type_:'EntryFieldAp',Id:'A2',Key:'qty',Name:'Qty',FieldId:'F2',ParentId:'N1'},"
        + "{_Type_:'CardEntryAp',Id:'C1',Key:'cards',Name:'Cards',ParentId:'E1'},{_Type_:'CardEntryViewAp',Id:'V1',Key:'view',ParentId:'C1'},"
        + "{_Type_:'CardEntryRowAp',Id:'W1',Key:'row',ParentId:'V1'},{_Type_:'CardEntryFieldAp',Id:'A3',Key:'amt',Name:'Amt',FieldId:'F3',ParentId:'W1'}]";

    /**
     * Entity fields of bd_x: billno, basedata org and decimal total in the header, qty and
     * attachment count atts in entryentity, amt in card entry C1.
     */
    private static final String ENTITY = "[{_Type_:'BillEntity',Id:'E1',Key:'bd_x',Name:'Bill X'},{_Type_:'TextField',Id:'F1',Key:'billno',"
        + "Name:'No',ParentId:'E1'},{_Type_:'BasedataField',Id:'F9',Key:'org',ParentId:'E1'},{_Type_:'DecimalField',Id:'F0',Key:'total',"
        + "Name:'Total',ParentId:'E1'},{_Type_:'EntryEntity',Id:'N1',Key:'entryentity',Name:'Lines',ParentId:'E1'},{_Type_:'DecimalField',"
        + "Id:'F2',Key:'qty',Name:'Qty',ParentId:'N1'},{_Type_:'AttachmentCountField',Id:'F4',Key:'atts',ParentId:'N1'},{_Type_:'EntryEntity',"
        + "Id:'C1',Key:'cards',Name:'Cards',ParentId:'E1'},{_Type_:'DecimalField',Id:'F3',Key:'amt',Name:'Amt',ParentId:'C1'}]";

    @Test
    void frontEndRulesSendTheTargetTreesOfEachActionType() {
        // Each of the three clicks sends one setDesignerRulesData call, whose payload arg reads in
        // click order.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "settings:{" + RULE_TYPES + "}",
            click("N1", "FrontEndRules", "context:[" + FORM + "," + ENTITY + ",[{_Type_:'EntryAp',Id:'N1'}]]") + ","
            + click("A1", "FrontEndRules", "context:[" + FORM + "," + ENTITY + ",[{_Type_:'FieldAp',Id:'A1'}]]") + ","
            + click("C1", "FrontEndRules", "context:[" + FORM + "," + ENTITY + ",[{_Type_:'CardEntryAp',Id:'C1'}]]"));
        assertEquals("setDesignerRulesData", at(out, "view.clientCalls[0].args[1]"));
        // Clicking entry N1 offers the three formmeta types with serviceTypes 1; LockAction, of
        // entitymeta, is left out.
        Map<String, Object> entry = arg(out, 0);
        assertEquals(Map.of("SetVisibleAction", "SetVisibleAction", "SetValueAction", "SetValueAction", "SetFieldFmtAction", "SetFieldFmtAction"),
            entry.get("controls"));
        // The SetValueAction tree holds only entryentity, with qty under it; the action tree has
        // three children, and the entry, third, holds qty.
        assertEquals("qty", at(entry, "treemap.SetValueAction.children[0].children[0].id"));
        assertEquals(1, ((List<?>) at(entry, "treemap.SetValueAction.children")).size());
        assertEquals("panel", at(entry, "treemap.SetVisibleAction.children[0].id"));
        assertEquals(true, at(entry, "treemap.SetVisibleAction.isOpened"));
        assertEquals("billno", at(entry, "action.children[0].id"));
        assertEquals("qty", at(entry, "action.children[2].children[0].id"));
        assertEquals(3, ((List<?>) at(entry, "action.children")).size());
        // Clicking field A1 drops SetFieldFmtAction, and its SetValueAction tree is rooted at
        // bd_x; the action tree starts billno, total.
        Map<String, Object> field = arg(out, 1);
        assertEquals(Map.of("SetVisibleAction", "SetVisibleAction", "SetValueAction", "SetValueAction"), field.get("controls"));
        assertEquals("bd_x", at(field, "treemap.SetValueAction.id"));
        assertEquals(List.of("billno", "total"), List.of(at(field, "action.children[0].id"), at(field, "action.children[1].id")));
        // On card entry C1 the serviceTypes 2 types apply, keyed without their CardE_ prefix;
        // longText joins entry name, field name and key, as Cards.Amt(amt).
        Map<String, Object> card = arg(out, 2);
        assertEquals(Map.of("SetVisible", "SetVisible", "SetValue", "SetValue"), card.get("controls"));
        assertEquals("cards", at(card, "treemap.SetValue.children[0].id"));
        assertEquals("amt", at(card, "treemap.SetValue.children[0].children[0].id"));
        assertEquals("Cards.Amt(amt)", at(card, "treemap.SetValue.children[0].children[0].longText"));
    }

    @Test
    void theFormulaTreeOfAnEntryFieldHoldsItsEntrysNumericFields() {
        // The second ExecuteActions click has action 'other' and sends nothing, so only one call
        // is recorded.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "",
            click("A2", "ExecuteActions", "action:'updateField',context:[" + FORM + "," + ENTITY + ",[{_Type_:'EntryFieldAp',Id:'A2',ParentId:'N1'}]]")
            + "," + click("A2", "ExecuteActions", "action:'other',context:[]"));
        List<Object> calls = at(out, "view.clientCalls");
        assertEquals(1, calls.size());
        assertEquals("setFormulaData", at(out, "view.clientCalls[0].args[1]"));
        // The formula tree holds only A2's entry, entryentity, with qty as its only child, so the
        // attachment count atts is left out; the action tree starts with billno.
        Map<String, Object> data = arg(out, 0);
        assertEquals("entryentity", at(data, "treenode.children[0].id"));
        assertEquals(1, ((List<?>) at(data, "treenode.children")).size());
        assertEquals(List.of(Map.of("id", "qty")), List.of(Map.of("id", at(data, "treenode.children[0].children[0].id"))));
        assertEquals(1, ((List<?>) at(data, "treenode.children[0].children")).size());
        assertEquals("billno", at(data, "action.children[0].id"));
    }

    private static String update(String event, String prop, String param) {
        // Targets root entity E1 with metaType entitymeta; event picks the action, such as
        // propertyUpdate or openEmbedForm.
        return "{do:'" + event + "',itemId:'E1',metaType:'entitymeta',propertyName:'" + prop + "',param:{" + param + "}}";
    }

    /**
     * Opens the context array with the root entity and its first list; callers append the second
     * list and the closing bracket.
     */
    private static final String ROOT = "context:[[{Id:'E1',Key:'bd_x',dbRoute:'sys'}],";

    @Test
    void aTableNameIsCheckedForThePrefixDuplicatesAndBoundTables() {
        // currentIsv abc sets the required prefix tk_abc_. tk_abc_t is bound to bd_o and to bd_m,
        // the number t_meta_formdesign gives for the form's master M0.
        Map<String, Object> out = designer("", "settings:{currentIsv:'abc'},data:{bos_formmeta:[{id:'E1',number:'bd_x',masterid:'M0',"
            + "inheritpath:'P1'}]},sql:{t_meta_formdesign:[{fid:'M0',fnumber:'bd_m'}],t_meta_mainentityinfo:[{fid:'bd_o',ftablename:'tk_abc_t'},"
            + "{fid:'bd_m',ftablename:'tk_abc_t'},{fid:'bd_x',ftablename:'tk_abc_t2'}],t_meta_mainentityinfo_l:[{fid:'bd_o',flocaleid:'zh_CN',"
            + "fname:'Other'},{fid:'bd_m',flocaleid:'zh_CN',fname:'Master'}]}",
            update("propertyUpdate", "TableName", "value:'t_demo'," + ROOT + "[]]") + ","
            + update("propertyUpdate", "TableName", "value:'tk_abc_d'," + ROOT + "[{Key:'a',Name:'A',TableName:'tk_abc_d'},{Key:'b',Name:'B',"
                + "TableName:'TK_ABC_D'}]]") + ","
            + update("openEmbedForm", "TableName", "value:'tk_abc_t'," + ROOT + "[]]") + ","
            + update("propertyUpdate", "TableName", "value:'T_ISV_XXX'," + ROOT + "[]]") + ","
            + update("propertyUpdate", "TableName", "value:'tk_abc_t2'," + ROOT + "[]]"));
        List<Map<String, Object>> msgs = at(out, "view.messages");
        // Five updates raise three messages: a prefix error for t_demo, a duplicate between A and
        // B, whose names differ only in case, and a bound table naming only Other.
        assertEquals(3, msgs.size());
        assertEquals("表名“t_demo”不符合规范：“tk_abc_”，请修改。表名规范：tk_{开发商标识}_{系统标识+名称}。示例：tk_abc_demo_bill。", msgs.get(0).get("text"));
        assertEquals("当前元数据内A“a”、B“b”表名重复。", msgs.get(1).get("text"));
        assertEquals("当前物理表已绑定元数据“Other”。", msgs.get(2).get("text"));
    }

    @Test
    void thePrefixRuleIsSkippedForStandardDigitOrSwitchedOffDevelopersAndAnExistingTableWarns() {
        // t_bas_userconfig lacks the tk_abc_ prefix, so each case shows whether the prefix rule
        // applies.
        String updates = update("propertyUpdate", "TableName", "value:'t_bas_userconfig'," + ROOT + "[]]");
        String seed = "data:{bos_formmeta:[{id:'E1',number:'bd_x'}]},settings:{";
        // isv kd is listed in isvStandardRule, so the prefix is not checked and only the
        // existing-table warning remains.
        assertEquals("当前物理表已存在，请确认是否使用现有表，如需创建表，请重新指定表名。",
            at(designer("", seed + "currentIsv:'kd',isvStandardRule:['kd']}", updates), "view.messages[0].text"));
        // An isv starting with a digit, and designer_isv_check set to false, each leave exactly
        // one message.
        assertEquals(1, ((List<?>) at(designer("", seed + "currentIsv:'1x'}", updates), "view.messages")).size());
        assertEquals(1, ((List<?>) at(designer("", seed + "currentIsv:'abc',publicParameters:{designer_isv_check:false}}", updates),
            "view.messages")).size());
        // When the table is bound to bd_x itself, written in upper case, no message is given.
        Map<String, Object> bound = designer("", seed + "currentIsv:'kd',isvStandardRule:['kd']},sql:{t_meta_mainentityinfo:[{fid:'bd_x',"
            + "ftablename:'T_BAS_USERCONFIG'}]}", updates);
        assertEquals(List.of(), at(bound, "view.messages"));
    }

    @Test
    void aBasedataTypeUsedAsAnotherFieldsOrgIsRevertedToTheOrgEntity() {
        // F2, F5 and F3 all name F1 as OrgFieldId; F3 is also the EntryFieldAp in the first
        // context list.
        String ctx = ",context:[[{_Type_:'EntryFieldAp',Id:'F3'}],[{Id:'F2',Name:'Buyer',OrgFieldId:'F1'},{Id:'F5',Key:'seller',OrgFieldId:'F1'},"
            + "{Id:'F3',Name:'Line',OrgFieldId:'F1'},{Id:'F4',OrgFieldId:'F9'}]]";
        Map<String, Object> out = designer("", "", "{do:'propertyUpdate',itemId:'F1',metaType:'entitymeta',propertyName:'BaseEntityId',"
            + "param:{value:'bd_customer'" + ctx + "}},{do:'propertyUpdate',itemId:'F1',metaType:'entitymeta',propertyName:'BaseEntityId',"
            + "param:{value:'73f9bf0200001dac'" + ctx + "}},{do:'propertyUpdate',itemId:'F3',metaType:'entitymeta',propertyName:'BaseEntityId',"
            + "param:{value:'bd_customer'" + ctx + "}}");
        // The message names Buyer and seller, using Name or else Key, joined with 、; F3 is not
        // among them.
        assertEquals("Buyer、seller，正在使用该字段作为使用组织，请先修改这些字段的“使用组织”属性再调整该字段的“基础资料类型”属性。",
            at(out, "view.messages[0].text"));
        assertEquals("error", at(out, "view.messages[0].type"));
        assertEquals(1, ((List<?>) at(out, "view.messages")).size());
        // The only property set restores F1's BaseEntityId to the id the second update sets, with
        // an empty alias. That update, and the one on F3, which no field uses as its org, raise
        // nothing.
        assertEquals(Map.of("itemId", "F1", "metaType", "entitymeta", "propertyName", "BaseEntityId", "value", "73f9bf0200001dac", "alias", ""),
            at(out, "view.controls.formdesigner.properties[0]"));
    }

    /**
     * FM1 bd_ref is a bill form with a list layout LM1 holding a BillListAp; FM2 bd_mob has no
     * list layout.
     */
    private static final String EMBED_SEED = "metadata:[{formmeta:{_Type_:'FormMetadata',Id:'FM1',Key:'bd_ref',Items:[{_Type_:'BillFormAp',"
        + "Id:'FM1',Key:'bd_ref',Name:'Ref',ListMeta:{_Type_:'FormMetadata',Id:'LM1',Key:'bd_ref_list',Items:[{_Type_:'ListFormAp',Id:'LM1',"
        + "Key:'bd_ref_list'},{_Type_:'BillListAp',Id:'BL',Key:'billlistap',ParentId:'LM1'}]}}]},entitymeta:{_Type_:'EntityMetadata',Id:'FM1',"
        + "Items:[{_Type_:'BillEntity',Id:'FM1',Key:'bd_ref'}]}},{formmeta:{_Type_:'FormMetadata',Id:'FM2',Key:'bd_mob',Items:[{_Type_:"
        + "'BillFormAp',Id:'FM2',Key:'bd_mob',Name:'Mob'}]},entitymeta:{_Type_:'EntityMetadata',Id:'FM2',Items:[{_Type_:'BillEntity',Id:'FM2'}]}}]";

    private static String embed(String id, String showParam) {
        // ShowParam is passed bare and sits on the one context item whose Id is the control id.
        return "{do:'openEmbedForm',itemId:'" + id + "',metaType:'formmeta',propertyName:'OpenEmbedForm',param:{context:[[{Id:'" + id
            + "',ShowParam:{" + showParam + "}}]]}}";
    }

    @Test
    void anEmbeddedFormIsPreviewedAsAFormOrAsItsListLayout() {
        // X1 to X4 combine forms and model types; X5 with an empty RefFormId and X6 with an
        // unknown one send nothing, leaving four setEmbedFormContent calls.
        Map<String, Object> out = designer("", EMBED_SEED, embed("X1", "RefFormId:'FM1',RefModelType:'BillFormModel',ShowType:'list'") + ","
            + embed("X2", "RefFormId:'FM2',RefModelType:'MobileBillFormModel',ShowType:'list'") + ","
            + embed("X3", "RefFormId:'FM1',RefModelType:'QueryListModel',ShowType:'list'") + ","
            + embed("X4", "RefFormId:'FM2',RefModelType:'BillFormModel',ShowType:'list'") + ","
            + embed("X5", "RefFormId:''") + "," + embed("X6", "RefFormId:'none'"));
        List<Object> calls = at(out, "view.clientCalls");
        assertEquals(4, calls.size());
        assertEquals(List.of("formdesigner", "setEmbedFormContent", "X1"), List.of(at(out, "view.clientCalls[0].args[0]"),
            at(out, "view.clientCalls[0].args[1]"), arg(out, 0)));
        // X1, a PC bill list, sends FM1's list layout LM1 as a card-view list model.
        Map<String, Object> pcList = arg(out, 0, 1);
        assertEquals("LM1", pcList.get("id"));
        assertEquals("FM1", pcList.get("billentityid"));
        assertEquals("BillListCardViewModel", pcList.get("modelType"));
        assertEquals(true, pcList.get("isPC"));
        assertEquals("billlistap", at(pcList, "ui.Items[0].Key"));
        // X2, a mobile list, gets a generated layout whose first item points at bos_moblist, with
        // a cardview at index 2.
        Map<String, Object> mobList = arg(out, 1, 1);
        assertEquals("MobileListModel", mobList.get("modelType"));
        assertEquals(false, mobList.get("isPC"));
        assertEquals("bos_moblist", at(mobList, "formmeta.Items[0].ListFormId"));
        assertEquals("cardview", at(mobList, "formmeta.Items[2].Key"));
        // X3, a query list, sends FM1's form layout itself; X4 finds no list layout on FM2 and
        // sends FM2's own items.
        assertEquals("FM1", at(arg(out, 2, 1), "formmeta.Id"));
        Map<String, Object> blank = arg(out, 3, 1);
        assertEquals("FM2", blank.get("billentityid"));
        assertEquals("FM2", at(blank, "formmeta.Items[0].Id"));
    }

    /** A create class named by a palette element type: it records the drop it handles. */
    public static class RecordingCreateListener implements CreateUIElemntListener {
        /**
         * Lets the designer create the dropped type in the container, so the Group drop reaches
         * uiElements as a bare type map.
         */
        @Override
        public void createUIByType(CreateUIByTypeEvent e) {
            ((kd.bos.form.control.FormDesigner) e.getSource()).createUIElement(e.getElementType(), e.getContainer());
        }
    }

    @Test
    void aPaletteDropCreatesTheElementsOfItsTypeInTheContainer() {
        // DecimalField is mapped by className, Group by createClassName to the listener above, and
        // Panel by className only; Unknown is not mapped.
        Map<String, Object> out = designer("modelType:'BillFormModel'", "settings:{domainModels:{BillFormModel:{DecimalField:{className:"
            + "'kd.bos.metadata.entity.commonfield.DecimalField'},Group:{createClassName:'" + RecordingCreateListener.class.getName() + "',"
            + "className:'kd.bos.metadata.entity.commonfield.DecimalField'},Panel:{className:'kd.bos.metadata.form.container.FlexPanelAp'}}}}",
            "{do:'paletteDrop',elementType:{type:'DecimalField'},container:{_Type_:'FlexPanelAp',Id:'P1',Key:'panel'}},"
            + "{do:'paletteDrop',elementType:{type:'Group'},container:{_Type_:'FlexPanelAp',Id:'P1'}},"
            + "{do:'paletteDrop',elementType:{type:'Panel'},container:{_Type_:'FlexPanelAp',Id:'P1'}},"
            + "{do:'paletteDrop',elementType:{type:'Unknown'},container:{_Type_:'FlexPanelAp',Id:'P1'}}");
        // The decimal drop adds one entity field under P1 and a FieldAp tied to it by FieldId; the
        // Panel and Unknown drops add neither kind.
        Map<String, Object> field = at(out, "view.controls.formdesigner.entityElements[0]");
        assertEquals("P1", field.get("parentId"));
        assertEquals("DecimalField", at(field, "element._Type_"));
        assertEquals(1, ((List<?>) at(out, "view.controls.formdesigner.entityElements")).size());
        Map<String, Object> control = at(out, "view.controls.formdesigner.uiElements[0].element");
        assertEquals("FieldAp", control.get("_Type_"));
        assertEquals(at(field, "element.Id"), control.get("FieldId"));
        assertEquals("DecimalField", control.get("FieldType"));
        assertEquals("panel", at(out, "view.controls.formdesigner.uiElements[0].container.Key"));
        assertEquals(Map.of("type", "Group"), at(out, "view.controls.formdesigner.uiElements[1].element"));
        assertEquals(2, ((List<?>) at(out, "view.controls.formdesigner.uiElements")).size());
    }

    /**
     * Two fragment templates, 301 mobile and 302 PC, for user 7, with one permission granted.
     */
    private static final String TEMPLATES = "data:{bos_metafragtpl:[{id:301,number:'tpl_a',modeltype:'MobileBillFormModel'},{id:302,number:'tpl_b',"
        + "modeltype:'BillFormModel'}]},settings:{currUserId:7,metaFragTplPermissions:['4715a0df000000ac']}";

    private static String comb(String event, String rest) {
        // rest is appended raw, so when non-empty it must begin with a comma.
        return "{do:'ctrlComb',event:'" + event + "'" + rest + "}";
    }

    @Test
    void aNewControlCombinationIsCheckedThenItsDialogOpens() {
        // beforeNewCtrlComb sends its params back with mode prod through getCtrlCombData.
        // newCtrlComb opens bos_metafragtplnew, keeping src and taking modelType from the cached
        // open_modelType instead of 'x'.
        Map<String, Object> out = designer("modelType:'BillFormModel',open_modelType:'MobileBillFormModel'", TEMPLATES,
            comb("beforeNewCtrlComb", ",params:{meta:{formmeta:[]}}") + "," + comb("newCtrlComb", ",params:{src:'a.png',modelType:'x'}"));
        assertEquals(Map.of("meta", Map.of("formmeta", List.of()), "mode", "prod"), arg(out, 0));
        assertEquals("getCtrlCombData", at(out, "view.clientCalls[0].args[1]"));
        assertEquals("bos_metafragtplnew", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals(Map.of("src", "a.png", "modelType", "MobileBillFormModel"), at(out, "view.shownForms[0].params"));
    }

    @Test
    void theNewCombinationCheckRefusesWithoutPermissionOrAtTheLimit() {
        // A denied template permission gives message _1 and no client call.
        Map<String, Object> denied = designer("", "settings:{deniedPermissions:['bos_metafragtpl/47156aff000000ac']}",
            comb("beforeNewCtrlComb", ",params:{}"));
        assertEquals("AbstractFormDesignerPlugin_1", at(denied, "view.messages[0].text"));
        assertEquals(List.of(), at(denied, "view.clientCalls"));
        StringBuilder rows = new StringBuilder();
        // Adds 100 mobile templates, ids 1 to 100, in front of 301, making 101 mobile ones in all.
        for (int i = 0; i < 100; i++) {
            rows.append(i == 0 ? "" : ",").append("{id:").append(i + 1).append(",modeltype:'MobileBillFormModel'}");
        }
        // At the limit, message _4 is given.
        Map<String, Object> full = designer("", TEMPLATES.replace("{id:301", rows + ",{id:301"),
            comb("beforeNewCtrlComb", ",params:{}"));
        assertEquals("AbstractFormDesignerPlugin_4", at(full, "view.messages[0].text"));
        // With a PC model type the 100 rows do not count against it, as those are all mobile, and
        // the call goes out.
        Map<String, Object> pc = designer("modelType:'BillFormModel'", TEMPLATES, comb("beforeNewCtrlComb", ",params:{}"));
        assertEquals(1, ((List<?>) at(pc, "view.clientCalls")).size());
        // The system property is JVM-wide, so its earlier value is restored, or it is cleared,
        // even when the assertion fails.
        String devModel = System.getProperty("customerDevModel");
        System.setProperty("customerDevModel", "FALSE");
        try {
            // customerDevModel FALSE switches the mode to dev.
            assertEquals("dev", at(arg(designer("", TEMPLATES, comb("beforeNewCtrlComb", ",params:{}")), 0), "mode"));
        } finally {
            if (devModel == null) {
                System.clearProperty("customerDevModel");
            } else {
                System.setProperty("customerDevModel", devModel);
            }
        }
    }

    @Test
    void collectingACombinationStoresTheUsersConfigAndReportsIt() {
        // tpl_a is collected; tpl_b is collected and then uncollected, and collected comes back as
        // the string "1" or "0".
        Map<String, Object> out = designer("", TEMPLATES, comb("collectCtrlComb", ",ctrlCombKey:'tpl_a',collected:true") + ","
            + comb("collectCtrlComb", ",ctrlCombKey:'tpl_b',collected:true") + "," + comb("collectCtrlComb", ",ctrlCombKey:'tpl_b',collected:false"));
        assertEquals(Map.of("key", "tpl_a", "collected", "1", "success", true), arg(out, 0));
        assertEquals(Map.of("key", "tpl_b", "collected", "0", "success", true), arg(out, 2));
        // Only one user-config row is saved, keyed by template id 301, for user 7.
        List<Map<String, Object>> configs = at(out, "savedSql.t_bas_userconfig");
        assertEquals(1, configs.size());
        assertEquals("metafragtpl_301", configs.get(0).get("fkey"));
        assertEquals(7L, ((Number) configs.get(0).get("fuserid")).longValue());
    }

    @Test
    void theManagePageOpensWithEitherPermissionAndTheDesignersModelType() {
        // The manage page opens in a new window with the designer's model type.
        Map<String, Object> out = designer("modelType:'MobileBillFormModel'", TEMPLATES, comb("openMetaTplManage", ""));
        assertEquals("bos_metafragmanage", at(out, "view.shownForms[0].formId"));
        assertEquals("NewWindow", at(out, "view.shownForms[0].showType"));
        assertEquals("MobileBillFormModel", at(out, "view.shownForms[0].params.modelType"));
        // A cached open_modelType takes precedence over modelType.
        Map<String, Object> switched = designer("modelType:'MobileBillFormModel',open_modelType:'BillFormModel'", TEMPLATES,
            comb("openMetaTplManage", ""));
        assertEquals("BillFormModel", at(switched, "view.shownForms[0].params.modelType"));
        // With only this other permission the page is refused with message _5, and no form opens.
        Map<String, Object> denied = designer("", "settings:{metaFragTplPermissions:['47156aff000000ac']}", comb("openMetaTplManage", ""));
        assertEquals("AbstractFormDesignerPlugin_5", at(denied, "view.messages[0].text"));
        assertEquals(List.of(), at(denied, "view.shownForms"));
    }

    /** The n-th argument (from 0) of the argument list of the page's i-th client call. */
    @SuppressWarnings("unchecked")
    private static <T> T arg(Map<String, Object> out, int i, int n) {
        // The payload list is args[2] of call i; for example, arg(out, 1, 1) is the second item of
        // the second call's payload. A missing call makes this throw.
        return (T) ((List<Object>) at(out, "view.clientCalls[" + i + "].args[2]")).get(n);
    }

    private static <T> T arg(Map<String, Object> out, int i) {
        // Shorthand for the first payload item of call i.
        return arg(out, i, 0);
    }

}
