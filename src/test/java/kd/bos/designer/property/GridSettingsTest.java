/*
 * Runs three grid editors opened from the form designer's property panel: sort fields of a list,
 * initial columns of an entry, and frozen columns of a mobile grid. Each test builds its script
 * with designer, which puts a designer page d1 in the parent, stores the property event args in
 * that page's cache, and points the editor's params at d1. LIST_ENTITY and LIST_LAYOUT describe a
 * list's entity and columns, while ENTRY and FROZEN describe an entry I1 and its fields.
 * Assertions read the editor's model, controls, cache, messages and returned data, and flags pulls
 * one key out of each returned row.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Grid settings opened from the designer's property panel: sort fields, initial columns, frozen columns. */
class GridSettingsTest {
    /** A designer page "d1" whose cache holds the property event the editor reads, and the editor's own params. */
    private static String designer(String cache, String args, String actions) {
        // The cache text is spliced in just before PropEventArgs, so it must be empty or end with
        // a comma. The args text goes inside PropEventArgs after itemId I1, and actions is a raw
        // JSON array. Tests add a seed by replacing "actions:" in the result.
        return "{parent:{pageId:'d1',formId:'ide_formdesigner',cache:{modelType:'BillFormModel'," + cache + "PropEventArgs:{itemId:'I1'," + args
            + "}}},params:{designerPageId:'d1',itemId:'I1',metaType:'EntryAp',propertyName:'P'},actions:" + actions + "}";
    }

    /**
     * The list designer's entity has the text field billno, the attachment field attach, the base
     * data field customer whose BaseEntityId is CU, and the date field bizdate.
     */
    private static final String LIST_ENTITY = "designer:'ListMeta',listContext:[{_Type_:'BillEntity',Id:'R1',Key:'bd_x'},"
        + "{_Type_:'TextField',Id:'f1',Key:'billno',Name:'Bill No',ParentId:'R1'},{_Type_:'AttachmentField',Id:'f2',Key:'attach',"
        + "Name:'Files',ParentId:'R1'},{_Type_:'BasedataField',Id:'f3',Key:'customer',Name:'Customer',ParentId:'R1',BaseEntityId:'CU'},"
        + "{_Type_:'DateField',Id:'f4',Key:'bizdate',Name:'Date',ParentId:'R1'}],";
    /**
     * Grid gv holds fseq, billno, attach.name, merge column m1, which nests customer.name and
     * group g1 with bizdate, and dynamic text, picture and approver columns.
     */
    private static final String LIST_LAYOUT = "context:[{_Type_:'ListFormAp',Id:'L1'},{_Type_:'ListGridViewAp',Id:'gv',Key:'gridview',"
        + "ParentId:'L1'},{_Type_:'ListColumnAp',Id:'c0',ListFieldId:'fseq',Name:'Seq',ParentId:'gv'},"
        + "{_Type_:'ListColumnAp',Id:'c1',ListFieldId:'billno',Name:'Bill No',ParentId:'gv'},"
        + "{_Type_:'ListColumnAp',Id:'c2',ListFieldId:'attach.name',Name:'Files',ParentId:'gv'},{_Type_:'MergeListColumnAp',Id:'m1',ParentId:'gv'},"
        + "{_Type_:'ListColumnAp',Id:'c3',ListFieldId:'customer.name',Name:'Customer name',ParentId:'m1'},"
        + "{_Type_:'ListColumnGroupAp',Id:'g1',ParentId:'m1'},{_Type_:'ListColumnAp',Id:'c4',ListFieldId:'bizdate',Name:'Date',ParentId:'g1'},"
        + "{_Type_:'DynamicTextListColumnAp',Id:'c5',ListFieldId:'dyn',ParentId:'gv'},{_Type_:'PictureListColumnAp',Id:'c6',ListFieldId:'pic',"
        + "ParentId:'gv'},{_Type_:'ApproverListColumnAp',Id:'c7',ListFieldId:'appr',ParentId:'gv'}]";

