/*
 * Drives the operation list editor through a scripted harness. Each test builds a request from a
 * seeded entity, the three operations in OPS and a list of UI actions. It runs the request with
 * run and reads the resulting view, parent and cache state back with dotted paths through at. The
 * list helper fixes everything except the seed and the actions, so tests vary only the extension
 * locks and the click sequence. The checks cover grid rows, the cached JSON list, the returned
 * data, opened child forms, messages and button flags after the whole action list has run.
 */
package kd.bos.designer.property;

import static example.Run.exampleScript;
import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;

/** The operation list editor, opened as the property panel opens it. */
class OperationListEditPluginTest {
    /**
     * The three operations the editor receives as its value, in grid order op1, op2, op3. Only op2
     * carries an IsvFlag, and the lock test below expects its row, index 1, to be the one whose
     * delete gets disabled.
     */
    private static final String OPS = "[{_Type_:'Operation',Id:'op1',OperationType:'save',Key:'save',Name:'Save'},"
        + "{_Type_:'Operation',Id:'op2',OperationType:'submit',Key:'submit',Name:'Submit',IsvFlag:'isv0'},"
        + "{_Type_:'Operation',Id:'op3',OperationType:'refresh',Key:'refresh',Name:'Refresh'}]";

    /** An extension entity E2 of E1, with the extension locks given. */
    private static String entity(String locks) {
        // ParentId links E2 to E1, and PkId pk1 is the prefix the field lock in the last test
        // refers to. locks is spliced raw into extLockTypes, so callers must pass an object
        // literal such as "{}".
        return "{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'E2',Key:'bd_demo',ModelType:'BillFormModel'},"
            + "entitymeta:{_Type_:'EntityMetadata',Id:'E2',ParentId:'E1',Isv:'myisv',DevType:'2',"
            + "ModelType:'BillFormModel',Items:[{_Type_:'BillEntity',Id:'E2',Key:'bd_demo',PkId:'pk1'}]}}],"
            + "settings:{isvList:['isv0'],extLockTypes:" + locks + "}}";
    }

    /**
     * Opens the editor on the Operations property of item E2 under designer page d1. The context's
     * OperationsConfig maps Submit to submit, which is why row 1 starts ticked as default. seed
     * and actions are inserted as raw text and must be valid literals.
     */
    private static Map<String, Object> list(String seed, String actions) {
        return run("operationlisteditplugin", "{parentFormId:'bd_demo',closeCallBack:{actionId:'propertyEdit'},"
            + "parent:{formId:'bos_devpn_formdesign',pageId:'d1'},seed:" + seed + ",params:{itemId:'E2',designerPageId:'d1',"
            + "metaType:'entity',propertyName:'Operations',modelType:'BillFormModel',value:" + OPS + ","
            + "context:[[{_Type_:'BillEntity',Id:'E2',OperationsConfig:{Submit:'submit'}}]]},actions:" + actions + "}");
    }

    @Test
    void addMoveAndConfirmReturnTheListInItsNewOrder() throws Exception {
        Map<String, Object> out = run(null, exampleScript("operation-list.json"));
        List<Map<String, Object>> value = at(out, "view.returnData[0].value");
        // The returned list follows the grid after the scripted adds and moves: op3 now sits ahead
        // of op2, and the new op9 is last.
        assertEquals("[op1, op3, op2, op9]", value.stream().map(m -> m.get("Id")).toList().toString());
        assertEquals("Save,Refresh,Submit,Audit", at(out, "view.returnData[0].alias"));
        // The second return entry maps an operation type to the Key of its default operation, as
        // in Submit=submit2 further down.
        assertEquals("audit", at(out, "view.returnData[1].value.Audit"));
        assertEquals("save", at(out, "view.returnData[1].value.Save"));
        assertEquals("isNewOp", at(out, "view.shownForms[0].params.buttonOpType"));
        assertEquals("bd_demo", at(out, "view.shownForms[0].params.formId"));
        assertEquals(true, at(out, "view.controls.entryentity.lock#1"));
        // Confirming also writes back into the parent designer's formdesigner control, which ends
        // up holding two property entries.
        assertEquals(2, ((List<?>) at(out, "parent.controls.formdesigner.properties[0]")).size());
        assertEquals(true, at(out, "view.closed"));
    }

