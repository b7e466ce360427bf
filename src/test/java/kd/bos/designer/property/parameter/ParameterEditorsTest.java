/*
 * Opens each operation parameter editor with the params the operation editor would pass: an
 * OpType, a MetaContext field list, a stored Parameter, and sometimes a parent page, seed data or
 * lock type. FIELDS supplies two bill status fields with their status items, a text field and two
 * kinds of entry, so the editors can fill their combos from it. The tests check how a stored
 * Parameter maps onto model fields, how defaults are picked when it is missing, how field changes
 * refill dependent combos, and how locks and parent operations hide or disable controls.
 */
package kd.bos.designer.property.parameter;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The operation parameter editors, opened as the operation editor opens them. */
class ParameterEditorsTest {
    /**
     * MetaContext is a list of lists; the first holds items f1 (statuses A and C), f2 (status B),
     * text field t1, entry e1 and tree entry e2.
     */
    private static final String FIELDS = "[[{\"_Type_\":\"BillStatusField\",\"Id\":\"f1\",\"Name\":\"Status\","
        + "\"StatusItems\":[{\"statusname\":\"Saved\",\"statuskey\":\"A\"},{\"statusname\":\"Audited\",\"statuskey\":\"C\"}]},"
        + "{\"_Type_\":\"BillStatusField\",\"Id\":\"f2\",\"Name\":\"Close\",\"StatusItems\":[{\"statusname\":\"Closed\",\"statuskey\":\"B\"}]},"
        + "{\"_Type_\":\"TextField\",\"Id\":\"t1\",\"Name\":\"Comment\"},"
        + "{\"_Type_\":\"EntryEntity\",\"Id\":\"e1\",\"Name\":\"Lines\"},"
        + "{\"_Type_\":\"TreeEntryEntity\",\"Id\":\"e2\",\"Name\":\"Tree\"}]]";

    @Test
    void auditShowsStoredParameterAndRefillsStatusesOnFieldChange() {
        // The stored Parameter maps to the model, and choosing status field f2 refills the status
        // combo with f2's single item and selects B.
        Map<String, Object> out = run("auditparaeditplugin", "{params:{OpType:'audit',MetaContext:" + FIELDS
            + ",Parameter:{StatusFieldId:'f1',Value:'C',CommentFieldId:'t1',CheckDataVersion:true}},"
            + "actions:[{do:'setValue',key:'auditstatusfield',value:'f2'}]}");
        assertEquals("f2", at(out, "view.model.AuditStatusField"));
        assertEquals("B", at(out, "view.model.AuditStatus"));
        assertEquals("t1", at(out, "view.model.AuditCommentField"));
        assertEquals(true, at(out, "view.model.checkdataversion"));
        assertEquals(1, ((List<?>) at(out, "view.controls.AuditStatus.items")).size());
    }

    @Test
    void auditWithoutCommentHidesCommentAndLockDisablesFields() {
        // With no Parameter, the first status field f1 and its first status A are picked; unaudit
        // hides the comment and data-version controls, and speciallock disables the status field.
        Map<String, Object> out = run("auditparaeditplugin", "{params:{OpType:'unaudit',lockType:'speciallock',"
            + "MetaContext:" + FIELDS + "}}");
        assertEquals("f1", at(out, "view.model.AuditStatusField"));
        assertEquals("A", at(out, "view.model.AuditStatus"));
        assertEquals(false, at(out, "view.visible.auditcommentfield"));
        assertEquals(false, at(out, "view.visible.checkdataversion"));
        assertEquals(false, at(out, "view.enable.auditstatusfield"));
    }

    @Test
    void unauditRefillsItsStatusCombo() {
        // The unaudit plugin uses its own model keys; the comment key is spelled
        // UnAuditCommentFiel.
        Map<String, Object> out = run("unauditparaeditplugin", "{params:{MetaContext:" + FIELDS
            + ",Parameter:{StatusFieldId:'f1',Value:'A',CommentFieldId:'t1'}},"
            + "actions:[{do:'setValue',key:'unauditstatusfield',value:'f2'}]}");
        assertEquals("B", at(out, "view.model.UnAuditStatus"));
        assertEquals("t1", at(out, "view.model.UnAuditCommentFiel"));
    }

