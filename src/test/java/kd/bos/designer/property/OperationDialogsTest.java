/*
 * Drives several small operation dialogs through scripted runs and checks the resulting view
 * state: the parameter-form picker, the tab page operation grid, the business rule list, the
 * single-record and multi-record default value editors, and the rule type picker. Each test either
 * loads a named JSON example script or builds an inline script from params, seeded SQL rows,
 * metadata and settings, and an action list replayed in order. Assertions read the output map by
 * dotted paths, where a suffix such as #0 addresses a field on a grid row and [n] a list element.
 * Each run builds its own output, so tests share no state.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static example.Run.exampleScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The small dialogs of operations: parameter form, tab page operations, business rules, default values. */
class OperationDialogsTest {
    @Test
    void parameterFormPickerRefusesAFormOutsideTheInheritanceAndReturnsAChild() throws Exception {
        Map<String, Object> out = run(null, exampleScript("parameter-form.json"));
        // Three entries come back, and the second is the child form, so the refused pick does not
        // remove candidates from the list.
        assertEquals(3, ((List<?>) at(out, "view.model.formlist")).size());
        assertEquals("Child parameters", at(out, "view.model.formlist[1].name"));
        assertEquals("选择参数需要和原先配置参数（p_old）是继承关系", at(out, "view.messages[0].text"));
        // After the refusal the picker still returns the child form and echoes the property name
        // it was opened for.
        assertEquals("p_child", at(out, "view.returnData.value"));
        assertEquals("BillParameter", at(out, "view.returnData.propertyName"));
    }

    @Test
    void parameterFormPickerFillsTheBlankRowsAFormStartsWith() {
        // Only one form, P1, is seeded, yet three rows are expected: the picker starts with blank
        // rows and the seeded form fills row 0 rather than being appended after them.
        Map<String, Object> out = run("parameterformselectorblankrows", "{params:{propertyName:'Other'},seed:{sql:{"
            + "t_meta_formdesign:[{fid:'P1',fnumber:'a',fmodeltype:'BillFormModel'}]}}}");
        assertEquals(3, ((List<?>) at(out, "view.model.formlist")).size());
        assertEquals("a", at(out, "view.model.formlist[0].number"));
        assertEquals("BillFormModel", at(out, "view.model.formlist[0].modeltype"));
    }

    @Test
    void parameterFormPickerListsEveryFormForOtherPropertiesAndResetsToNull() {
        // Two forms are seeded, and P2 has no model type or ftype; both are still listed because
        // the property is 'Other'. Clicking reset then returns a null value but keeps the itemId
        // F1 it was opened with.
        Map<String, Object> out = run("parameterformselectorplugin", "{params:{propertyName:'Other',itemId:'F1'},seed:{sql:{"
            + "t_meta_formdesign:[{fid:'P1',fnumber:'a',fmodeltype:'BillFormModel',ftype:'2'},{fid:'P2',fnumber:'b'}]}},"
            + "actions:[{do:'click',key:'reset'}]}");
        assertEquals(2, ((List<?>) at(out, "view.model.formlist")).size());
        assertNull(at(out, "view.returnData.value"));
        assertEquals("F1", at(out, "view.returnData.itemId"));
    }

    @Test
    void tabPageOperationsLockBaseItemsAndReturnTheItems() throws Exception {
        Map<String, Object> out = run(null, exampleScript("tab-page-operations.json"));
        assertEquals(false, at(out, "view.enable.fkey#0"));
        // The cache keeps each item's original lock value as JSON, here item i1 locked as submit,
        // so later edits can be compared with it.
        assertEquals("{\"i1\":\"submit\"}", at(out, "view.cache.oriItemLockCache"));
        // The fourth lock option is disabled on row 0 but not on row 1, so the disabling is
        // decided per row and not for the whole column.
        assertEquals(true, at(out, "view.controls.entryentity.comboList.lock#0[3].disable"));
        assertEquals(false, at(out, "view.controls.entryentity.comboList.lock#1[3].disable"));
        assertEquals("selectOperation", at(out, "view.shownForms[0].callBack"));
        assertEquals("audit", at(out, "view.returnData.value[1].OperationKey"));
        assertEquals("Save", at(out, "view.returnData.value[0].Title"));
        assertEquals("i1", at(out, "view.returnData.value[0].Id"));
    }

