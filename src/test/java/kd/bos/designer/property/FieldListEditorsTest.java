/*
 * Replays user actions on editors that pick fields or columns of the designed form: collapsed
 * summary fields of a flat panel, instant-sync columns of an entry, and the report's use-org
 * field. Each run passes a form id and a script of params, context and actions, then checks the
 * view's model, controls, messages and returned data by path. PROP and PANEL describe a flat panel
 * P1 inside entry E1, and ORG_CONTEXT lists org and multi base data fields. The other tests build
 * their own context inline.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Editors that pick fields or columns of the designed form. */
class FieldListEditorsTest {
    /**
     * Names panel P1 as the item whose property P is being edited.
     */
    private static final String PROP = "itemId:'P1',metaType:'FlatPanelAp',propertyName:'P'";
    /**
     * The three context arrays hold the appearance items, the edited panel, and the field types
     * matched to those items by Id. Fields F1 to F5 sit under entry E1 and have integer, text,
     * picture, flex and decimal types; F6 has parent X.
     */
    private static final String PANEL = "context:[[{_Type_:'EntryAp',Id:'E1',Key:'entryentity'},"
        + "{_Type_:'FlatPanelAp',Id:'P1',ParentId:'E1'},{_Type_:'EntryFieldAp',Id:'F1',Key:'qty',Name:'Qty',ParentId:'E1'},"
        + "{_Type_:'FlatFieldAp',Id:'F2',Key:'flat',Name:'Flat',ParentId:'E1'},"
        + "{_Type_:'EntryFieldAp',Id:'F3',Key:'picturefield1',Name:'Pic',ParentId:'E1'},"
        + "{_Type_:'EntryFieldAp',Id:'F4',Key:'flex',Name:'Flex',ParentId:'E1'},{_Type_:'EntryFieldAp',Id:'F5',Key:'price',Name:'Price',ParentId:'E1'},"
        + "{_Type_:'EntryFieldAp',Id:'F6',Key:'other',Name:'Other',ParentId:'X'}],[{Id:'P1'}],"
        + "[{Id:'F1',_Type_:'IntegerField'},{Id:'F2',_Type_:'TextField'},{Id:'F3',_Type_:'PictureField'},{Id:'F4',_Type_:'FlexField'},"
        + "{Id:'F5',_Type_:'DecimalField'},{Id:'F6',_Type_:'TextField'}]]";

    @Test
    void collapsedSummaryOffersTheEntrysFieldsAndReturnsTheChosenOne() {
        // Clicks tree node F1 to add it to the choice, then double-clicks row 0, which confirms
        // the choice.
        Map<String, Object> out = run("flatcollapfieldsplugin", "{parent:{},params:{" + PROP + ",value:[{Id:'F5'}]," + PANEL + "},"
            + "actions:[{do:'treeNodeClick',key:'treeview',node:'F1'},{do:'rowDoubleClick',key:'entryentity',row:0}]}");
        // Of F1 to F6, only F1 and F5 are offered: the flat field F2, picture F3, flex F4 and F6,
        // which lies outside the entry, are not.
        List<Map<String, Object>> fields = at(out, "view.controls.treeview.nodes[0].children[0].children");
        assertEquals(List.of("F1", "F5"), fields.stream().map(f -> f.get("id")).toList());
        // The starting value F5 shows as checked.
        assertEquals(List.of("F5"), at(out, "view.controls.treeview.checked"));
        // The kept field F5 comes first with Seq 0 and the newly picked F1 follows with Seq 1;
        // each entry carries the Key and Name of its appearance item.
        assertEquals(List.of(Map.of("_Type_", "FieldId", "Id", "F5", "Seq", 0, "Key", "price", "Name", "Price"),
            Map.of("_Type_", "FieldId", "Id", "F1", "Seq", 1, "Key", "qty", "Name", "Qty")), at(out, "view.returnData.value"));
        // The alias joins the names with semicolons, in the same order.
        assertEquals("Price;Qty", at(out, "view.returnData.alias"));
    }

    @Test
    void collapsedSummaryClearsOnTheRootAndAllowsAtMostSevenFields() {
        // Clicking the root node clears the starting F5, so OK returns an empty list.
        Map<String, Object> out = run("flatcollapfieldsplugin", "{parent:{},params:{value:[{Id:'F5'}]," + PANEL + "},"
            + "actions:[{do:'treeNodeClick',key:'treeview',node:'_rootNode_'},{do:'click',key:'btnok'}]}");
        assertEquals(List.of(), at(out, "view.returnData.value"));
        StringBuilder items = new StringBuilder("[{_Type_:'EntryAp',Id:'E1'},{_Type_:'FlatPanelAp',Id:'P1',ParentId:'E1'}");
        StringBuilder types = new StringBuilder("[");
        StringBuilder value = new StringBuilder("[");
        // Builds eight entry fields, G0 to G7, puts each one in the item, type and value arrays,
        // and chooses all eight.
        for (int i = 0; i < 8; i++) {
            items.append(",{_Type_:'EntryFieldAp',Id:'G").append(i).append("',Key:'k").append(i).append("',Name:'N',ParentId:'E1'}");
            types.append(i == 0 ? "" : ",").append("{Id:'G").append(i).append("',_Type_:'TextField'}");
            value.append(i == 0 ? "" : ",").append("{Id:'G").append(i).append("'}");
        }
        out = run("flatcollapfieldsplugin", "{parent:{},params:{value:" + value + "],context:[" + items + "],[{Id:'P1'}]," + types
            + "]]},actions:[{do:'click',key:'btnok'}]}");
        // Eight chosen fields exceed the limit of seven, so OK shows a message and returns
        // nothing.
        assertEquals("“折叠摘要”的字段数不能超过7个。", at(out, "view.messages[0].text"));
        assertFalse((Boolean) at(out, "view.returned"));
    }

