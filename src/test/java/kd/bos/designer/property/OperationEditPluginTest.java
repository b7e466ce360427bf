/*
 * Tests the operation editor, its operation type picker and the parameter editor it embeds,
 * through scripted runs. The seed helper wraps form and entity metadata for E1 (bd_demo), a
 * permission item p1 named Submit right, and raw settings. The edit helper opens the editor under
 * the operation list with three operations, save, submit and save2, and with CONTEXT as metadata.
 * A null op opens a new operation; otherwise op2 is edited. Actions then click fields, return data
 * from child forms or confirm, and assertions read model, enabled and visible flags, cache, shown
 * forms, messages and returnData.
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

/** One operation: the editor, its type picker and the parameter editor it embeds. */
class OperationEditPluginTest {
    /**
     * Bill entity E1 with permission item p1, a status field with status A, text field fld1 under
     * the header, and entry e1 holding text field fld2, which together feed the field tree and the
     * status choices.
     */
    private static final String CONTEXT = "[[{_Type_:'BillEntity',Id:'E1',Key:'bd_demo',PermissionItems:[{ItemId:'p1'}]},"
        + "{_Type_:'BillStatusField',Id:'f1',ParentId:'E1',Name:'Status',StatusItems:[{statusname:'Saved',statuskey:'A'}]},"
        + "{_Type_:'TextField',Id:'fld1',ParentId:'E1',Name:'Remark'},{_Type_:'EntryEntity',Id:'e1',ParentId:'E1',Name:'Lines'},"
        + "{_Type_:'TextField',Id:'fld2',ParentId:'e1',Name:'Note'}]]";

    /**
     * The entity string is inserted inside entitymeta after Items, so callers can add properties
     * such as Isv or ParentId to E1; settings is passed through unchanged.
     */
    private static String seed(String entity, String settings) {
        return "{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E1',Key:'bd_demo',ModelType:'BillFormModel'},"
            + "entitymeta:{_Type_:'EntityMetadata',Id:'E1',ModelType:'BillFormModel',Items:[{_Type_:'BillEntity',Id:'E1',"
            + "Key:'bd_demo'}]" + entity + "}}],data:{perm_permitem:[{id:'p1',name:'Submit right'}]},settings:" + settings + "}";
    }

    /**
     * The buttonOpType follows op: null gives isNewOp and anything else isEditOp. opId is always
     * op2, and Ops also holds save2, a second operation of type save.
     */
    private static Map<String, Object> edit(String op, String seed, String actions) {
        return run("ide_operationedit", "{parent:{formId:'operationlisteditplugin',params:{designerPageId:'d1'}},seed:" + seed
            + ",params:{buttonOpType:'" + (op == null ? "isNewOp" : "isEditOp") + "',formId:'bd_demo',entityId:'E1',"
            + "modelType:'BillFormModel',opId:'op2',op:" + op + ",MetaContext:" + CONTEXT + ",Ops:[{Id:'op1',OperationType:'save',"
            + "Key:'save',Name:'Save'},{Id:'op2',OperationType:'submit',Key:'submit',Name:'Submit'},{Id:'op3',OperationType:'save',"
            + "Key:'save2',Name:'Save 2'}]},actions:" + actions + "}");
    }

    @Test
    void editedSubmitParameterAndRefreshFieldsComeBackInTheOperation() throws Exception {
        Map<String, Object> out = run(null, exampleScript("operation-edit.json"));
        assertEquals("submitparameditplugin", at(out, "view.shownForms[0].formId"));
        assertEquals("TabParaSettings", at(out, "view.shownForms[0].targetKey"));
        assertEquals(true, at(out, "view.returnData.Parameter.CheckDataVersion"));
        assertEquals("A", at(out, "view.returnData.Parameter.Value"));
        assertEquals("close", at(out, "view.returnData.Parameter.AfterOperation"));
        // Refresh fields come back as fld1 from the header and fld2 from entry e1, in that order.
        assertEquals("[fld1, fld2]", ((List<Map<String, Object>>) at(out, "view.returnData.RefreshFields")).stream()
            .map(m -> m.get("Id")).toList().toString());
        assertEquals("Submit it", at(out, "view.returnData.Name"));
        // The permission description is resolved from perm_permitem by the item id p1.
        assertEquals("Submit right", at(out, "view.model.fpermissiondes"));
        assertEquals("Must have lines", at(out, "view.model.fvalidruledes"));
        assertEquals("p1", at(out, "view.returnData.PermissionItemId"));
        // The type cannot be changed once an existing operation is edited, and the embedded
        // parameter view is closed when the editor confirms.
        assertEquals(false, at(out, "view.enable.ftype"));
        assertEquals(true, at(out, "view.shownForms[0].view.closed"));
    }