    @Test
    void sortFieldsOfferTheSortableColumnsAndAreReturned() {
        // Adds a row, sets row 1 to customer.name sorted descending, and presses OK.
        Map<String, Object> out = run("fieldsortconfigplugin", designer(LIST_ENTITY, LIST_LAYOUT + ",value:[{FieldName:'billno',SortType:'asc'}]",
            "[{do:'itemClick',key:'advcontoolbarap',item:'btnadd',operation:'newentry'},{do:'setValue',key:'field',row:1,value:'customer.name'},"
            + "{do:'setValue',key:'sorttype',row:1,value:'desc'},{do:'click',key:'btnok'}]"));
        // Only billno, customer.name and bizdate are offered. Columns nested in the merge column
        // and the group are reached, but fseq, the attachment, dynamic, picture and approver
        // columns are not.
        assertEquals(List.of("billno", "customer.name", "bizdate"), ((List<Map<String, Object>>) at(out, "view.controls.field.items"))
            .stream().map(i -> i.get("value")).toList());
        // The alias joins the field names with a semicolon and a space.
        assertEquals("Bill No; Customer name", at(out, "view.returnData.alias"));
        // Each returned entry is tagged FieldSort.
        assertEquals(Map.of("FieldName", "customer.name", "SortType", "desc", "_Type_", "FieldSort"), at(out, "view.returnData.value[1]"));
    }

    @Test
    void sortFieldsRefuseMissingAndRepeatedFields() {
        // Starts with billno, customer.number and attach, and the seed gives CU an entity with a
        // number field. The first OK is refused; then rows 1 and 2 become billno and bizdate and
        // OK is pressed again.
        Map<String, Object> out = run("fieldsortconfigplugin", designer(LIST_ENTITY, LIST_LAYOUT + ",value:[{FieldName:'billno',SortType:'asc'},"
            + "{FieldName:'customer.number',SortType:'asc'},{FieldName:'attach',SortType:'asc'}]", "[{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'field',row:1,value:'billno'},{do:'setValue',key:'field',row:2,value:'bizdate'},{do:'click',key:'btnok'}]")
            .replace("actions:", "seed:{metadata:[{entitymeta:{_Type_:'EntityMetadata',Id:'CU',Items:[{_Type_:'BaseEntity',Id:'CU'},"
                + "{_Type_:'TextField',Id:'n1',Key:'number',Name:'Number',ParentId:'CU'}]}}]},actions:"));
        String missing = at(out, "view.messages[0].text");
        // The first message quotes each missing field as its caption directly followed by its
        // field name, for example Files and attach.
        assertTrue(missing.startsWith("自定义排序字段") && missing.contains("“Filesattach”") && missing.contains("“Customer.Numbercustomer.number”"));
        // The second OK meets billno twice, and the message names the field by its caption, Bill
        // No.
        assertEquals("Bill No 字段排序重复，请删除重复字段。", at(out, "view.messages[1].text"));
        // Neither OK returns data.
        assertFalse((Boolean) at(out, "view.returned"));
    }

    @Test
    void sortFieldsLeaveOutANestedAttachmentColumnAndNameFieldsNoLongerInTheEntity() {
        // Drops the closing bracket of LIST_LAYOUT to add attach.size inside group g1.
        String layout = LIST_LAYOUT.substring(0, LIST_LAYOUT.length() - 1)
            + ",{_Type_:'ListColumnAp',Id:'c8',ListFieldId:'attach.size',Name:'Size',ParentId:'g1'}]";
        Map<String, Object> out = run("fieldsortconfigplugin", designer(LIST_ENTITY, layout + ",value:[{FieldName:'gone',SortType:'asc'},"
            + "{FieldName:'oldbase.number',SortType:'asc'}]", "[{do:'click',key:'btnok'}]"));
        // The nested attachment column attach.size is not offered either, so the list stays at
        // three.
        assertEquals(List.of("billno", "customer.name", "bizdate"), ((List<Map<String, Object>>) at(out, "view.controls.field.items"))
            .stream().map(i -> i.get("value")).toList());
        String missing = at(out, "view.messages[0].text");
        // Fields that are no longer in the entity are quoted by their field name alone, since
        // there is no caption to put in front.
        assertTrue(missing.contains("“gone”") && missing.contains("“oldbase.number”"), missing);
    }

    /**
     * Root R1 and entry I1; I1 is the itemId that designer edits, so the entry is the edited item.
     */
    private static final String ENTRY = "{_Type_:'BillFormAp',Id:'R1'},{_Type_:'EntryAp',Id:'I1',Key:'entryentity',ParentId:'R1'},";