    /**
     * Edits tab page tp1 on form design F2, with the given rows as value. Context puts dropdown
     * key kbar on toolbar bar1, dropdown key kown on tp1, tab page key kself on tp1 and kother on
     * tp2. Actions click row 0 and then OK, so every call validates the rows on confirm.
     */
    private static Map<String, Object> tabPage(String rows) {
        return run("tabpageoperationplugin", "{parent:{formId:'bos_devpn_formdesign',params:{id:'F2'}},params:{itemId:'tp1',"
            + "value:" + rows + ",context:[[],[{Id:'bar1',DropdownItems:[{Key:'kbar'}]},{Id:'tp1',DropdownItems:[{Key:'kown'}]}],"
            + "[],[{Id:'c1',Key:'ctl1'},{Id:'tp1',Key:'tabpage',TabPageOperationItems:[{Key:'kself'}]},"
            + "{Id:'tp2',TabPageOperationItems:[{Key:'kother'}]}]]},actions:[{do:'rowClick',key:'entryentity',row:0},"
            + "{do:'click',key:'btnok'}]}");
    }

    @Test
    void tabPageOperationsCheckKeysAgainstTheFormAndTheGrid() {
        // The second row's key kbar clashes with a toolbar dropdown key, and this gives the same
        // message as a key repeated inside the grid on the next line.
        assertEquals("第2行，Key已存在，请修改后重试。", at(tabPage("[{Key:'k1',Title:'A'},{Key:'kbar',Title:'B'}]"), "view.messages[0].text"));
        assertEquals("第2行，Key已存在，请修改后重试。", at(tabPage("[{Key:'k1',Title:'A'},{Key:'k1',Title:'B'}]"), "view.messages[0].text"));
        // A key taken by another tab page, tp2, gets a separate message reported against row 1.
        assertEquals("第1行，标识在单据中已存在，请修改后再试。", at(tabPage("[{Key:'kother',Title:'A'}]"), "view.messages[0].text"));
        // A row without a Title is rejected as blank data before any key check can pass.
        assertEquals("第1行，存在空数据，请填写。", at(tabPage("[{Key:'k1'}]"), "view.messages[0].text"));
        // kown and kself already belong to tp1 itself, so they count as its own keys and both rows
        // come back.
        Map<String, Object> ok = tabPage("[{Id:'x',Key:'kown',Title:'A'},{Key:'kself',Title:'B'}]");
        assertEquals(2, ((List<?>) at(ok, "view.returnData.value")).size());
        // The row click on row 0 enables the delete button.
        assertEquals(true, at(ok, "view.enable.btndel"));
    }

    @Test
    void businessRulesLockInheritedRulesAndReturnTheEditedList() throws Exception {
        Map<String, Object> out = run(null, exampleScript("op-biz-rules.json"));
        assertEquals(true, at(out, "view.model.EntryEntity[0].isinherit"));
        assertEquals(false, at(out, "view.enable.fenabled#0"));
        assertEquals(false, at(out, "view.enable.btnedit"));
        assertEquals("false", at(out, "view.shownForms[0].params.isLock"));
        List<Map<String, Object>> rules = at(out, "view.returnData");
        // The returned rules keep the grid order, and the added rule new comes last.
        assertEquals("[wb, mine2, new]", rules.stream().map(m -> m.get("Key")).toList().toString());
        // The new rule is returned enabled, while the second rule, mine2, keeps the disabled state
        // from the script.
        assertEquals(true, rules.get(2).get("Enable"));
        assertEquals(false, rules.get(1).get("Enable"));
    }

