/*
 * Opens designer property editors the way the designer does, with a parent page whose cache and
 * params feed the editor, plus seeded settings and data rows. Each test runs one editor by form id
 * with a relaxed-JSON scenario of params and UI actions. It then checks model values, control
 * items, visibility and enablement, returned data, messages and whether the page closed. Shared
 * constants hold the metadata contexts the editors read, and designer builds the common parent
 * page d1.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The property editors that rest on the data layer, opened as the designer opens them. */
class DataLayerEditorsTest {
    /** The designer page d1, with its page cache. */
    private static String designer(String cache) {
        // The cache argument is a list of key:value pairs without outer braces. The parent's
        // params.designerPageId repeats its own pageId d1, the id the editors' params also name.
        return "parent:{formId:'ide_formdesigner',pageId:'d1',params:{designerPageId:'d1'},cache:{" + cache + "}}";
    }

    @Test
    void deleteParametersComeFromTheOperationAndFollowTheTrashFlag() {
        // A base form whose delete operation key is close. Trash data is switched on through
        // setValue after opening.
        Map<String, Object> out = run("deleteparaeditplugin", "{" + designer("modelType:'BaseFormModel'") + ",params:{MetaContext:[[]],"
            + "lockType:'lock',Parameter:{OperationKey:'close',ListDelScope:'2',DraftValidReference:true,EnableTrashView:true}},"
            + "actions:[{do:'setValue',key:'enabletrashdata',value:true}]}");
        // Three after-delete choices are offered, and the stored OperationKey close is selected.
        assertEquals(3, ((List<?>) at(out, "view.controls.AfterDelCtrlField.items")).size());
        assertEquals("close", at(out, "view.model.AfterDelCtrlField"));
        assertEquals("2", at(out, "view.model.ListDelScope"));
        assertEquals(true, at(out, "view.model.draftvalidreference"));
        assertEquals(true, at(out, "view.visible.draftvalidreference"));
        // Once enabletrashdata is ticked, the box is disabled and the restore option becomes
        // visible.
        assertEquals(false, at(out, "view.enable.enabletrashdata"));
        assertEquals(true, at(out, "view.visible.enablerestoredata"));
        // A dynamic form with no stored Parameter: the after-delete choice defaults to next, and
        // the draft-reference and trash-view options are hidden. Trash data is neither enabled nor
        // disabled, so its enable state stays null.
        Map<String, Object> dynamic = run("deleteparaeditplugin", "{" + designer("modelType:'DynamicFormModel'")
            + ",params:{MetaContext:[[]]}}");
        assertEquals("next", at(dynamic, "view.model.AfterDelCtrlField"));
        assertEquals(false, at(dynamic, "view.visible.draftvalidreference"));
        assertEquals(false, at(dynamic, "view.visible.enabletrashview"));
        assertNull(at(dynamic, "view.enable.enabletrashdata"));
    }

    @Test
    void theEmbeddedBlankFormTipListsTheParametersOfItsShowParameterPage() {
        // The parent is the embedded show-parameter page. Its values give the referenced form and
        // the right join field, and its cache item gives the panel key embedpanel.
        Map<String, Object> out = run("embedblankformtipplugin", "{parent:{formId:'ide_embedformshowparam',pageId:'d1',"
            + "params:{designerPageId:'d1'},values:{refformid:{id:'F1',number:'bd_order'},rightjoinfield:'billno',"
            + "rightjoinfieldname:'Order.No(billno)'},cache:{PropEventArgs:{item:[{Id:'P1',Key:'embedpanel'}]}}}}");
        List<Map<String, Object>> rows = at(out, "view.model.entryparam");
        // Four rows are expected. The first two carry the referenced form's number and the panel
        // key; the third is typed fieldkey, and the last has source expr. Seq is one-based, so the
        // fourth row has seq 4.
        assertEquals(4, rows.size());
        assertEquals("bd_order", rows.get(0).get("paramvalue"));
        assertEquals("embedpanel", rows.get(1).get("paramvalue"));
        assertEquals("fieldkey", rows.get(2).get("paramtype"));
        assertEquals("expr", rows.get(3).get("paramsource"));
        assertEquals(4, rows.get(3).get("seq"));
        // Under any other parent form, the parameter list stays empty.
        Map<String, Object> other = run("embedblankformtipplugin", "{parent:{formId:'ide_other'}}");
        assertEquals(List.of(), at(other, "view.model.entryparam"));
    }

