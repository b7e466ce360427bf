/*
 * Exercises five picker dialogs of the property editors through the run/at harness. Each test
 * seeds data rows, SQL tables or config, names the plugin and an action list, then checks the grid
 * or tree, returnData, shown forms and messages. PROP supplies the item and property identifiers
 * that some pickers echo back. GROUPS and FORMMETA are seeds shared by the group and layout tests.
 * Several tests run a dialog twice to cover both an accepted and a refused path.
 */
package kd.bos.designer.property;

import static example.Run.at;
import static example.Run.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The pickers of the property editors: flex types, groups, script history, layouts, mobile forms. */
class PickerEditorsTest {
    /**
     * Spliced inside a params object, so it carries no braces; itemId or propertyName comes back
     * in some returns.
     */
    private static final String PROP = "itemId:'I1',metaType:'FieldAp',propertyName:'P'";
    /**
     * Three groups: 101 and 103 hang off the root 0, and 102 is a child of 101. This gives the
     * two-level tree the group tests walk.
     */
    private static final String GROUPS = "seed:{sql:{t_bd_demogroup:[{fid:'101',fnumber:'01',fname:'Sales',fparentid:'0'},"
        + "{fid:'102',fnumber:'02',fname:'North',fparentid:'101'},{fid:'103',fnumber:'03',fname:'Plant',fparentid:'0'}]}}";

    @Test
    void flexTypesOfTheAppsCloudAreOfferedAndTheDoubleClickedOneReturned() {
        // Only types whose cloud list holds the app's cloud number FI are offered. T1 and T3
        // match, T2 lists only SCM, and T4 lists the app number, so both of those drop out.
        // Double-clicking row 0 returns T1 with its name as alias, even though the current value
        // was T3.
        Map<String, Object> out = run("flextypeplugin", "{params:{" + PROP + ",bizappid:'APP1',value:'T3'},"
            + "seed:{data:{bos_flex:[{id:'T1',name:'Aux'},{id:'T2',name:'Account'},{id:'T3',name:'Item'},{id:'T4',name:'Own'}],"
            + "bos_devportal_bizapp:[{id:'APP1',number:'app1',bizcloud:{id:'C1',number:'FI'}}]},"
            + "config:{'flextype.cloud.config':{T1:['FI'],T2:['SCM'],T3:['FI','SCM'],T4:['app1']}}},"
            + "actions:[{do:'rowDoubleClick',key:'entryentity',row:0}]}");
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        assertEquals(List.of("T1", "T3"), rows.stream().map(r -> r.get("id")).toList());
        assertEquals("T1", at(out, "view.returnData[0].value"));
        assertEquals("Aux", at(out, "view.returnData[0].alias"));
        assertEquals("I1", at(out, "view.returnData[0].itemId"));
    }

    @Test
    void flexTypeWithoutConfigShowsAllSelectsTheValueAndNeedsASelection() {
        // Without a cloud config, every type is listed. Clearing the selection and pressing OK
        // gives the selection message and returns nothing. In the second run the current value T2
        // stays selected, so OK returns it.
        Map<String, Object> out = run("flextypeplugin", "{params:{" + PROP + ",value:'T2'},"
            + "seed:{data:{bos_flex:[{id:'T1',name:'Aux'},{id:'T2',name:'Account'}]}},"
            + "actions:[{do:'selectRows',key:'entryentity',rows:[]},{do:'click',key:'btnok'}]}");
        assertEquals(2, ((List<?>) at(out, "view.model.entryentity")).size());
        assertEquals("请选择弹性域类型。", at(out, "view.messages[0].text"));
        assertFalse((Boolean) at(out, "view.returned"));
        out = run("flextypeplugin", "{params:{" + PROP + ",value:'T2'},seed:{data:{bos_flex:[{id:'T1',name:'Aux'},"
            + "{id:'T2',name:'Account'}]}},actions:[{do:'click',key:'btnok'}]}");
        assertEquals("T2", at(out, "view.returnData[0].value"));
    }

    @Test
    void parentGroupTreeLeavesOutTheCurrentParentAndReturnsTheFocus() {
        // The current parent 102 is left out of the tree, so Sales, the node under root 0, has an
        // empty children list. Double-clicking 103 returns it as fparentid, together with the
        // table name.
        Map<String, Object> out = run("groupparenteditplugin", "{parent:{values:{parentid:{id:'102',name:'North'}}},"
            + "params:{groupTableName:'t_bd_demogroup'}," + GROUPS + ",actions:[{do:'treeNodeDoubleClick',key:'treeviewap',node:'103'}]}");
        assertEquals(List.of(), at(out, "view.controls.treeviewap.nodes[0].children[0].children"));
        assertEquals("103", at(out, "view.returnData.fparentid"));
        assertEquals("t_bd_demogroup", at(out, "view.returnData.groupTableName"));
    }