    @Test
    void newAuditFromTheTypePickerIsCheckedAndReturnedWithItsParameter() throws Exception {
        Map<String, Object> out = run(null, exampleScript("operation-new.json"));
        List<Map<String, Object>> types = at(out, "view.shownForms[0].view.model.entryentity");
        // The type picker lists 22 operation types, and choosing audit returns its type, code and
        // name.
        assertEquals(22, types.size());
        assertEquals("{FType=audit, FCode=audit, FName=Audit}", at(out, "view.shownForms[0].view.returnData").toString());
        assertEquals("auditparaeditplugin", at(out, "view.shownForms[1].formId"));
        // Confirming with no type is refused first. A later confirm is refused because the code
        // duplicates an existing operation's key.
        assertEquals("操作类型为空，请选择操作类型。", at(out, "view.messages[0].text"));
        assertEquals("操作编码已存在，请修改。", at(out, "view.messages[1].text"));
        assertEquals("C", at(out, "view.returnData.Parameter.Value"));
        assertEquals("AuditParameter", at(out, "view.returnData.Parameter._Type_"));
        // The new operation gets a generated Id of 16 characters.
        assertEquals(16, ((String) at(out, "view.returnData.Id")).length());
        assertEquals(true, at(out, "view.visible.fservicedesc"));
    }

    /**
     * Edited operation op2 from isv0, with permission p1, two validations, one business rule
     * stored as a JSON string, and refresh field fld1.
     */
    private static final String SUBMIT = "{_Type_:'Operation',Id:'op2',OperationType:'submit',Key:'submit',Name:'Submit',"
        + "IsvFlag:'isv0',PermissionItem:{ItemId:'p1'},PermissionItemId:'p1',Validations:[{Description:'A'},{Description:'B'}],"
        + "OpBizRules:'[{\"Id\":\"r1\",\"Name\":\"Rule\"}]',RefreshFields:[{Id:'fld1'}],Parameter:{}}";

    @Test
    void pickersOpenWithTheCurrentValuesAndTheirCallbacksFillTheOperation() {
        // Each click opens a picker and the following returnFromChild feeds its result back.
        // shownForms[0] is the embedded parameter editor, so the pickers start at index 1.
        Map<String, Object> out = edit(SUBMIT, seed("", "{}"), "[{do:'click',key:'fvalidruledes'},{do:'returnFromChild',"
            + "form:'ide_validrules',data:[{Description:'C'}]},{do:'click',key:'fpermissiondes'},"
            + "{do:'returnFromChild',form:'ide_permitemsselect',data:{value:{ItemId:'p9'}}},"
            + "{do:'click',key:'FServicePlugin'},{do:'returnFromChild',form:'ide_plugins',data:{value:[{ClassName:'x.Y'}]}},"
            + "{do:'click',key:'fservicedesc'},{do:'returnFromChild',form:'ide_opbizrulelist',data:[{Id:'r2',Name:'New'}]},"
            + "{do:'click',key:'btnok'}]");
        assertEquals("ide_validrules", at(out, "view.shownForms[1].formId"));
        assertEquals("op2", at(out, "view.shownForms[1].params.opId"));
        // The returned validations replace the old A and B entirely.
        assertEquals("C", at(out, "view.model.fvalidruledes"));
        assertEquals("C", at(out, "view.returnData.Validations[0].Description"));
        // The permission picker opens with the current item p1, and the returned p9 replaces it.
        assertEquals("p1", at(out, "view.shownForms[2].params.value[0].ItemId"));
        assertEquals("p9", at(out, "view.returnData.PermissionItemId"));
        // The plugin picker is opened with Java hidden and the script filter type operate.
        assertEquals("true", at(out, "view.shownForms[3].params.hideJava"));
        assertEquals("operate", at(out, "view.shownForms[3].params.scriptfiltertype"));
        assertEquals("x.Y", at(out, "view.returnData.Plugins[0].ClassName"));
        // The business rule picker receives the current rules as the same JSON string, and its
        // returned list replaces them.
        assertEquals("[{\"Id\":\"r1\",\"Name\":\"Rule\"}]", at(out, "view.shownForms[4].params.OpBizRules"));
        assertEquals("New", at(out, "view.model.fservicedesc"));
        assertEquals("New", at(out, "view.returnData.OpBizRules[0].Name"));
        // For a submit operation, save-and-submit stays disabled.
        assertEquals(false, at(out, "view.enable.fsaveandsubmit"));
    }