    @Test
    void submitOffersSaveOperationsOfTheParent() {
        // The parent's current op is submit, and its Ops list has two save operations and one
        // audit; issave is toggled off and on.
        Map<String, Object> out = run("submitparameditplugin", "{parent:{params:{op:{OperationType:'submit'},"
            + "Ops:[{OperationType:'save',Name:'Save',Key:'save'},{OperationType:'save',Name:'Save 2',Key:'save2'},"
            + "{OperationType:'audit',Name:'Audit',Key:'audit'}]}},"
            + "params:{OpType:'submit',MetaContext:" + FIELDS + ",Parameter:{AfterOperation:'close',SaveOpSetting:{key:'old'}}},"
            + "actions:[{do:'setValue',key:'issave',value:false},{do:'setValue',key:'issave',value:true}]}");
        // Only operations of type save are cached as keys, in the order they are listed; audit is
        // left out.
        assertEquals("[\"save\",\"save2\"]", at(out, "view.cache.saveOpKeys"));
        // saveop ends as save, not the stored key old.
        assertEquals("save", at(out, "view.model.saveop"));
        assertEquals(true, at(out, "view.model.issave"));
        assertEquals("close", at(out, "view.model.AfterOperation"));
        assertEquals(true, at(out, "view.visible.saveop"));
        // For submit the data-version check stays unticked.
        assertEquals(false, at(out, "view.model.checkdataversion"));
    }

    @Test
    void submitWithoutSubmitParentHidesSavePanel() {
        // A parent without a submit op and the draft OpType hide the save panel and the
        // data-version check, and the status defaults to A.
        Map<String, Object> out = run("submitparameditplugin", "{parent:{params:{}},params:{OpType:'draft',MetaContext:"
            + FIELDS + "}}");
        assertEquals(false, at(out, "view.visible.issavepanel"));
        assertEquals(false, at(out, "view.visible.checkdataversion"));
        assertEquals("A", at(out, "view.model.OperateStatus"));
    }

    @Test
    void submitLocksSaveWhenTheMasterSubmitSavesFirst() {
        // Operation op1 of entity E1 is a submit whose SaveOpSetting saves first, and the seeded
        // metadata makes it visible to the editor.
        String meta = "{entitymeta:{_Type_:'EntityMetadata',Id:'E1',Items:[{_Type_:'BillEntity',Id:'E1',Key:'bd_x',"
            + "Operations:[{_Type_:'Operation',Id:'op1',OperationType:'submit',Parameter:{_Type_:'SaveParameter',"
            + "SaveOpSetting:{key:'save',isSave:true}}}]}]}}";
        Map<String, Object> out = run("submitparameditplugin", "{seed:{metadata:[" + meta + "]},"
            + "parent:{params:{op:{OperationType:'submit'},Ops:[{OperationType:'save',Name:'Save',Key:'save'}]}},"
            + "params:{OpType:'submit',lockType:'speciallock',entityId:'E1',opId:'op1',MetaContext:" + FIELDS
            + ",Parameter:{SaveOpSetting:{key:'save',isSave:true}}}}");
        // With speciallock and that entity and op, issave and saveop are disabled and saveop is
        // hidden.
        assertEquals(false, at(out, "view.enable.issave"));
        assertEquals(false, at(out, "view.enable.saveop"));
        assertEquals(false, at(out, "view.visible.saveop"));
    }

    @Test
    void copyInvertsCheckDisabled() {
        // A stored checkDisabled of true shows as iscopydisableddata false; with no parameter it
        // reads true, and CopyEmptyRow defaults to false.
        Map<String, Object> out = run("copyparaeditplugin", "{params:{Parameter:{IsCopyRelateEntity:true,checkDisabled:true}}}");
        assertEquals(true, at(out, "view.model.IsCopyRelateEntity"));
        assertEquals(false, at(out, "view.model.CopyEmptyRow"));
        assertEquals(false, at(out, "view.model.iscopydisableddata"));
        Map<String, Object> blank = run("copyparaeditplugin", "{params:{}}");
        assertEquals(true, at(blank, "view.model.iscopydisableddata"));
    }

    @Test
    void copyEntryListsEntriesAndDefaultsToLast() {
        // Both entries, e1 and e2, are offered; the first, e1, is selected, the position defaults
        // to last and disabled data is copied.
        Map<String, Object> out = run("copyentryparaeditplugin", "{params:{MetaContext:" + FIELDS + "}}");
        assertEquals(2, ((List<?>) at(out, "view.controls.OperateParam.items")).size());
        assertEquals("e1", at(out, "view.model.OperateParam"));
        assertEquals("last", at(out, "view.model.copyentrypos"));
        assertEquals(true, at(out, "view.model.iscopydisableddata"));
    }