    @Test
    void parentGroupWithoutParentOffersTheRootAndNeedsATable() {
        // With parent 0 and no seeded rows, only the root is offered, and OK on it returns no
        // fparentid. The second run has no groupTableName, which yields the required-table
        // message.
        Map<String, Object> out = run("groupparenteditplugin", "{parent:{values:{parentid:{id:'0'}}},params:{groupTableName:'t'},"
            + "actions:[{do:'click',key:'btnok'}]}");
        assertEquals("0", at(out, "view.controls.treeviewap.nodes[0].id"));
        assertNull(at(out, "view.returnData.fparentid"));
        out = run("groupparenteditplugin", "{parent:{values:{}},params:{}}");
        assertEquals("分组表名不能为空。", at(out, "view.messages[0].text"));
    }

    @Test
    void groupSelectSearchesAddsEditsAndReturnsTheFocusedGroup() {
        // The search for Nor shows North under Sales. Focusing 101 and pressing addgroup opens
        // bos_group with parentid 101. editgroup opens it with the Sales data and isAdd false. A
        // return with continueadd true opens a third form with callBack add. Focusing 102 and
        // pressing OK returns its number and name without messages.
        Map<String, Object> out = run("groupselectplugin", "{params:{groupTableName:'t_bd_demogroup'}," + GROUPS + ",actions:["
            + "{do:'setValue',key:'keyword',value:'Nor'},{do:'click',key:'lookup'},"
            + "{do:'treeNodeClick',key:'treeviewap',node:'101'},{do:'click',key:'addgroup'},{do:'click',key:'editgroup'},"
            + "{do:'returnFromChild',form:'bos_group',data:{continueadd:true}},"
            + "{do:'treeNodeClick',key:'treeviewap',node:'102'},{do:'click',key:'btnok'}]}");
        assertEquals("North", at(out, "view.controls.treeviewap.nodes[0].children[0].children[0].text"));
        assertEquals(3, ((List<?>) at(out, "view.shownForms")).size());
        assertEquals("101", at(out, "view.shownForms[0].params.value.parentid"));
        assertEquals("Sales", at(out, "view.shownForms[1].params.value.fname"));
        assertEquals(false, at(out, "view.shownForms[1].params.value.isAdd"));
        assertEquals("add", at(out, "view.shownForms[2].callBack"));
        assertEquals("02", at(out, "view.returnData[0].number"));
        assertEquals("North", at(out, "view.returnData[0].name"));
        assertEquals(List.of(), at(out, "view.messages"));
    }

    @Test
    void groupSelectRefusesTheRootForEditAndReturn() {
        // The root node 0 can be neither edited nor returned, so two messages appear and nothing
        // is returned. A search matching nothing still leaves the root as the first node.
        Map<String, Object> out = run("groupselectplugin", "{params:{groupTableName:'t_bd_demogroup'}," + GROUPS
            + ",actions:[{do:'treeNodeClick',key:'treeviewap',node:'0'},{do:'click',key:'editgroup'},{do:'click',key:'btnok'},"
            + "{do:'setValue',key:'keyword',value:'zzz'},{do:'click',key:'lookup'}]}");
        assertEquals("请选可编辑分组。", at(out, "view.messages[0].text"));
        assertEquals("请选择需要返回的分组。", at(out, "view.messages[1].text"));
        assertEquals("0", at(out, "view.controls.treeviewap.nodes[0].id"));
        assertFalse((Boolean) at(out, "view.returned"));
    }

    @Test
    void scriptHistoryListsTheScriptsVersionsNewestFirst() {
        // Only the two S1 versions are listed, version 2 first because its modifydate is later.
        // scriptcontext_tag fills the scriptcode column.
        Map<String, Object> out = run("kshistoryplugin", "{params:{scriptid:'S1'},seed:{data:{script_multiversion_data:["
            + "{id:1,scriptid:'S1',modifydate:'2024-01-02 10:00:00',isv:'kd',scriptversion:'1',modifier:'ann',scriptcontext_tag:'a=1'},"
            + "{id:2,scriptid:'S1',modifydate:'2024-03-05 09:30:00',isv:'kd',scriptversion:'2',modifier:'bob',scriptcontext_tag:'a=2'},"
            + "{id:3,scriptid:'S2',modifydate:'2024-04-01 09:30:00',isv:'x',scriptversion:'1',modifier:'cy',scriptcontext_tag:'b'}]}}}");
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        assertEquals(List.of("2", "1"), rows.stream().map(r -> r.get("scriptversion")).toList());
        assertEquals("a=2", rows.get(0).get("scriptcode"));
        assertEquals("2024-03-05 09:30:00", rows.get(0).get("modifydate"));
    }