    @Test
    void typeChangeClearsTheTypeBoundSelectionsAndServices() {
        Map<String, Object> out = edit(SUBMIT, seed("", "{}"), "[{do:'click',key:'ftype'},{do:'returnFromChild',"
            + "form:'ide_operationtypeselect',data:{FType:'copy',FCode:'copy',FName:'Copy'}},{do:'click',key:'btnok'}]");
        // Index 2 follows the first parameter editor and the type picker, so a type change opens a
        // new parameter editor for copy.
        assertEquals("copyparaeditplugin", at(out, "view.shownForms[2].formId"));
        // Permission, validations, business rules and the fservicedesc field are all tied to the
        // type, so each is cleared or hidden, and the parameter is rebuilt as CopyParameter.
        assertNull(at(out, "view.model.fservicedesc"));
        assertNull(at(out, "view.returnData.OpBizRules"));
        assertNull(at(out, "view.returnData.PermissionItemId"));
        assertEquals(0, ((List<?>) at(out, "view.returnData.Validations")).size());
        assertEquals(false, at(out, "view.visible.fservicedesc"));
        assertEquals("CopyParameter", at(out, "view.returnData.Parameter._Type_"));
    }

    @Test
    void refreshFieldsFollowTheTreeAndTheRemoveButton() {
        // Checking fld2, unchecking fld1 and checking it again leaves grid order fld2, fld1.
        // Selecting row 0 and removing it therefore leaves only fld1, returned as a FieldId.
        Map<String, Object> out = edit(SUBMIT, seed("", "{}"), "[{do:'treeNodeCheck',key:'FieldTree',node:'fld2',checked:true},"
            + "{do:'treeNodeCheck',key:'FieldTree',node:'fld1',checked:false},{do:'treeNodeCheck',key:'FieldTree',node:'fld1',"
            + "checked:true},{do:'selectRows',key:'refreshfields',rows:[0]},{do:'click',key:'btnremove'},{do:'click',key:'btnok'}]");
        assertEquals(1, ((List<?>) at(out, "view.model.refreshfields")).size());
        assertEquals("fld1", at(out, "view.model.refreshfields[0].fieldname"));
        assertEquals("[{_Type_=FieldId, Id=fld1}]", at(out, "view.returnData.RefreshFields").toString());
        // Remove without a selected row only shows the select-rows message.
        Map<String, Object> none = edit(SUBMIT, seed("", "{}"), "[{do:'click',key:'btnremove'}]");
        assertEquals("请选择需要移除的行。", at(none, "view.messages[0].text"));
    }

    @Test
    void aThirdPartyBillPrefixesCodesAndOpenFormNeedsItsSettings() {
        // With a third-party bill of the current isv, a typed code MyOp becomes lowercase with the
        // prefix, myisv_myop. An openform type then needs its page type and form before
        // confirming.
        Map<String, Object> out = edit(null, seed(",Isv:'myisv'", "{currentIsv:'myisv'}"), "[{do:'setValue',key:'fcode',value:'MyOp'},"
            + "{do:'setValue',key:'ftype',value:'openform'},{do:'click',key:'btnok'}]");
        assertEquals("myisv_myop", at(out, "view.model.fcode"));
        assertEquals("“页面类型”，“表单”不能为空。", at(out, "view.messages[0].text"));
        // Clearing the code still leaves the prefix myisv_.
        Map<String, Object> blank = edit(null, seed(",Isv:'myisv'", "{currentIsv:'myisv'}"), "[{do:'setValue',key:'fcode',value:'x'},"
            + "{do:'setValue',key:'fcode',value:''}]");
        assertEquals("myisv_", at(blank, "view.model.fcode"));
        // When the isv is listed under isvStandardRule, no prefix is added and the case is kept.
        Map<String, Object> standard = edit(null, seed(",Isv:'myisv'", "{currentIsv:'myisv',isvStandardRule:['myisv']}"),
            "[{do:'setValue',key:'fcode',value:'MyOp'}]");
        assertEquals("MyOp", at(standard, "view.model.fcode"));
    }