    /**
     * Filter grid G1 sits in list form L1. C1 and C2 are its columns, while C3 hangs directly
     * under L1 and is not offered, which leaves two rows.
     */
    private static final String FILTERS = "context:[{_Type_:'ListFormAp',Id:'L1'},{_Type_:'FilterGridViewAp',Id:'G1',Key:'filtergridview',"
        + "ParentId:'L1'},{_Type_:'CommonFilterColumnAp',Id:'C1',Name:'Org',FieldName:'org',ParentId:'G1'},{_Type_:"
        + "'CommonFilterColumnAp',Id:'C2',Name:'Status',FieldName:'billstatus',ParentId:'G1'},{_Type_:'CommonFilterColumnAp',Id:'C3',"
        + "Name:'Elsewhere',FieldName:'x',ParentId:'L1'}]";

    @Test
    void defaultHiddenFilterFieldsAreTickedAndReturnedWithTheUntickedAsAlias() {
        // The stored value marks org as hidden, so that row opens ticked.
        Map<String, Object> out = run("defaulthiddenfieldsplugin", "{" + designer("PropEventArgs:{value:[{FieldName:'org'}]," + FILTERS
            + "}") + ",params:{designerPageId:'d1',itemId:'G1',metaType:'listmeta',propertyName:'DefaultHiddenFields'},"
            + "actions:[{do:'click',key:'btnok'}]}");
        assertEquals(2, ((List<?>) at(out, "view.model.entryentity")).size());
        // Ticked columns return typed DefaultHiddenField. The alias lists the unticked column
        // names, each followed by a semicolon, giving "Status;".
        assertEquals(List.of(Map.of("FieldName", "org", "_Type_", "DefaultHiddenField")), at(out, "view.returnData.value"));
        assertEquals("Status;", at(out, "view.returnData.alias"));
        assertEquals("G1", at(out, "view.returnData.itemId"));
        assertEquals(true, at(out, "view.closed"));
    }

    /**
     * Validation types carry three limits: applyForm, apps by app number, and opTypes. The
     * operation type formvalidate is flagged formValidate. App app1 has number demo.
     */
    private static final String TYPES = "settings:{operationTypes:[{id:'formvalidate',formValidate:true},{id:'save'}],validationTypes:"
        + "[{id:'MustInput',name:'Must input',desc:'required',applyForm:true},{id:'Unique',name:'Unique',apps:['demo']},"
        + "{id:'Custom',name:'Custom',applyForm:true,opTypes:['save']},{id:'Other',opTypes:['audit']}]},data:{bos_devportal_bizapp:"
        + "[{id:'app1',number:'demo',bizcloud:'c1'}]}";

    @Test
    void validationTypesAreFilteredByAppEntityAndOperation() {
        String parent = "parent:{formId:'ide_validruleedit',pageId:'d1',params:{designerPageId:'d1',bizappid:'app1'}}";
        // The op's type is formvalidate and optype is save. Two rows remain, and double-clicking
        // row 1 returns Custom's RuleType and Name.
        Map<String, Object> form = run("validtypeplugin", "{seed:{" + TYPES + "}," + parent + ",params:{appnumber:'demo',"
            + "entitynumber:'bd_x',optype:'save',op:{OperationType:'formvalidate'}},actions:[{do:'rowDoubleClick',key:'EntryEntity',"
            + "row:1}]}");
        assertEquals(2, ((List<?>) at(form, "view.model.EntryEntity")).size());
        assertEquals(Map.of("RuleType", "Custom", "Name", "Custom"), at(form, "view.returnData"));
        // For a save operation, MustInput and Unique (listed for app demo) appear first, with the
        // desc text copied into the row.
        Map<String, Object> save = run("validtypeplugin", "{seed:{" + TYPES + "}," + parent + ",params:{appnumber:'demo',"
            + "optype:'save',op:{OperationType:'save'}},actions:[{do:'click',key:'btnok'}]}");
        assertEquals("Unique", at(save, "view.model.EntryEntity[1].FRuleType"));
        assertEquals("required", at(save, "view.model.EntryEntity[0].desc"));
        // Clicking btnok with no row chosen returns nothing.
        assertEquals(false, at(save, "view.returned"));
    }