    @Test
    void instantSyncShowsTheVisibleColumnsAndReturnsTheUncheckedOnes() {
        // The starting value sets price to not updatable, and memo is a hidden column.
        Map<String, Object> out = run("instantsyncplugin", "{parent:{},params:{itemId:'E1',metaType:'EntryAp',propertyName:'InstantSync',"
            + "value:{action:'dbclick',columns:{price:{canUpdate:false}}},context:[[{_Type_:'FormAp',Id:'R1',Key:'bd_x'},"
            + "{_Type_:'EntryAp',Id:'E1',Key:'entryentity',ParentId:'R1'},{_Type_:'EntryFieldAp',Id:'F1',Key:'qty',Name:'Qty',ParentId:'E1'},"
            + "{_Type_:'EntryFieldAp',Id:'F2',Key:'price',Name:'Price',ParentId:'E1'},"
            + "{_Type_:'EntryFieldAp',Id:'F3',Key:'memo',Name:'Memo',ParentId:'E1',Hidden:true}],[{Id:'E1'}]]},"
            + "actions:[{do:'setValue',key:'click',value:false},{do:'setValue',key:'canupdate',row:0,value:false},"
            + "{do:'setValue',key:'canupdate',row:1,value:true},{do:'click',key:'btnok'}]}");
        // The hidden memo column is not listed, so the grid has the rows qty and price.
        assertEquals(List.of("qty", "price"), ((List<Map<String, Object>>) at(out, "view.model.entryentity")).stream()
            .map(r -> r.get("number")).toList());
        // Only qty, the unchecked column at row 0, comes back in columns; price, rechecked at row
        // 1, drops out.
        assertEquals(Map.of("action", "click,dbclick", "columns", Map.of("qty", Map.of("canUpdate", false))), at(out, "view.returnData.value"));
    }

    @Test
    void instantSyncStartsWithBothActionsAndUpdatableColumns() {
        // Starts with no value at all.
        Map<String, Object> out = run("instantsyncplugin", "{parent:{},params:{context:[[{_Type_:'FormAp',Id:'R1'},"
            + "{_Type_:'EntryAp',Id:'E1',ParentId:'R1'},{_Type_:'EntryFieldAp',Id:'F1',Key:'qty',Name:'Qty',ParentId:'E1'}],[{Id:'E1'}]]},"
            + "actions:[{do:'click',key:'btnok'}]}");
        // With no value, the click action is checked and every column starts updatable.
        assertEquals(true, at(out, "view.model.click"));
        assertEquals(true, at(out, "view.model.entryentity[0].canupdate"));
        // Because every column is updatable, the returned columns map is empty.
        assertEquals(Map.of("action", "", "columns", Map.of()), at(out, "view.returnData.value"));
    }

    /**
     * O1 and O3 are org fields, O2 and M1 are multi base data fields with different BaseEntityId
     * values, and O4 also has an EntryFieldAp in the first array.
     */
    private static final String ORG_CONTEXT = "context:[[{_Type_:'EntryFieldAp',Id:'O4'}],[{_Type_:'OrgField',Id:'O1',Key:'org',Name:'Org'},"
        + "{_Type_:'MulBasedataField',Id:'O2',Key:'orgs',Name:'Orgs',BaseEntityId:'73f9bf0200001dac'},"
        + "{_Type_:'MulBasedataField',Id:'M1',Key:'users',Name:'Users',BaseEntityId:'other'},{_Type_:'OrgField',Id:'O3',Key:'self'},"
        + "{_Type_:'OrgField',Id:'O4',Key:'entryorg'}],[]]";

    @Test
    void useOrgListsTheOrgFieldsSelectsTheValueAndReturnsTheSelection() {
        Map<String, Object> out = run("reportuseorgplugin", "{parent:{},params:{itemId:'O3',metaType:'OrgField',propertyName:'UseOrg',"
            + "value:'O2'," + ORG_CONTEXT + "},actions:[{do:'click',key:'btnok'}]}");
        // Lists org and orgs; M1, with the other base entity, O3, the edited field itself, and O4
        // are left out.
        assertEquals(List.of("org", "orgs"), ((List<Map<String, Object>>) at(out, "view.model.useorgentry")).stream()
            .map(r -> r.get("fieldname")).toList());
        // The fieldid column is hidden.
        assertEquals(false, at(out, "view.visible.fieldid"));
        // With no change, OK returns the starting value O2.
        assertEquals("O2", at(out, "view.returnData.value"));
        // Selecting two rows and pressing OK returns an empty string.
        out = run("reportuseorgplugin", "{parent:{},params:{itemId:'O3'," + ORG_CONTEXT + "},actions:[{do:'selectRows',key:'useorgentry',"
            + "rows:[0,1]},{do:'click',key:'btnok'}]}");
        assertEquals("", at(out, "view.returnData.value"));
        out = run("reportuseorgplugin", "{parent:{},params:{itemId:'O3'," + ORG_CONTEXT + "},actions:[{do:'click',key:'btncancel'}]}");
        // Cancel returns nothing.
        assertFalse((Boolean) at(out, "view.returned"));
    }
}