    /**
     * Five forms share F1 as basedatafield: F1 itself, F2 and F5 of the bill model (F5 with
     * masterid F1 and type '1'), F3 with type '2', and F4 of the mobile bill model.
     */
    private static final String FORMMETA = "seed:{data:{bos_formmeta:["
        + "{id:'F1',number:'bd_order',name:{zh_CN:'Order'},masterid:'',basedatafield:{id:'F1'},modeltype:'BillFormModel',type:'0'},"
        + "{id:'F2',number:'bd_order_l1',name:{zh_CN:'Layout 1'},basedatafield:{id:'F1'},modeltype:'BillFormModel',type:'0'},"
        + "{id:'F3',number:'bd_order_ext',name:{zh_CN:'Ext'},basedatafield:{id:'F1'},modeltype:'BillFormModel',type:'2'},"
        + "{id:'F4',number:'bd_order_mob',name:{zh_CN:'Mobile'},basedatafield:{id:'F1'},modeltype:'MobileBillFormModel',type:'0'},"
        + "{id:'F5',number:'bd_order_l2',name:{zh_CN:'Layout 2'},masterid:'F1',basedatafield:{id:'F1'},modeltype:'BillFormModel',type:'1'}]}}";

    @Test
    void layoutSelectorListsTheFormsLayoutsOfTheModelTypeAndReturnsTheFocusedOne() {
        // The first OK comes before any row is focused. After focusing row 1, the second OK
        // returns bd_order_l2 with the property name. F1, F3 and F4 are not listed.
        Map<String, Object> out = run("layoutselectorplugin", "{params:{" + PROP + ",modelType:'BillFormModel',_Type_:'BillFormAp',"
            + "context:[{Key:'bd_order'}]}," + FORMMETA + ",actions:[{do:'click',key:'btnok'},{do:'rowClick',key:'entryentity',row:1},"
            + "{do:'click',key:'btnok'}]}");
        List<Map<String, Object>> rows = at(out, "view.model.entryentity");
        assertEquals(List.of("bd_order_l1", "bd_order_l2"), rows.stream().map(r -> r.get("number")).toList());
        assertEquals("Layout 2", rows.get(1).get("name"));
        assertEquals("bd_order_l2", at(out, "view.returnData.value"));
        assertEquals("P", at(out, "view.returnData.propertyName"));
    }

    @Test
    void layoutSelectorOffersMobileBillLayoutsForAMobileList() {
        // For a MobileListFormAp, the only row offered is F4, the mobile bill form.
        Map<String, Object> out = run("layoutselectorplugin", "{params:{modelType:'BillFormModel',_Type_:'MobileListFormAp',"
            + "context:[{Key:'bd_order'}]}," + FORMMETA + "}");
        assertEquals("bd_order_mob", at(out, "view.model.entryentity[0].number"));
        assertEquals(1, ((List<?>) at(out, "view.model.entryentity")).size());
    }

    @Test
    void mobileFormSelectorListsMobileBillsAndReturnsOrResetsTheNumber() {
        // Three forms with localized names in a second table. M3 is a mobile bill whose name
        // exists only under en_US.
        String seed = "seed:{sql:{t_meta_formdesign:[{fid:'M1',fnumber:'mob_1',fmodeltype:'MobileBillFormModel'},"
            + "{fid:'M2',fnumber:'pc_1',fmodeltype:'BillFormModel'},{fid:'M3',fnumber:'mob_3',fmodeltype:'MobileBillFormModel'}],"
            + "t_meta_formdesign_l:[{fpkid:'1',fid:'M1',flocaleid:'zh_CN',fname:'Mob 1'},{fpkid:'2',fid:'M2',flocaleid:'zh_CN',fname:'PC'},"
            + "{fpkid:'3',fid:'M3',flocaleid:'en_US',fname:'Mob 3'}]}}";
        Map<String, Object> out = run("mobformselectplugin", "{params:{" + PROP + "}," + seed + ",actions:[{do:'click',key:'btnok'},"
            + "{do:'rowClick',key:'formlist',row:0},{do:'click',key:'btnok'}]}");
        // Only M1 is listed: M2 is not a mobile bill, and M3 is absent as well.
        assertEquals(1, ((List<?>) at(out, "view.model.formlist")).size());
        assertEquals("M1", at(out, "view.model.formlist[0].formid"));
        assertEquals("mob_1", at(out, "view.returnData.value"));
        // reset returns a map whose value key is present but null, which differs from returning no
        // value at all.
        out = run("mobformselectplugin", "{params:{" + PROP + "}," + seed + ",actions:[{do:'click',key:'reset'}]}");
        assertTrue(((Map<?, ?>) at(out, "view.returnData")).containsKey("value"));
        assertNull(at(out, "view.returnData.value"));
    }

    @Test
    void mobileFormSelectorWithoutAFocusedRowKeepsTheProperty() {
        // With no seeded forms and nothing focused, OK neither returns nor closes, so the property
        // keeps its value.
        Map<String, Object> out = run("mobformselectplugin", "{params:{" + PROP + "},actions:[{do:'click',key:'btnok'}]}");
        assertFalse((Boolean) at(out, "view.returned"));
        assertFalse((Boolean) at(out, "view.closed"));
    }
}