    @Test
    void validationTypesComeFromTheServiceAppOfTheDesignedPage() {
        // The type lists are keyed by app number: bos, basedata and demo.
        String types = "validationTypes:{bos:[{id:'B'}],basedata:[{id:'D'}],demo:[{id:'A'}]}";
        String apps = "data:{bos_devportal_bizapp:[{id:'app1',number:'demo',bizcloud:'c1'},{id:'app2',number:'basedata'},"
            + "{id:'app3',number:'sys',bizcloud:'83bfebc8000017ac'}],bos_devportal_bizcloud:[{id:'c1'},{id:'83bfebc8000017ac'}]}";
        // Each case gives the bizappid, an extra cache fragment and the expected first rule type.
        // An empty or unknown app id gives B. app1 gives demo's A and app2 gives basedata's D.
        // app3, numbered sys, gives B. Adding a formmeta to PropEventArgs leaves app1 at A.
        String[][] cases = {{"", "", "B"}, {"app1", "", "A"}, {"app2", "", "D"}, {"app3", "", "B"}, {"app9", "", "B"},
            {"app1", ",PropEventArgs:{formmeta:[{_Type_:'BillFormAp',Id:'F1'}]}", "A"}};
        for (String[] c : cases) {
            Map<String, Object> out = run("validtypeplugin", "{seed:{settings:{" + types + "}," + apps + "},parent:{formId:"
                + "'ide_validruleedit',pageId:'d1',params:{designerPageId:'d1',bizappid:'" + c[0] + "'},cache:{modelType:'x'"
                + c[1] + "}}}");
            // The message supplier runs only on failure, and it shows the case together with the
            // whole output.
            assertEquals(c[2], at(out, "view.model.EntryEntity[0].FRuleType"), () -> c[0] + c[1] + out);
        }
    }

    private static final String ENTITY = "context:[{_Type_:'BillEntity',Id:'E1',Key:'bd_order',Name:'Order'},{_Type_:'DecimalField',"
        + "Id:'F1',Key:'qty',Name:'Qty',ParentId:'E1'},{_Type_:'EntryEntity',Id:'N1',Key:'lines',Name:'Lines',ParentId:'E1'},"
        + "{_Type_:'DecimalField',Id:'F2',Key:'price',Name:'Price',ParentId:'N1'}]";

    @Test
    void anExpressionIsBuiltFromOperatorsAndFieldsAndReturnedOnlyWhenItParses() {
        // Starting from qty, the actions multiply, pick price, add plus, backspace and close. The
        // expected "qty *  price  " is consistent with each insert being padded by spaces and with
        // backspace removing the "+ " just added.
        Map<String, Object> out = run("expressionplugin", "{parent:{formId:'x'},params:{metaType:'entitymeta',value:{expression:'qty'},"
            + ENTITY + "},actions:[{do:'click',key:'multiple'},{do:'treeNodeClick',key:'TreeViewAp',node:'price'},{do:'click',"
            + "key:'plus'},{do:'click',key:'backspace'},{do:'close'}]}");
        assertEquals("price", at(out, "view.controls.TreeViewAp.nodes[0].children[1].children[0].id"));
        assertEquals("qty *  price  ", at(out, "view.returnData.RuleCondition"));
        // Clear empties the text, and a lone "(" does not parse, so closing returns nothing and
        // the text stays "(".
        Map<String, Object> bad = run("expressionplugin", "{parent:{formId:'x'},params:{metaType:'entitymeta'," + ENTITY + "},"
            + "actions:[{do:'click',key:'leftparentheses'},{do:'click',key:'clr'},{do:'click',key:'leftparentheses'},{do:'close'}]}");
        assertEquals("(", at(bad, "view.model.TextAreaField"));
        assertEquals(false, at(bad, "view.returned"));
        // With neither value nor context, the editor only shows a message.
        Map<String, Object> empty = run("expressionplugin", "{params:{}}");
        assertEquals("数据为空，请重试。", at(empty, "view.messages[0].text"));
    }

    @Test
    void backspaceRemovesAWholeTwoCharacterOperatorAndABadExpressionKeepsTheEditorOpen() {
        // From qty, "<=" is added and backspace removes it and its trailing space, leaving "qty ".
        // Adding ">=" then gives "qty  >= ", which cannot parse.
        Map<String, Object> out = run("expressionplugin", "{parent:{formId:'x'},params:{metaType:'entitymeta',value:{expression:'qty'},"
            + ENTITY + "},actions:[{do:'click',key:'lessequal'},{do:'click',key:'backspace'},{do:'click',key:'greaterequal'},{do:'close'}]}");
        assertEquals("qty  >= ", at(out, "view.model.TextAreaField"));
        // The parse error is shown and the close is refused.
        assertEquals("表达式有误：语法错误: unexpected end of expression。", at(out, "view.messages[0].text"));
        assertEquals(false, at(out, "view.closed"));
    }