    @Test
    void openTicksConfiguredDefaultsAndLocksOtherTypes() {
        Map<String, Object> out = list(entity("{}"), "[]");
        // Row 1 is op2, of type submit, so the configured default ticks it; save at row 0 stays
        // unticked.
        assertEquals(true, at(out, "view.model.entryentity[1].isdefault"));
        assertEquals(false, at(out, "view.model.entryentity[0].isdefault"));
        // The default box is locked on row 2, the refresh type, but on row 0 the lock is never
        // set, so at returns null there.
        assertEquals(true, at(out, "view.controls.entryentity.lock#2"));
        assertNull(at(out, "view.controls.entryentity.lock#0"));
        assertEquals(3, SerializationUtils.fromJsonStringToList((String) at(out, "view.cache.value"), Map.class).size());
    }

    @Test
    void editSendsTheCachedOpAndTheCallbackReplacesIt() {
        // Double-clicking row 2 opens the edit dialog with the cached op, including RowKey 2, and
        // its id. The child's return carries RowKey 2, so grid row 2 and list entry 2 are
        // replaced, and the returned entry no longer holds RowKey.
        Map<String, Object> out = list(entity("{}"), "[{do:'rowDoubleClick',key:'entryentity',row:2},"
            + "{do:'returnFromChild',form:'ide_operationedit',data:{_Type_:'Operation',Id:'op3',OperationType:'close',"
            + "Key:'close2',Name:'Close',RowKey:2}},{do:'click',key:'btnok'}]");
        assertEquals("isEditOp", at(out, "view.shownForms[0].params.buttonOpType"));
        assertEquals(2, ((Number) at(out, "view.shownForms[0].params.op.RowKey")).intValue());
        assertEquals("op3", at(out, "view.shownForms[0].params.opId"));
        assertEquals("E2", at(out, "view.shownForms[0].params.entityId"));
        assertEquals("close2", at(out, "view.model.entryentity[2].fcode"));
        assertEquals("{_Type_=Operation, Id=op3, OperationType=close, Key=close2, Name=Close}",
            at(out, "view.returnData[0].value[2]").toString());
    }

    @Test
    void editAndDeleteNeedAFocusedRow() {
        Map<String, Object> out = list(entity("{}"), "[{do:'click',key:'btnedit'},{do:'itemClick',key:'advcontoolbarap',"
            + "item:'btndel'}]");
        // With no focused row, edit and delete each leave one message; the second is the delete
        // refusal.
        assertEquals(2, ((List<?>) at(out, "view.messages")).size());
        assertEquals("请选择要执行的数据。", at(out, "view.messages[1].text"));
    }

    @Test
    void deleteRemovesTheRowAndTheCachedOp() {
        // Row 1, op2, is deleted, so the grid drops to two rows. The later btndown leaves the
        // cached order at op1, op3.
        Map<String, Object> out = list(entity("{}"), "[{do:'rowClick',key:'entryentity',row:1},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'btndel'},{do:'itemClick',key:'advcontoolbarap',item:'btndown'}]");
        assertEquals(2, ((List<?>) at(out, "view.model.entryentity")).size());
        assertEquals("[{\"_Type_\":\"Operation\",\"Id\":\"op1\",\"OperationType\":\"save\",\"Key\":\"save\",\"Name\":\"Save\"},"
            + "{\"_Type_\":\"Operation\",\"Id\":\"op3\",\"OperationType\":\"refresh\",\"Key\":\"refresh\",\"Name\":\"Refresh\"}]",
            at(out, "view.cache.value"));
    }