    @Test
    void exportEntryEditsPluginsThroughThePluginDialog() {
        // The plugins button opens ide_plugins modally with the export-entry script filter and the
        // form id; the returned plugin list is stored as a JSON string.
        Map<String, Object> out = run("exportentryparaeditplugin", "{params:{OpType:'switchentryview',formId:'bd_x',"
            + "MetaContext:" + FIELDS + ",Parameter:{EntryId:'e1'}},actions:[{do:'click',key:'plugins'},"
            + "{do:'returnFromChild',form:'ide_plugins',data:{value:[{FPlugin:'a.B',Enabled:true}]}}]}");
        // Only one entry is offered here, unlike the two in the copy-entry editor.
        assertEquals(1, ((List<?>) at(out, "view.controls.OperateParam.items")).size());
        assertEquals("ide_plugins", at(out, "view.shownForms[0].formId"));
        assertEquals("Modal", at(out, "view.shownForms[0].showType"));
        assertEquals("exportEntryPlugin", at(out, "view.shownForms[0].params.scriptfiltertype"));
        assertEquals("bd_x", at(out, "view.shownForms[0].params.formId"));
        assertEquals("[{\"FPlugin\":\"a.B\",\"Enabled\":true}]", at(out, "view.model.plugins"));
    }

    /**
     * The seeded form records are one bill model and one mobile bill model, both of type 0.
     */
    private static final String FORMS = "{data:{bos_formmeta:[{id:'m1',number:'bill_a',modeltype:'BillFormModel',type:'0'},"
        + "{id:'m2',number:'mob_b',modeltype:'MobileBillFormModel',type:'0'}]}}";

    @Test
    void openFormRestoresParameterAndFiltersForms() {
        // Form m1 resolves to number bill_a, and the mobile bill number appends _mob to it; the
        // tab target is kept and cached under type_7 for show type 7.
        Map<String, Object> out = run("openformparaeditplugin", "{seed:" + FORMS + ",params:{MetaContext:[[],[],[],[],[]],"
            + "isNewDesigner:'true',formItems:{NewTabPage:{tab1:'Tab 1'}},"
            + "Parameter:{Form:'m1',ModelType:'mobilebill',ShowType:'7',TargetKey:'tab1'}}}");
        assertEquals("bill_a", at(out, "view.model.form.number"));
        assertEquals("bill_a_mob", at(out, "view.model.mobilebillnumber"));
        assertEquals("tab1", at(out, "view.model.targetkey"));
        assertEquals(true, at(out, "view.visible.targetkey"));
        assertEquals("tab1", at(out, "view.cache.type_7"));
        List<Map<String, Object>> showTypes = at(out, "view.controls.showtype.items");
        // Nine show types are listed; the first is hidden and the fourth is visible.
        assertEquals(9, showTypes.size());
        assertEquals(false, showTypes.get(0).get("visible"));
        assertEquals(true, showTypes.get(3).get("visible"));
        // The form picker is filtered to bill and mobile bill models and excludes type 2.
        assertEquals("[modeltype in [MobileBillFormModel, BillFormModel], type != 2]", at(out, "view.controls.form.filters").toString());
    }

    @Test
    void openFormGivesMobileBillNumberForTheModelTypeNowSelected() {
        // Choosing the model type and then the form also derives bill_a_mob; in this setup no
        // target is shown.
        Map<String, Object> out = run("openformparaeditplugin", "{seed:" + FORMS + ",params:{},"
            + "actions:[{do:'setValue',key:'modeltype',value:'mobilebill'},{do:'setValue',key:'form',value:'m1'}]}");
        assertEquals("bill_a_mob", at(out, "view.model.mobilebillnumber"));
        assertEquals(false, at(out, "view.visible.targetkey"));
    }

    @Test
    void openFormShowTypeSwitchRestoresTargetPerType() {
        // The second context list is the form layout: a flex panel, a hidden tab and a page under
        // that tab.
        String panels = "[[],[{_Type_:'FormAp',Id:'r',Key:'root',Name:'Root'},{_Type_:'FlexPanelAp',Id:'p1',Key:'panel1',"
            + "Name:'Panel',ParentId:'r'},{_Type_:'TabAp',Id:'p2',Key:'tab',Name:'Tab',ParentId:'r',Hidden:true},"
            + "{_Type_:'TabPageAp',Id:'p3',Key:'page',Name:'Page',ParentId:'p2'}]]";
        // Switching the show type to 6 and back to 3 restores panel1 as the target, and nothing is
        // cached for type 6.
        Map<String, Object> out = run("openformparaeditplugin", "{seed:" + FORMS + ",params:{propertyName:'OperationKey',"
            + "MetaContext:" + panels + ",Parameter:{ModelType:'bill',ShowType:'3',TargetKey:'panel1'}},"
            + "actions:[{do:'setValue',key:'showtype',value:'6'},{do:'setValue',key:'showtype',value:'3'}]}");
        assertEquals("panel1", at(out, "view.model.targetkey"));
        assertEquals(true, at(out, "view.visible.targetkey"));
        List<Map<String, Object>> targets = at(out, "view.controls.targetkey.items");
        // Only panel1 is offered as a target, captioned Name(Key); the hidden tab and its page are
        // left out.
        assertEquals(1, targets.size());
        assertEquals("Panel(panel1)", targets.get(0).get("caption"));
        assertNull(at(out, "view.cache.type_6"));
    }
}