    @Test
    void multiLineTextOpensOnlyForItsThreePropertiesAndReturnsTheText() {
        // The cache carries the property being edited and an item with MaxLength 50, which is
        // passed to the client.
        String cache = "PropEventArgs:{itemId:'T1',metaType:'entitymeta',propertyName:'DefValue',value:'old',item:[{MaxLength:50}]}";
        Map<String, Object> out = run("multilinetextvalueplugin", "{" + designer(cache) + ",params:{designerPageId:'d1',"
            + "propertyName:'DefValue'},actions:[{do:'setValue',key:'value',value:'new'},{do:'click',key:'btnok'}]}");
        // The item id, meta type and property name are echoed from the cache alongside the new
        // text.
        assertEquals(Map.of("itemId", "T1", "metaType", "entitymeta", "propertyName", "DefValue", "value", "new"),
            at(out, "view.returnData"));
        // The client receives the max length under a lower-case key, together with the property's
        // caption.
        assertEquals(Map.of("item", Map.of("maxlength", 50), "caption", "缺省值"), at(out, "view.clientCalls[0].args[1]"));
        // For the Caption property, no view is built and the parent gets an openCancelled
        // callback.
        Map<String, Object> other = run("multilinetextvalueplugin", "{" + designer(cache) + ",params:{propertyName:'Caption'}}");
        assertNull(other.get("view"));
        assertEquals("openCancelled", at(other, "parent.closedCallBacks[0].type"));
    }

    /**
     * Only the two entry entities, N1 and N2, are offered as sources. The bill and the text field
     * are not.
     */
    private static final String SOURCES = "context:[{_Type_:'BillEntity',Id:'E1'},{_Type_:'EntryEntity',Id:'N1',Key:'lines',"
        + "Name:'Lines'},{_Type_:'EntryEntity',Id:'N2',Key:'payments',Name:'Payments'},{_Type_:'TextField',Id:'T1'}]";

    /**
     * The value is raw JSON, either null or a quoted entry id, placed in the cache as the current
     * data source.
     */
    private static Map<String, Object> dataSource(String value, String actions) {
        return run("tableentrydatasourceplugin", "{" + designer("PropEventArgs:{value:" + value + "}") + ",params:{designerPageId:'d1',"
            + "itemId:'MT1',metaType:'formmeta',propertyName:'MobTableDataSource'," + SOURCES + "},actions:[" + actions + "]}");
    }

    @Test
    void aTableDataSourceIsPickedAndSwitchingNeedsAConfirmation() {
        // Picking row 0 returns one map carrying N1 as value and its key lines as alias.
        Map<String, Object> fresh = dataSource("null", "{do:'rowClick',key:'entryentity',row:0},{do:'click',key:'btnok'}");
        assertEquals(2, ((List<?>) at(fresh, "view.model.entryentity")).size());
        assertEquals(List.of(Map.of("itemId", "MT1", "metaType", "formmeta", "propertyName", "MobTableDataSource", "value", "N1",
            "alias", "lines")), at(fresh, "view.returnData"));
        // Clicking btnok without a picked row returns nothing.
        Map<String, Object> nothing = dataSource("null", "{do:'click',key:'btnok'}");
        assertEquals(false, at(nothing, "view.returned"));
        // Switching from the stored N1 to row 1 asks for confirmation under a callback id, and
        // answering Yes returns N2.
        Map<String, Object> switched = dataSource("'N1'", "{do:'rowClick',key:'entryentity',row:1},{do:'click',key:'btnok'},"
            + "{do:'answerConfirm',result:'Yes'}");
        assertEquals("confirm_seldatasource", at(switched, "view.messages[0].callBackId"));
        assertEquals("N2", at(switched, "view.returnData[0].value"));
        // The stored N1 preselects row 0. Clicking btnok with that selection unchanged closes
        // without returning.
        Map<String, Object> same = dataSource("'N1'", "{do:'click',key:'btnok'}");
        assertEquals(List.of(0), at(same, "view.controls.entryentity.selectedRows"));
        assertEquals(false, at(same, "view.returned"));
        assertEquals(true, at(same, "view.closed"));
    }