    @Test
    void moveDownAndAtTheEdgesKeepsGridAndListInStep() {
        // Trace: focus row 0 (op1); up at the top does nothing; down gives op2, op1, op3; down
        // again gives op2, op3, op1; a third down at the bottom is ignored. Grid row 2 and the
        // returned list then agree on save.
        Map<String, Object> out = list(entity("{}"), "[{do:'rowClick',key:'entryentity',row:0},{do:'click',key:'btnup'},"
            + "{do:'click',key:'btndown'},{do:'click',key:'btndown'},{do:'click',key:'btndown'},{do:'click',key:'btnok'}]");
        List<Map<String, Object>> value = at(out, "view.returnData[0].value");
        assertEquals("[op2, op3, op1]", value.stream().map(m -> m.get("Id")).toList().toString());
        assertEquals("save", at(out, "view.model.entryentity[2].fcode"));
    }

    @Test
    void moveDownWithNoFocusedRowChangesNothing() {
        Map<String, Object> out = list(entity("{}"), "[{do:'click',key:'btndown'},{do:'click',key:'btnok'}]");
        // A move with no focus must not raise an error, and the order stays as given.
        assertEquals(List.of(), at(out, "errors"));
        List<Map<String, Object>> value = at(out, "view.returnData[0].value");
        assertEquals("[op1, op2, op3]", value.stream().map(m -> m.get("Id")).toList().toString());
    }

    @Test
    void oneDefaultPerTypeAndDefaultsOnlyForSupportedTypes() {
        // The new submit op is appended as row 3. Ticking row 3 unticks row 1, because only one
        // submit default is kept. Ticking row 2, a refresh op, adds nothing to the returned
        // config.
        Map<String, Object> out = list(entity("{}"), "[{do:'click',key:'btnnew'},{do:'returnFromChild',form:'ide_operationedit',data:{"
            + "_Type_:'Operation',Id:'op4',OperationType:'submit',Key:'submit2',Name:'Submit 2'}},"
            + "{do:'setValue',key:'isdefault',row:3,value:true},{do:'setValue',key:'isdefault',row:2,value:true},"
            + "{do:'click',key:'btnok'}]");
        assertEquals(false, at(out, "view.model.entryentity[1].isdefault"));
        assertEquals("{_Type_=OperationsConfig, Submit=submit2}", at(out, "view.returnData[1].value").toString());
    }

    @Test
    void addOfARepeatedTypeIsRefusedUnderARepetitionLock() {
        // The submit.repetition lock refuses a second submit op with a message naming the type. A
        // second save is still appended as row 3, leaving four rows.
        String locks = "{'op2.repetition':'defaults','submit.repetition':'lock'}";
        Map<String, Object> out = list(entity(locks), "[{do:'click',key:'btnnew'},{do:'returnFromChild',form:'ide_operationedit',"
            + "data:{_Type_:'Operation',Id:'op4',OperationType:'submit',Key:'submit2',Name:'Submit 2'}},"
            + "{do:'click',key:'btnnew'},{do:'returnFromChild',form:'ide_operationedit',"
            + "data:{_Type_:'Operation',Id:'op5',OperationType:'save',Key:'save2',Name:'Save 2'}}]");
        assertEquals("“submit”操作类型已存在，不允许重复新增。", at(out, "view.messages[0].text"));
        assertEquals(4, ((List<?>) at(out, "view.model.entryentity")).size());
        assertEquals("save2", at(out, "view.model.entryentity[3].fcode"));
    }

    @Test
    void deleteIsLockedOnlyForAForeignOpUnderAFieldLock() {
        String locks = "{'pk1.Operations':'speciallock'}";
        // Under a speciallock on pk1.Operations, focusing row 1 (op2) disables delete. Refocusing
        // row 0 enables it again. Without locks the enable flag is never touched, so at returns
        // null.
        Map<String, Object> locked = list(entity(locks), "[{do:'rowClick',key:'entryentity',row:1}]");
        assertEquals(false, at(locked, "view.enable.btndel"));
        Map<String, Object> own = list(entity(locks), "[{do:'rowClick',key:'entryentity',row:1},{do:'rowClick',key:'entryentity',row:0}]");
        assertEquals(true, at(own, "view.enable.btndel"));
        Map<String, Object> unlocked = list(entity("{}"), "[{do:'rowClick',key:'entryentity',row:1}]");
        assertNull(at(unlocked, "view.enable.btndel"));
    }
}