    @Test
    void aForeignOperationOfAnExtensionIsLockedAsItsBaseSays() {
        // E1 extends E0 for isv myisv; op2 comes from the base, and its isv0 is listed in isvList.
        String ext = ",ParentId:'E0',Isv:'myisv',DevType:'2',EnableGlobalExtLimits:true";
        // Each key locks one property of op2; writeoperationlog uses speciallock, while the others
        // use lock.
        String locks = "{isvList:['isv0'],extLockTypes:{'op2.permission':'lock','op2.operationprompt':'lock',"
            + "'op2.writeoperationlog':'speciallock','op2.refreshfieldsafterop':'lock','op2.parameter':'lock'}}";
        // Base entity E0 holds op2 with logging on and fld1 as refresh field, which the editor
        // reads for the original values.
        String base = "{entitymeta:{_Type_:'EntityMetadata',Id:'E0',Items:[{_Type_:'BillEntity',Id:'E0',Key:'bd_base',"
            + "Operations:[{Id:'op2',LogEnable:true,RefreshFields:[{Id:'fld1'}]}]}]}}";
        Map<String, Object> out = run("ide_operationedit", "{parent:{formId:'operationlisteditplugin'},seed:" + seed(ext, locks)
            .replace("metadata:[", "metadata:[" + base + ",") + ",params:{buttonOpType:'isEditOp',formId:'bd_demo',entityId:'E1',"
            + "modelType:'BillFormModel',opId:'op2',op:" + SUBMIT + ",MetaContext:" + CONTEXT + "}}");
        // The code is disabled, and so are the locked permission and prompt fields.
        assertEquals(false, at(out, "view.enable.fcode"));
        assertEquals(false, at(out, "view.enable.fpermissiondes"));
        assertEquals(false, at(out, "view.enable.fsuccessmsg"));
        // Under speciallock the log switch is disabled while the message switch next to it stays
        // enabled.
        assertEquals(false, at(out, "view.enable.flogenable"));
        assertEquals(true, at(out, "view.enable.fopmessageenable"));
        // With refresh fields locked, remove is disabled and the tree allows single check only,
        // and the base list ["fld1"] is cached as the original.
        assertEquals(false, at(out, "view.enable.btnremove"));
        assertEquals(false, at(out, "view.controls.FieldTree.multi"));
        assertEquals("[\"fld1\"]", at(out, "view.cache.oriRefreshFields"));
        // The locked parameter opens its editor in VIEW status.
        assertEquals("VIEW", at(out, "view.shownForms[0].status"));
    }

    @Test
    void typePickerFiltersByModelTypeAndAppAndShowsEntityFields() {
        // Types carry seq for ordering; mob is limited to mobile forms and app to the app numbered
        // parentapp.
        String types = "{operationTypes:[{id:'save',name:'Save',seq:2,opServiceClass:'S'},{id:'close',name:'Close',seq:1},"
            + "{id:'mob',name:'Mobile only',seq:3,modelTypes:['MobileFormModel']},{id:'app',name:'App op',desc:'For the app',seq:4,"
            + "appNumbers:['parentapp']},{id:'option',name:'Option',seq:0}]}";
        // Form E1 belongs to app a1, whose parent a0 is numbered parentapp. OK is clicked with no
        // row, then row 1 is double-clicked.
        Map<String, Object> out = run("ide_operationtypeselect", "{parent:{formId:'ide_operationedit',params:{designerPageId:'d1'}},"
            + "seed:{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E1',Key:'bd_demo',ModelType:'BillFormModel',BizappId:'a1'}}],"
            + "data:{bos_devportal_bizapp:[{id:'a1',number:'app',parentid:'a0'},{id:'a0',number:'parentapp'}]},settings:" + types
            + "},params:{MetaContext:[{_Type_:'BillEntity',Id:'E1'}]},actions:[{do:'click',key:'btnok'},"
            + "{do:'rowDoubleClick',key:'entryentity',row:1}]}");
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        // Rows follow seq, close 1, save 2, app 4, and app appears through the parent app number.
        // mob and option do not appear.
        assertEquals("[close, save, app]", rows.stream().map(m -> m.get("ftype")).toList().toString());
        // The fcode column shows the type's desc.
        assertEquals("For the app", rows.get(2).get("fcode"));
        // OK without a selected row only shows a prompt, so the later double-click is what returns
        // save.
        assertEquals("请选择要执行的数据。", at(out, "view.messages[0].text"));
        assertEquals("save", at(out, "view.returnData.FType"));
        // After save, the only type with an opServiceClass, is picked, the parent editor shows
        // fservicedesc.
        assertEquals(true, at(out, "parent.visible.fservicedesc"));
    }
}