    @Test
    void businessRulesUnderABlockLockAndWithChangeMarks() {
        // The rule service of op1 is locked as a whole, while rule r1 alone is unlocked.
        String locks = "{'op1.serverservice':'lock','op1.r1':'unlock'}";
        // fservicedesc marks r2 as new and both r1 and r2 as edited. The actions double-click r1,
        // then select r3 (row 2) and delete it, then click row 0 again.
        Map<String, Object> out = run("ide_opbizrulelist", "{params:{entityId:'E2',opId:'op1',billIsv:'myisv',"
            + "fservicedesc:'{\"new\":[\"r2\"],\"edit\":[\"r1\",\"r2\"]}',"
            + "OpBizRules:'[{\"Id\":\"r1\",\"Key\":\"a\",\"IsvFlag\":\"isv0\"},{\"Id\":\"r2\",\"Key\":\"b\"},{\"Id\":\"r3\",\"Key\":\"c\"}]'},"
            + "seed:{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'E2',ModelType:'BillFormModel'}}],"
            + "settings:{isvList:['isv0'],extLockTypes:" + locks + "}},"
            + "actions:[{do:'rowDoubleClick',key:'EntryEntity',row:0},{do:'rowClick',key:'EntryEntity',row:2},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'btndel'},{do:'rowClick',key:'EntryEntity',row:0}]}");
        // With serverservice locked, adding rules stays disabled even though r1 is unlocked.
        assertEquals(false, at(out, "view.enable.btnadd"));
        assertEquals(false, at(out, "view.enable.fenabled#0"));
        // r1 is only in the edit list and gets exttype 2. r2 is in both lists and gets exttype 1,
        // so the new mark wins over the edit mark.
        assertEquals("2", at(out, "view.model.EntryEntity[0].exttype"));
        assertEquals("1", at(out, "view.model.EntryEntity[1].exttype"));
        assertEquals("true", at(out, "view.shownForms[0].params.isLock"));
        // Deleting r3, which has no IsvFlag, succeeds and leaves r1 and r2.
        assertEquals(2, ((List<?>) at(out, "view.model.EntryEntity")).size());
    }

    @Test
    void defaultValueOfOneRecordIsPickedFromTheFilteredListAndCleared() throws Exception {
        Map<String, Object> out = run(null, exampleScript("default-value.json"));
        // The record picker is opened with the enable filter ahead of the field's own number
        // filter.
        assertEquals("[enable = 1, number like c%]", at(out, "view.shownForms[0].details.filters").toString());
        assertEquals("{\"number\":\"c02\",\"name\":\"Customer 2\",\"id\":\"12\"}", at(out, "results[0]"));
        // The second result clears the record, and only an empty name is kept.
        assertEquals("{\"name\":\"\"}", at(out, "results[1]"));
    }

    /**
     * Seeds one base entity B1 (bd_customer) with number and name fields and two rows, id 11 (c01,
     * Customer 1) and id 12 (c02, Customer 2).
     */
    private static final String CUSTOMERS = "{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'B1',Items:["
        + "{_Type_:'BaseEntity',Id:'B1',Key:'bd_customer'},{_Type_:'TextField',Id:'f1',ParentId:'B1',Key:'number'},"
        + "{_Type_:'TextField',Id:'f2',ParentId:'B1',Key:'name'}]}}],data:{bd_customer:[{id:11,number:'c01',name:'Customer 1'},"
        + "{id:12,number:'c02',name:'Customer 2'}]}}";

    @Test
    void defaultValueOfOneRecordReadsTheCurrentNameAndRefusesAFieldEqualsFilter() {
        Map<String, Object> out = run("getbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{_Type_:'AssistantField',"
            + "BaseEntityId:'B1',AsstTypeId:'7',DefValueDesign:{FuncParameter:'{\"id\":11,\"number\":\"c01\",\"name\":\"Old\"}'}}]},"
            + "actions:[{do:'click',key:'name'}]}");
        // The stored parameter says Old, but the editor shows Customer 1 read from the data row
        // with id 11, and it shows the number c01 as the default value.
        assertEquals("Customer 1", at(out, "view.model.name"));
        assertEquals("c01", at(out, "view.model.defaultvalue"));
        // The filter shown comes from the assistant type id 7.
        assertEquals("[group = 7]", at(out, "view.shownForms[0].details.filters").toString());
        // A filter of the field-equals kind blocks the default value. The message is shown and no
        // picker form opens.
        Map<String, Object> equals = run("getbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{_Type_:'BasedataField',"
            + "BaseEntityId:'B1',Filter:{filter:'number 字段等于 name'}}]},actions:[{do:'click',key:'name'}]}");
        assertEquals("当前过滤条件为“字段等于”，设置了该过滤条件之后不能设置默认值。", at(equals, "view.messages[0].text"));
        assertEquals(0, ((List<?>) at(equals, "view.shownForms")).size());
    }