    @Test
    void initialColumnsListFieldsAndGroupMembersInOrderAndReturnTheHiddenOnes() {
        // A1 qty is a must-input field; group G1 holds A2 and A3; A4 lacks init in Visible; A5 is
        // fseq; O1 is an operation column; A6 is hidden. The actions hide all, recheck row 3 and
        // press OK.
        Map<String, Object> out = run("gridconfinitfieldplugin", designer("", "value:[{fieldkey:'price',isvisible:'false'}],context:[{}],"
            + "formmeta:[" + ENTRY + "{_Type_:'EntryFieldAp',Id:'A1',Key:'qty',Name:'Qty',ParentId:'I1',FieldId:'f1',Visible:'init,new'},"
            + "{_Type_:'EntryFieldGroupAp',Id:'G1',Key:'grp',Name:'Group',ParentId:'I1',Visible:'init'},"
            + "{_Type_:'EntryFieldAp',Id:'A2',Key:'price',Name:'Price',ParentId:'G1',Visible:'init'},"
            + "{_Type_:'EntryFieldAp',Id:'A3',Key:'amount',Name:'Amount',ParentId:'G1',Visible:'init'},"
            + "{_Type_:'EntryFieldAp',Id:'A4',Key:'memo',ParentId:'I1',Visible:'new,edit'},{_Type_:'EntryFieldAp',Id:'A5',Key:'fseq',ParentId:'I1',"
            + "Visible:'init'},{_Type_:'OperationColumnAp',Id:'O1',Key:'ops',ParentId:'I1',Visible:'init'},"
            + "{_Type_:'EntryFieldAp',Id:'A6',Key:'tax',ParentId:'I1',Visible:'init',Hidden:true}],"
            + "entitymeta:[{_Type_:'BillEntity',Id:'R1'},{_Type_:'EntryEntity',Id:'I1',ParentId:'R1'},"
            + "{_Type_:'IntegerField',Id:'f1',Key:'qty',ParentId:'I1',MustInput:true}]",
            "[{do:'itemClick',key:'advcontoolbarap',item:'btnallhide'},{do:'setValue',key:'checked',row:3,value:true},{do:'click',key:'btnok'}]"));
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        // Group members follow their group, while memo, fseq and the hidden tax are left out.
        assertEquals(List.of("qty", "grp", "price", "amount", "ops"), rows.stream().map(r -> r.get("fieldkey")).toList());
        // Row 0, the must-input qty, is recorded in miRowIndex and its checkbox is disabled, so
        // hiding all leaves it checked.
        assertEquals("[0]", at(out, "view.cache.miRowIndex"));
        assertEquals(false, at(out, "view.enable.checked#0"));
        // The return lists only the hidden columns: amount, rechecked at row 3, and qty, which
        // stayed checked, are missing.
        assertEquals(List.of(Map.of("fieldkey", "grp", "isvisible", "false"), Map.of("fieldkey", "price", "isvisible", "false"),
            Map.of("fieldkey", "ops", "isvisible", "false")), at(out, "view.returnData.value"));
    }

    @Test
    void initialColumnsRestoreHiddenOnesAndShowAll() {
        // The value marks price hidden, so its row, row 1, starts unchecked.
        Map<String, Object> out = run("gridconfinitfieldplugin", designer("", "value:[{fieldkey:'price',isvisible:'false'}],context:[{}],"
            + "formmeta:[" + ENTRY + "{_Type_:'EntryFieldAp',Id:'A1',Key:'qty',ParentId:'I1',Visible:'init'},"
            + "{_Type_:'EntryFieldAp',Id:'A2',Key:'price',ParentId:'I1',Visible:'init'}]", "[]"));
        assertEquals(false, at(out, "view.model.entryentity[1].checked"));
        // Hide all followed by show all leaves nothing hidden, so the returned list is empty.
        out = run("gridconfinitfieldplugin", designer("", "context:[{}],formmeta:[" + ENTRY + "{_Type_:'EntryFieldAp',Id:'A1',Key:'qty',"
            + "ParentId:'I1',Visible:'init'}]", "[{do:'itemClick',key:'advcontoolbarap',item:'btnallhide'},"
            + "{do:'itemClick',key:'advcontoolbarap',item:'BtnAllShow'},{do:'click',key:'btnok'}]"));
        assertEquals(List.of(), at(out, "view.returnData.value"));
    }