    @Test
    void progressColoursKeepTheirIdsAndAreReturnedSorted() {
        // Two stored colours with ids, where row 0's progress changes from 60 to 80.
        Map<String, Object> out = run("progressbarcolorplugin", "{params:{itemId:'PB1',metaType:'formmeta',propertyName:'ProgressBarColor',"
            + "value:[{progress:'60',color:'#EC262D',id:'idA'},{progress:'20',color:'#1F6DED',id:'idB'}]},actions:["
            + "{do:'setValue',key:'progress',row:0,value:'80'},{do:'click',key:'btnok'}]}");
        assertEquals(4, ((List<?>) at(out, "view.controls.color.items")).size());
        // The rows come back sorted by progress, 20 (idB) then 80 (idA), so each id stays with its
        // own row. Every row is typed ProgressBarColor.
        List<Map<String, Object>> rows = at(out, "view.returnData[0].value");
        assertEquals("20", rows.get(0).get("progress"));
        assertEquals("idB", rows.get(0).get("id"));
        assertEquals("idA", rows.get(1).get("id"));
        assertEquals("ProgressBarColor", rows.get(1).get("_Type_"));
        // Setting row 1 to 60 repeats row 0's value. A message is shown and one row is left, and
        // cancelling closes without returning.
        Map<String, Object> repeated = run("progressbarcolorplugin", "{params:{value:[{progress:'60',color:'#EC262D'},"
            + "{progress:'20',color:'#1F6DED'}]},actions:[{do:'setValue',key:'progress',row:1,value:'60'},{do:'click',key:'btncancel'}]}");
        assertEquals("不能输入重复的数值", at(repeated, "view.messages[0].text"));
        assertEquals(1, ((List<?>) at(repeated, "view.model.entryentity")).size());
        assertEquals(true, at(repeated, "view.closed"));
        assertEquals(false, at(repeated, "view.returned"));
    }

    /**
     * The context is a pair. The first list holds entity items: header fields billno, remark and
     * amount, plus entry lines with note. The second holds layout items: panel P1 with A2 bound to
     * T2, and entry grid G1 with A3 of kind DecimalField.
     */
    private static final String FIELDS = "context:[[{_Type_:'BillEntity',Id:'E1',Key:'bd_order'},{_Type_:'TextField',Id:'T1',Key:'billno',"
        + "Name:'No',ParentId:'E1'},{_Type_:'TextField',Id:'T2',Key:'remark',Name:'Remark',ParentId:'E1'},{_Type_:'DecimalField',"
        + "Id:'D1',Key:'amount',Name:'Amount',ParentId:'E1'},{_Type_:'EntryEntity',Id:'N1',Key:'lines',ParentId:'E1'},{_Type_:"
        + "'TextField',Id:'T3',Key:'note',Name:'Note',ParentId:'N1'}],[{_Type_:'BillFormAp',Id:'E1'},{_Type_:'FlexPanelAp',Id:'P1',"
        + "ParentId:'E1'},{_Type_:'FieldAp',Id:'A2',FieldId:'T2',ParentId:'P1'},{_Type_:'EntryAp',Id:'G1',EntryId:'N1',ParentId:'E1'},"
        + "{_Type_:'FieldAp',Id:'A3',ParentId:'G1',FieldType:'DecimalField'}]]";

    @Test
    void aControlIsOfferedTheFieldsOfItsScopeAndKind() {
        // A2 sits under a header panel, so two header fields are offered. Row 1 returns as alias
        // "Remark(remark)" with value T2.
        Map<String, Object> out = run("profieldidplugin", "{params:{itemId:'A2',modelType:'BillFormModel',metaType:'formmeta',"
            + "propertyName:'FieldId'," + FIELDS + "},actions:[{do:'rowClick',key:'fields',row:1},{do:'click',key:'btnok'}]}");
        assertEquals(2, ((List<?>) at(out, "view.model.fields")).size());
        assertEquals("Remark(remark)", at(out, "view.returnData[0].alias"));
        assertEquals("T2", at(out, "view.returnData[0].value"));
        // A3 sits in the lines grid with kind DecimalField, and that entry's only field is a text
        // field, so nothing is offered. Clicking btnok closes without returning.
        Map<String, Object> entry = run("profieldidplugin", "{params:{itemId:'A3',modelType:'BillFormModel'," + FIELDS + "},"
            + "actions:[{do:'click',key:'btnok'}]}");
        assertEquals(List.of(), at(entry, "view.model.fields"));
        assertEquals(true, at(entry, "view.closed"));
        assertEquals(false, at(entry, "view.returned"));
    }
}