    @Test
    void defaultValuesKeepTheEnableFilterAndJoinTheRows() throws Exception {
        Map<String, Object> out = run(null, exampleScript("default-values.json"));
        assertEquals("[enable = 1, number like c%]", at(out, "view.shownForms[0].details.filters").toString());
        // The picker preselects the current ids, in the order stored in the default value.
        assertEquals("[12, 11]", at(out, "view.shownForms[0].details.selectedRows").toString());
        assertEquals("Customer 3,Customer 1", at(out, "view.model.name"));
        // The chosen rows are joined with commas: names into the name field, ids into a single id
        // string.
        assertEquals("{\"id\":\"13,11\"}", at(out, "results[0]"));
    }

    @Test
    void defaultValuesLoadNamesInIdOrderOnlyForTheirOwnFunction() {
        // Clearing the name and then returning the parameter gives an empty object, and the number
        // field is empty as well.
        Map<String, Object> out = run("getmulbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{BaseEntityId:'B1',"
            + "DefValueDesign:{FuncType:'getMulBasedata',FuncParameter:'{\"id\":\"12,11\"}'}}]},"
            + "actions:[{do:'setValue',key:'name',value:''},{do:'returnParameter'}]}");
        assertNull(at(out, "view.model.number"));
        assertEquals("{}", at(out, "results[0]"));
        // Without FuncType getMulBasedata the stored ids are not loaded, and defaultvalue stays an
        // empty string.
        Map<String, Object> shown = run("getmulbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{BaseEntityId:'B1',"
            + "DefValueDesign:{FuncParameter:'{\"id\":\"12,11\"}'}}]}}");
        assertEquals("", at(shown, "view.model.defaultvalue"));
        Map<String, Object> loaded = run("getmulbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{BaseEntityId:'B1',"
            + "DefValueDesign:{FuncType:'getMulBasedata',FuncParameter:'{\"id\":\"12,11\"}'}}]}}");
        // With the function type set, the ids 12,11 load in that order as c02,c01, not in seeded
        // row order.
        assertEquals("c02,c01", at(loaded, "view.model.number"));
        assertEquals("Customer 2,Customer 1", at(loaded, "view.model.name"));
    }

    @Test
    void defaultValuesLookUpTheNamesOfRowsReturnedWithNumbersOnly() {
        // The returned row carries only id and number, so the name Customer 1 has to be looked up
        // by id 11. This multi editor stores the id 11 as defaultvalue, whereas the single-record
        // editor shows the number.
        Map<String, Object> out = run("getmulbasedataeditplugin", "{seed:" + CUSTOMERS + ",params:{Context:[{BaseEntityId:'B1',"
            + "DefValueDesign:{FuncType:'getMulBasedata',FuncParameter:'{\"id\":\"12\"}'}}]},"
            + "actions:[{do:'click',key:'name'},{do:'returnListRows',form:'bos_list',rows:[{id:11,number:'c01'}]}]}");
        assertEquals("11", at(out, "view.model.defaultvalue"));
        assertEquals("Customer 1", at(out, "view.model.name"));
    }

    @Test
    void ruleTypePickerOffersTheTypesOfTheMasterAppAndEntityAndReturnsTheSelectedOne() throws Exception {
        Map<String, Object> out = run(null, exampleScript("rule-types.json"));
        List<Map<String, Object>> rows = at(out, "view.model.EntryEntity");
        // Only types t1 and t5 are offered, from the master, the app and the entity.
        assertEquals("[t1, t5]", rows.stream().map(m -> m.get("factionid")).toList().toString());
        // Row 1, holding the current type t5, is preselected, so OK returns t5 with its setting
        // form f_m.
        assertEquals("[1]", at(out, "view.controls.EntryEntity.selectedRows").toString());
        assertEquals("t5", at(out, "view.returnData.id"));
        assertEquals("f_m", at(out, "view.returnData.settingFormId"));
        // Confirming without a selected type only gives a prompt message.
        Map<String, Object> none = run("opbizruleselectlistplugin", "{params:{RuleTypeId:'x'},actions:[{do:'click',key:'btnok'}]}");
        assertEquals("请先选择一种服务。", at(none, "view.messages[0].text"));
    }
}