    /**
     * Entry fields are fseq, material, qty, price, hidden memo, tax and amount.
     */
    private static final String FROZEN = "context:[" + ENTRY + "{_Type_:'EntryFieldAp',Id:'A0',Key:'fseq',ParentId:'I1'},"
        + "{_Type_:'EntryFieldAp',Id:'A1',Key:'material',Name:'Material',ParentId:'I1'},{_Type_:'EntryFieldAp',Id:'A2',Key:'qty',Name:'Qty',"
        + "ParentId:'I1'},{_Type_:'EntryFieldAp',Id:'A3',Key:'price',Name:'Price',ParentId:'I1'},{_Type_:'EntryFieldAp',Id:'A4',Key:'memo',"
        + "ParentId:'I1',Hidden:true},{_Type_:'EntryFieldAp',Id:'A5',Key:'tax',Name:'Tax',ParentId:'I1'},"
        + "{_Type_:'EntryFieldAp',Id:'A6',Key:'amount',Name:'Amount',ParentId:'I1'}]";

    /**
     * Collects one key from each returned row, in row order.
     */
    private static List<Object> flags(Map<String, Object> out, String key) {
        return ((List<Map<String, Object>>) at(out, "view.returnData.value")).stream().map(r -> r.get(key)).toList();
    }

    @Test
    void frozenColumnsRestoreRunsCascadeChecksAndReturnStringFlags() {
        // Restores qty frozen on the left and tax frozen on the right.
        Map<String, Object> out = run("mobilegridfieldscontrolplugin", designer("", FROZEN + ",value:[{freezelistkey:'qty',isfreeze:'true'},"
            + "{freezelistkey:'tax',isfreezer:'true'}]", "[{do:'click',key:'btnok'}]"));
        // Returned rows skip fseq and the hidden memo.
        assertEquals(List.of("material", "qty", "price", "tax", "amount"), flags(out, "freezelistkey"));
        // Freezing qty also marks material to its left as frozen; tax, set only on the right,
        // stays null here. The lists are compared as text because they mix values and null.
        assertEquals("[true, true, false, null, false]", flags(out, "isfreeze").toString());
        // Freezing tax on the right also marks amount to its right as frozen, while qty stays
        // null.
        assertEquals("[false, null, false, true, true]", flags(out, "isfreezer").toString());
        // Changes the left and right freeze flags on rows 1 to 3, then presses OK.
        out = run("mobilegridfieldscontrolplugin", designer("", FROZEN, "[{do:'setValue',key:'isfreeze',row:2,value:true},"
            + "{do:'setValue',key:'isfreezer',row:2,value:true},{do:'setValue',key:'isfreezer',row:3,value:true},"
            + "{do:'setValue',key:'isfreeze',row:1,value:false},{do:'click',key:'btnok'}]"));
        // After these edits only material stays frozen on the left, and each flag comes back as
        // the text true or false.
        assertEquals(List.of("true", "false", "false", "false", "false"), flags(out, "isfreeze"));
        assertEquals(List.of("false", "false", "false", "true", "true"), flags(out, "isfreezer"));
        // The second client call names the isfreezer column and row 2.
        assertEquals(List.of("isfreezer", 2), at(out, "view.clientCalls[1].args"));
    }

    @Test
    void frozenColumnsOfAReportOrOutsideTheFormDesignerFreezeLeftOnly() {
        // A list designer hides the right freeze column but keeps the isfreeze column header.
        Map<String, Object> out = run("mobilegridfieldscontrolplugin", designer("designer:'ListMeta',", FROZEN, "[]"));
        assertEquals(false, at(out, "view.visible.isfreezer"));
        assertNotNull(at(out, "view.controls.entryentity.column#isfreeze#header"));
        // A report model also hides the right freeze column.
        out = run("mobilegridfieldscontrolplugin", designer("", FROZEN, "[]").replace("modelType:'BillFormModel'", "modelType:'ReportFormModel'"));
        assertEquals(false, at(out, "view.visible.isfreezer"));
        out = run("mobilegridfieldscontrolplugin", designer("", FROZEN, "[]"));
        // A bill form in the form designer leaves its visibility unset.
        assertNull(at(out, "view.visible.isfreezer"));
    }
}
